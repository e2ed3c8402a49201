package com.peldara.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.peldara.bookplayerpro.R;

/**
 * Receives notification of power connection or disconnection.
 * 
 */
class PowerChangeBroadcastReceiver extends BroadcastReceiver {

	private static final String TAG = "PowerChangeBroadcastReceiver";

	private BookPlayer mBookPlayer = null;

	/**
	 * Constructor.
	 * 
	 * @param bookPlayer
	 *            refers to BookPlayer instance.
	 */
	public PowerChangeBroadcastReceiver(BookPlayer bookPlayer) {
		mBookPlayer = bookPlayer;
	}

	/**
	 * Release the object ready for garbage collection.
	 */
	public void release() {
		mBookPlayer = null;
	}

	/**
	 * Start or pause play when power is connected or disconnected, as set in
	 * the preferences.
	 * 
	 * @param c
	 *            is the context passed by the broadcaster
	 * 
	 * @param intent
	 *            is the intent that caused the call to this method
	 */
	@Override
	public void onReceive(Context c, Intent intent) {
		// A null intent or action is ignored; any other failure is logged.
		if (intent != null) {
		try {
			String action = intent.getAction();
                if (action != null) {
                	if (BuildOptions.isDebugBuild()) {
                		Log.d(TAG,"PowerChangeBroadcastReceiver action " + action);
                	}
                    // These literals equal Intent.ACTION_POWER_CONNECTED and
                    // ACTION_POWER_DISCONNECTED. Preferences are read on each broadcast, so a
                    // change applies to the next one.
                    if (action.equals("android.intent.action.ACTION_POWER_CONNECTED")) {
			if (Preferences.playOnPowerConnected()) {
	                    	// Play starts only when not already active, so connecting power during
	                    	// play leaves it running unchanged.
	                    	if (!mBookPlayer.isActive()) {
				    	mBookPlayer.startPlaying(mBookPlayer.getCurrentBookPosition(),false,false);
					}
			}
                    } else if (action.equals("android.intent.action.ACTION_POWER_DISCONNECTED")) {
			Trace.log1(TAG, "onReceive power disconnected");
			if (Preferences.pauseOnPowerDisconnected()) {
                    	// Only active play is paused; an idle player is left alone.
                    	if (mBookPlayer.isActive()) {
					mBookPlayer.pausePlay(mBookPlayer.getString(R.string.power_disconnected_pause),true);
				}
			}				    						
                    } else {
                        if (BuildOptions.isDebugBuild()) {
                            Log.w(TAG,"onReceived() called with unexpected action " + action  + " and intent " + intent);
                        }
                    	
                    }
                }
			}  catch (Exception e) {
				Log.e(TAG, "onReceive failed", e);
			}
		}
		}
}
