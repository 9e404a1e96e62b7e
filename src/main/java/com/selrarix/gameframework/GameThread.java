/*
 * Runs the game loop on its own thread and drives the native engine through Native calls. Other
 * threads publish the surface, resolution, active flag and destroy request through atomic fields.
 * On each pass the loop compares these by reference with its own copies and turns any difference
 * into initialize, surfaceCreated, surfaceDestroyed or updateResolution calls. While active it
 * calls Native.update, then runs queued callbacks. Once destroy is requested it shuts the engine
 * down, asks the activity to exit and clears the running flag that destroyGameAndWait watches.
 */
package com.selrarix.gameframework;

import android.content.res.Configuration;
import android.util.Log;
import android.util.Pair;
import android.view.Surface;

import com.selrarix.base.INativeCallback;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public class GameThread extends Thread implements INativeCallback
{
    final String TAG = "keen";
    GameActivity m_activity;

    /**
     * Filled from any thread through queueCallback and drained only by this thread after an
     * update.
     */
    ConcurrentLinkedQueue<Runnable> m_nativeCallbacks = new ConcurrentLinkedQueue<Runnable>();

    // Initialization State

    AtomicBoolean m_initialized = new AtomicBoolean(false);

    // Output Surface State

    Surface m_currentSurface = null;
    /**
     * Written by setSurface on other threads; m_currentSurface is read and written only by the
     * loop.
     */
    AtomicReference<Surface> m_nextSurface = new AtomicReference<Surface>(null);

    Pair<Integer, Integer> m_currentSurfaceResolution = null;
    /**
     * Each setSurfaceResolution call stores a new Pair, so the reference check sees a change even
     * when the numbers repeat.
     */
    AtomicReference<Pair<Integer, Integer>> m_nextSurfaceResolution = new AtomicReference<Pair<Integer, Integer>>(null);

    // Flow Control State

    AtomicBoolean m_active = new AtomicBoolean(false);
    AtomicBoolean m_hasSurface = new AtomicBoolean(false);
    /**
     * True from the start of run until its very end; destroyGameAndWait polls it.
     */
    AtomicBoolean m_running = new AtomicBoolean(false);
    AtomicBoolean m_destroy = new AtomicBoolean(false);

    //--

    GameThread(GameActivity gameActivity)
    {
        m_activity = gameActivity;
    }

    //--

    public boolean hasSurface()
    {
        return m_hasSurface.get();
    }

    public void setSurface(Surface surface)
    {
        m_nextSurface.set(surface);
    }

    public void setSurfaceResolution(int width, int height)
    {
        m_nextSurfaceResolution.set( new Pair<Integer, Integer>(width, height) );
    }

    //--

    public void requestDestroyGame()
    {
        m_destroy.set(true);
    }

    public void destroyGameAndWait()
    {
        if (isAlive())
        {
            requestDestroyGame();

            // If the thread is alive, this checks m_running repeatedly for up to 3000 ms, then
            // logs and returns even if the thread is still running.
            long MAX_TIMEOUT = 3000;
            long timeOut = System.currentTimeMillis() + MAX_TIMEOUT;
            while(true)
            {
                if(!m_running.get())
                    break;

                long curr = System.currentTimeMillis();
                if(curr > timeOut)
                {
                    Log.e(TAG, "[GameThread] Timeout in destroyAndWait!");
                    break;
                }
            }
        }
    }

    @Override
    public void run()
    {
        m_running.set(true);

        setName("GameThread " + getId());
        Log.d(TAG, "[GameThread] START");

        try
        {
            while (!m_destroy.get())
            {
                long gameFramework = m_activity.getGameFramework();

                // did we get a new surface ?

                boolean surfaceChanged = false;
                {
                    Surface surf = m_nextSurface.get();
                    // This is a reference comparison, so a newly published null also counts as a
                    // change and is later reported as the surface being destroyed.
                    if (surf != m_currentSurface)
                    {
                        surfaceChanged = true;
                        m_currentSurface = surf;
                    }
                }

                // did we get a new surface resolution ?

                boolean surfaceResChanged = false;
                {
                    Pair<Integer, Integer> res = m_nextSurfaceResolution.get();
                    {
                        if (res != m_currentSurfaceResolution)
                        {
                            surfaceResChanged = true;
                            m_currentSurfaceResolution = res;
                        }
                    }
                }

                // initialize the game

                if (!m_initialized.get())
                {
                    // Initialization needs both a surface and a resolution, and the loop retries
                    // every 1 ms until both arrive. The continue after initialize skips the change
                    // handling below, because the values just consumed are already current.
                    if ((m_currentSurface != null) && (m_currentSurfaceResolution != null))
                    {
                        Native.initialize(gameFramework, m_currentSurface, m_currentSurfaceResolution.first, m_currentSurfaceResolution.second);
                        m_hasSurface.set(true);
                        m_initialized.set(true);
                        continue;
                    }
                    else
                    {
                        Thread.sleep(1);
                        continue;
                    }
                }

                // surface changed

                if (surfaceChanged)
                {
                    if (m_currentSurface != null)
                        Native.surfaceCreated(gameFramework, m_currentSurface);
                    else
                        Native.surfaceDestroyed(gameFramework);

                    m_hasSurface.set(m_currentSurface != null);
                }

                // resolution changed

                if (surfaceResChanged)
                {
                    Native.updateResolution(gameFramework, m_currentSurfaceResolution.first, m_currentSurfaceResolution.second);
                }

                // update only if active
                if (m_active.get())
                {
                    // The flag tells the engine whether a hardware QWERTY keyboard is attached.
                    // The fallback runs on the UI thread because it is activity code.
                    if(!Native.update(gameFramework, m_activity.getResources().getConfiguration().keyboard == Configuration.KEYBOARD_QWERTY))
                        m_activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                m_activity.handleUnhandledBackButton();
                            }
                        }); // Renderer did not consume back press event, so call custom behavior
                    // Callbacks queued while draining also run in this pass, since the queue is
                    // checked again before each poll.
                    while(!m_nativeCallbacks.isEmpty())
                        m_nativeCallbacks.poll().run();
                }
                else
                {
                    // While inactive, nothing updates and queued callbacks stay waiting.
                    Thread.sleep(10);
                }
            }

            // getAndSet makes the engine shutdown run once, and only if initialize happened;
            // isInitialized reports false from here on.
            if(m_initialized.getAndSet(false))
            {
                // A 250 ms pause, then up to 1000 ms of waiting for the activity's pending native
                // callbacks to empty before onDestroy.
                Thread.sleep(250);

                long gameFramework = m_activity.getGameFramework();

                long MAX_TIMEOUT = 1000;
                long timeOut = System.currentTimeMillis() + MAX_TIMEOUT;
                while (true) {
                    if (!m_activity.hasPendingNativeCallbacks()) {
                        break;
                    }

                    long curr = System.currentTimeMillis();
                    if (curr > timeOut) {
                        Log.i(TAG, "[GameThread] shutdown timeout (activity has pending Input Callbacks");
                        break;
                    }
                }

                Log.d(TAG, "[GameThread] Shutdown");
                Native.onDestroy(gameFramework);
                m_activity.hasPendingNativeCallbacks();
                Native.shutdown(gameFramework);
            }
        }
        catch(java.lang.Exception e)
        {
            // Any exception, including an interrupted sleep, ends the loop; the activity is still
            // asked to exit below.
            Log.d(TAG, "[GameThread] Exception: " + e);
        }

        // request shutdown
        m_activity.exitActivity();
        Log.d(TAG, "[GameThread] EXIT");

        // Cleared last, so unless it timed out, a caller of destroyGameAndWait returns only after
        // exitActivity was requested.
        m_running.set(false);
    }

    //--

	@Override
    public void queueCallback(Runnable a_callback) {
        m_nativeCallbacks.add(a_callback);
    }

    @Override
    public boolean hasPendingCallbacks() {
        return !m_nativeCallbacks.isEmpty();
    }

    public boolean isInitialized()
    {
        return m_initialized.get();
    }

    public boolean isRunning()
    {
        return m_running.get();
    }

    //--

    public void activate(boolean active)
    {
        // With false, the loop idles in 10 ms sleeps instead of updating.
        m_active.set(active);
    }
}
