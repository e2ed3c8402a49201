package com.peldara.player;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;

/**
 * <p>
 * Play a sample audio file from a URL.
 * </p>
 * 
 */
public class PlaySampleAudioFile {

  private static final String TAG = "PlaySampleAudioFile";

  private String mSampleAudioFileUrl = null;

  private MediaPlayer mMediaPlayer = null;

  private boolean mFileIsPlayable = true;

  public static final int STATUS_PLAYING = 1;

  public static final int STATUS_PAUSED = 2;

  public static final int STATUS_ERROR = 3;
  
  private PlaybackStatusCallback mPlaybackStatusCallback = null;

  /**
   * Play back status is called back whenever the file starts or stops playing
   * or an error occurs.
   */
  public PlaySampleAudioFile(String sampleAudioFileUrl, PlaybackStatusCallback playbackStatusCallback) {
    try {
      if (BuildOptions.isDebugBuild()) {
        Log.v(TAG, "PlaySampleAudioFile for url " + sampleAudioFileUrl);
      }

      // Book playback is paused first so the sample does not play over it.
      BookPlayer.pausePlayIfActive(null, false);
      mSampleAudioFileUrl = sampleAudioFileUrl;
      mPlaybackStatusCallback = playbackStatusCallback;
      // Preparation is asynchronous: playback starts by itself in onPrepared, or onError reports a
      // failure.
      createMediaPlayer();
    } catch (Exception e) {
      Trap.display(932, e);
    }
  }

  /**
   * Set the callback to be told of playback status changes.
   */
  public void setPlaybackStatusCallback(PlaybackStatusCallback playbackStatusCallback) {
      try {
          mPlaybackStatusCallback = playbackStatusCallback;
      } catch (Exception e) {
        Trap.display(1060, e);          
      }
  }

  /**
   * Remove the playback status callback.
   */
  public void clearPlaybackStatusCallback() {
      try {
          mPlaybackStatusCallback = null;
      } catch (Exception e) {
        Trap.display(1059, e);          
      }
  }

  /**
   * Release the object ready for garbage collection.
   */
  public void release() {
    try {
      if (BuildOptions.isDebugBuild()) {
        Log.v(TAG, "release for url " + mSampleAudioFileUrl);
      }
      // After this, mMediaPlayer is null and togglePlay does nothing.
      if (mMediaPlayer.isPlaying()) {
        mMediaPlayer.stop();
      }
      mMediaPlayer.release();
      mMediaPlayer = null;
      mSampleAudioFileUrl = null;
      mOnPreparedListener = null;
      mOnCompletionListener = null;
      mOnErrorListener = null;
      mPlaybackStatusCallback = null;
    } catch (Exception e) {
      Trap.display(933, e);
    }
  }

  /**
   * Toggle the playing state between paused and playing.
   */
  public void togglePlay() {

    try {
      // Toggling is ignored once an error has been reported or after release.
      if (mMediaPlayer != null && mFileIsPlayable) {

        if (mMediaPlayer.isPlaying()) {
          // The callback hears the new status before the player changes state.
          if (mPlaybackStatusCallback != null) {
              mPlaybackStatusCallback.statusChanged(STATUS_PAUSED);
          }
          mMediaPlayer.pause();
        } else {
          if (mPlaybackStatusCallback != null) {
              mPlaybackStatusCallback.statusChanged(STATUS_PLAYING);
          }
          mMediaPlayer.start();
        }
      }
    } catch (Exception e) {
      Trap.display(934, e);
    }
  }

  /**
   * Create the MediaPlayer instance, set up listeners and load the specified
   * file.
   */
  private void createMediaPlayer() {
    try {
      if (BuildOptions.isDebugBuild()) {
        Log.d(TAG, "createMediaPlayer for url " + mSampleAudioFileUrl);
      }

      mMediaPlayer = new MediaPlayer();
      // The listener fields below are assigned by their initialisers before the constructor body
      // runs, so they are already set here.
      mMediaPlayer.setOnPreparedListener(mOnPreparedListener);
      mMediaPlayer.setOnCompletionListener(mOnCompletionListener);
      mMediaPlayer.setOnErrorListener(mOnErrorListener);

      mMediaPlayer.setDataSource(mSampleAudioFileUrl);
      // The stream type has to be set before preparing to take effect.
      mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
      mMediaPlayer.setVolume(1.0f, 1.0f);
      mMediaPlayer.prepareAsync();

    } catch (Exception e) {
      Trap.display(938, e);
    }
  }

  /**
   * Called when the audio file is ready for playback. It's started and the
   * callback notified.
   */
  private MediaPlayer.OnPreparedListener mOnPreparedListener = new MediaPlayer.OnPreparedListener() {
    public void onPrepared(MediaPlayer mp) {
      try {
        if (BuildOptions.isDebugBuild()) {
          Log.v(TAG, "OnPreparedListener for url " + mSampleAudioFileUrl);
        }
        // Preparation may finish after release has cleared the player; then nothing is started.
        if (mMediaPlayer != null) {
          mMediaPlayer.start();
          if (mPlaybackStatusCallback != null) {
              mPlaybackStatusCallback.statusChanged(STATUS_PLAYING);
          }
        }
      } catch (Exception e) {
        Trap.display(935, e);
      }
    }
  };

  /**
   * Called when the audio file ends. It's rewound to the start and the
   * callback notified.
   */
  private MediaPlayer.OnCompletionListener mOnCompletionListener = new MediaPlayer.OnCompletionListener() {
    public void onCompletion(MediaPlayer mp) {
      try {
        if (BuildOptions.isDebugBuild()) {
          Log.v(TAG, "OnCompletionListener for url " + mSampleAudioFileUrl);
        }

        if ((mMediaPlayer != null) && (mFileIsPlayable)) {
          // Rewinding lets the next togglePlay start the sample from the beginning.
          mMediaPlayer.seekTo(0);
        }
        if (mPlaybackStatusCallback != null) {
            mPlaybackStatusCallback.statusChanged(STATUS_PAUSED);
        }
      } catch (Exception e) {
        Trap.display(936, e);
      }
    }
  };

  /**
   * Called when the audio file cannot be loaded or an error occurs.
   */
  private MediaPlayer.OnErrorListener mOnErrorListener = new MediaPlayer.OnErrorListener() {
    public boolean onError(MediaPlayer mp, int what, int extra) {
      try {
        if (BuildOptions.isDebugBuild()) {
          Log.e(TAG, "OnErrorListener for url " + mSampleAudioFileUrl);
        }
        mFileIsPlayable = false;
        if (mPlaybackStatusCallback != null) {
            mPlaybackStatusCallback.statusChanged(STATUS_ERROR);
        }
      } catch (Exception e) {
        Trap.display(937, e);
      }
      // Returning false makes MediaPlayer also call onCompletion, so the callback receives
      // STATUS_ERROR followed by STATUS_PAUSED. The seek there is skipped because the file is
      // marked unplayable.
      return false;
    }
  };
  
  /**
   * Call back when playback status changes.
   */
  public interface PlaybackStatusCallback {
      /**
       * status is one of STATUS_PLAYING, STATUS_PAUSED or STATUS_ERROR.
       */
      public void statusChanged(int status);   
  }
}
