/*
 * Provides the SurfaceView the game draws into and forwards its surface lifecycle and touch events
 * to GameActivity. The constructor registers the view as its holder's callback, so created,
 * changed and destroyed events reach the activity.
 */
package com.selrarix.gameframework;

import android.content.res.Configuration;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

class GameView extends SurfaceView implements SurfaceHolder.Callback
{
    final String TAG = "keen";
    GameActivity m_activity;

    public GameView(GameActivity gameActivity)
    {
        super(gameActivity);
        Log.d(TAG, "[GameView] New");
        m_activity = gameActivity;

        // get notified of surface changes
        getHolder().addCallback(this);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int surfaceFormat, int width, int height)
    {
        int orientation = getResources().getConfiguration().orientation;
        Log.d(TAG, "[GameView] surfaceChanged  format:" + surfaceFormat + "  size:" + width + "x" + height + "  orient:" + orientation);

        // in portrait orientation, swap width and height
        if (orientation == Configuration.ORIENTATION_PORTRAIT)
        {
            // For example, a 1080x1920 surface is passed on as 1920x1080.
            int temp = width;
            width = height;
            height = temp;
        }

        // In landscape the size passes through unchanged; in portrait the activity receives the
        // swapped pair.
        m_activity.onSurfaceChanged(surfaceFormat, width, height);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder)
    {
        Log.d(TAG, "[GameView] surfaceCreated");
        // This is only a notice; the size arrives afterwards through surfaceChanged.
        m_activity.onSurfaceCreated();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder)
    {
        Log.d(TAG, "[GameView] surfaceDestroyed");
        m_activity.onSurfaceDestroyed();
    }

    //--

    @Override
    protected void onAttachedToWindow()
    {
        // The super calls keep SurfaceView's own attach and detach handling; these overrides only
        // add logging.
        super.onAttachedToWindow();
        Log.d(TAG, "[GameView] onAttachedToWindow");
    }

    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        Log.d(TAG, "[GameView] onDetachedFromWindow");
    }

    //--

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // The activity's result decides whether the event counts as consumed.
        return m_activity.onTouchEvent(event);
    }
}
