// Stand-in for the window's surface: Robolectric's SurfaceView holder has no Surface; this shadow
// gives the holder one, as a device's window would.
package device;

import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

@Implements(SurfaceView.class)
public class GameSurfaceView extends ShadowSurfaceView
{
    private final FakeSurfaceHolder m_holder = new FakeSurfaceHolder()
    {
        private Surface m_surface;

        @Override
        public Surface getSurface()
        {
            if (m_surface == null)
                m_surface = new Surface(new SurfaceTexture(0));
            return m_surface;
        }
    };

    @Implementation
    @Override
    protected SurfaceHolder getHolder()
    {
        return m_holder;
    }

    @Override
    public FakeSurfaceHolder getFakeSurfaceHolder()
    {
        return m_holder;
    }
}
