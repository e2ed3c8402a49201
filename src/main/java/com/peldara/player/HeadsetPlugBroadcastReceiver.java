/*
 * Reacts to headset plug and unplug broadcasts for a BookPlayer. An unplug pauses playback when
 * playback is active and the pause-on-unplug preference is set. A plug-in resumes from the current
 * book position when playback is inactive and the play-on-connect preference is set. Only the
 * first headset broadcast after construction is checked against a 2.5-second window from creation
 * and dropped if it falls inside it. The platform sends this broadcast as sticky, so registering
 * usually delivers the current state right away.
 */
package com.peldara.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.Time;
import android.util.Log;

import com.peldara.bookplayerpro.R;

class HeadsetPlugBroadcastReceiver extends BroadcastReceiver {
	private static final String   TAG = "HeadsetPlugBroadcastReceiver";
    /**
     * Measured in milliseconds from construction.
     */
    private static final int      FIRST_CALLBACK_IGNORE_TIME = 2500;	//Ignore anything within 2.5 seconds of starting this receiver

    private BookPlayer            mBookPlayer                = null;

    /**
     * True until the first headset broadcast arrives; only that one broadcast is checked against
     * the time window.
     */
    private boolean               mIgnoreFirstCallback       = true;
    private Time                  mIgnoreCallbackStartTime   = null;
    
    /**
     * Records the creation time that marks the start of the ignore window.
     */
    public HeadsetPlugBroadcastReceiver(BookPlayer serviceBookPlayer) {
        mBookPlayer              = serviceBookPlayer;
        mIgnoreFirstCallback     = true;
        mIgnoreCallbackStartTime = new Time();
        mIgnoreCallbackStartTime.setToNow();
    }
    
    public void release() {
        // Drops the player reference; onReceive uses mBookPlayer without a null check.
        mBookPlayer = null;
    }
    
    @Override
    public void onReceive(Context context, Intent intent) {
        int state = 0;
        
        if (intent != null) {
            try {
                String action = intent.getAction();
                if (action != null) {
                    if (BuildOptions.isDebugBuild()) {
                        Log.d(TAG, "HeadsetPlugBroadcastReceiver action " + action);
                    }
                    
                    if (action.equals(Intent.ACTION_HEADSET_PLUG)) {
                        // The flag and start time are cleared on the first call either way, so
                        // later broadcasts are never filtered. For example, a broadcast at
                        // start+1200 ms is below the limit of start+2500 ms and is dropped, while
                        // one at start+3000 ms is handled normally.
                        if (mIgnoreFirstCallback) {
                            if (BuildOptions.isDebugBuild()) {
                                Log.w(TAG, "Ignoring first callback");
                            }
                            mIgnoreFirstCallback = false;
                            
                            if (mIgnoreCallbackStartTime != null) {
                                Time now = new Time();
                                now.setToNow();
                                
                                // toMillis(true) ignores the daylight-saving field when
                                // converting.
                                long limit = mIgnoreCallbackStartTime.toMillis(true);
                                limit = limit + FIRST_CALLBACK_IGNORE_TIME;
                                mIgnoreCallbackStartTime = null;
                                
                                if (now.toMillis(true) < limit) {
                                    //We are still in the ignore period
                                    return;
                                }
                            }
                        }
                        
                        Bundle bundle = intent.getExtras();
                        if (bundle != null) {
                            // A state of 0 means unplugged and any other value means plugged in; a
                            // missing key reads as 0.
                            state = bundle.getInt("state");
                            
                            if (BuildOptions.isDebugBuild()) {
                                Log.d(TAG, "Headset plug receiver called with state " + state);
                            }
                            
                            if (state == 0) {
                                //Headset is unplugged
                                Trace.log1(TAG, "onReceive headset unplugged");
                                // Pauses only if playback is active and the preference allows it,
                                // using the player's paused string as the message.
                                if ((mBookPlayer.isActive()) && (Preferences.pauseOnHeadsetUnplug())) {
                                    mBookPlayer.pausePlay(mBookPlayer.getString(R.string.paused), true);
                                }
                            }
                            else {
                                //Headset is plugged in
                                Trace.log1(TAG, "onReceive headset plugged-in");
                                // Starts only when the player is not already active, resuming from
                                // the current book position.
                                if ((!mBookPlayer.isActive()) && (Preferences.playOnHeadsetConnect())) {
                                    int bookPosition = mBookPlayer.getCurrentBookPosition();
                                    mBookPlayer.startPlaying(bookPosition, false, false);
                                }
                            }
                        }
                    }
                    else {
                        if (BuildOptions.isDebugBuild()) {
                            Log.w(TAG, "onReceived() called with unexpected action " + action + " and intent " + intent);
                        }
                    }
                }
            } catch (Exception exception) {
                // Any exception, including one from a released player, is passed to Trap and not
                // thrown to the platform.
                Trap.display(594, exception);
            }
        }
    }
}
