/*
 * Drives EOSActivity, started as a game by Device.startGame, and checks which calls reach the
 * native engine, recorded by Device as text lines in Device.engineLog(). Most tests save the log
 * size as a mark, act on the activity, wait for an expected line or run frames, and then compare
 * since(mark) with lines built by call(). The per-frame update, vblank and audio lines are
 * filtered out, because their count varies with timing. Besides engine calls, the tests check
 * surface and frame clock, lifecycle, touch and key translation, back handling, the text input
 * widget, preferences and device queries.
 */
package com.selrarix.gameframework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;

import com.jaldevan.eos.EOSActivity;

import device.Device;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest
{
    private ActivityController<EOSActivity> m_controller;
    private EOSActivity m_activity;
    /**
     * The engine handle is the first argument of every handle-taking line in the log, and call()
     * puts it there.
     */
    private long m_engine;

    @Before
    public void setUp() throws Exception
    {
        m_controller = Device.startGame();
        m_activity = m_controller.get();
        m_engine = m_activity.getGameFramework();
    }

    @After
    public void tearDown() throws Exception
    {
        Device.shutdown(m_activity);
    }

    private int count(String prefix)
    {
        // Counts over the whole log, not from a mark.
        return (int) Device.engineLog().stream().filter(l -> l.startsWith(prefix)).count();
    }

    /** Lines that reached the engine from the mark on, without the per-frame ones. */
    private List<String> since(int mark)
    {
        List<String> log = Device.engineLog();
        log = log.subList(mark, log.size());
        // These three calls arrive every frame in a number that depends on timing, so exact list
        // comparisons would not hold if they stayed.
        log.removeIf(l -> l.startsWith("update(") || l.startsWith("vblankInterrupt(") || l.startsWith("fillAudioBuffer("));
        return log;
    }

    private String call(String name, Object... args)
    {
        // The arguments go through StringBuilder.append(Object), so an engine of 42 and
        // call("touchMove", 11.0, 21.0, 0) give "touchMove(42, 11.0, 21.0, 0)". Doubles therefore
        // print with ".0".
        StringBuilder line = new StringBuilder(name).append('(').append(m_engine);
        for (Object arg : args)
            line.append(", ").append(arg);
        return line.append(')').toString();
    }

    private boolean keenLogged(String text)
    {
        // Requires an exact match of the whole message, not a prefix.
        return ShadowLog.getLogsForTag("keen").stream().anyMatch(item -> item.msg.equals(text));
    }

    @Test
    public void startInitializesOnceThenFollowsTheSurfaceAndTheFrameClock()
    {
        SurfaceView view = (SurfaceView) m_activity.getGameView();
        ((SurfaceHolder.Callback) view).surfaceChanged(view.getHolder(), PixelFormat.RGBA_8888, 720, 1280);
        // The engine receives 1280 then 720, the reverse of the surfaceChanged argument order.
        assertTrue(Device.waitForEngine(call("updateResolution", 1280, 720)));
        // A surface change reaches the engine as a resolution update without a second initialize.
        assertEquals(1, count("initialize("));

        int vblanks = count("vblankInterrupt(");
        Device.runFrames(200);
        // The frame clock keeps calling vblankInterrupt, so 200 frames must add more than 5 calls.
        assertTrue(count("vblankInterrupt(") > vblanks + 5);

        View splash = ((GameActivity) m_activity).m_splashscreenLayout;
        // hideSplashscreen runs on a background thread. Waiting for a line that never comes gives
        // the main thread time to remove the layout, which the assertions then see as a null field
        // and a detached view.
        new Thread(m_activity::hideSplashscreen).start();
        Device.waitForEngine("never");
        assertNull(((GameActivity) m_activity).m_splashscreenLayout);
        assertNull(splash.getParent());
    }

    @Test
    public void lifecycleReachesTheEngine() throws Exception
    {
        int mark = Device.engineLog().size();
        m_controller.pause();
        assertTrue(Device.waitForEngine("nativeOnKeyboardClosed("));
        // Pausing sends onPause with the engine handle, then nativeOnKeyboardClosed() with no
        // arguments, in that order.
        assertEquals(List.of(call("onPause"), "nativeOnKeyboardClosed()"), since(mark));
        assertTrue(keenLogged("[MusicPlayer] onPause"));

        m_controller.resume();
        assertTrue(Device.waitForEngine(call("onResume")));

        m_controller.pause().stop();
        // Stopping clears the game thread's active flag, and starting sets it again.
        assertFalse(m_activity.getGameThread().m_active.get());
        m_controller.start();
        assertTrue(m_activity.getGameThread().m_active.get());

        AudioManager audioManager = (AudioManager) m_activity.getSystemService(Context.AUDIO_SERVICE);
        // Invokes the focus listener that the activity registered with AudioManager directly, as
        // if another app began ducking audio.
        shadowOf(audioManager).getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        Device.runFrames(100);
        assertTrue(keenLogged("[GameActivity] audiofocus loss transient can duck"));

        mark = Device.engineLog().size();
        m_activity.onLowMemory();
        m_activity.onTrimMemory(15);
        // onLowMemory and onTrimMemory(15) each send one memoryWarningReceived.
        assertEquals(2, since(mark).stream().filter(call("memoryWarningReceived")::equals).count());

        mark = Device.engineLog().size();
        m_activity.getGameThread().destroyGameAndWait();
        // Destroying the game thread sends onDestroy before shutdown and finishes the activity.
        assertEquals(List.of(call("onDestroy"), call("shutdown")), since(mark));
        assertTrue(m_activity.isFinishing());
    }

    private static MotionEvent touch(int action, float[][] points)
    {
        // Each row of points is {pointer id, x, y}, so {{0, 10, 20}} gives one pointer with id 0
        // at (10, 20). The remaining obtain arguments are zeros, with precisions of 1.
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[points.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[points.length];
        for (int i = 0; i < points.length; i++)
        {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = (int) points[i][0];
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = points[i][1];
            coords[i].y = points[i][2];
        }
        return MotionEvent.obtain(0, 0, action, points.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void touchesAndKeysReachTheEngineOnlyWhileRunning()
    {
        float[][] one = {{0, 10, 20}};
        float[][] two = {{0, 11, 21}, {1, 30, 40}};
        // Encodes pointer index 1 in the action bits, so POINTER_DOWN and POINTER_UP refer to the
        // second pointer.
        int secondPointer = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;

        int mark = Device.engineLog().size();
        assertTrue(m_activity.onTouchEvent(touch(MotionEvent.ACTION_DOWN, one)));
        m_activity.onTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | secondPointer, two));
        m_activity.onTouchEvent(touch(MotionEvent.ACTION_MOVE, two));
        m_activity.onTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | secondPointer, two));
        m_activity.onTouchEvent(touch(MotionEvent.ACTION_UP, one));
        m_activity.onTouchEvent(touch(MotionEvent.ACTION_CANCEL, two));
        m_activity.onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
        m_activity.onKeyUp(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A));
        m_activity.onKeyDown(KeyEvent.KEYCODE_B, new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_B, 0, 0, 0, 0, KeyEvent.FLAG_SOFT_KEYBOARD));
        m_activity.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        // DOWN and POINTER_DOWN start only the pointer they name, while MOVE and CANCEL report
        // every pointer in the event. Up events report only the pointer id. Key B, flagged as
        // coming from the soft keyboard, sends nothing, and MENU becomes handleMenuButton instead
        // of keyboard input.
        assertEquals(List.of(
            call("touchStart", 10.0, 20.0, 0),
            call("touchStart", 30.0, 40.0, 1),
            call("touchMove", 11.0, 21.0, 0), call("touchMove", 30.0, 40.0, 1),
            call("touchEnd", 1),
            call("touchEnd", 0),
            call("touchCancel", 0), call("touchCancel", 1),
            call("handleKeyboardInput", KeyEvent.KEYCODE_A, true),
            call("handleKeyboardInput", KeyEvent.KEYCODE_A, false),
            call("handleMenuButton")), since(mark));

        m_controller.pause();
        mark = Device.engineLog().size();
        // While paused, touches are refused with false, and neither touches nor keys reach the
        // engine.
        assertFalse(m_activity.onTouchEvent(touch(MotionEvent.ACTION_DOWN, one)));
        m_activity.onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
        assertFalse(since(mark).stream().anyMatch(l -> l.startsWith("touch") || l.startsWith("handle")));
    }

    @Test
    public void anUnhandledBackPressAsksFirstAndASecondOneMovesTheTaskBack()
    {
        m_activity.setConfirmExitMessage("Leave?");
        m_activity.onBackPressed();
        // The back press goes to the engine first. Only after it does the test expect the toast
        // with the confirm message.
        assertTrue(Device.waitForEngine(call("handleBackButton")));
        Device.runFrames(200);
        assertEquals("Leave?", ShadowToast.getTextOfLatestToast());
        assertFalse(shadowOf(m_activity).isTaskMovedToBack());

        // A second press shortly after the first moves the task to the back.
        m_activity.onBackPressed();
        Device.runFrames(300);
        assertTrue(shadowOf(m_activity).isTaskMovedToBack());
    }

    @Test
    public void textInputFiltersAndReportsToTheEngine() throws Exception
    {
        TextInputWidget widget = ((GameActivity) m_activity).m_textInputWidget;
        // The first argument acts as a length limit and the second as the set of allowed
        // characters. With 5 and "abc", the keys a,b,x,c,a,b,c give "abcab": x is rejected and
        // input stops at five characters.
        m_activity.showKeyboard(5, "abc", false, false, false, true, 20, 0, 0, 300, 60);
        assertEquals(View.VISIBLE, widget.getVisibility());
        for (String key : new String[] {"a", "b", "x", "c", "a", "b", "c"})
            widget.append(key);
        assertEquals("abcab", widget.getText().toString());

        m_activity.showKeyboard(2, null, true, false, false, true, 20, 0, 0, 300, 60);
        m_activity.setKeyboardInput("");
        widget.append("\uD83D\uDE00");
        widget.append("a");
        widget.append("b");
        // With a limit of 2, the emoji's surrogate pair counts as one character, so "a" fits and
        // "b" does not.
        assertEquals("\uD83D\uDE00a", widget.getText().toString());

        m_activity.showKeyboard(10, null, true, false, false, true, 20, 0, 0, 300, 60);
        m_activity.setKeyboardInput("a\nb");
        // A newline set from the engine side is read back as a carriage return.
        assertEquals("a\rb", m_activity.getKeyboardInput());

        AtomicReference<String> readBack = new AtomicReference<>();
        // Setting and reading back from a non-main thread returns the new text at once.
        Thread engine = new Thread(() -> {
            m_activity.setKeyboardInput("new");
            readBack.set(m_activity.getKeyboardInput());
        });
        engine.start();
        engine.join();
        assertEquals("new", readBack.get());

        // The Done action reports confirmVirtualKeyboardInput() to the engine.
        widget.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertTrue(Device.engineLog().contains("confirmVirtualKeyboardInput()"));

        // Hidden mode: after a layout pass the 0x0 widget still has the focus, takes what the IME
        // types, and gets the back key.
        m_activity.showKeyboard(10, null, false, false, false, false, 20, 0, 0, 0, 0);
        m_activity.setKeyboardInput("");
        Device.runFrames(50);
        assertEquals(widget, m_activity.getWindow().getCurrentFocus());
        // Text committed through the focused widget's input connection becomes the keyboard input.
        m_activity.getWindow().getCurrentFocus().onCreateInputConnection(new EditorInfo()).commitText("typed", 1);
        assertEquals("typed", m_activity.getKeyboardInput());
        // A back key seen before the IME closes the keyboard and tells the engine.
        m_activity.getWindow().getDecorView().dispatchKeyEventPreIme(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(Device.waitForEngine("nativeOnKeyboardClosed()"));

        m_activity.hideKeyboard();
        // Hiding leaves the widget INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, widget.getVisibility());
    }

    @Test
    public void preferencesKeepEachType()
    {
        assertFalse(m_activity.isPreferenceSet("name"));
        m_activity.setPreference("name", "value");
        m_activity.setPreference("count", 7);
        m_activity.setPreference("volume", 0.5f);
        m_activity.setPreference("enabled", true);
        assertTrue(m_activity.isPreferenceSet("name"));
        assertEquals("value", m_activity.getPreference("name", ""));
        assertEquals(7, m_activity.getPreference("count", 0));
        assertEquals(0.5f, m_activity.getPreference("volume", 0f), 0f);
        assertTrue(m_activity.getPreference("enabled", false));
        // An unset key returns the given default.
        assertEquals("fallback", m_activity.getPreference("unset", "fallback"));
        try
        {
            // A stored string read with an int default throws ClassCastException instead of
            // converting.
            m_activity.getPreference("name", 0);
            fail("a string read as int");
        }
        catch (ClassCastException expected)
        {
        }
    }

    @Test
    public void deviceQueries()
    {
        Locale locale = Locale.getDefault();
        TimeZone zone = TimeZone.getDefault();
        // Default locale and time zone are JVM-wide, so they are restored in finally to keep later
        // tests unaffected.
        try
        {
            Locale.setDefault(new Locale.Builder().setLanguage("zh").setScript("Hant").setRegion("TW").build());
            // getLanguage joins language, script and region, and gives "en_" when the region is
            // empty. getSystemInfo(0) uses the Locale.toString form "zh_TW_#Hant".
            assertEquals("zh_Hant_TW", m_activity.getLanguage());
            assertEquals("zh_TW_#Hant", GameActivity.getSystemInfo(0));
            assertEquals("TW", GameActivity.getSystemInfo(3));
            Locale.setDefault(new Locale("en"));
            assertEquals("en_", m_activity.getLanguage());
            // The preferred language keeps the region for en-GB and pt-PT, maps es-US to "es-MX",
            // and drops the region for de-AT.
            assertEquals("en", Native.getPreferredLanguage());
            Locale.setDefault(Locale.UK);
            assertEquals("en-GB", Native.getPreferredLanguage());
            Locale.setDefault(new Locale("pt", "PT"));
            assertEquals("pt-PT", Native.getPreferredLanguage());
            Locale.setDefault(new Locale("es", "US"));
            assertEquals("es-MX", Native.getPreferredLanguage());
            Locale.setDefault(new Locale("de", "AT"));
            assertEquals("de", Native.getPreferredLanguage());

            TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
            // Half-hour offsets drop the half toward zero: +5:30 gives "5" and -3:30 gives "-3".
            assertEquals("5", GameActivity.getSystemInfo(6));
            TimeZone.setDefault(TimeZone.getTimeZone("America/St_Johns"));
            assertEquals("-3", GameActivity.getSystemInfo(6));
        }
        finally
        {
            Locale.setDefault(locale);
            TimeZone.setDefault(zone);
        }
        assertEquals(android.os.Build.VERSION.RELEASE, GameActivity.getSystemInfo(1));
        assertEquals(android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL, GameActivity.getSystemInfo(2));
        assertEquals(System.getProperty("os.arch"), GameActivity.getSystemInfo(4));
        assertEquals("6.1.15", GameActivity.getSystemInfo(5));
        // Index 7 is past the known kinds and gives a fixed fallback text.
        assertEquals("unknown system info", GameActivity.getSystemInfo(7));

        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // The shadow reports 4 GiB in total and 1 GiB available, and both values must come back
        // unchanged.
        memory.totalMem = 4L << 30;
        memory.availMem = 1L << 30;
        shadowOf((ActivityManager) m_activity.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        assertEquals(4L << 30, GameActivity.getTotalMemoryInBytes());
        assertEquals(1L << 30, GameActivity.getAvailableMemoryInBytes());
        assertEquals(Runtime.getRuntime().availableProcessors(), GameActivity.getNumberOfCores());

        m_activity.setScreenModeNoSleep();
        // Frames run before the check, so the window flag change has been applied by then.
        Device.runFrames(50);
        assertTrue((m_activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        m_activity.setScreenModeDefault();
        Device.runFrames(50);
        assertEquals(0, m_activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // The test expects the second URL to be opened both when the first is an app link and when
        // it is empty, each time through an ACTION_VIEW intent.
        GameActivity.openURL("fb://page/1", "https://example.com/page");
        assertEquals(Uri.parse("https://example.com/page"), shadowOf(m_activity).getNextStartedActivity().getData());
        GameActivity.openURL("", "https://example.com/second");
        Intent opened = shadowOf(m_activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(Uri.parse("https://example.com/second"), opened.getData());
    }
}
