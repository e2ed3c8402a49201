/*
 * Listens for the audio-becoming-noisy broadcast and pauses the book player when the player is
 * active and the pause-on-unplug preference is set. The receiver holds the player it was built
 * with until release() clears it.
 */
package com.peldara.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.util.Log;

import com.peldara.bookplayerpro.R;

class AudioBecomingNoisyBroadcastReceiver extends BroadcastReceiver {
	public AudioBecomingNoisyBroadcastReceiver(BookPlayer bookPlayer) {
		super();
		mBookPlayer = bookPlayer;
	}
	
	public void release() {
		mBookPlayer = null;
	}

	private static final String TAG = "AudioBecomingNoisyBroadcastReceiver";
	private BookPlayer mBookPlayer = null;

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent != null) {
			try {
				String action = intent.getAction();
				if (action != null) {
					if (BuildOptions.isDebugBuild()) {
						Log.d(TAG, "AudioBecomingNoisyBroadcastReceiver action " + action);
					}
					// Any other action is only logged, and only in debug builds.
					if (!action.equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
						if (BuildOptions.isDebugBuild()) {
							Log.w(TAG, "onReceived() called with unexpected action " + action + " and intent " + intent);
						}
					} else {
						// Both conditions must hold; otherwise the noisy broadcast is ignored.
						if (mBookPlayer.isActive() && Preferences.pauseOnHeadsetUnplug()) {
							mBookPlayer.pausePlay(mBookPlayer.getString(R.string.paused), true);
						}
					}
				}
			} catch (Exception e) {
				// Any exception from handling, including from the player calls, is reported
				// through Trap instead of reaching the broadcast dispatcher.
				Trap.display(180, e);
			}
		}
	}
}
