// Stand-in for the device's start of the game: launches the manifest's launcher activity, gives it
// a portrait 1080x1920 surface, runs the frames for a few seconds and prints what reached the
// engine. Run it with: mvn test -Dtest=Start
package device;

import com.selrarix.gameframework.GameActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Start
{
    @Test
    public void start() throws Exception
    {
        GameActivity activity = Device.<GameActivity>startGame().get();
        Device.runFrames(Long.getLong("start.millis", 3000));
        Device.shutdown(activity);

        List<String> lines = Device.engineLog();
        int updates = 0;
        for (String line : lines)
        {
            if (line.startsWith("update("))
                updates++;
            else if (!line.startsWith("vblankInterrupt(") && !line.startsWith("fillAudioBuffer("))
                System.out.println("keengame: " + line);
        }
        System.out.println("keengame: " + updates + " frames updated");
    }
}
