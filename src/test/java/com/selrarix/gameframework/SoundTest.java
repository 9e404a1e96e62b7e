/*
 * Checks AudioPlayer and MusicPlayer on a running game. PCM that the engine mixes reaches an
 * AudioTrack only while the game is resumed and holds audio focus. MusicPlayer's static API plays
 * from assets, from the extra-packages directory or from a fallback name, and it survives a stop
 * during preparation, decoder errors and missing files. It also keeps volume and position across
 * stop and play and across pause and resume. Every MediaPlayer created is recorded in m_players,
 * so last() always inspects the newest one.
 */
package com.selrarix.gameframework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaPlayer;

import com.jaldevan.eos.EOSActivity;

import device.Device;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class SoundTest
{
    private ActivityController<EOSActivity> m_controller;
    private GameActivity m_activity;
    private final List<MediaPlayer> m_players = new ArrayList<>();

    @Before
    public void setUp() throws Exception
    {
        // The host's decoder: every music file lasts a minute and prepares at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // Players are kept in creation order, so the last entry is the one MusicPlayer is using
        // now.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> m_players.add(player));
        m_controller = Device.startGame();
        m_activity = m_controller.get();
    }

    @After
    public void tearDown() throws Exception
    {
        Device.shutdown(m_activity);
    }

    private static ShadowMediaPlayer last(List<MediaPlayer> players)
    {
        return shadowOf(players.get(players.size() - 1));
    }

    @Test
    public void audioStreamsWhatTheEngineMixesWhileTheGameRuns() throws Exception
    {
        AtomicInteger writes = new AtomicInteger();
        // Counts every write to any AudioTrack, as the measure of audio flowing.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> writes.incrementAndGet());
        Device.runFrames(100);
        assertTrue(writes.get() > 0);

        m_controller.pause();
        Device.waitForEngine("nativeOnKeyboardClosed(");
        int paused = writes.get();
        Device.runFrames(100);
        // While paused, no audio data is written.
        assertEquals(paused, writes.get());

        m_controller.resume();
        Device.waitForEngine("onResume(");
        Device.runFrames(100);
        assertTrue(writes.get() > paused);

        AudioManager audioManager = (AudioManager) m_activity.getSystemService(Context.AUDIO_SERVICE);
        // Permanent focus loss stops the writes as well. The first 100 frames let the stop take
        // effect before the count is taken.
        shadowOf(audioManager).getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        Device.runFrames(100);
        int lost = writes.get();
        Device.runFrames(100);
        assertEquals(lost, writes.get());

        AudioPlayer audio = m_activity.m_audioPlayer;
        // Destroying the player ends its thread and leaves the track uninitialized.
        audio.destroyAndWait();
        assertFalse(audio.isAlive());
        assertEquals(AudioTrack.STATE_UNINITIALIZED, audio.m_track.getState());
        m_activity.m_audioPlayer = null;
    }

    @Test
    public void musicPlaysFromAssetsThenExtraPackagesThenTheFallback() throws Exception
    {
        MusicPlayer.staticPlay("music.ogg", null);
        assertTrue(MusicPlayer.staticIsPlaying());
        // staticPlay returns while the player is still preparing, yet isPlaying already reports
        // true.
        assertEquals(ShadowMediaPlayer.State.PREPARING, last(m_players).getState());
        Device.runFrames(50);
        assertEquals(ShadowMediaPlayer.State.STARTED, last(m_players).getState());
        assertTrue(MusicPlayer.staticIsPlaying());

        // A file with this name in the private extra-packages directory is played by absolute
        // path. Its bytes don't matter, because the decoder shadow accepts any source.
        File song = new File(m_activity.getDir("extra-packages", Context.MODE_PRIVATE), "song.ogg");
        try (FileOutputStream out = new FileOutputStream(song))
        {
            out.write(new byte[] {1, 2, 3});
        }
        MusicPlayer.staticPlay("song.ogg", "music.ogg");
        assertEquals(DataSource.toDataSource(song.getAbsolutePath()), last(m_players).getDataSource());

        Device.runFrames(50);
        MusicPlayer.staticStop();
        // A name that cannot be found falls back to the second argument and logs the failure.
        MusicPlayer.staticPlay("missing.ogg", "music.ogg");
        Device.runFrames(50);
        assertEquals(ShadowMediaPlayer.State.STARTED, last(m_players).getState());
        assertTrue(ShadowLog.getLogsForTag("keen").stream().anyMatch(l -> l.msg.equals("[MusicPlayer] Failed to play file missing.ogg")));

        MusicPlayer.staticStop();
        assertFalse(MusicPlayer.staticIsPlaying());
        MusicPlayer.staticPlay("missing.ogg", null);
        // With no fallback, a missing file leaves nothing playing.
        assertFalse(MusicPlayer.staticIsPlaying());
    }

    @Test
    public void musicStopsWhilePreparingAfterAFailedPrepareAndAfterAMissingFile()
    {
        MusicPlayer.staticPlay("music.ogg", null);
        MusicPlayer.staticStop();
        Device.runFrames(50);
        // Stopping while preparing resets the player to IDLE, and it stays idle after the prepare
        // would have finished.
        assertEquals(ShadowMediaPlayer.State.IDLE, last(m_players).getState());
        assertFalse(MusicPlayer.staticIsPlaying());

        MusicPlayer.staticPlay("music.ogg", null);
        // A decoder error ends playback, and a later play of the same file starts normally.
        last(m_players).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_MALFORMED);
        assertFalse(MusicPlayer.staticIsPlaying());
        MusicPlayer.staticPlay("music.ogg", null);
        Device.runFrames(50);
        assertEquals(ShadowMediaPlayer.State.STARTED, last(m_players).getState());

        MusicPlayer.staticPlay("missing.ogg", null);
        MusicPlayer.staticStop();
        // Stop after a failed play still leaves the newest player IDLE.
        assertEquals(ShadowMediaPlayer.State.IDLE, last(m_players).getState());
        assertFalse(MusicPlayer.staticIsPlaying());
    }

    @Test
    public void musicKeepsItsPositionAndVolume()
    {
        MusicPlayer.staticSetVolume(0.25f);
        MusicPlayer.staticPlay("music.ogg", null);
        Device.runFrames(50);
        // A volume set before play is applied when playback starts, and a later change reaches the
        // current player.
        assertEquals(0.25f, last(m_players).getLeftVolume(), 0f);
        MusicPlayer.staticSetVolume(0.5f);
        assertEquals(0.5f, last(m_players).getLeftVolume(), 0f);

        // Idling the main looper for 2 s advances the shadow's playback position to at least 2000
        // ms.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        int position = last(m_players).getCurrentPositionRaw();
        assertTrue(position >= 2000);
        MusicPlayer.staticStop();
        MusicPlayer.staticPlay("music.ogg", null);
        Device.runFrames(50);
        // Playing the same file after a stop resumes at or after the saved position, not at 0.
        assertTrue(last(m_players).getCurrentPositionRaw() >= position);

        MusicPlayer music = m_activity.m_musicPlayer;
        music.onPause();
        // onPause releases the player. onResume creates exactly one new player with the same
        // volume.
        assertEquals(ShadowMediaPlayer.State.END, last(m_players).getState());
        int created = m_players.size();
        music.onResume();
        assertEquals(created + 1, m_players.size());
        assertEquals(0.5f, last(m_players).getLeftVolume(), 0f);
        assertNotNull(m_activity.m_musicPlayer);
    }
}
