/*
 * Robolectric tests that drive PlayServices on a simulated device. Each test first calls start,
 * optionally installing the Play services package beforehand, and later steps depend on the fields
 * it sets. A test answers screens that were started for a result by calling onActivityResult
 * itself, then runs the main looper with idle, idleFor or runFrames. It then checks connection
 * state, the stored GooglePlayEnabled preference, and lines logged to the engine or under an
 * Android log tag. tearDown ends the game and audio threads after every test.
 */
package com.selrarix.playservices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.games.GamesActivityResultCodes;
import com.jaldevan.eos.EOSActivity;

import device.Device;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlayServicesTest
{
    /**
     * Null until start runs; every helper below reads these through m_activity.
     */
    private ActivityController<EOSActivity> m_controller;
    private EOSActivity m_activity;
    private PlayServices m_play;

    /** The device: with or without Play services, then the game starts. */
    private void start(boolean withPlayServices) throws Exception
    {
        if (withPlayServices)
            Device.installPlayServices();
        m_controller = Device.startGame();
        m_activity = m_controller.get();
        m_play = m_activity.getPlayServices();
    }

    @After
    public void tearDown() throws Exception
    {
        Device.shutdown(m_activity);
    }

    /** The sign-in screen, or another screen started for the request code. */
    private Intent screen(int requestCode)
    {
        ShadowActivity.IntentForResult started;
        // Each call takes started intents off the activity's queue, so intents with other request
        // codes are consumed and a later call will not see them.
        while ((started = shadowOf(m_activity).getNextStartedActivityForResult()) != null)
            if (started.requestCode == requestCode)
                return started.intent;
        // Null means no matching screen was started, which is what the assertNull checks rely on.
        return null;
    }

    /** The player answers the sign-in screen with an account. */
    private void signIn(int requestCode)
    {
        assertNotNull(screen(requestCode));
        // Later assertions compare against these two extras, so the token and account checks
        // depend on these exact values.
        shadowOf(m_activity).callOnActivityResult(requestCode, Activity.RESULT_OK,
            new Intent().putExtra("authAccount", "player@example.com").putExtra("idToken", "id-token-1"));
        // Lets posted work and the engine callbacks it queues run before the caller asserts.
        Device.runFrames(100);
    }

    private boolean logged(String tag, String text)
    {
        // Matches the whole message, not a prefix.
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(l -> l.msg.equals(text));
    }

    private long count(String line)
    {
        // Engine lines have the form name(args), so "nativeOnConnectionChanged(false)" counts only
        // calls whose single argument was false.
        return Device.engineLog().stream().filter(line::equals).count();
    }

    @Test
    public void firstStartSignsInThroughTheSignInScreen() throws Exception
    {
        start(true);
        signIn(RequestCodes.REQUEST_GOOGLE_SIGN_IN);
        assertTrue(m_play.isConnected());
        assertTrue(Device.waitForEngine("nativeOnConnectionChanged(true)"));
        assertTrue(m_activity.getPreference("GooglePlayEnabled", false));

        List<String> ids = new ArrayList<>();
        // A second instance on the same activity, whose id callback records "service id" strings,
        // checks that an earlier sign-in lets a new connect succeed without a screen.
        PlayServices other = new PlayServices(m_activity, m_activity.getHandler(), m_activity, (service, id) -> ids.add(service + " " + id), m_activity.getNativeCallbacks());
        other.tryConnect();
        // idle runs tasks that are already due but does not advance the looper clock.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(other.isConnected());
        assertEquals(1, ids.size());
        assertTrue(ids.get(0).startsWith("GOOGLE_PLAY_PLAYER_ID "));
    }

    @Test
    public void signOutCancelAndStopDisconnect() throws Exception
    {
        start(true);
        signIn(RequestCodes.REQUEST_GOOGLE_SIGN_IN);

        // Stopping disconnects, and starting again reconnects without another answered sign-in
        // screen.
        m_controller.pause().stop();
        assertFalse(m_play.isConnected());
        m_controller.start();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(m_play.isConnected());

        // Within the 1000 ms after sign-out, connect starts no sign-in screen; after idleFor
        // advances the clock by 1000 ms, the same call does.
        m_play.signOut(1000);
        assertFalse(m_play.isConnected());
        assertFalse(m_activity.getPreference("GooglePlayEnabled", true));
        m_play.tryConnect();
        m_play.connect();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(screen(RequestCodes.REQUEST_GOOGLE_SIGN_IN));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        m_play.connect();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(screen(RequestCodes.REQUEST_GOOGLE_SIGN_IN));
        // Cancelling the screen leaves the player disconnected and the preference false.
        shadowOf(m_activity).callOnActivityResult(RequestCodes.REQUEST_GOOGLE_SIGN_IN, Activity.RESULT_CANCELED, null);
        assertFalse(m_play.isConnected());
        assertFalse(m_activity.getPreference("GooglePlayEnabled", true));
        Device.runFrames(100);
        // Counts every disconnect notice the engine received over the whole test; runFrames first
        // lets any queued notices arrive.
        assertEquals(3, count("nativeOnConnectionChanged(false)"));
    }

    @Test
    public void withoutPlayServicesNothingConnects() throws Exception
    {
        start(false);
        assertNull(screen(RequestCodes.REQUEST_GOOGLE_SIGN_IN));
        assertFalse(m_play.isConnected());
        // The message is logged under the tag "keen", not "PlayServices".
        assertTrue(logged("keen", "[PlayServices] No Google Sign In Client available!"));
    }

    @Test
    public void authenticatorGivesTheIdTokenAndKeepsTheAccountName() throws Exception
    {
        start(true);
        Authenticator authenticator = m_play.getAuthenticator();
        // No token exists before the token request has been answered.
        assertNull(authenticator.getAuthenticationToken());
        // The token request uses its own request code, separate from the sign-in screen's.
        signIn(RequestCodes.REQUEST_GOOGLE_OAUTH_TOKEN);
        assertEquals("id-token-1", authenticator.getAuthenticationToken());
        assertEquals("player@example.com", authenticator.getPreferenceAccountName());

        authenticator.reauthenticate();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("id-token-1", authenticator.getAuthenticationToken());
    }

    @Test
    public void achievementsFollowProgress() throws Exception
    {
        start(true);
        signIn(RequestCodes.REQUEST_GOOGLE_SIGN_IN);
        PlayGames games = m_play.getPlayGames();
        assertNotNull(games.findAchievement("achievement_veteran"));

        // Expected logs: 0.9 on first_battle logs nothing, and 1f unlocks it once, so the repeated
        // 1f adds no line. For veteran, 0.5 logs 12 steps and the lower 0.4 afterwards logs
        // nothing. An unknown id logs nothing.
        games.setAchievementProgress("achievement_first_battle", 0.9f);
        games.setAchievementProgress("achievement_first_battle", 1f);
        games.setAchievementProgress("achievement_first_battle", 1f);
        games.setAchievementProgress("achievement_veteran", 0.5f);
        games.setAchievementProgress("achievement_veteran", 0.4f);
        games.setAchievementProgress("achievement_unknown", 1f);
        List<String> progress = new ArrayList<>();
        ShadowLog.getLogsForTag("PlayGames").forEach(l -> progress.add(l.msg));
        assertEquals(List.of("Unlocked achievement: First battle", "Set achievement steps (12): Veteran"), progress);

        games.showAchievements();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(screen(RequestCodes.REQUEST_ACHIEVEMENTS));
        // This result code returned from the achievements screen drops the connection.
        shadowOf(m_activity).callOnActivityResult(RequestCodes.REQUEST_ACHIEVEMENTS, GamesActivityResultCodes.RESULT_RECONNECT_REQUIRED, null);
        assertFalse(m_play.isConnected());
    }

    @Test
    public void videoRecordingBlocksASecondStartUntilCaptureIsAvailable() throws Exception
    {
        start(true);
        VideoRecording video = m_play.getVideoRecording();
        // Recording is unsupported until sign-in completes.
        assertFalse(video.isRecordingSupported());
        signIn(RequestCodes.REQUEST_GOOGLE_SIGN_IN);
        assertTrue(video.isRecordingSupported());
        assertTrue(video.isRecordingAvailable());

        video.startRecording();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(screen(RequestCodes.REQUEST_CODE_RECORD_VIDEO));
        // Availability stays false after a recording starts and returns only once update has run
        // and the looper has been idled.
        assertFalse(video.isRecordingAvailable());
        video.update();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(video.isRecordingAvailable());
    }
}
