// Stand-in for the device under Robolectric: launches the manifest's launcher activity, gives the
// game view its surface with a screen size, runs the main looper as frames pass, and reads what
// reached the engine (the "keengame" log).
package device;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.view.SurfaceHolder;

import com.selrarix.gameframework.GameActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

public final class Device
{
    /** Starts the launcher activity as the home screen would, up to a resumed, focused window. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> ActivityController<T> launch() throws ClassNotFoundException
    {
        // A device's frames follow its clock: the game's frame callback re-posts itself for ever,
        // so frames run only as runFrames lets the time pass.
        ShadowChoreographer.setPaused(true);
        android.content.Context context = RuntimeEnvironment.getApplication();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
        ResolveInfo info = context.getPackageManager().queryIntentActivities(launcher, 0).get(0);
        Class<T> activityClass = (Class<T>) Class.forName(info.activityInfo.name);
        launcher.setClassName(context, info.activityInfo.name);
        ActivityController<T> controller = Robolectric.buildActivity(activityClass, launcher).setup();
        runFrames(50);
        controller.windowFocusChanged(true);
        return controller;
    }

    /**
     * Launches the game, gives it a portrait 1080x1920 surface and waits until the engine has run
     * the first callbacks that were queued for it.
     */
    public static <T extends GameActivity> ActivityController<T> startGame() throws ClassNotFoundException
    {
        ActivityController<T> controller = launch();
        showSurface(controller.get(), 1080, 1920);
        waitForEngine("nativeCreate(");
        return controller;
    }

    /** The device gets Play services: the package com.google.android.gms is installed. */
    public static void installPlayServices()
    {
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(gms);
    }

    /** The window creates the game view's surface and gives it its size. */
    public static void showSurface(GameActivity activity, int width, int height)
    {
        SurfaceHolder.Callback view = (SurfaceHolder.Callback) activity.getGameView();
        SurfaceHolder holder = ((android.view.SurfaceView) activity.getGameView()).getHolder();
        view.surfaceCreated(holder);
        view.surfaceChanged(holder, PixelFormat.RGBA_8888, width, height);
    }

    /**
     * Lets the time pass, frame by frame, running what the main looper has due. The main looper's
     * clock passes the whole time too, even when the frames take longer than 16 ms each.
     */
    public static void runFrames(long millis)
    {
        long end = System.currentTimeMillis() + millis;
        long passed = 0;
        while (System.currentTimeMillis() < end)
        {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            passed += 16;
            try
            {
                Thread.sleep(16);
            }
            catch (InterruptedException e)
            {
                Thread.currentThread().interrupt();
                return;
            }
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(0, millis - passed)));
    }

    /** Runs frames until the engine's log has a line that starts with the prefix, for at most 5 s. */
    public static boolean waitForEngine(String prefix)
    {
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end)
        {
            for (String line : engineLog())
                if (line.startsWith(prefix))
                    return true;
            runFrames(16);
        }
        return false;
    }

    /** What reached the engine, one call a line. */
    public static List<String> engineLog()
    {
        List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(keengame.Engine.TAG))
            lines.add(item.msg);
        return lines;
    }

    /**
     * Ends the game and audio threads as the activity's onDestroy does, without ending the
     * process as it does next.
     */
    public static void shutdown(GameActivity activity) throws ReflectiveOperationException
    {
        if (activity.getGameThread() != null)
            activity.getGameThread().destroyGameAndWait();
        java.lang.reflect.Field field = GameActivity.class.getDeclaredField("m_audioPlayer");
        field.setAccessible(true);
        Object audioPlayer = field.get(activity);
        if (audioPlayer != null)
        {
            Method destroy = audioPlayer.getClass().getDeclaredMethod("destroyAndWait");
            destroy.setAccessible(true);
            destroy.invoke(audioPlayer);
        }
    }

    private Device()
    {
    }
}
