package com.peldara.player;

import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.peldara.bookplayerpro.R;

/**
 * Listens for a phone call (incoming or outgoing) and ensures that the book is
 * paused until the call is finished.
 * 
 */
class PhoneCallListener extends PhoneStateListener {

  private static final String TAG = "PhoneCallListener";

  private BookPlayer mBookPlayer = null;

  /**
   * True while a resume is pending for when the call ends. It is set only if the player was
   * playing or waiting for audio focus and the resume preference was not negative.
   */
  private boolean mIsPausedForPhoneCall = false;

  private boolean mPhoneCallInProgress = false;

  /**
   * Constructor.
   * 
   * @param bookPlayer
   *            refers to BookPlayer instance.
   */
  public PhoneCallListener(BookPlayer bookPlayer) {
    mBookPlayer = bookPlayer;
  }

  /**
   * Release the object ready for garbage collection.
   */
  public void release() {
    mBookPlayer = null;
  }

  /**
   * Cause phone call listening class to cancel any pending delayed resume
   * following end of phone call.
   */
  public void cancelPhoneCallDelayedResume() {
    Trace.log4(TAG, "set cancelPhoneCallDelayedResume to false");
    // With the flag cleared, the next idle state leaves play as it is.
    mIsPausedForPhoneCall = false;
  }

  /**
   *Indicate if playing is paused because user is currently receiving a phone
   * call.
   * 
   * @return true if paused for received phone call, otherwise false
   */
  public boolean isPausedForPhoneCall() {
    return mIsPausedForPhoneCall;
  }
  
  /**
   * <p>
   * Indicate whether a phone call is currently in progress (incoming or
   * outgoing).
   * </p>
   * 
   * @return true if phone call in progress, otherwise false
   */
  public boolean isPhoneCallInProgress() {
    return mPhoneCallInProgress;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void onCallStateChanged(int state, String incomingNumber) {
    try {
      switch (state) {
      case TelephonyManager.CALL_STATE_IDLE:
          Trace.log4(TAG, "Call state idle, mIsPausedForPhoneCall " + mIsPausedForPhoneCall);
        mPhoneCallInProgress = false;
        // Idle is also reported when no call was made; play is touched only if this listener
        // recorded a pending resume.
        if (mIsPausedForPhoneCall) {
          if (BuildOptions.isDebugBuild()) {
            Log.d(TAG, "Resuming play after phone call ended");
          }
          mIsPausedForPhoneCall = false;

          // The preference is read again here, so a change made during the call decides the
          // outcome. Negative keeps play paused, zero resumes at once from the current position,
          // and a positive number of seconds goes to setPlayResumeTime.
          int resumeSeconds = Preferences.getResumeAfterPhoneCallTime();
          if (resumeSeconds < 0) {
              Trace.log1(TAG, "onCallStateChanged to idle, do not resume after phone call");
              mBookPlayer
                .pausePlay(mBookPlayer.getString(R.string.paused_for_phone_call), true);
          } else if (resumeSeconds == 0) {
            mBookPlayer.startPlaying(mBookPlayer.getCurrentBookPosition(), false,
              false);
          } else {
            mBookPlayer.setPlayResumeTime(resumeSeconds);
          }
        }
        break;

      case TelephonyManager.CALL_STATE_OFFHOOK:
      case TelephonyManager.CALL_STATE_RINGING:
          Trace.log4(TAG, "Call state offhook or ringing");
          mPhoneCallInProgress = true;
        // Ringing followed by offhook arrives as two events; only the one that finds the player
        // active pauses it.
        if (mBookPlayer.isActive()) {
          if (BuildOptions.isDebugBuild()) {
            Log.d(TAG, "Pausing play for phone call");
          }
          Trace.log4(TAG, "Player was active when phone call started");
          int resumeSeconds = Preferences.getResumeAfterPhoneCallTime();
          if (resumeSeconds >= 0) {
             mIsPausedForPhoneCall = true;
          }          
          // The second argument is true exactly when no resume is pending.
          mBookPlayer.pausePlay(mBookPlayer
            .getString(R.string.paused_for_phone_call), !mIsPausedForPhoneCall);
        } else if (mBookPlayer.isWaitingForAudioFocus()) {
            // Nothing is paused here, but the flag lets the idle state start play once the call
            // ends.
            Trace.log4(TAG, "Player was waiting for audio focus when phone call started");
            int resumeSeconds = Preferences.getResumeAfterPhoneCallTime();
            if (resumeSeconds >= 0) {
               mIsPausedForPhoneCall = true;
            }          
        }
        break;
      }
      super.onCallStateChanged(state, incomingNumber);
    } catch (Exception e) {
      Trap.display(171, e);
    }
  }
}
