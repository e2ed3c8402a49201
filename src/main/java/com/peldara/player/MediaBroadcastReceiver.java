/*
 * Turns headset-unplug and media-button broadcasts into actions on the shared BookPlayer: pausing
 * when audio becomes noisy, and mapping each key code to play, pause, toggle, or a throttled jump
 * forward or backward. onReceive fetches the player on every broadcast, then dispatches to helpers
 * that read it through the mBookPlayer field, so those helpers only work after that fetch
 * succeeds. Timestamps of the last acted play/pause, forward and backward presses live in static
 * fields shared by all instances, and some handlers clear the other kinds' timestamps so that
 * switching buttons is not throttled.
 */
package com.peldara.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.text.format.Time;
import android.util.Log;
import android.view.KeyEvent;

import com.peldara.bookplayerpro.R;

// Handles headset unplug and media button broadcasts for the book player.
// Repeated presses arriving faster than the configured skip frequency are ignored.
public class MediaBroadcastReceiver extends BroadcastReceiver {

	private static final String TAG = "MediaBroadcastReceiver";
	
	/**
	 * Local copies of the platform's play and pause key codes, matched in the switch below.
	 */
	private static final int KEYCODE_MEDIA_PLAY  = 126;
	private static final int KEYCODE_MEDIA_PAUSE = 127;
	
	/**
	 * Static, so the throttle state outlives any single receiver instance; null means the next
	 * press of that kind counts as a first press and always acts.
	 */
	private static Time mLastPlayPauseTime = null;
	private static Time mLastJumpForwardTime = null;
	private static Time mLastJumpBackwardTime = null;
	/**
	 * Refreshed from BookPlayer.getBookPlayer() on each broadcast; the helpers below dereference
	 * it without a null check.
	 */
	private BookPlayer  mBookPlayer = null;
	
	/**
	 * Drops the player reference and clears all three timestamps, so the next press of any kind
	 * acts at once.
	 */
	public void release() {
		try {
			mBookPlayer = null;
			mLastPlayPauseTime = null;
			mLastJumpForwardTime = null;
			mLastJumpBackwardTime = null;
		}
		catch (Exception e) {
			Trap.display(556, e);
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			if (intent != null) {
				String action = intent.getAction();
				if (action != null) {
					
					if (BuildOptions.isDebugBuild()) {
						Log.d(TAG, "onReceive() action " + action);
					}
					
					// With no player there is nothing to control, so the broadcast is ignored
					// without being aborted.
					mBookPlayer = BookPlayer.getBookPlayer();
					if (mBookPlayer != null) {
						
						// During a call nothing is handled and abortBroadcast is not called, which
						// leaves the event for other receivers.
						if (mBookPlayer.isPhoneCallInProgress()) {
							if (BuildOptions.isDebugBuild()) {
								Log.d(TAG, "phone call is in progress to pass the action through");
							}
						}
						else if (action.equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
							Trace.log1(TAG, "ACTION_AUDIO_BECOMING_NOISY");
							if (BuildOptions.isDebugBuild()) {
								Log.d(TAG, "ACTION_AUDIO_BECOMING_NOISY");
							}
							// Pauses only if playing and the user opted in; the receiver restart
							// and the abort happen in every case.
							if (mBookPlayer.isActive()
							&&  Preferences.pauseOnHeadsetUnplug()) {
								mBookPlayer.pausePlay(mBookPlayer.getString(R.string.paused),
														  true);
							}
							mBookPlayer.restartMediaBroadcastReceiver();
						    // Stops lower-priority receivers of this ordered broadcast from also
						    // reacting.
						    abortBroadcast();
						}
						else if (action.equals(Intent.ACTION_MEDIA_BUTTON)) {
							if (BuildOptions.isDebugBuild()) {
								Log.d(TAG, "ACTION_MEDIA_BUTTON");
							}
							// Aborted before the key is examined, so key-up events and unknown
							// keys are consumed here too.
							abortBroadcast();
						    KeyEvent keyEvent = (KeyEvent) intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
						    // Each press delivers a down and an up event; acting on both would
						    // toggle play/pause twice.
						    if (keyEvent.getAction() != KeyEvent.ACTION_DOWN) {
						    	// Only act on the key down half of a press.
						    	if (BuildOptions.isDebugBuild()) {
						    		Log.d(TAG, "Skip non-ACTION_DOWN event");
						    	}
						    	return;
						    }
							if (BuildOptions.isDebugBuild()) {
								Log.d(TAG, "Media button receiver called with media button "
													+ keyEvent.getKeyCode());
							}
						    switch (keyEvent.getKeyCode()) {
						        case KeyEvent.KEYCODE_MEDIA_NEXT:
									if (BuildOptions.isDebugBuild()) {
										Log.d(TAG, "KEYCODE_MEDIA_NEXT");
									}
						        	jumpForwardWithRepeatFrequencyCheck();
						            break;
						        case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
									if (BuildOptions.isDebugBuild()) {
										Log.d(TAG, "KEYCODE_MEDIA_PREVIOUS");
									}
									jumpBackwardWithRepeatFrequencyCheck();
						            break;
						        case KeyEvent.KEYCODE_MEDIA_STOP:
									if (BuildOptions.isDebugBuild()) {
										Log.d(TAG, "KEYCODE_MEDIA_STOP");
									}
									// Stop clears the play/pause and forward timestamps so the
									// next press of either acts at once; the backward timestamp is
									// kept.
									Trace.log1(TAG, "onReceive media stop button");
									// There isn't an actual stop, so just pause.
									mLastPlayPauseTime = null;
									mLastJumpForwardTime = null;
									if (mBookPlayer.isActive()) {
										mBookPlayer.pausePlay(mBookPlayer.getString(R.string.paused),
												  			  true);
									}
						            break;
						        case KeyEvent.KEYCODE_HEADSETHOOK:
									if (BuildOptions.isDebugBuild()) {
										Log.d(TAG, "KEYCODE_HEADSETHOOK");
									}
									// The hook button toggles with no repeat check, unlike the
									// play/pause key.
									playOrPause();
						            break;
						        case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
									if (BuildOptions.isDebugBuild()) {
										Log.d(TAG, "KEYCODE_MEDIA_PLAY_PAUSE");
									}
						        	playOrPauseWithRepeatFrequencyCheck();
						            break;
						        case KeyEvent.KEYCODE_MEDIA_REWIND:
									if (BuildOptions.isDebugBuild()) {
										Log.d(TAG, "KEYCODE_MEDIA_REWIND");
									}
									jumpBackwardWithRepeatFrequencyCheck();
							       	break;
						        case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
									if (BuildOptions.isDebugBuild()) {
										Log.d(TAG, "KEYCODE_MEDIA_FAST_FORWARD");
									}
									jumpForwardWithRepeatFrequencyCheck();
						            break;
						        case KEYCODE_MEDIA_PLAY:
									if (BuildOptions.isDebugBuild()) {
										Log.d(TAG, "KEYCODE_MEDIA_PLAY");
									}
									play();
									break;
						        case KEYCODE_MEDIA_PAUSE:
									if (BuildOptions.isDebugBuild()) {
										Log.d(TAG, "KEYCODE_MEDIA_PAUSE");
									}
									pause();
						            break;
						        // Unknown keys still clear the play/pause and forward timestamps;
						        // debug builds also report the key code.
						        default:
						    		if (BuildOptions.isDebugBuild()) {
							        	mLastPlayPauseTime = null;
							        	mLastJumpForwardTime = null;
						    			Trap.display(1, "Unhandled media button keyCode " + keyEvent.getKeyCode());
						    		}
						    		else {
							        	mLastPlayPauseTime = null;
								    	mLastJumpForwardTime = null;
						    		}
									break;
						    }

						}
						else {
							if (BuildOptions.isDebugBuild()) {
								Log.w(TAG, "onReceived() called with unexpected action " + action + " and intent " + intent);
							}
						}
					}
				}
			}
		}	
		catch (Exception e) {
			Trap.display(588, e);
		}
	}
	
	/**
	 * Acts at most once per skip-frequency window measured from the last press that acted. With a
	 * frequency of 1000, presses at 0, 400 and 1200 ms act at 0 and 1200; the 400 ms press returns
	 * early without touching the timestamp, so ignored presses never extend the window.
	 */
	private void playOrPauseWithRepeatFrequencyCheck() {
		try {
        	mLastJumpForwardTime = null;
			if (mLastPlayPauseTime == null) {
	        	// The new Time is never compared before setToNow below, so a first press always
	        	// reaches playOrPause.
	        	mLastPlayPauseTime = new Time();
	    		if (BuildOptions.isDebugBuild()) {
	    			Log.d(TAG, "pause or play first call");
	    		}
			}
			else {
				Time now = new Time();
				now.setToNow();
				// The delta is in milliseconds and is compared directly with the skip-frequency
				// preference, so that preference must be in milliseconds.
				long delta = now.toMillis(false) - mLastPlayPauseTime.toMillis(false);
				if (BuildOptions.isDebugBuild()) {
					Log.d(TAG, "pause or play repeat call at delta " + delta + " of " + Preferences.getBluetoothMediaButtonSkipFrequency());
				}
				if (delta < Preferences.getBluetoothMediaButtonSkipFrequency()) {
					return;
				}
			}
        	playOrPause();
			// Stamped after acting, so the window starts from this accepted press.
			mLastPlayPauseTime.setToNow();
		}
		catch (Exception e) {
			Trap.display(172, e);
		}
	}
	
	/**
	 * When playing, either pauses or, if the headset-bookmark preference is on, saves a bookmark
	 * at the current position and chimes while playback continues; when not playing, resumes from
	 * the current book position.
	 */
	private void playOrPause() {
		try {
			Trace.log1(TAG, "Media button pause/play isActive " + mBookPlayer.isActive());
			if (mBookPlayer.isActive()) {
				if (Preferences.headsetButtonBookmark()) {
					SavedBookmarkDb.createBookmark(mBookPlayer.getBookId(),
															  				mBookPlayer.getCurrentBookPosition(),
															  				null,
																			null,
																			null);
					mBookPlayer.playBookmarkChimeSound();
				}
				else {
					mBookPlayer.pausePlay(mBookPlayer.getString(R.string.paused),
											  true);
				}
			}
			else {
				int currentBookPosition = mBookPlayer.getCurrentBookPosition();
				mBookPlayer.startPlaying(currentBookPosition, true, true);
			}
		}
		catch (Exception e) {
			Trap.display(327, e);
		}
	}
	
	/**
	 * Starts from the current position only when not already playing, so a repeated play key does
	 * nothing.
	 */
	private void play() {
		try {
			Trace.log1(TAG, "Media button play isActive " + mBookPlayer.isActive());
			if (!mBookPlayer.isActive()) {
				int currentBookPosition = mBookPlayer.getCurrentBookPosition();
				mBookPlayer.startPlaying(currentBookPosition, true, true);
			}
		}
		catch (Exception e) {
			Trap.display(327, e);
		}
	}
	
	/**
	 * Mirrors the playing branch of playOrPause, bookmark option included; does nothing when
	 * already paused.
	 */
	private void pause() {
		try {
			Trace.log1(TAG, "Media button pause isActive " + mBookPlayer.isActive());
			if (mBookPlayer.isActive()) {
				if (Preferences.headsetButtonBookmark()) {
					SavedBookmarkDb.createBookmark(mBookPlayer.getBookId(),
															  					mBookPlayer.getCurrentBookPosition(),
															  					null,
																				null,
																				null);
					mBookPlayer.playBookmarkChimeSound();
				}
				else {
					mBookPlayer.pausePlay(mBookPlayer.getString(R.string.paused),
																true);
				}
			}
		}
		catch (Exception e) {
			Trap.display(327, e);
		}
	}

	/**
	 * Clears only the play/pause timestamp; when the preference swaps forward for backward, the
	 * backward helper clears the forward timestamp and applies its own throttle.
	 */
	private void jumpForwardWithRepeatFrequencyCheck() {
		mLastPlayPauseTime = null;
        try {
        	if (Preferences.getBluetoothMediaButtonForwardJumpsBackward()) {
        		// Forward jumps backward, using the backward repeat timing.
        		jumpBackwardWithRepeatFrequencyCheck();
        	}
        	else {
	        	if (mLastJumpForwardTime == null) {
	        		mLastJumpForwardTime = new Time();
		    		if (BuildOptions.isDebugBuild()) {
		    			Log.d(TAG, "jump forward first call");
		    		}
	        	}
	        	else {
	        		Time now = new Time();
					now.setToNow();
					long delta = now.toMillis(false) - mLastJumpForwardTime.toMillis(false);
					if (BuildOptions.isDebugBuild()) {
						Log.d(TAG, "jump forward repeat call at delta " + delta + " of " + Preferences.getBluetoothMediaButtonSkipFrequency());
					}
		        	if (delta < Preferences.getBluetoothMediaButtonSkipFrequency()) {
						return;
					}
	        	}
				// Jumps by the forward skip-time preference, then stamps the time so the next
				// forward press is measured from here.
				mBookPlayer.jumpForward(Preferences.getBluetoothMediaButtonForwardSkipTime());
	        	mLastJumpForwardTime.setToNow();
        	}
        }
		catch (Exception e) {
			Trap.display(176, e);
		}
	}

	/**
	 * Clears both other timestamps, then throttles on its own timestamp exactly as play/pause
	 * does, jumping back by the backward skip-time preference.
	 */
	private void jumpBackwardWithRepeatFrequencyCheck() {
		mLastPlayPauseTime = null;
		mLastJumpForwardTime = null;
        try {
        	if (mLastJumpBackwardTime == null) {
        		mLastJumpBackwardTime = new Time();
        		if (BuildOptions.isDebugBuild()) {
        			Log.d(TAG, "jump backward first call" + mLastJumpBackwardTime);
        		}
        	}
        	else {
        		Time now = new Time();
				now.setToNow();
				long delta = now.toMillis(false) - mLastJumpBackwardTime.toMillis(false);
				if (BuildOptions.isDebugBuild()) {
					Log.d(TAG, "jump backward repeat call at delta " + delta + " of " + Preferences.getBluetoothMediaButtonSkipFrequency());
				}
				if (delta < Preferences.getBluetoothMediaButtonSkipFrequency()) {
					return;
				}
        	}
        	mBookPlayer.jumpBackward(Preferences.getBluetoothMediaButtonBackwardSkipTime());
        	mLastJumpBackwardTime.setToNow();
        }
		catch (Exception e) {
			Trap.display(177, e);
		}
	}
}
