/*
 * Drives the advertising service of a started game and checks which status calls reach the engine.
 * setUp shuts the service down after startup, so initialize has to wait for a fresh advertising
 * id. A stop and start of the activity supplies that id.
 */
package com.jaldevan.advertising;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.jaldevan.eos.EOSActivity;

import device.Device;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AdvertisingServicesTest
{
    private ActivityController<EOSActivity> m_controller;
    private EOSActivity m_activity;
    private AdvertisingServices m_ads;
    /**
     * Index into the engine log of the first line that engine has not yet returned.
     */
    private int m_mark;

    @Before
    public void setUp() throws Exception
    {
        Device.installPlayServices();
        m_controller = Device.startGame();
        m_activity = m_controller.get();
        m_ads = m_activity.getAdvertisingServices();
        // The advertising id has arrived; forget it, so that initialize waits for the next.
        m_ads.shutdown();
        engine();
    }

    @After
    public void tearDown() throws Exception
    {
        Device.shutdown(m_activity);
    }

    /** What reached the engine from the ads since the last call. */
    private List<String> engine()
    {
        Device.runFrames(100);
        List<String> log = Device.engineLog();
        // Copied because subList is a view: removeIf on it would delete lines from the log itself.
        List<String> lines = new ArrayList<>(log.subList(m_mark, log.size()));
        m_mark = log.size();
        lines.removeIf(l -> !l.startsWith("nativeIsInitialized") && !l.startsWith("nativeHas") && !l.startsWith("nativeSetLastErrorCode"));
        return lines;
    }

    @Test
    public void rewardedVideoWaitsForTheAdvertisingIdThenPlays()
    {
        m_ads.initialize("app-key", "user-1", false);
        assertEquals(List.of(), engine());

        // Stopping and starting the activity delivers the id. The id reported to the engine is the
        // one saved under "id" in the advertising_id preferences.
        m_controller.pause().stop().start();
        String id = m_activity.getSharedPreferences("advertising_id", Context.MODE_PRIVATE).getString("id", null);
        assertEquals(List.of("nativeHasAvailableAds(true)", "nativeIsInitialized(true, " + id + ")"), engine());

        m_ads.initialize("other-key", "user-2", false);
        // A second initialize while running only reports availability again, without a new
        // initialized call.
        assertEquals(List.of("nativeHasAvailableAds(true)"), engine());

        m_ads.showRewardedVideo("Shop");
        assertEquals(List.of("nativeHasAlreadySeenAvailableAds()", "nativeHasCompletedAvailableAds()", "nativeHasClosedAvailableAds()"), engine());

        m_ads.suspend();
        m_ads.shutdown();
        assertEquals(List.of("nativeHasAvailableAds(false)", "nativeIsInitialized(false, null)"), engine());
        m_ads.initialize("app-key", "user-1", false);
        // After shutdown, initialize waits for an id again.
        assertEquals(List.of(), engine());
    }

    @Test
    public void anEmptyAppKeyOrUserIdOnlyLogs()
    {
        m_ads.initialize("", "user-1", false);
        m_ads.setAdvertisingId("ad-id");
        m_ads.shutdown();
        m_ads.initialize("app-key", "", false);
        m_ads.setAdvertisingId("ad-id");
        // Neither initialize with an empty argument reports anything, even after an id arrives;
        // the only line comes from shutdown.
        assertEquals(List.of("nativeIsInitialized(false, null)"), engine());
        assertTrue(ShadowLog.getLogsForTag("keen").stream().anyMatch(l -> l.msg.endsWith("no app key given")));
        assertTrue(ShadowLog.getLogsForTag("keen").stream().anyMatch(l -> l.msg.endsWith("no user id given")));
    }
}
