/*
 * Starts Logcat on this process, logs two markers and checks that each arrives as one whole line.
 * It then checks that the stream drains to empty, and that fetch gives an empty string after stop
 * or when no process was given.
 */
package com.garvelin.logcat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Process;
import android.util.Log;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LogcatTest
{
    /** Fetches until a line holds the text or nothing more is waiting for a while. */
    private static boolean fetchUntil(Logcat logcat, String text) throws InterruptedException
    {
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end)
        {
            String line = logcat.fetch();
            // Returns true only if the matching line ends in a newline, that is, when a fetch
            // returned a complete line.
            if (line.contains(text))
                return line.endsWith("\n");
            if (line.isEmpty())
                Thread.sleep(20);
        }
        return false;
    }

    @Test
    public void capturesTheAppsLogLineByLine() throws InterruptedException
    {
        Logcat logcat = new Logcat();
        logcat.start(Process.myPid());
        Log.i("LogcatTest", "first marker");
        Log.i("LogcatTest", "second marker");
        assertTrue(fetchUntil(logcat, "first marker"));
        assertTrue(fetchUntil(logcat, "second marker"));
        int waiting = 0;
        // Drains whatever is left, capped at 100000 fetches, so a never-ending stream fails the
        // next assert instead of hanging.
        while (!logcat.fetch().isEmpty() && waiting < 100000)
            waiting++;
        assertEquals("", logcat.fetch());
        logcat.stop();
        assertEquals("", logcat.fetch());
    }

    @Test
    public void fetchWithoutAProcessGivesNothing()
    {
        assertEquals("", new Logcat().fetch());
    }
}
