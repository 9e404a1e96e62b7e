/*
 * Plays one background music track at a time through a single MediaPlayer, looking first in the
 * app assets, then in the private "extra-packages" directory, and finally in a fallback asset.
 * Each load is asynchronous: it resets the player, starts prepareAsync and moves State to
 * Preparing. onPrepared then seeks to any saved position, starts playback with the stored volume
 * and moves to Prepared. stop() records the playback position so that a later play of the same
 * file resumes there, and the lifecycle calls release the player on pause and create a new one on
 * resume.
 */
package com.selrarix.gameframework;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

class MusicPlayer implements MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener {
  final private String TAG = "keen";

  /**
   * Set by each constructor call; the static wrappers at the end forward to whichever instance was
   * constructed last.
   */
  private static MusicPlayer s_instance;

  /**
   * The player's state as this class tracks it: Idle before a load and after a stop or failure,
   * Preparing while prepareAsync runs, and Prepared once onPrepared has started playback.
   */
  private enum State
  {
    Idle,
    Preparing,
    Prepared
  }

  private Context		  m_context;
  private MediaPlayer	m_player;

  /**
   * False between onPause and onResume; while false, play does nothing and isPlaying reports
   * false.
   */
  private boolean        m_enabled;

  /**
   * Milliseconds into m_fileName at which the next prepare seeks; stop() sets it, and it is
   * cleared after each onPrepared.
   */
  private int    m_lastPositionInFile;
  private String m_fileName;

  private State  m_state;
  
  private float m_volume = 1.0f;

  public MusicPlayer(Context context) {
    m_context = context;

    s_instance = this;

    m_player = create(1.0f);

    m_lastPositionInFile = 0;

    m_state = State.Idle;
    
    m_enabled = true;
  }

  public void play(String filename, String mainFile) {
    if (m_player == null) {
      return;
    }
    
    if (!m_enabled) {
      return;
    }

    Log.i(TAG, "[MusicPlayer] Start playback");

    // While a prepare is pending, loadFromAssets returns false and loadFromFile returns true, so
    // play ends here without starting a second load or logging a failure.
    if (loadFromAssets(filename) || loadFromFile(filename)) {
      return;
    }

    Log.e(TAG, "[MusicPlayer] Failed to play file " + filename);

    // The fallback is only looked up in the assets, not in the extra-packages directory.
    if (mainFile != null) {
      if (loadFromAssets(mainFile)) {
        return;
      }

      Log.e(TAG, "[MusicPlayer] Failed to play fallback file " + mainFile);
    }
  }

  private boolean loadFromAssets(String filename) {
    // Refuses to start a load while a prepare is pending; play then falls through to loadFromFile.
    if (m_state == State.Preparing) {
      return false;
    }

    try {
      AssetFileDescriptor fileDescriptor = m_context.getAssets().openFd(filename);

      if (fileDescriptor == null) {
        return false;
      }

      // A recorded position only carries over to the same file.
      if (!filename.equals(m_fileName)) {
        m_lastPositionInFile = 0;
      }
      m_fileName = filename;

      // stop() is only valid on a started or prepared player, so it is skipped when Idle. reset()
      // is valid in any state and returns the player to its idle state before setDataSource.
      if (m_state == State.Prepared) {
        m_player.stop();
      }
      m_player.reset();
      m_player.setDataSource(fileDescriptor.getFileDescriptor(), fileDescriptor.getStartOffset(), fileDescriptor.getLength());
      fileDescriptor.close();
      // The prepared listener is set on every load; onPrepared completes the load.
      m_player.setOnPreparedListener(this);
      m_player.prepareAsync();

      m_state = State.Preparing;
      return true;
    }
    catch (FileNotFoundException e) {
      // Not in the assets. The player is not touched yet, so it keeps its state.
      return false;
    }
    catch (IOException e) {
      Log.e(TAG, "[MusicPlayer] loadFromAssets caused an io exception!");
      e.printStackTrace();

      // A failure after reset leaves the player unprepared, so the state falls back to Idle.
      m_state = State.Idle;
      return false;
    }
    catch (IllegalStateException e) {
      Log.e(TAG, "[MusicPlayer] loadFromAssets caused an illegal state exception!");
      e.printStackTrace();

      m_state = State.Idle;
      return false;
    }
    catch (Exception e) {
      Log.e(TAG, "[MusicPlayer] loadFromAssets caused an unexpected exception!");
      e.printStackTrace();

      m_state = State.Idle;
      return false;
    }
  }

  @Override
  public void onPrepared(MediaPlayer mp) {
    Log.i(TAG, "[MusicPlayer] onPrepared");
    boolean result = false;

    try {
      if (m_player != null) {
        // Seeks to the position saved by stop() when the same file was reloaded, or to 0
        // otherwise. For example, a stop at 42000 ms followed by play of that same file resumes at
        // 42000.
        m_player.seekTo(m_lastPositionInFile);
      }

      mp.start();
      mp.setVolume(m_volume, m_volume);
      result = true;
    }
    catch (IllegalStateException e) {
      Log.e(TAG, "[MusicPlayer] onPrepared caused an illegal state exception!");
      e.printStackTrace();
    }
    catch (Exception e) {
      Log.e(TAG, "[MusicPlayer] onPrepared caused an unexpected exception!");
      e.printStackTrace();
    }
    finally {
      // Clearing in finally means a saved position is used by one prepare only, whether that
      // prepare succeeded or not.
      m_lastPositionInFile = 0;
    }

    if (result) {
      // Now in Prepared state
      m_state = State.Prepared;
    }
    else {
      // After a failure the player is stopped and reset, so the next load starts from its idle
      // state.
      m_state = State.Idle;

      if (m_player != null) {
        try {
          m_player.stop();
          m_player.reset();
        }
        catch (IllegalStateException e) {
          Log.e(TAG, "[MusicPlayer] onPrepared caused an illegal state exception when calling reset!");
          e.printStackTrace();
        }
        catch (Exception e) {
          Log.e(TAG, "[MusicPlayer] onPrepared caused an unexpected exception when calling reset!");
          e.printStackTrace();
        }
      }
    }
  }

  @Override
  public boolean onError(MediaPlayer mp, int what, int extra) {
    Log.e(TAG, "[MusicPlayer] onError called, what = " + what + ", extra = " + extra);
    // Returning true marks the error as handled, so MediaPlayer does not go on to call an
    // OnCompletionListener. The failed player is Idle for the next load, which resets it.
    m_state = State.Idle;
    return true;
  }

  /**
   * Looks for the file in the app's private extra-packages directory, which getDir creates if it
   * is absent. A missing file returns false without touching the player.
   */
  private boolean loadFromFile(String filename) {
    if (m_state == State.Preparing) {
      // Unlike loadFromAssets, this treats a pending prepare as success, which ends play without
      // starting a new load.
      return true;
    }

    File dir = m_context.getDir("extra-packages", Context.MODE_PRIVATE);
    String path = dir.getAbsolutePath();

    try {
      File tempFile = new File(path + "/" + filename);

      if (tempFile.exists()) {
        if (!filename.equals(m_fileName)) {
          m_lastPositionInFile = 0;
        }
        m_fileName = filename;

        if (m_state == State.Prepared) {
          m_player.stop();
        }
        m_player.reset();
        m_player.setDataSource(path + "/" + filename);
        m_player.setOnPreparedListener(this);
        m_player.prepareAsync();

        m_state = State.Preparing;
        return true;
      }
      else {
        return false;
      }
    }
    catch (IOException e) {
      Log.e(TAG, "[MusicPlayer] loadFromFile caused an io exception!");
      e.printStackTrace();

      m_state = State.Idle;
      return false;
    }
    catch (IllegalStateException e) {
      Log.e(TAG, "[MusicPlayer] loadFromFile caused an illegal state exception!");
      e.printStackTrace();

      m_state = State.Idle;
      return false;
    }
    catch (Exception e) {
      Log.e(TAG, "[MusicPlayer] loadFromFile caused an unexpected exception!");
      e.printStackTrace();

      m_state = State.Idle;
      return false;
    }
  }

  /**
   * Saves the position and then stops and resets a started player; a pending prepare is reset
   * instead. The state ends as Idle in every case, even after an exception.
   */
  public void stop() {
    if (m_player != null && m_state == State.Prepared) {
      Log.i(TAG, "[MusicPlayer] stop playback [" + m_enabled + "]");

      try {
        // Saved before stop() so that the next play of the same file resumes here.
        m_lastPositionInFile = m_player.getCurrentPosition();

        m_player.stop();
        m_player.reset();
      }
      catch (IllegalStateException e) {
        Log.e(TAG, "[MusicPlayer] stop caused an illegal state exception!");
        e.printStackTrace();
      }
      catch (Exception e) {
        Log.e(TAG, "[MusicPlayer] stop caused an unexpected exception!");
        e.printStackTrace();
      }
    }
    else if (m_player != null && m_state == State.Preparing) {
      // reset() cancels the pending prepare, so onPrepared does not start playback after the stop.
      m_player.reset();
    }
    
    m_state = State.Idle;
  }

  private void destroy() {
    Log.i(TAG, "[MusicPlayer] destroy");

    if (m_player != null) {
      m_player.release();
      m_player = null;
    }
  }

  /**
   * Reports true while a prepare is pending, so a load in progress counts as playing. Reports
   * false when disabled, when Idle, or when the player has been released.
   */
  public boolean isPlaying() {
    boolean result = false;

    if (m_player != null) {
      if (!m_enabled) {
        return result;
      }

      try {
        if (m_state == State.Preparing) {
          result = true;
        }
        else if (m_state == State.Prepared) {
          result = m_player.isPlaying();
        }
      }
      catch (IllegalStateException e) {
        Log.e(TAG, "[MusicPlayer] isPlaying caused an illegal state exception!");
        e.printStackTrace();
      }
      catch (Exception e) {
        Log.e(TAG, "[MusicPlayer] isPlaying caused an unexpected exception!");
        e.printStackTrace();
      }
    }

    return result;
  }
  
  public void setVolume(float volume) {
    // Except in the Prepared-and-disabled branch, the new value is stored even when there is no
    // player, so onPrepared and create apply it to later playback. The value reaches the live
    // player only in the Prepared state.
    if (m_volume != volume) {
      if (m_player != null && m_state == State.Prepared) {
        if (!m_enabled) {
          return;
        }
        Log.i(TAG, "[MusicPlayer] setVolume= " + volume + " / " + m_volume);
        
        try {
          m_player.setVolume(volume, volume);
        }
        catch (IllegalStateException e) {
          Log.e(TAG, "[MusicPlayer] setVolume caused an illegal state exception!");
          e.printStackTrace();
        }
        catch (Exception e) {
          Log.e(TAG, "[MusicPlayer] setVolume caused an unexpected exception!");
          e.printStackTrace();
        }
        finally {
          m_volume = volume;
        }
      }

      m_volume = volume;
    }
  }

  /**
   * Stops first so the position is saved, then disables playback and releases the player; onResume
   * creates a new one.
   */
  public void onPause() {
    Log.i(TAG, "[MusicPlayer] onPause");

    stop();
    
    m_enabled = false;

    if (m_player != null) {
      m_player.release();
      m_player = null;
    }
  }

  public void onResume() {
    Log.i(TAG, "[MusicPlayer] onResume");
    
    m_enabled = true;
    
    if (m_player == null) {
      // Passes in the stored volume. The saved file name and position are kept, so playing the
      // same file again resumes where stop() left it.
      m_player = create(m_volume);
      m_state = State.Idle;
    }
  }

  public void onDestroy() {
    destroy();
  }

  /**
   * Saves the position through stop() before releasing, unlike onDestroy, which releases directly.
   */
  public void onStop() {
    stop();
    destroy();
  }
  
  /**
   * Sets up a new player for game music, using AudioAttributes on API 26 and later and the older
   * stream type below that. Only the error listener is set here; each load sets the prepared
   * listener.
   */
  private MediaPlayer create(float volume) {
    MediaPlayer player = new MediaPlayer();
    
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
    {
      AudioAttributes audioAttributes = new AudioAttributes.Builder()
                                            .setUsage(AudioAttributes.USAGE_GAME)
                                            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                                            .build();
      
      player.setAudioAttributes(audioAttributes);
    }
    else
    {
      player.setAudioStreamType(AudioManager.STREAM_MUSIC);
    }
    
    player.setVolume(volume, volume);         
    player.setOnErrorListener(this);
    return player;
  }

  /**
   * Forwards to the instance constructed last.
   */
  public static void staticPlay(String filename, String mainFile) {
    s_instance.play(filename,mainFile);
  }

  public static void staticStop() {
    s_instance.stop();
  }

  public static boolean staticIsPlaying() {
    return s_instance.isPlaying();
  }
  
  public static void staticSetVolume(float volume) {
    s_instance.setVolume(volume);
  }
}
