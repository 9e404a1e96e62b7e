/*
 * A playback thread that asks native code for each block of the mix, copies it into bytes and
 * writes them to a streaming AudioTrack. The write blocks, and that paces the loop. While paused,
 * the loop sleeps in 10 ms steps instead of mixing. destroyAndWait raises a stop flag, joins the
 * thread and only then releases the track, so the release never races a write. The caller starts
 * the thread, and pause and resume may come from any thread.
 */
package com.selrarix.gameframework;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;

/**
 * Streams what native code mixes to an AudioTrack: 16-bit PCM, stereo. Writing holds the same
 * lock as onPause, so nothing is written once onPause has returned.
 */
class AudioPlayer extends Thread
{
    static final int SAMPLE_RATE = 44100;
    final String TAG = "keen";

    private GameActivity m_activity;
    AudioTrack           m_track;
    private short[]      m_buffer;
    private byte[]       m_bytes;
    private ShortBuffer  m_bytesAsShorts;
    private volatile boolean m_paused = false;
    private volatile boolean m_destroy = false;

    AudioPlayer(GameActivity activity)
    {
        m_activity = activity;

        // The minimum size is in bytes and each sample takes two, so the short array holds half as
        // many: a minimum of 7056 bytes gives 3528 samples, which is 1764 stereo frames, or 40 ms
        // at 44100 Hz.
        int bufferSize = AudioTrack.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT);
        m_buffer = new short[bufferSize / 2];
        // The mix is handed to the track as bytes in native order, as 16-bit PCM lies in memory.
        m_bytes = new byte[bufferSize];
        // The ShortBuffer is a view of m_bytes, so putting the shorts into it fills the byte array
        // that the track reads.
        m_bytesAsShorts = ByteBuffer.wrap(m_bytes).order(ByteOrder.nativeOrder()).asShortBuffer();
        m_track = new AudioTrack(new AudioAttributes.Builder()
                                        .setUsage(AudioAttributes.USAGE_GAME)
                                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                                        .build(),
                                 new AudioFormat.Builder()
                                        .setSampleRate(SAMPLE_RATE)
                                        .setChannelMask(AudioFormat.CHANNEL_OUT_STEREO)
                                        .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                                        .build(),
                                 bufferSize, AudioTrack.MODE_STREAM, AudioManager.AUDIO_SESSION_ID_GENERATE);
    }

    @Override
    public void run()
    {
        setName("AudioPlayer " + getId());
        m_track.play();

        try
        {
            while (!m_destroy)
            {
                if (m_paused)
                {
                    Thread.sleep(10);
                    continue;
                }

                // Mixing runs outside the lock so onPause never waits on native code; the lock
                // covers only the copy and the write.
                Native.fillAudioBuffer(m_activity.getGameFramework(), m_buffer);
                synchronized (this)
                {
                    // This is checked again because onPause may have run while mixing. In that
                    // case the block is dropped rather than written to a paused track.
                    if (!m_paused)
                    {
                        // clear resets the position to zero; without it the second put would
                        // overflow the buffer.
                        m_bytesAsShorts.clear();
                        m_bytesAsShorts.put(m_buffer);
                        m_track.write(m_bytes, 0, m_bytes.length);
                    }
                }
            }
        }
        catch (InterruptedException e)
        {
            Log.d(TAG, "[AudioPlayer] Exception: " + e);
        }
    }

    public synchronized void onPause()
    {
        m_paused = true;
        m_track.pause();
    }

    public synchronized void onResume()
    {
        m_paused = false;
        m_track.play();
    }

    public void destroyAndWait()
    {
        m_destroy = true;
        try
        {
            join();
        }
        catch (InterruptedException e)
        {
            Log.d(TAG, "[AudioPlayer] Exception: " + e);
        }
        m_track.release();
    }
}
