/*
 * Requests and abandons audio focus for the BookPlayer service and reacts to focus changes from
 * the system. A transient loss pauses playback and records whether the player was playing; on a
 * later gain the media broadcast receiver is restarted and, if it was playing, playback is resumed
 * after a short delay. A permanent loss shuts down the play controls, pauses the player, exits the
 * library and stops the BookPlayer service. Three flags shared by the public methods and the
 * listener track whether focus was requested, whether it is lost and whether playback should
 * resume when it comes back.
 */
package com.peldara.player;

import android.content.Intent;
import android.media.AudioManager;
import android.util.Log;

/*
    Audio, phone call, and headphone handling
    Once both audio focus and the media player are released, it takes some time
     for them to recover, so we delay the restart.
*/
public class AudioFocus {
    private static final String TAG = "AudioFocus";
    /**
     * Passed to setPlayResumeTime on a focus gain to put off the restart, for the reason given in
     * the class comment above.
     */
    private static final int PLAY_RESUME_DELAY_TIME = 600;

    private BookPlayer mBookPlayer = null;
    private AudioManager mAudioManager = null;
    /**
     * Keeps requestAudioFocus from asking the system again while focus is held; only
     * abandonAudioFocus clears it.
     */
    private boolean mHaveRequestedAudioFocus = false;
    /**
     * Set on a transient loss, and cleared on a gain or when focus is abandoned.
     */
    private boolean mLostAudioFocus = false;
    /**
     * When true, the next focus gain resumes playback, and abandonAudioFocus leaves focus in
     * place.
     */
    private boolean mPlayerWaitingForAudioFocus = false;
    private String mAudioFocusPauseMessage = null;

    // *************************************************************************
    // Constructor
    // *************************************************************************
    public AudioFocus(BookPlayer bookPlayer, AudioManager audioManager, String audioFocusPauseMessage) {
        mBookPlayer = bookPlayer;
        mAudioManager = audioManager;
        mAudioFocusPauseMessage = audioFocusPauseMessage;
    }

    // *************************************************************************
    // Release
    // *************************************************************************
    public void release() {
        // Drops the references only; it does not abandon focus, so abandonAudioFocus has to be
        // called first if focus is held.
        mBookPlayer = null;
        mAudioManager = null;
        mAudioFocusPauseMessage = null;
    }

    // *************************************************************************
    // Lost audio focus?
    // *************************************************************************
    public boolean lostAudioFocus() {
        return mLostAudioFocus;
    }

    // *************************************************************************
    // Waiting for audio focus?
    // *************************************************************************
    public boolean waitingForAudioFocus() {
        return mPlayerWaitingForAudioFocus;
    }

    // *************************************************************************
    // Set waiting for audio focus
    // *************************************************************************
    public void setWaitingForAudioFocus() {
        mPlayerWaitingForAudioFocus = true;
    }

    // *************************************************************************
    // Set whether or not to resume when we gain audio focus in the future.
    // *************************************************************************
    public void setResumeOnAudioFocusGain(boolean value) {
        if (BuildOptions.isDebugBuild()) Log.d(TAG, "setResumeOnAudioFocusGain " + value);
        Trace.log4(TAG, "doNotResumeOnAudioFocusGain");
        // true makes the next gain resume playback; false cancels that, which also lets
        // abandonAudioFocus go ahead.
        mPlayerWaitingForAudioFocus = value;
    }

    // *************************************************************************
    // Request audio focus so that other audio sources pause
    // *************************************************************************
    public void requestAudioFocus() {
        try {
            if (BuildOptions.isDebugBuild()) Log.d(TAG, "requestAudioFocus");

            // Asks for long-term music focus only once until it is abandoned, so repeated play
            // calls do not register the listener again.
            if (!mHaveRequestedAudioFocus) {
                mAudioManager.requestAudioFocus(mOnAudioFocusChangeListener, AudioManager.STREAM_MUSIC,
                        AudioManager.AUDIOFOCUS_GAIN);
                mHaveRequestedAudioFocus = true;
            }
            // A fresh request cancels any pending resume, so a later abandon is no longer blocked.
            mPlayerWaitingForAudioFocus = false;
        } catch (Exception e) {
            Trap.display(970, e);
        }
    }

    // *************************************************************************
    // Abandon audio focus
    // *************************************************************************
    public void abandonAudioFocus() {
        try {
            if (BuildOptions.isDebugBuild()) Log.d(TAG, "abandonAudioFocus");
            // Skipped while a resume is pending, so focus stays held through a transient loss and
            // the gain callback can still restart playback.
            if (mHaveRequestedAudioFocus && !mPlayerWaitingForAudioFocus) {
                mAudioManager.abandonAudioFocus(mOnAudioFocusChangeListener);
                mHaveRequestedAudioFocus = false;
                mLostAudioFocus = false;
                mPlayerWaitingForAudioFocus = false;
            }
        } catch (Exception e) {
            Trap.display(971, e);
        }
    }

    // *************************************************************************
    // Listener to process all of the audio focus changes
    // *************************************************************************
    private AudioManager.OnAudioFocusChangeListener mOnAudioFocusChangeListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            try
            {
              switch (focusChange) {

              // *************************************************************************
              // Lost it temporarily
              // *************************************************************************
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                // A duckable loss falls through to the same handling, so the player pauses instead
                // of lowering its volume.
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                  Trace.log4(TAG, "Audiofocus transient loss");
                  if (BuildOptions.isDebugBuild()) Log.d(TAG, "Audiofocus transient loss at " + mBookPlayer.getCurrentBookPosition()
                  + ", active=" + mBookPlayer.isActive());
                  mLostAudioFocus = true;
                  // pause the media broadcast receiver until focus is regained
                  mBookPlayer.pauseMediaBroadcastReceiver();
                  // Only a player that was active at the loss is marked to resume; a paused player
                  // stays paused on the next gain.
                  if (mBookPlayer.isActive()) {
                    // record that the player was playing before it lost audio
                    // focus so that it can restart when it gains focus
                    mPlayerWaitingForAudioFocus = true;

                    // pause the player
                    mBookPlayer.pausePlay(mAudioFocusPauseMessage, false);
                  }
                  else mPlayerWaitingForAudioFocus = false;
                  break;

              // *************************************************************************
              // Lost it for good so force it to stop
              // *************************************************************************
                case AudioManager.AUDIOFOCUS_LOSS:
                  if (BuildOptions.isDebugBuild()) Log.d(TAG, "Audiofocus permanent loss");
                  Trace.log4(TAG, "Audiofocus permanent loss");
                  if (BuildOptions.isDebugBuild()) Log.d(TAG, "Calling PlayControl.shutDownPlayControl");
                  // The steps run in a fixed order: controls shut down, pause, library exit, a
                  // second pause, then the service is stopped.
                  PlayControl.shutDownPlayControl();
                  if (BuildOptions.isDebugBuild()) Log.d(TAG, "Calling BookPlayer.pausePlay");
                  mBookPlayer.pausePlay(mAudioFocusPauseMessage, true);
                  if (BuildOptions.isDebugBuild()) Log.d(TAG, "Calling Library.exitLibrary");
                  Library.exitLibrary();
                  // pause again after exiting the library
                  mBookPlayer.pausePlay(mAudioFocusPauseMessage, true);
                    if (BuildOptions.isDebugBuild()) Log.d(TAG, "Sending intent to stop the BookPlayer service");
                    // BookPlayer serves both as the Context and as the class of the service to
                    // stop, so the player ends itself.
                    Intent stopBookPlayerServiceIntent = new Intent(mBookPlayer, BookPlayer.class);
                    mBookPlayer.stopService(stopBookPlayerServiceIntent);

                  break;

              // *************************************************************************
              // Gained it
              // *************************************************************************
                case AudioManager.AUDIOFOCUS_GAIN:
                  Trace.log4(TAG, "Audiofocus gain");
                  // Cleared before the resume check so lostAudioFocus reports false once focus is
                  // back, whether or not playback resumes.
                  mLostAudioFocus = false;
                  // restart the media broadcast receiver
                  mBookPlayer.restartMediaBroadcastReceiver();
                  // if we were playing and trying to get audio focus, then restart playing
                  if (mPlayerWaitingForAudioFocus) {
                    // Cleared first so that a later gain does not resume playback a second time.
                    mPlayerWaitingForAudioFocus = false;
                    // resume playing after a short delay
                    mBookPlayer.setPlayResumeTime(PLAY_RESUME_DELAY_TIME);
                    if (BuildOptions.isDebugBuild()) Log.d(TAG, "Audiofocus gain resumed playing at " + mBookPlayer.getCurrentBookPosition());
                  }
                  else {
                    if (BuildOptions.isDebugBuild()) Log.d(TAG, "gained audio focus but was not waiting");
                  }
                  break;
              }
            }
            catch (Exception e)
            {
                // Any exception in the callback is reported through Trap and never leaves the
                // system listener.
                Trap.display(965, e);
            }
        }
    };
}
