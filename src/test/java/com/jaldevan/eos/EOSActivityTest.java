/*
 * Launches the game, shows a 1080 by 1920 surface and waits for a frame, then checks how the
 * engine was created and initialized.
 */
package com.jaldevan.eos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import device.Device;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EOSActivityTest
{
    private EOSActivity m_activity;

    @After
    public void tearDown() throws Exception
    {
        Device.shutdown(m_activity);
    }

    @Test
    public void launcherStartsTheEngineWithTheSurfaceAndRunsFrames() throws Exception
    {
        m_activity = Device.<EOSActivity>launch().get();
        Device.showSurface(m_activity, 1080, 1920);

        assertTrue(Device.waitForEngine("update("));
        List<String> log = Device.engineLog();
        // create comes first and is given the class name both in dotted form and as a slash path.
        assertTrue(log.get(0), log.get(0).startsWith("create(com.jaldevan.eos.EOSActivity, com/jaldevan/eos/EOSActivity, "));
        // There is exactly one initialize, with the surface's two sizes in the order 1920, 1080.
        assertEquals(1, log.stream().filter(l -> l.startsWith("initialize(") && l.endsWith(", 1920, 1080)")).count());
    }
}
