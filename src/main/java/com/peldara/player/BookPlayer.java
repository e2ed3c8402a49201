package com.peldara.player;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.format.Time;
import android.util.Log;

import com.peldara.bookplayerpro.R;
import com.flurry.android.FlurryAgent;

import java.io.File;
import java.lang.reflect.Method;

/**
 * Service that plays back an audiobook.  It is started with intents that carry 
 * the id of the book to play, and it keeps running after the activities that 
 * started it are destroyed, until it is stopped. 
 */

public class BookPlayer extends Service
{
	// local constants
	private static final String TAG = "BookPlayer";
	//
	//  maximum number of times a seek is retried
	private static final int MAXIMUM_SEEK_RETRY_COUNT = 8;
	//
	//  distance from the requested seek position at which a seek is retried
	private static final int SEEK_RETRY_THRESHOLD = 4000;
	//
	//  amounts of time to back up the play position during smart backup
	private static final int MINIMUM_FOCUS_LOSS_BACKUP_AMOUNT = 2500;
	/**
	 * Smart backup amounts, in milliseconds of book time. Up to one minute since the last play the
	 * backup is a flat 2000. Above one minute it is 3000 plus 116 per whole minute, and above one
	 * hour 10000 plus 833 per whole hour. Above one day it is a flat 30000. The multipliers make
	 * the tiers nearly meet: 59 minutes gives 9844 and 23 hours gives 29159.
	 */
	private static final int RESUME_BACKUP_AFTER_ONE_MINUTE = 3000;
	private static final int RESUME_BACKUP_MINUTE_MULTIPLIER = 116;
	private static final int RESUME_BACKUP_AFTER_ONE_HOUR = 10000;
	private static final int RESUME_BACKUP_HOUR_MULTIPLIER = 833;
	private static final int RESUME_BACKUP_AFTER_ONE_DAY = 30000;
	private static final int RESUME_BACKUP_ON_SLEEP_TIMER_PAUSE = 2000;
	//
	//  time unit constants
	private static final int ONE_SECOND_IN_MILLISECONDS = 1000;
	/**
	 * These fit in an int. A day is 86,400,000 ms, well under the int maximum of about 2.1
	 * billion.
	 */
	private static final int ONE_MINUTE_IN_MILLISECONDS = 60 * 1000;
	private static final int ONE_HOUR_IN_MILLISECONDS = ONE_MINUTE_IN_MILLISECONDS * 60;
	private static final int ONE_DAY_IN_MILLISECONDS = ONE_HOUR_IN_MILLISECONDS * 24;
	//
	//  constants for notifications
	private static final int PLAYING_NOTIFICATION_ID = 6321;
	/**
	 * The sleep timer first beeps when less than 15000 ms remain. It beeps again each time the
	 * remaining time drops another 5000, so with the one second play timer that is at about 15, 10
	 * and 5 seconds left.
	 */
	private static final int SLEEP_NOTIFICATION_REPEAT_INTERVAL = 5000;
	private static final int SLEEP_NOTIFICATION_START_REMAINING_TIME = 15000;

	//  interval at which the play timer runs
	private static final int PLAY_TIMER_RUN_INTERVAL = 1000;
	//
	//  amount of time the shake listener stays active after a sleep timer pause
	private static final int ACCELERATOR_STOP_DELAY_TIME = 60000;
	//
	//  number of seconds a free trial edition can play SD card media before pausing
	private static final int LITE_EDITION_SD_CARD_PLAYBACK_TIME_LIMIT = 600;

	// local fields
	private static BookPlayer sBookPlayer = null;
	//
	private BookInfo mBookInfo = null;
	private History mHistory = null;
	//
	private MediaPlayer mMediaPlayer = null;
	/**
	 * The four prepare and seek flags work as pairs. A prepare sets mAudioFilePrepareInProgress,
	 * and onPrepared swaps it for mAudioFileOnPreparedComplete. A seek sets
	 * mAudioFileSeekInProgress, and onSeekComplete swaps it for mAudioFileSeekToComplete. Only the
	 * last one means the media player may be started, paused or asked for its position;
	 * setNotReadyToPlay clears all four.
	 */
	private boolean mAudioFilePrepareInProgress = false;
	private boolean mAudioFileOnPreparedComplete = false;
	private boolean mAudioFileSeekInProgress = false;
	private boolean mAudioFileSeekToComplete = false;
	//
	private AudioFocus mAudioFocus = null;
	//
	private boolean mPlayerIsActive = false;
	private boolean mChangeToActive = false;
	private boolean mCurrentAudioFileIsNotPlayable = false;
	/**
	 * -1 means no audio file has been chosen yet for the loaded book.
	 */
	private int mCurrentAudioFileIndex = -1;
	//
	private int mDelayedAudioFilePrepareIndex = -1;
	/**
	 * mSeekToPosition is a position inside the current audio file, not a book position. The
	 * delayed fields use -1 for no pending request.
	 */
	private int mSeekToPosition = 0;
	private int mSeekRetryCount = 0;
	private int mDelayedSeekToPosition = -1;
	//
	private int mSeekBarDragStartBookPosition = -1;
	private boolean mTransitionIsUndo = false;
	private boolean mTransitionShouldRecordStartPosition = false;
	//
	private Handler mHandler = null;
	private Runnable mAudioFilePrepareTask;
	private Runnable mPlayTimerTask;
	//
	private int mLastSavedBookPosition = -1;
	private boolean mLastSavedPlayBookWasActive = false;
	private boolean mLoadingANewBook = false;
	private int mLiteEditionSdCardPlaybackTime = 0;
	//
	private NotificationManager mNotificationManager = null;
	private Notification mNotification = null;
	//
	private Method mSetForeground = null;
	private Method mStartForeground = null;
	private Method mStopForeground = null;
	private boolean mNotificationIsActive = false;
	//
	private PhoneCallListener mPhoneCallListener = null;
	private MediaBroadcastReceiver mMediaBroadcastReceiver = null;
	private HeadsetPlugBroadcastReceiver mHeadsetPlugBroadcastReceiver = null;
	private PowerChangeBroadcastReceiver mPowerChangeBroadcastReceiver = null;
	private AudioBecomingNoisyBroadcastReceiver mAudioBecomingNoisyBroadcastReceiver = null;
	//
	private AudioManager mAudioManager =  null;
	private ComponentName mMediaBroadcastReceiverComponentName = null;
	//
	private boolean mResumeJumpBackInProgress = false;
	private int mResumeJumpBackStartPosition = 0;
	private int mResumeJumpBackEndPosition = 0;
	//
	private int mSleepTimerDurationInMinutes = 0;
	private boolean mSleepTimerActive = false;
	private boolean mSleepTimerPaused = false;
	private boolean mShakeToExtendTime = false;
	private long mSleepTimerStopTime = 0;
	//
	private boolean mShakeListenerActive = false;
	private AccelerometerListener mAccelerometerListener = null;
	private OrientationListener mOrientationListener = null;
	private long mShakeListenerStopTime = 0;
	//
	private boolean mResumeDelayActive = false;
	private long mResumeDelayEndTime = 0;
	//
	private boolean mHoldingCpuWakeLock = false;
	private PowerManager.WakeLock mCpuWakeLock = null;
	//
	private boolean mHoldingScreenWakeLock = false;
	private PowerManager.WakeLock mScreenWakeLock = null;
	//
	private int mNextSoundNotificationRemainingTime = 0;
	//
	private SoundPlayer mBeepSoundPlayer = null;
	private SoundPlayer mClockWindingSoundPlayer = null;
	private SoundPlayer mClockTickingSoundPlayer = null;
	private SoundPlayer mChimeSoundPlayer = null;
	//
	private int mChapterStartedIndex = -1;
	private int mChapterStartedPosition = -1;
	private boolean mChapterStartedLogged = false;
	//
	private String mCurrentStatusText;
    private int mCurrentStatusColor;
	private long mLastCoverImageBookId = -1;
	
	// local constants for mNotification
	private static final Class<?>[] mSetForegroundSignature = new Class[] {
	    boolean.class};
	private static final Class<?>[] mStartForegroundSignature = new Class[] {
	    int.class, Notification.class};
	private static final Class<?>[] mStopForegroundSignature = new Class[] {
	    boolean.class};
	//
	private static Method sRegisterMediaButtonEventReceiver = null;
	private static Method sUnregisterMediaButtonEventReceiver = null;


	//////////////////////////////////////////////////////////////////////////////
	// public static methods
	//////////////////////////////////////////////////////////////////////////////
	
	public static BookPlayer getBookPlayer()
	{
		return sBookPlayer;
	}
	
	/**
	 * Reuses the running service when it already holds this book, and only activates the play
	 * control. Otherwise the service is started with the book id, and onStart loads it without
	 * starting play because start_playing_immediately is absent.
	 */
	public static void setPlayingBook(final Context context, long bookId, boolean startPlaying)
	{
		try
		{
			if (sBookPlayer != null && sBookPlayer.getBookId() == bookId)
			{
				PlayControl.activatePlayControl(context, startPlaying);
			}
			else
			{
				Intent playerIntent = new Intent(context, BookPlayer.class);
				playerIntent.putExtra("book_id", bookId);
				context.startService(playerIntent);
			}
		}
		catch (Exception e)
		{
			Trap.display(100, e);
		}
	}
	
	/**
	 * Does nothing when the service is not running or not active. A null description falls back to
	 * the paused text.
	 */
	public static void pausePlayIfActive(String description, boolean canExit)
	{
		try
		{
			Trace.log1(TAG, "pausePlayIfActive description " + description);
			if (sBookPlayer != null && sBookPlayer.isActive())
			{
				// use the default paused description when none is supplied
				if (description == null)
				{
					description = sBookPlayer.getString(R.string.paused);
				}
				
				sBookPlayer.pausePlay(description, canExit);
			}
		}
		catch (Exception e)
		{
			Trap.display(1040, e);
		}
	}

	//////////////////////////////////////////////////////////////////////////////
	// public methods
	//////////////////////////////////////////////////////////////////////////////
	
	@Override
 	public void onCreate()
 	{
        try
        {
     		super.onCreate();
     		
     		if (BuildOptions.isDebugBuild())
    			Log.d(TAG, "onCreate");
     		
     		//  open db connection and load the settings, as a service restarted by the system reads them
     		Db.openDatabase(getApplication());
     		Preferences.initializeSettings(getApplication());
     		
     		//  set up the main task object
     	    mHandler = new Handler();
     	    // Posted from startAudioFilePrepare. It reads mCurrentAudioFileIndex as it is when the
     	    // task runs, and completion of the asynchronous prepare is reported through
     	    // mOnPreparedListener.
     	    mAudioFilePrepareTask = new Runnable()
     	    {
     	    	public void run()
     	    	{
     	    		try
     	    		{
     					Trace.log1(TAG, "mAudioFilePrepareTask running");
     					//
     		    		String fileName = mBookInfo.getAudioFileName(mCurrentAudioFileIndex);
     		    		mMediaPlayer.setDataSource(fileName);
     	    			mMediaPlayer.prepareAsync();
     	    		}
    				catch (Exception e)
    				{
    					// the audio file could not be opened, so mark the player as not playable
    					Trace.log3(TAG, "mAudioFilePrepareTask failed: " + e);
    					audioFileIsPlayable(true);
    					setNotActiveStatus(getString(R.string.not_playable));
    				}
     	    	}
     	    };
     	    // The play timer runs on the main thread handler every PLAY_TIMER_RUN_INTERVAL and
     	    // reschedules itself at the end of each run. While active it saves the play position,
     	    // drives the sleep timer and chapter logging, and counts free edition play time. While
     	    // not active it handles sleep timer pauses and resume delays.
     	    mPlayTimerTask = new Runnable()
     	    {
     	    	public void run()
     	    	{
     				try
     				{
     					//
     					//  at beginning of run, get current time to be compared to sleep timer stop time
    					long runTime = System.currentTimeMillis();

    					//  check if a play is in progress
    					if (isActive())
    					{
     						int currentPosition = getCurrentBookPosition();
     						//
    						//  update the play position in the book, this will only save if necessary 
    						updateLastPlayPosition(currentPosition, true);
    						//
    						//  if you get here, the player is active, cancel resume delay if there is one
     						if (mResumeDelayActive)
     						{
     							mResumeDelayActive = false;
     						}
    						//
     						//  if the sleep timer is active, update the display and check if we need to pause
     						if (mSleepTimerActive)
     						{
    							if (runTime > mSleepTimerStopTime)
    							{
    								startSleepTimerPause(runTime);
    							}
    							else
    							{
    								updateSleepTimerCountDownDisplay(runTime);
    							}
     						}
     						//
     						//  if we are logging to Facebook, check on the chapter status
     						updateFacebookChapterPosition(currentPosition);
     						//
     						//  check for free edition play time limit exhausted while playing from SD card
     				        if (BuildOptions.isLiteEdition()) 
    				        {
     				        	if (mBookInfo.getBookWasLoadedFromSdCard() && 
     				        		mCurrentAudioFileIsNotPlayable == false)
     				        	{
     				        		// One count per timer run, so the limit of 600 is about ten
     				        		// minutes of SD card playback. The counter restarts at zero
     				        		// after each forced pause.
     				        		mLiteEditionSdCardPlaybackTime++;
     				        		if (mLiteEditionSdCardPlaybackTime > LITE_EDITION_SD_CARD_PLAYBACK_TIME_LIMIT)
     				        		{
     		     				        Trace.log1(TAG, "Free trial edition pause");
     				        			playSleepTimerBeepSound();
     				        			pausePlay(getString(R.string.free_trail_limit_pause),false);
     				        			mLiteEditionSdCardPlaybackTime = 0;
     				        		}
     				        	}
    				        }     						
    					}
    					else
    					{
    						//  if playing is false, we might be waiting for resume delay or sleep timer shake input
    						if (mSleepTimerActive)
    						{
    							//
    							//  stop the sleep timer unless we are waiting for an interruption to finish
    							if (playerIsWaitingForInterruptionToFinish(true) == false)
    							{
        							// With the pause-shuts-off-sleep-timer preference off, this
        							// only resets the countdown. Each run while paused therefore
        							// restarts the full duration, and play resumes with all of it.
        							// With the preference on, the sleep timer ends.
        							stopSleepTimer(false);
    							}
    						}
    						else if (mShakeListenerActive) // waiting during pause while accelerator input is active
    						{
    							//
    							//  if a sleep timer pause is active, check to see if should shut off the listeners
    							updateSleepTimerPauseCountDownDisplay(runTime);
    						}
    						//
    						//  if there is an active resume delay, check to see if it is time to start playing
    						if (mResumeDelayActive)
    						{
    							if (runTime > mResumeDelayEndTime)
    							{
    								mResumeDelayActive = false;
    								int currentPosition = getCurrentBookPosition();
    								// The resume delay restarts play at the current position
    								// without cancelling a sleep timer.
    								startPlaying(currentPosition, false, false);	// do not turn off sleep timer if in a pause
    							}
    							else
    							{
    	    						int remainingTime = (int) (mResumeDelayEndTime - runTime);
    								mCurrentStatusText = getString(R.string.resume_delay) + " " + Utility.convertToTimeString(remainingTime);
    							}
    						}
    					}

    					// schedulePlayTimerTask posts a single delayed run, so the timer continues
    					// only through this reschedule. cancelPlayTimerTask removes the pending
    					// run.
    					schedulePlayTimerTask();
    				}
    				catch (Exception e)
    				{
    					Trap.display(175, e);
    				}
     	    	}
     	    };
			
     	    //  set our initial status display while we wait for the player to be initialized from a call to setPlayingBookId 
            mCurrentStatusText = getString(R.string.stopped);
            mCurrentStatusColor = getResources().getColor(R.color.control_status_red);
     	    
     	    //  get book and history info from their managers
     	    mBookInfo = new BookInfo(this);
     	    mHistory = new History(this);
    		
     	    //  get the audio manager that handles the media button receiver
    	    mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
    	    mMediaBroadcastReceiverComponentName = new ComponentName(getPackageName(), MediaBroadcastReceiver.class.getName());
    	    
     		//
     		//  setup service notification
            mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            mNotification = new Notification();
            mNotification.when = System.currentTimeMillis();
            // These flags keep the playing notification from being cleared by the user.
            mNotification.flags |= Notification.FLAG_NO_CLEAR;
            mNotification.flags |= Notification.FLAG_ONGOING_EVENT;
            mNotification.flags |= Notification.FLAG_FOREGROUND_SERVICE;
            
    		//
     		//  set up foreground handling
            try 
        	{
                // These methods are looked up by reflection so the same code runs on platforms
                // that only have setForeground. Exactly one of the two mechanisms is left
                // non-null.
                mStartForeground = getClass().getMethod("startForeground", mStartForegroundSignature);
                mStopForeground = getClass().getMethod("stopForeground", mStopForegroundSignature);
            } 
        	catch (NoSuchMethodException e) 
            {
                // Running on an older platform.
                mStartForeground = mStopForeground = null;
            }
            if (mStartForeground == null) 
            {
	            try 
	            {
	                mSetForeground = getClass().getMethod("setForeground", mSetForegroundSignature);
	            } 
	            catch (NoSuchMethodException e2) 
	            {
	                // Should not happen.
	                throw new IllegalStateException("OS doesn't have Service.startForeground OR Service.setForeground!");
	            }
            } 
            else
            {
                mSetForeground = null;
            }
            
    		//
     		//  get wake locks to be used to keep the CPU active / screen dimmed
           	PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            // The partial wake lock keeps the CPU running during play with the screen off. The dim
            // screen lock, which also turns the screen on, is held only while the shake listener
            // waits for sensor input.
            mCpuWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Ambling BookPlayer Playing");
            mScreenWakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "Ambling BookPlayer Sleep Timer");
            
            mAccelerometerListener = new AccelerometerListener(this);
            mOrientationListener = new OrientationListener(this);

            //
            //  create sound resources for the sleep timer
            mBeepSoundPlayer = new SoundPlayer(this, R.raw.beep, 0.4f, false);
            mClockWindingSoundPlayer = new SoundPlayer(this, R.raw.clock_winding, 0.4f, false);
            mClockTickingSoundPlayer = new SoundPlayer(this, R.raw.clock_ticking, 0.6f, true);

            //
            //  create sound resources to notify that a bookmark has been recorded
            mChimeSoundPlayer = new SoundPlayer(this, R.raw.bell, 0.2f, false);

            //
     		//  start play timer and audio focus handling
            schedulePlayTimerTask();
            // The first timer run happens only after onCreate returns, because it is posted to
            // this thread's handler. By then the static instance and the listeners are in place.
            sBookPlayer = this;
     	    // Audio focus needs API level 8. Below it mAudioFocus stays null, and the focus
     	    // queries in this class return false.
     	    if (Utility.getAndroidSdkVersion() >= 8)
     	    {
     	    	mAudioFocus = new AudioFocus(this, mAudioManager, getString(R.string.audio_focus_pause));
     	    }
     	    //
     	    //  register listeners for phone calls and other broadcasts
     	    registerBroadcastListeners();
        } 
        catch (Exception e) 
        {
        	Trap.display(159, e);
        }
     }

    @Override
 	public void onDestroy() 
 	{
        try
        {
     		super.onDestroy();
     		Trace.log1(TAG, "onDestroy");
     		
     		//
     		//  pause player if it is active
     		if (mPlayerIsActive)
     		{
     			// Pausing comes first, while the media player and book info still exist, so the
     			// stop position can be read and saved.
     			pausePlay(getString(R.string.paused),false);
     		}
       		PlayControl.shutDownPlayControl();
     		AmblingAppWidgetProvider.updateWidget(this);
     		stopShakeListener();
     		// The timer is cancelled while mHandler is still set; mHandler is nulled further down.
     		cancelPlayTimerTask();
     		//
     		//  stop all existing listeners
     		clearPlayingBookId();
     		unregisterBroadcastListeners();
     		shutDownMediaPlayer();
     		//
     		//  release all interactive objects and member variables
     		mBookInfo.release();
     		mBookInfo = null;
     		mHistory.release();
     		mHistory = null;
     		// The listener fields are nulled only after shutDownMediaPlayer has released the
     		// player that referenced them.
     		mOnPreparedListener = null;
     		mOnSeekCompleteListener = null;
     		mOnCompletionListener = null;
     		mOnErrorListener = null;
     		mAccelerometerListener.release();
     		mAccelerometerListener = null;
     		mOrientationListener.release();
     		mOrientationListener = null;
     		//
     		stopSleepTimerWaitingSound();
     		mBeepSoundPlayer.release();
     		mBeepSoundPlayer = null;
     		mChimeSoundPlayer.release();
     		mChimeSoundPlayer = null;
     		mClockWindingSoundPlayer.release();
     		mClockWindingSoundPlayer = null;
     		mClockTickingSoundPlayer.release();
     		mClockTickingSoundPlayer = null;
     		//
     		//  close db connection
     		Db.closeDatabase();
     		//
     		mHandler = null;
     		mAudioFilePrepareTask = null;
     		mPlayTimerTask = null;
     		//
     		//  set wake locks to null, do after they are released
     		releaseCpuWakeLock();
     		turnOffForeground();
     		mNotification = null;
     		mSetForeground = null;
     		mStartForeground = null;
     		mStopForeground = null;
     		mNotificationManager = null;
     		mCpuWakeLock = null;
     		mScreenWakeLock = null;
     		sBookPlayer = null;
        }
     	catch (Exception e)
     	{
     		Trap.display(160, e);
     	}
 	}

    @Override
 	public void onStart(Intent intent, int startId) 
 	{
        try
        {
     		super.onStart(intent, startId);
         	
         	// A null intent comes from a system restart of the service. The playing book is then
         	// reloaded from preferences, but only if no book is loaded, and play is not started.
         	if (intent != null)
         	{
         		Bundle extras = intent.getExtras();
         		if (extras != null)
         		{
             		// stop_player_service comes from the notification's delete intent. It is
             		// ignored while the play control is showing.
             		boolean stopPlayerService = extras.getBoolean("stop_player_service", false);
         			if (stopPlayerService)
         			{
         		    	if (PlayControl.isActive() == false)
         		    	{
         					if (BuildOptions.isDebugBuild())
         						Log.w(TAG, "Shutdown initiated by onStart");
         					stopAndShutdown();
         		    	}
         			}
         			else
         			{
         				// extract book id from intent
         				boolean startPlayingImmediately = extras.getBoolean("start_playing_immediately", false);
         				long bookId = extras.getLong("book_id");
         				// Resumes at the book's last play position when the book changes; the
         				// offset of 0 is not used in that case.
         				setPlayingBookId(bookId, true, startPlayingImmediately, 0);
         			}
         		}
         	}
         	else // intent is null when the service is restarted
         	{
         		if (mBookInfo != null && mBookInfo.getBookId() == -1L)
         		{
                	long bookId = Preferences.getPlayingBookId();
                	if (bookId != -1L)
                	{
                		setPlayingBookId(bookId, true, false, 0);
                	}
         		}
         	}
        } 
        catch (Exception e) 
        {
        	Trap.display(161, e);
        }
     }

    @Override
	public IBinder onBind(Intent intent) 
	{
		// Binding is not supported; other components reach the service through getBookPlayer.
		return null;
	}

    @Override
	public void onRebind(Intent intent) 
	{
    	super.onRebind(intent);
	}

	public void stopAndShutdown()
	{
		try
		{
      		PlayControl.shutDownPlayControl();
			// stopSelf leads to onDestroy, which does the actual cleanup.
			stopSelf();
		}
		catch (Exception e)
		{
			Trap.display(833, e);
		}
	}
	
	public void clearPlayingBookId()
	{
		try
		{
			// Does nothing when no book is loaded. The order matters: the player goes not active
			// and records its stop position while the book is still loaded. The media player is
			// then reset, and only after that are the book and history unloaded.
			if (mBookInfo != null)
			{
				long newId = mBookInfo.getBookId();
				Trace.log1(TAG, "clearPlayingBookId bookID " + newId);
				if (newId != -1L)
				{
					transitionToNotActive(true,false,false);
					//
					//  reset the media player to its uninitialized state before the book fields are cleared
					resetMediaPlayer();
					updatePlayingNotificationIcon(mBookInfo.getBookTitle() + " - Paused", "Audiobook playback is paused", true, false);
					mCurrentStatusText = getString(R.string.stopped);
					mCurrentStatusColor = getResources().getColor(R.color.control_status_red);
					//
					//  clear fields
					mBookInfo.unloadBook();
					if (mHistory != null)
						mHistory.unloadBook();
				}
			}
		} 
		catch (Exception e) 
		{
	    	Trap.display(162, e);
		}
	}
	
	public boolean isActive()
	{
		return mPlayerIsActive;
	}

	public boolean isPlaying()
	{
		boolean response = false;
		
		try
		{
			if (isAudioFileReadyToPlay())
			{
				response = mMediaPlayer.isPlaying();
			}
		}
		catch (Exception e)
		{
			Trap.display(749, e);
		}
		
		return response;
	}

	public boolean isAudioFileReadyToPlay()
	{
		// Only a completed seek makes the file ready; a prepared file whose seek has not finished
		// is not ready.
		return mAudioFileSeekToComplete;
	}

	public String getCurrentStatusText()
	{
		return mCurrentStatusText;
	}

	public int getCurrentStatusColor()
	{
		return mCurrentStatusColor;
	}

	public int getCurrentBookPosition()
	{
		// Returns 0 when no book is loaded. When ready, the media player position is clamped to
		// the file duration and is never reported behind mSeekToPosition, which this call advances
		// as a side effect. When not ready, it reports the pending target: the delayed file and
		// seek position if any, else the current ones.
		int currentPosition = 0;

		try
		{
			if (mBookInfo != null && mBookInfo.getBookId() != -1L)
			{
				if (isAudioFileReadyToPlay())
				{
					currentPosition = mMediaPlayer.getCurrentPosition();
					int duration = mBookInfo.getAudioFileDuration(mCurrentAudioFileIndex);
					if (currentPosition > duration)
						currentPosition = duration;
				
					//  never report a position before the last seek position
					if (currentPosition > mSeekToPosition)
						mSeekToPosition = currentPosition;
					// Example: after a seek to 90000, a reading of 89000 still reports 90000. Once
					// the player reads 91000, mSeekToPosition becomes 91000.
					currentPosition = mBookInfo.getBookPositionFromAudioFilePosition(mCurrentAudioFileIndex, mSeekToPosition);
				}
				else
				{
					// the player might not be ready but is loading/ seeking, in these cases we need to return the position being done
					int nextFileIndex = mCurrentAudioFileIndex;
					if (mDelayedAudioFilePrepareIndex != -1)
						nextFileIndex = mDelayedAudioFilePrepareIndex;
					
					int nextSeekPosition = mSeekToPosition;
					if (mDelayedSeekToPosition != -1)
						nextSeekPosition = mDelayedSeekToPosition;

					currentPosition = mBookInfo.getBookPositionFromAudioFilePosition(nextFileIndex, nextSeekPosition);
				}
			}
		}
		catch (Exception e)
		{
			Trap.display(163, e);
		}
		
		return currentPosition;
	}

	public void setSeekBarDragStartBookPosition(int position)
	{
		mSeekBarDragStartBookPosition = position;
	}

	public void startPlaying(int startPosition, boolean turnOffSleepTimer, boolean ignoreAudioFocus)
	{
		try
		{
			// Starting play takes two steps. This call sets mChangeToActive and seeks, and the
			// media player is only started in onSeekComplete once the seek lands. Nothing happens
			// during a phone call. While audio focus is lost, the request only arms a resume on
			// focus gain, unless ignoreAudioFocus is set.
			Trace.log1(TAG, "startPlaying position " + startPosition + ", cancelSleepTimer " + turnOffSleepTimer + ", ignoreAudioFocus " + ignoreAudioFocus);
			if (sBookPlayer != null && mBookInfo.getBookId() != -1L)
			{
				if (mPhoneCallListener.isPhoneCallInProgress() == false)
				{
					if (lostAudioFocus() && ignoreAudioFocus == false)
					{
						//  do not play while audio focus is lost, resume when it is regained
						if (isWaitingForAudioFocus() == false)
						{
							setResumeOnAudioFocusGain(true);
						}
					}
					else
					{
						if (mShakeListenerActive)
						{
							//  do not turn off shake listener, you revert to sleep timer with full shake time
							extendSleepTimerDuration();
						}
						else if (turnOffSleepTimer)
						{
							stopSleepTimer(false);
						}
						//
						if (mSleepTimerPaused)
						{
							mSleepTimerPaused = false;
							extendSleepTimerDuration();
						}
	
						//  back up the start position if play resumes at the last play position
						int backedUpPosition = backupIfAtLastPlayPosition(startPosition);
						//
						Trace.log1(TAG, "startPlaying at " + startPosition + 
											" backed up to " + backedUpPosition + " (" + (backedUpPosition - startPosition) + ")");
						startPosition = backedUpPosition;
						//
						//  update status to displayed from main activity
						mCurrentStatusText = getString(R.string.playing);
						mCurrentStatusColor = getResources().getColor(R.color.control_status_green);
						//
						//  set flag so when seek completes, play will begin
						mChangeToActive = true;
						// A play request replaces any pending resume after a phone call.
						mPhoneCallListener.cancelPhoneCallDelayedResume();
						//
						//  start play process with a seek to the start position
						seekToBookPosition(startPosition, false, false);
						//
						if (BuildOptions.isDebugBuild())
							Log.d(TAG,"Starting play at " + startPosition + " (prepare complete " + mAudioFileOnPreparedComplete + ", seek complete " + mAudioFileSeekToComplete + ")");
					}
				}
			}
		} 
		catch (Exception e) 
		{
	    	Trap.display(164, e);
		}
	}

	public void pausePlay(String description, boolean userInitiated)
	{
		try
		{
			// userInitiated decides two things. A user pause cancels resume on audio focus gain,
			// and only a user pause can shut the service down, which happens when exit-on-pause is
			// set and the play control is not showing. If the file is not yet ready, the media
			// player is left alone; onSeekComplete then sees the not active state and does not
			// start it.
			Trace.log1(TAG, "pausePlay description " + description + ", canExit " + userInitiated);
			if (mBookInfo != null && mBookInfo.getBookId() != -1L)
			{
				//
				//  pause the media player only when it is ready to play, otherwise the seek complete handler sets the paused state
				if (isAudioFileReadyToPlay())
				{
					mMediaPlayer.pause();
				}
				//
				//  update status to displayed from main activity
				mCurrentStatusText = description;
				mCurrentStatusColor = getResources().getColor(R.color.control_status_yellow);
				//
				//  perform common transition handling
				transitionToNotActive(true, false, userInitiated);
				//
				//  exit if allowed and the play control is not showing
				if (userInitiated && Preferences.exitOnPause() && PlayControl.isActive() == false)
				{
					if (BuildOptions.isDebugBuild())
						Log.w(TAG, "Shutdown initiated by pausePlay");
					stopAndShutdown();
				}
				else
				{
					// no point changing the notification to Paused if we are exiting 
					updatePlayingNotificationIcon(mBookInfo.getBookTitle() + " - Paused", "Audiobook playback is paused", true, false);
				}
			}
		} 
		catch (Exception e) 
		{
	    	Trap.display(165, e);
		}
	}
	
	public void restartMediaBroadcastReceiver()
	{
		try
		{
			// Registering again makes this app the target of media buttons after another app took
			// them. It is skipped while a resume delay, phone call or audio focus loss is pending.
			if (sRegisterMediaButtonEventReceiver != null)
			{
				if (playerIsWaitingForInterruptionToFinish(true))
				{
					// do nothing
				}
				else
				{
					if (BuildOptions.isDebugBuild())
						Log.d(TAG, "restartMediaBroadcastReceiver");
					
					Object invokeParamsRegister[] = new Object[1];
					invokeParamsRegister[0] = mMediaBroadcastReceiverComponentName;
					sRegisterMediaButtonEventReceiver.invoke(mAudioManager, invokeParamsRegister);			
				}
			}
		}
		catch (Exception e)
		{
			Trap.display(975, e);
		}
	}

	public void pauseMediaBroadcastReceiver()
	{
		try
		{
			if (sUnregisterMediaButtonEventReceiver != null)
			{
				if (BuildOptions.isDebugBuild())
					Log.d(TAG, "pauseMediaBroadcastReceiver");
				
				Object invokeParamsUnregister[] = new Object[1];
				invokeParamsUnregister[0] = mMediaBroadcastReceiverComponentName;
				sUnregisterMediaButtonEventReceiver.invoke(mAudioManager, invokeParamsUnregister);
			}
		}
		catch (Exception e)
		{
			Trap.display(1080, e);
		}
	}
	
	public void seekToBookPosition(int newBookPosition, boolean isUndo, boolean reachedEndOfAudioFile)
	{
		try
		{
			// The order matters here. The history stop position is recorded before the position
			// changes, and only when a ready player is active and this is not the move to the next
			// file. If startPlaying set mChangeToActive, the player becomes active and the playing
			// notification acquires the CPU wake lock. That creates the media player before
			// startAudioFilePrepare needs it.
			Trace.log1(TAG, "seekToBookPosition " + newBookPosition +
							(isUndo ? " isUndo TRUE" : "") + (reachedEndOfAudioFile ? " reachedEndOfAudioFile TRUE" : ""));
			
			//  set Facebook chapter tracking vars if this seek is not currently in the chapter
			if (newBookPosition != getCurrentBookPosition())
			{
				int newChapterIndex = mBookInfo.getChapterIndexFromBookPosition(newBookPosition);
				mChapterStartedIndex = newChapterIndex;
				mChapterStartedPosition = newBookPosition;
				mChapterStartedLogged = false;
			}
			
			// if a player is active, update the history with the ending position
			if (reachedEndOfAudioFile)
			{
				//  moving on at the end of an audio file is not recorded in the history
				mTransitionShouldRecordStartPosition = false;
			}
			else if (isAudioFileReadyToPlay() && mPlayerIsActive)
			{
				recordStopPosition(isUndo);
				mTransitionShouldRecordStartPosition = true;
			}
			else
			{
				mTransitionShouldRecordStartPosition = false;
			}
				
			if (mChangeToActive)
			{
				mChangeToActive = false;
				mTransitionShouldRecordStartPosition = true;
				transitionToActive();
				updatePlayingNotificationIcon(mBookInfo.getBookTitle() + " - Playing", "Audiobook is playing", false, false);
			}
			else if (mPlayerIsActive == false)
			{
	            mCurrentStatusText = getString(R.string.paused);
	            mCurrentStatusColor = getResources().getColor(R.color.control_status_yellow);
			}
			else if (mHoldingCpuWakeLock == false)
			{
				updatePlayingNotificationIcon(mBookInfo.getBookTitle() + " - Playing", "Audiobook is playing", false, false);
			}
			//
			//  translate the book position into an audio file index and position
		    int audioFileIndex = mBookInfo.getAudioFileIndexFromBookPosition(newBookPosition);
			int seekToPosition = mBookInfo.getAudioFilePositionFromBookPosition(newBookPosition, audioFileIndex);
			Trace.log1(TAG, "seekToBookPosition " + newBookPosition + " audio file index " + audioFileIndex + " and seek to position " + seekToPosition);
		    //
			mTransitionIsUndo = isUndo;
			// A seek while paused is saved as an inactive position. This later stops
			// backupIfAtLastPlayPosition from backing up when play resumes there.
			updateLastPlayPosition(newBookPosition, isActive());
			
			//  start the seek process
			startAudioFilePrepare(audioFileIndex, seekToPosition);
		} 
		catch (Exception e) 
		{
	    	Trap.display(166, e);
		}
	}
	
	public void fileDownloadCompleted(int audioFileIndex)
	{
		try
		{
			// Called when a download finishes. It retries only the current file, only if that file
			// had been marked not playable, and keeps the same in-file seek position.
			if (mCurrentAudioFileIsNotPlayable && 
				mCurrentAudioFileIndex == audioFileIndex)
			{
				//
				//  re-start the current file if it was marked as not playable and the download for this index is complete
				startAudioFilePrepare(mCurrentAudioFileIndex, mSeekToPosition);
			}
		} 
		catch (Exception e) 
		{
	    	Trap.display(167, e);
		}
	}

	public void jumpBackward(int backAmount)
	{
		try
		{
			// Going back past the start moves to the previous book in the series when that option
			// is on. It passes the negative remainder, so the previous book starts that far before
			// its end. Example: at 3000 with a 30000 jump back, the offset is -27000. Without a
			// previous book the position becomes 0.
			int currentPosition = getCurrentBookPosition();
			int newPosition = 0;
			
			//  if the jump back goes back past the start, check if move between books is enabled,
			//    if not stay at the start of the book
			if (currentPosition < backAmount)
			{
				// only look for trying to switch books if the option is selected
				//
				if (Preferences.moveBetweenBooksInSeries())
				{
					long previousBookId = BookDb.getPreviousBookIdInSeries(mBookInfo.getBookId());
					if (previousBookId != -1)
					{
						setPlayingBookId(previousBookId, false, mPlayerIsActive, currentPosition - backAmount);
						return;
					}
				}
			}
			else
			{
				newPosition = currentPosition - backAmount;
			}
			
			seekToBookPosition(newPosition, false, false);
		} 
		catch (Exception e) 
		{
	    	Trap.display(169, e);
		}
	}
	
	public void jumpForward(int forwardAmount)
	{
		try
		{
			// Going past the end moves to the next book in the series when enabled, starting the
			// overshoot into it. Example: at 3,590,000 in a 3,600,000 book, a 30000 jump gives
			// 20000 into the next book. Otherwise the position is clamped to the book duration and
			// treated as reaching the end, so no history entry is recorded.
			boolean playerAlreadyEnding = false;
			int currentPosition = getCurrentBookPosition();
			int newPosition = currentPosition + forwardAmount;

			int playerEndPosition = mBookInfo.getBookDuration();

			//  if the jump forward goes past the end, check to see if you can move between books,
			//    if not, set the position to the end of the book and flag that the end was reached
			if (newPosition >= playerEndPosition)
			{
				// only look for trying to switch books if the option is selected
				//
				if (Preferences.moveBetweenBooksInSeries())
				{
					long nextBookId = BookDb.getNextBookIdInSeries(mBookInfo.getBookId());
					if (nextBookId != -1)
					{
						setPlayingBookId(nextBookId, false, mPlayerIsActive, currentPosition + forwardAmount - playerEndPosition);
						return;
					}
				}
				
				if (playerAlreadyEnding == false)
				{
					playerAlreadyEnding = true;
				}
				newPosition = playerEndPosition;
			}
			
			seekToBookPosition(newPosition, false, playerAlreadyEnding);
		} 
		catch (Exception e) 
		{
	    	Trap.display(170, e);
		}
	}
	
	public void setPlayingBookId(long newId, boolean resumeAtLastPlayPosition, boolean startPlayingNow, int startPositionOffset)
	{
		try
		{
			// startPositionOffset is used only when not resuming at the last play position. A
			// negative offset counts back from the end, minus a further 2 ms. Example: a duration
			// of 3,600,000 and an offset of -27000 give 3,572,998. Anything before the start
			// becomes 0.
			int newBookPosition = 0;
			//
			//  handle changing book
			if (mBookInfo.getBookId() != newId)
			{
				// Clearing first records the old book's stop position and resets the media player
				// before the new book replaces the fields.
				clearPlayingBookId();
				//
				//  load the selected book
				mBookInfo.loadNewBook(newId);
				mHistory.loadNewBook();
				//
				//  if the load failed, abort
				if (mBookInfo.getBookId() != newId)
				{
					// The load counts as failed when the book id did not change. The playing book
					// preference is cleared so a service restart does not reload it.
					Preferences.setPlayingBookId(getApplication(), -1L);
					//
					//  close the player, which has no book to show, and start up the library to display the list
					PlayControl.shutDownPlayControl();
					Library.displayAudiobookLibrary(this, -1L, true);
					//
					//  display a message and quit
					displayBookIsDamagedMessage();
					return;
				}

				Preferences.setPlayingBookId(getApplication(), newId);
				Trace.log1(TAG, "setPlayingBookId to " + newId + ", resumeAtLastPlayPosition " + resumeAtLastPlayPosition + ", startPlayingNow " + startPlayingNow);
				//
				mCurrentAudioFileIndex = -1;
				if (resumeAtLastPlayPosition)
				{
					// mLoadingANewBook stops audioFileIsPlayable from shutting the service down
					// for an unplayable file during the load.
					mLoadingANewBook = true;
					seekToLastPlayPositionInThisBook();
					mLoadingANewBook = false;
					newBookPosition = getCurrentBookPosition();
					Trace.log1(TAG, "start position " + newBookPosition);
				}
			}
			//
			//  calculate the book position when not resuming at the last play position,
			//    a negative offset is measured back from the end of the book
			if (resumeAtLastPlayPosition == false)
			{
				if (startPositionOffset < 0)
				{
					newBookPosition = mBookInfo.getBookDuration() + startPositionOffset - 2;
					if (newBookPosition < 0)
					{
						newBookPosition = 0;
					}
				}
				else
				{
					newBookPosition = startPositionOffset;
				}
			}
			//
			if (startPlayingNow)
			{
				// Play started here ignores audio focus loss.
				startPlaying(newBookPosition, false, true);
			}
			else // start in the state where you can resume
			{
	   			updatePlayingNotificationIcon(mBookInfo.getBookTitle() + " - Paused", "Audiobook playback is paused", true, false);
	   			//
	   			//  set the player to the new position in this book, unless the book 
	   			//	  was just loaded at its last play position
	   			if (resumeAtLastPlayPosition == false)
	   			{
	   				mLoadingANewBook = true;
					seekToBookPosition(newBookPosition, false, false);
					mLoadingANewBook = false;
	   			}
				//
				//  show the play control
				PlayControl.activatePlayControl(this, true);
			}
			//
		} 
		catch (Exception e) 
		{
	    	Trap.display(178, e);
		}
	}

	public void setPlayResumeTime(int timeInMilliseconds)
	{
		try
		{
			mCurrentStatusText = getString(R.string.resume_delay) + " " + Utility.convertToTimeString(timeInMilliseconds);
			mResumeDelayEndTime = System.currentTimeMillis() + timeInMilliseconds;
			mResumeDelayActive = true;
			// Holding the CPU wake lock keeps the play timer running so it can start play when the
			// delay ends. Acquiring it also creates the media player if needed.
			getCpuWakeLock();
		}
		catch (Exception e)
		{
			Trap.display(750, e);
		}
	}

	public void startSleepTimer(int durationInMinutes, boolean useAccelerometer)
	{
		try
		{
			// startPlaying runs before extendSleepTimerDuration, so the latter normally finds the
			// player active and does not start it again. The shake listener is stopped so the new
			// timer starts without a pending shake wait.
			mSleepTimerDurationInMinutes = durationInMinutes;
			// start playing if the player is not active
			if (mPlayerIsActive == false)
			{
				startPlaying(getCurrentBookPosition(), false, true);
			}
			//
			mShakeToExtendTime = useAccelerometer;
			stopShakeListener();
			extendSleepTimerDuration();
		}
		catch (Exception e)
		{
			Trap.display(751, e);
		}
	}

	private void resetSleepTimerValues()
	{
		try
		{
			stopSleepTimerWaitingSound();
			// Example: a 30 minute timer gives a stop time 1,800,000 ms from now. The beep
			// threshold restarts at 15000.
			int sleepTimerDuration = mSleepTimerDurationInMinutes * 60 * 1000;	// convert minutes to milliseconds
			long currentTime = System.currentTimeMillis();
			mSleepTimerStopTime = currentTime + sleepTimerDuration;
			mNextSoundNotificationRemainingTime = SLEEP_NOTIFICATION_START_REMAINING_TIME;
		}
		catch (Exception e)
		{
			Trap.display(1043, e);
		}
	}
	
	public void extendSleepTimerDuration()
	{
		// Each call restarts the full duration and clears a sleep timer pause. With
		// shake-to-extend, the winding sound confirms the restart and the shake listener stops.
		try
		{
			//  play the restarted sound and stop the shake listener when shake to extend is enabled
			if (mShakeToExtendTime)
			{
				playSleepTimerRestartedSound();
				stopShakeListener();
			}
			
			resetSleepTimerValues();
			updateSleepTimerCountDownDisplay(System.currentTimeMillis());
			mSleepTimerActive = true;
			mSleepTimerPaused = false;
			//
			//  re-start current play if it has been paused
			if (mPlayerIsActive == false)
			{
				startPlaying(getCurrentBookPosition(), false, false);
			}
		}
		catch (Exception e)
		{
			Trap.display(753, e);
		}
	}

	public void playBookmarkChimeSound()
	{
		try
		{
			if (Preferences.getManualBookmarkChimeEnabled())
			{
				mChimeSoundPlayer.startPlaying();
			}
		}
		catch (Exception e)
		{
			Trap.display(783, e);
		}
	}
	
	public void unloadThisBook(long unloadBookId, boolean exit)
	{
		try
		{
			// Only the currently playing book is affected. With exit set, the remembered playing
			// book is cleared so it is not reloaded on restart. The service shuts down either way.
			if (unloadBookId == mBookInfo.getBookId())
			{
				if (BuildOptions.isDebugBuild())
				{
					Log.w(TAG, "Unload the currently playing book");
					Log.w(TAG, "Shutdown initiated by unloadThisBook");
				}
				//
				//  forget the playing book if it is being deleted, then shut down
				if (exit)
				{
					Preferences.setPlayingBookId(getApplication(), -1L);
				}
				stopAndShutdown();
			}
		} 
		catch (Exception e) 
		{
	    	Trap.display(202, e);
		}
	}
	
	public History getHistory()
	{
		return mHistory;
	}
	
	public BookInfo getBookInfo()
	{
		return mBookInfo;
	}
	
	public long getBookId()
	{
		return mBookInfo.getBookId();
	}
	
	public int getBookDuration()
	{
		return mBookInfo.getBookDuration();
	}

	public int adjustForResumeRange(int bookPositionFromScreenInput)
	{
		// Positions inside the backed-up range map to the range end. The first position outside
		// the range ends the adjustment until setResumePositionRange sets a new range. Example:
		// with a range of 595840 to 600000, an input of 597000 gives 600000.
		int bookPosition = bookPositionFromScreenInput;
		
		try
		{
			//  check to see if a resume back is in progress and the position is still within the range
			if (mResumeJumpBackInProgress)
			{
				if (bookPositionFromScreenInput >= mResumeJumpBackStartPosition && 
					bookPositionFromScreenInput <= mResumeJumpBackEndPosition)
				{
					bookPosition = mResumeJumpBackEndPosition;
					Trace.log6(TAG, "adjustForResumeRange position " + bookPositionFromScreenInput + " adjusted to resume range end " + bookPosition);
				}
				else
				{
					//
					//  a position outside the range ends the resume adjustment
					mResumeJumpBackInProgress = false;
				}
			}
		} 
		catch (Exception e) 
		{
	    	Trap.display(204, e);
		}
		
		return bookPosition;
	}
	
	/**
	 * Sets up the resume in progress fields when a resume position has been backed up
	 * from the original position.
	 * @param resumePosition
	 * @param originalPosition
	 */
	public void setResumePositionRange(int resumePosition, int originalPosition)
	{
		try
		{
			//  the resume position must not be after the original position
			if (BuildOptions.isDebugBuild() &&
				resumePosition > originalPosition)
			{
				throw new RuntimeException("resumePosition is after originalPosition");
			}
			
			// Equal positions mean nothing was backed up, and no range is set.
			if (resumePosition < originalPosition)
			{
				if (BuildOptions.isDebugBuild())
					Log.v(TAG, "Resume jump back to " + resumePosition + " from " + originalPosition +
							" range size " + (originalPosition - resumePosition));
				mResumeJumpBackInProgress = true;
				mResumeJumpBackStartPosition = resumePosition;
				mResumeJumpBackEndPosition = originalPosition;
			}
		} 
		catch (Exception e) 
		{
	    	Trap.display(205, e);
		}
	}

	public void updateLocalFileNameAndDuration(long bookId, int fileIndex, String localFileName, long localFileSize, int fileDuration)
	{
		try
		{
			//  update the book info
			mBookInfo.updateLocalFileNameAndDuration(bookId, fileIndex, localFileName, localFileSize, fileDuration);
		} catch (Exception e) {
			Trap.display(764, e);
		}
	}

	public boolean sleepTimerActive()
	{
		return mSleepTimerActive;
	}
	
	public boolean sleepTimerPaused()
	{
		return mSleepTimerPaused;
	}
	
	public boolean isPhoneCallInProgress()
	{
		if (mPhoneCallListener == null)
			return false;
		else
			return mPhoneCallListener.isPhoneCallInProgress();
	}
	
	public boolean lostAudioFocus()
	{
		boolean responseFlag = false;

		if (mAudioFocus != null)
		{
			responseFlag = mAudioFocus.lostAudioFocus();
		}
				
		return responseFlag;
	}
	
	public boolean isWaitingForAudioFocus()
	{
		boolean responseFlag = false;

		if (mAudioFocus != null)
		{
			responseFlag = mAudioFocus.waitingForAudioFocus();
		}
				
		return responseFlag;
	}
	
	public void setResumeOnAudioFocusGain(boolean resumePlay)
	{
		if (mAudioFocus != null)
		{
			mAudioFocus.setResumeOnAudioFocusGain(resumePlay);
		}				
	}
	
	public void stopSleepTimer(boolean userInitiated)
	{
		try
		{
			// When the stop is not user initiated and the pause-shuts-off preference is off, only
			// the countdown restarts and the timer stays on. Otherwise the sleep timer and shake
			// listener stop. A user stop also replaces the sleep timer status text.
			if (mSleepTimerActive || mSleepTimerPaused)
			{
				if (userInitiated == false && Preferences.pauseShutsOffSleepTimer() == false)
				{
					resetSleepTimerValues();
				}
				else
				{
					mSleepTimerActive = false;
					mSleepTimerPaused = false;
					stopShakeListener();
					//
					if (userInitiated)
					{
						if (mPlayerIsActive)
						{
				            mCurrentStatusText = getString(R.string.playing);
				            mCurrentStatusColor = getResources().getColor(R.color.control_status_green);
						}
						else
						{
				            mCurrentStatusText = getString(R.string.paused);
				            mCurrentStatusColor = getResources().getColor(R.color.control_status_yellow);
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			Trap.display(752, e);
		}
	}
	
	public boolean isMediaPlayerLoaded()
	{
		return mMediaPlayer != null;
	}
	
	public boolean bookCoverImageHasChanged()
	{
		// True until getBookCoverImage has been called for the current book id.
		if (mLastCoverImageBookId != getBookId())
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	
	public Bitmap getBookCoverImage()
	{
		Bitmap bitmap;
		
		if (this.getBookInfo() == null)
		{
			if (BuildOptions.isDebugBuild())
				Log.v("WIDGET", "getBookInfo returned null");
			bitmap = null;
		}
		else
		{
			// The book id is recorded before loading, so bookCoverImageHasChanged goes false even
			// when no image exists or decoding fails. In those cases null is returned.
			mLastCoverImageBookId = this.getBookId();
			String imageFileName = this.getBookInfo().getBookImageFileName();
			//
			if (imageFileName != null)
			{
				if (BuildOptions.isDebugBuild())
					Log.v("WIDGET", "bookImageFileName is " + imageFileName);
				File imageFile = new File(imageFileName);
				if (imageFile.exists())
				{
					try
					{
						if (BuildOptions.isDebugBuild())
							Log.v("WIDGET", "generating bitmap");
						bitmap = Utility.getScaledBitmap(imageFileName, R.dimen.button_width, R.dimen.button_height, false);	// do not use rounded image
						if (BuildOptions.isDebugBuild())
							Log.v("WIDGET", "returning bitmap");
						return bitmap;
					} catch (Exception e) {
						if (BuildOptions.isDebugBuild())
							Log.v("WIDGET", "bitmap exception" + e.getMessage());
						return null;
					}
				}
			}
			if (BuildOptions.isDebugBuild())
				Log.v("WIDGET", "No image file");
			bitmap = null;
		}
		
		return bitmap;
	}


	//////////////////////////////////////////////////////////////////////////////
	// private methods
	//////////////////////////////////////////////////////////////////////////////
	
	private void displayBookIsDamagedMessage()
	{
		try
		{
			Intent intent = new Intent(this, InformationActivity.class);
			Bundle bundle = new Bundle();
			bundle.putString("info_title", getString(R.string.audiobook_damaged_heading, false));
			bundle.putString("info_message_1", getString(R.string.audiobook_damaged_message_1, false));
			bundle.putString("info_message_2", getString(R.string.audiobook_damaged_message_2, false));
			bundle.putString("info_message_3", getString(R.string.audiobook_damaged_message_3, false));
			intent.putExtras(bundle);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		} 
		catch (Exception e) 
		{
			Trap.display(1039, e);
		}
	}
	
	private void logFacebookChapterBegin(int chapterIndex, int currentPosition)
	{
		// A begin is posted at most once per chapter start, and only after play has gone the
		// minimum interval past mChapterStartedPosition. Type 1 posts a book begin keyed on
		// chapter 0, type 2 a begin for each chapter, and other types post nothing. A post is
		// skipped when recentlyPostedFacebookChapterBegin reports one within the repeat interval.
		if (mChapterStartedLogged == false)
		{
			//  only log once the chapter has been listened to for the minimum interval
			if (currentPosition >= mChapterStartedPosition + Preferences.getFaceboookLogMinListenInterval())
			{
				mChapterStartedLogged = true;

				switch (Preferences.getFacebookPostBeginType())
				{
					case 1:
						if (ChapterDb.recentlyPostedFacebookChapterBegin(mBookInfo.getChapterId(0), Preferences.getFacebookLogBookMinRepeatInterval()) == false)
						{
							ChapterDb.updateFacebookBeginPostTime(mBookInfo.getChapterId(0));
							FacebookService.bookBegin(getApplicationContext(), 
														mBookInfo.getBookId(), 
														mBookInfo.getBookTitle(),
														mBookInfo.getSeriesName(),
														mBookInfo.getAuthor());
						}
						break;
					case 2:
						if (ChapterDb.recentlyPostedFacebookChapterBegin(mBookInfo.getChapterId(chapterIndex), Preferences.getFacebookLogChapterMinRepeatInterval()) == false)
						{
							ChapterDb.updateFacebookBeginPostTime(mBookInfo.getChapterId(chapterIndex));
							FacebookService.chapterBegin(getApplicationContext(), 
														mBookInfo.getBookId(), 
														mBookInfo.getBookTitle(),
														chapterIndex,
														mBookInfo.getOneLineChapterName(chapterIndex),
														mBookInfo.getSeriesName(),
														mBookInfo.getAuthor());
						}
						break;
				} // end CASE
			}
		}
	}
	
	private void logFacebookChapterFinish(int chapterIndex, int currentPosition)
	{
		//  only log once the chapter has been listened to for the minimum interval
		if (currentPosition >= mChapterStartedPosition + Preferences.getFaceboookLogMinListenInterval())
		{
			// A finish needs the same minimum listening since the chapter start. Type 1 posts a
			// book finish only for the last chapter, and type 2 posts every chapter finish.
			boolean chapterIsLast = chapterIndex == mBookInfo.getNumberOfChapters() - 1;
			//
			//  enable Facebook at the end of the book if the integration prompt has not been displayed
			if (chapterIsLast && Preferences.getFacebookIntegrationPromptDisplayed() == false)
			{
				Preferences.setFacebookEnable(getApplication(), true);
			}
			//
			//  depending on the selected property, log the finish of the book or chapter
			switch (Preferences.getFacebookPostFinishType())
			{
				case 1:
					if (chapterIsLast)
					{
		    			if (ChapterDb.recentlyPostedFacebookChapterFinish(mBookInfo.getChapterId(chapterIndex), Preferences.getFacebookLogBookMinRepeatInterval()) == false)
		    			{
		    				ChapterDb.updateFacebookFinishPostTime(mBookInfo.getChapterId(chapterIndex));
							FacebookService.bookFinished(getApplicationContext(), 
															mBookInfo.getBookId(), 
															mBookInfo.getBookTitle(),
															mBookInfo.getSeriesName(),
															mBookInfo.getAuthor());
		    			}
					}
					//
					break;
				case 2:
	    			if (ChapterDb.recentlyPostedFacebookChapterFinish(mBookInfo.getChapterId(chapterIndex), Preferences.getFacebookLogChapterMinRepeatInterval()) == false)
	    			{
	    				ChapterDb.updateFacebookFinishPostTime(mBookInfo.getChapterId(chapterIndex));
						FacebookService.chapterFinished(getApplicationContext(), 
														mBookInfo.getBookId(), 
														mBookInfo.getBookTitle(),
														chapterIndex,
														mBookInfo.getOneLineChapterName(chapterIndex),
														mBookInfo.getSeriesName(),
														mBookInfo.getAuthor());
	    			}
					break;
			} // end CASE
		}
	}
	
	private void startSleepTimerPause(long currentTime)
	{
		try
		{
			Trace.log1(TAG, "startSleepTimerPause");
			//
			//  first pause playing
			pausePlay(getString(R.string.sleep_timer_pause),false);
			// A non-user pause leaves resume on audio focus gain armed, so it is turned off here
			// and returning focus does not undo the sleep timer.
			if (mAudioFocus != null)
			{
				mAudioFocus.setResumeOnAudioFocusGain(false);
			}
			
			mSleepTimerActive = false;
			// the sleep timer stays paused unless a pause shuts it off
			mSleepTimerPaused = Preferences.pauseShutsOffSleepTimer() == false;
			// A sleep pause also cancels any pending resume after a phone call.
			mPhoneCallListener.cancelPhoneCallDelayedResume();
			//
			if (mShakeToExtendTime && mShakeListenerActive == false)
			{
				// The beep announces the 60 second window in which a shake restarts the timer.
				playSleepTimerBeepSound();
				startShakeListener();
			}
			//
			//  start the visual display if the listener was actually started
			if (mShakeListenerActive)
			{
				//  set the time that the shake listener will time out
				mShakeListenerStopTime = currentTime + ACCELERATOR_STOP_DELAY_TIME; 
				updateSleepTimerPauseCountDownDisplay(currentTime);
				//
				startSleepTimerWaitingSound();
			}
		}
		catch (Exception e)
		{
			Trap.display(810, e);
		}
	}
	
	private void updateSleepTimerCountDownDisplay(long currentTime)
	{
		try
		{
			int remainingTime = (int) (mSleepTimerStopTime - currentTime);
	
			//  near the end of the sleep timer, start listening for shakes and beep at intervals
			if (mShakeToExtendTime && remainingTime < mNextSoundNotificationRemainingTime)
			{
				// startShakeListener does nothing once the listener is active, so repeated beeps
				// do not reacquire the screen lock.
				startShakeListener();
				playSleepTimerBeepSound();
				//
				mNextSoundNotificationRemainingTime -= SLEEP_NOTIFICATION_REPEAT_INTERVAL;
			}
	
			mCurrentStatusText = getString(R.string.sleep_timer) + " " + Utility.convertToTimeString(remainingTime);
		}
		catch (Exception e)
		{
			Trap.display(754, e);
		}
	}

	private void updateSleepTimerPauseCountDownDisplay(long currentTime)
	{
		try
		{
			int remainingTime = (int) (mShakeListenerStopTime - currentTime);
			// When the 60 second window ends, the sensors and screen lock are released. With
			// exit-on-pause set and no play control showing, the service then shuts down.
			if (remainingTime <= 0)
			{
				stopShakeListener();

				// the shake wait is over, exit if so configured
				mCurrentStatusText = getString(R.string.sleep_timer_pause);
				if (Preferences.exitOnPause())
				{
					if (PlayControl.isActive() == false)
					{
						if (BuildOptions.isDebugBuild())
							Log.w(TAG, "Shutdown initiated by updateSleepTimerPauseCountDownDisplay");
						stopAndShutdown();
					}
				}
			}
			else
			{
				mCurrentStatusText = getString(R.string.sleep_timer_pause) + " " + Utility.convertToTimeString(remainingTime);
			}
		}
		catch (Exception e)
		{
			Trap.display(755, e);
		}
	}
	
	private void playSleepTimerRestartedSound()
	{
		try
		{
			mClockWindingSoundPlayer.startPlaying();
		}
		catch (Exception e)
		{
			Trap.display(756, e);
		}
	}
	
	private void playSleepTimerBeepSound()
	{
		try
		{
			if (Preferences.getSleepTimerChimeEnabled())
			{
				mBeepSoundPlayer.startPlaying();
			}
		}
		catch (Exception e)
		{
			Trap.display(757, e);
		}
	}
	
	private void startSleepTimerWaitingSound()
	{
		try
		{
			if (Preferences.getSleepTimerTickEnabled())
			{
				mClockTickingSoundPlayer.startPlaying();
			}
		}
		catch (Exception e)
		{
			Trap.display(758, e);
		}
	}
	
	private void stopSleepTimerWaitingSound()
	{
		try
		{
			mClockTickingSoundPlayer.stopPlaying();
		}
		catch (Exception e)
		{
			Trap.display(759, e);
		}
	}
	
	private void startShakeListener()
	{
		try
		{
			if (mShakeListenerActive == false)
			{
				// The screen lock is taken before the sensors start. The flag is set even if the
				// preferences enable neither sensor.
				getScreenWakeLock();	// screen wake lock has to be kept on to get sensor updates
				if (Preferences.useAccelerometerSensor())
				{
					mAccelerometerListener.start();
				}
				if (Preferences.useOrientationSensor())
				{
					mOrientationListener.start();
				}
	
				mShakeListenerActive = true;
			}
		}
		catch (Exception e)
		{
			Trap.display(760, e);
		}
	}
	
	private void stopShakeListener()
	{
		try
		{
			// Sensors go off and the flag is cleared before the wake lock check, because that
			// check reads mShakeListenerActive.
			if (mShakeListenerActive)
				{
				mAccelerometerListener.stop();
				mOrientationListener.stop();
				
				mShakeListenerActive = false;
				releaseScreenWakeLock();
				stopSleepTimerWaitingSound();
				//
				//  when you stop waiting for sleep timer shake input,
				//    release the CPU wake lock if it is no longer needed
				//  
				checkToSeeIfCpuWakeLockCanBeReleased();
			}
		}
		catch (Exception e)
		{
			Trap.display(761, e);
		}
	}
	
	private void updatePlayingNotificationIcon(String title, String subTitle, boolean iconPaused, boolean updateTicker)
	{
		// The intents are rebuilt on each call; the delete intent sends stop_player_service back
		// to onStart. A paused icon may release the CPU wake lock and, with it, the media player.
		// A playing icon acquires the lock and creates the media player.
		try
		{
			if (BuildOptions.isDebugBuild())
			{
	 			Log.i(TAG, "updatePlayingNotificationIcon " +
	 						(iconPaused ? "PAUSED - " : "PLAYING - ") +
							title + " - " + subTitle);
			}

			// set up pending intent to fire when the notification is selected
			Intent notificationIntent = new Intent(this, PlayControl.class);
            notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent contentIntent = PendingIntent.getActivity(this, 1, notificationIntent, 0);
            
 			// set up pending intent to fire when the notification is deleted
            Intent deleteIntent = new Intent(this, BookPlayer.class);
			deleteIntent.putExtra("stop_player_service", true);
			PendingIntent deletePendingIntent = PendingIntent.getService(this, 1, deleteIntent, 0);

			//
			if (iconPaused)
			{
				mNotification.icon = R.drawable.status_paused;	// Title Bar Icon
			}
			else
			{
				mNotification.icon = R.drawable.status_playing;	// Title Bar Icon
			}
			mNotification.setLatestEventInfo(this, title, subTitle, contentIntent);
			mNotification.deleteIntent = deletePendingIntent;
			if (updateTicker)
			{
				mNotification.tickerText = title;
			}
			else
			{
				// A null ticker means no ticker text is shown for this update.
				mNotification.tickerText = null;
			}

			turnOnForeground();
			
			if (iconPaused)
			{
				checkToSeeIfCpuWakeLockCanBeReleased();
			}
			else
			{
				getCpuWakeLock();
			}
			AmblingAppWidgetProvider.updateWidget(this);
		} catch (Exception e) {
			Trap.display(182, e);
		}
	}
	
	private void getCpuWakeLock()
	{
		try
		{
			// The media player and the analytics session start here and end in releaseCpuWakeLock,
			// so they exist exactly while this lock is held.
			if (mHoldingCpuWakeLock == false)
			{
				if (BuildOptions.isDebugBuild())
					Log.i(TAG, "getCpuWakeLock");
				mHoldingCpuWakeLock = true;
				if (mCpuWakeLock != null)
				{
					mCpuWakeLock.acquire();
				}
				
				//  start the analytics session
				FlurryAgent.onStartSession(this, BuildOptions.getFlurryApiKey());
			
				//  create the media player
				startUpMediaPlayer();
			}
		}
		catch (Exception e)
		{
			//  on Android 1.5 this can fail because of a permission problem
			if (Utility.isAndroid_1_5())
			{
				PermissionProblem.display(this);
			}
			else
			{
				Trap.display(762, e);
			}
		}
	}

	private void releaseCpuWakeLock()
	{
		try
		{
			// Released in reverse order: the media player saves its position and is released, then
			// the session ends, then the lock.
			if (mHoldingCpuWakeLock)
			{
				if (BuildOptions.isDebugBuild())
					Log.i(TAG, "releaseCpuWakeLock");
				mHoldingCpuWakeLock = false;
				
				//  stop the media player to release its resources
				shutDownMediaPlayer();
				
				//  end the analytics session
				FlurryAgent.onEndSession(this);
				
				if (mCpuWakeLock != null)
				{
					mCpuWakeLock.release();
				}
			}
		}
		catch (Exception e)
		{
			Trap.display(763, e);
		}
	}

	private boolean playerIsWaitingForInterruptionToFinish(boolean noResumeIfAudioFocusIsInterrupted)
	{
		// True while a resume delay or a phone call pause is pending. Audio focus loss counts only
		// when the argument is true.
		return (mResumeDelayActive || 
				mPhoneCallListener.isPausedForPhoneCall() ||
				(noResumeIfAudioFocusIsInterrupted && playerIsWaitingForAudioFocus()));
	}
	
	private void checkToSeeIfCpuWakeLockCanBeReleased()
	{
		try
		{
			// Waiting for audio focus alone does not keep the lock, because the interruption check
			// is called with false here.
			if (isPlaying() == false && mShakeListenerActive == false && playerIsWaitingForInterruptionToFinish(false) == false)
			{
				releaseCpuWakeLock();
			}
		}
		catch (Exception e)
		{
			Trap.display(789, e);
		}
	}
	
	private void getScreenWakeLock()
	{
		try
		{
			if (mHoldingScreenWakeLock == false)
			{
				if (BuildOptions.isDebugBuild())
					Log.i(TAG, "getScreenWakeLock");
				mScreenWakeLock.acquire();
				mHoldingScreenWakeLock = true;
			}
		}
		catch (Exception e)
		{
			Trap.display(766, e);
		}
	}

	private void releaseScreenWakeLock()
	{
		try
		{
			if (mHoldingScreenWakeLock)
			{
				if (BuildOptions.isDebugBuild())
					Log.i(TAG, "releaseScreenWakeLock");
				mScreenWakeLock.release();
				mHoldingScreenWakeLock = false;
			}
		}
		catch (Exception e)
		{
			Trap.display(767, e);
		}
	}
	
    private void turnOnForeground()
    {
		try
		{
            // With startForeground, every update re-posts the notification under
            // PLAYING_NOTIFICATION_ID. With the old API, setForeground is called only on the first
            // activation, and the notification is posted through the NotificationManager.
            if (mStartForeground != null) 
        	{
                // If we have the new startForeground API, then use it.
                mStartForeground.invoke(this, PLAYING_NOTIFICATION_ID, mNotification);
            } 
    		else 
    		{
                // Fall back on the old API.
            	if (mNotificationIsActive == false)
            	{
            		mSetForeground.invoke(this, true);
            	}
            	mNotificationManager.notify(PLAYING_NOTIFICATION_ID, mNotification);
            }
            
            mNotificationIsActive = true;
		} 
		catch (Exception e) 
		{
			Trap.display(343, e);
		}
    }
    
    private void turnOffForeground()
    {
		try
		{
	        // Does nothing unless turnOnForeground ran. stopForeground(true) also removes the
	        // notification.
	        if (mNotificationIsActive)
	        {
	            if (mStopForeground != null) 
	        	{
	                mStopForeground.invoke(this, true);
	            } 
	    		else 
	    		{
	    			mNotificationManager.cancel(PLAYING_NOTIFICATION_ID);
		    		mSetForeground.invoke(this, false);
	            }
	            
	            mNotificationIsActive = false;
	        }
		} 
		catch (Exception e) 
		{
	    	Trap.display(344, e);
		}
    }
    
    private void retrySeekIfNeeded(int currentPosition)
    {
		// Retries when the landed position is more than SEEK_RETRY_THRESHOLD away from the target
		// in either direction, up to MAXIMUM_SEEK_RETRY_COUNT times per startSeekToPosition.
		// Example: a target of 120000 landing at 115000 is 5000 off and is retried, while 117000
		// is accepted. The retry's completion arrives with no seek marked in progress and is
		// handled as unexpected.
		if ((((currentPosition + SEEK_RETRY_THRESHOLD) < mSeekToPosition) ||
				((mSeekToPosition + SEEK_RETRY_THRESHOLD) < currentPosition)) &&
						(mSeekRetryCount < MAXIMUM_SEEK_RETRY_COUNT))
		{
			mSeekRetryCount++;
			Trace.log1(TAG, "OnSeekComplete position " + currentPosition + " is wrong, retry " + mSeekRetryCount + " seek to " + mSeekToPosition);
			mMediaPlayer.seekTo(mSeekToPosition);
		}
    }
    
	//////////////////////////////////////////////////////////////////////////////
	// private book play methods
	//////////////////////////////////////////////////////////////////////////////
	
	private void seekToLastPlayPositionInThisBook()
	{
		try
		{
			// Marks the stored position as saved during active play, so backupIfAtLastPlayPosition
			// backs up when play resumes here.
			int startingBookPosition = mBookInfo.getLastPlayPosition();
			
			//  record that the saved position came from an active play
			mLastSavedBookPosition = startingBookPosition;
			mLastSavedPlayBookWasActive = true;
			
			//  seek to the last play position
			seekToBookPosition(startingBookPosition, false, false);
		} 
		catch (Exception e) 
		{
	    	Trap.display(184, e);
		}
	}

	private void recordStartPosition(int bookPosition, boolean isUndo)
	{
		try
		{
			mHistory.recordStartPosition(bookPosition, isUndo);
		} 
		catch (Exception e) 
		{
	    	Trap.display(185, e);
		}
	}
	
	private void recordStopPosition(boolean isUndo)
	{
		try
		{
			//  if the seek bar is being dragged, record the position 
			//    where the drag started instead of the current position
			int bookPosition;
			// A seek bar drag start position is used once and then cleared.
			if (mSeekBarDragStartBookPosition != -1)
			{
				bookPosition = mSeekBarDragStartBookPosition;
				Trace.log6(TAG, "recordStopPosition seek bar position " + bookPosition);
				mSeekBarDragStartBookPosition = -1;
			}
			else
			{
				bookPosition = getCurrentBookPosition();
				Trace.log6(TAG, "recordStopPosition current book position " + bookPosition);
			}

			updateLastPlayPosition(bookPosition, true);
			mHistory.recordStopPosition(bookPosition, isUndo);
		} 
		catch (Exception e) 
		{
	    	Trap.display(186, e);
		}
	}
	
	//  returns the position to start playing at, backed up if play 
	//    resumes at the last play position
	private int backupIfAtLastPlayPosition(int newPosition)
	{
		try
		{
			// Backs up only when the start lies at the last play position or within 1000 ms before
			// it. When the last play position is within the first 1000 ms of the book, any earlier
			// start qualifies. There is no backup if this service last wrote the stored position
			// while not active. The result never goes before the start of the chapter holding
			// newPosition. Example: a last play of 600000, a start of 599500 and a 10 minute gap
			// give a backup of 4160 and a start of 595840, or the chapter start if later. Without
			// the backup preference, the start moves up to the last play position.
			int maximumBackupValue = 1000;	// tolerance around the last play position
			Time previousLastPlayTime = new Time();
			int previousLastPlayPosition = BookDb.getLastPlayPosition(mBookInfo.getBookId(), previousLastPlayTime);
			//
			if (previousLastPlayPosition == mLastSavedBookPosition && mLastSavedPlayBookWasActive == false)
			{
				if (BuildOptions.isDebugBuild())
					Log.v(TAG, "Last saved book position was not active, so do not backup");
			}
			else
			{
				if (BuildOptions.isDebugBuild())
					Log.v(TAG, "Backup if play start position " + newPosition + " is the last play postion " + previousLastPlayPosition);
				//
				//  update the start position if the requested play position is at or just before the last play position
				if (newPosition <= previousLastPlayPosition &&
					(previousLastPlayPosition <= maximumBackupValue || 
					 newPosition >= previousLastPlayPosition - maximumBackupValue))
						
				{
					if (Preferences.backupOnPlayResume())
					{
						if (BuildOptions.isDebugBuild())
							Log.v(TAG, "Resume requested at previous last play position");
						previousLastPlayPosition = backupPlayPosition(newPosition, previousLastPlayTime);
					}

					//
					//  do not back up past the start of the current chapter
					int currentChapterIndex = mBookInfo.getChapterIndexFromBookPosition(newPosition);
					int chapterStartPosition = mBookInfo.getChapterStartBookPosition(currentChapterIndex);
					if (chapterStartPosition > previousLastPlayPosition)
					{
						newPosition = chapterStartPosition;
					}
					else
					{
						newPosition = previousLastPlayPosition;
					}
				}
			}
		} 
		catch (Exception e) 
		{
	    	Trap.display(207, e);
		}
		
		return newPosition;
	}

	private void updateLastPlayPosition(int position, boolean isActivePlay)
	{
		try
		{
			// The database is written only when the position differs from the last write; the
			// stored value is mapped through the resume range.
			int playPosition = adjustForResumeRange(position);

			//  only update the database when the position has changed
			if (position != mLastSavedBookPosition)
			{
				BookDb.updateLastPlayPosition(mBookInfo.getBookId(), playPosition);
				Trace.log1(TAG, "updateLastPlayPosition " + position);
				
				//  remember the last position that was actually saved
				mLastSavedBookPosition = playPosition;
				mLastSavedPlayBookWasActive = isActivePlay;
				if (BuildOptions.isDebugBuild() && isActivePlay == false)
					Log.e(TAG, "updateLastPlayPosition saved inactive position " + position);
			}
		} 
		catch (Exception e) 
		{
	    	Trap.display(208, e);
		}
	}
	
	private int backupPlayPosition(int currentPosition, Time previousLastPlayTime)
	{
		int startPosition = 0;
		
		try
		{
			// The gap is the wall clock time since the stored last play time. If anything fails,
			// play starts at currentPosition without a backup.
			Time nowTime = new Time();
			nowTime.setToNow();
			long timeDifference = nowTime.toMillis(false) - previousLastPlayTime.toMillis(false);
	
			int backupAmount = calculateSmartBackupAmount(timeDifference);
			//
			if (currentPosition <= backupAmount)	// if position is less than backup amount, replay from beginning of book
			{
				startPosition = 0;
				setResumePositionRange(startPosition, currentPosition);
				Trace.log6(TAG, "backupPlayPosition backup " + backupAmount + ", resume range 0-" + currentPosition);
			}
			else
			{
				startPosition = currentPosition - backupAmount;
				setResumePositionRange(startPosition, currentPosition);
				Trace.log6(TAG, "backupPlayPosition backup " + backupAmount + ", resume range " + startPosition + "-" + currentPosition);
			}
		}
		catch (Exception e)
		{
			Trap.display(213, e);
			startPosition = currentPosition;
		}
		
		return startPosition;
	}
	
	private int calculateSmartBackupAmount(long timeDifference)
	{
		int backupAmount = 0;
		try
		{
			String methodName;
			// Examples: 30 seconds gives 2000, 10 minutes gives 3000 + 10 × 116 = 4160, and 5
			// hours gives 10000 + 5 × 833 = 14165. Over a day gives 30000. While waiting for audio
			// focus the amount is at least 2500.
			backupAmount = 2000;
			if (timeDifference > ONE_MINUTE_IN_MILLISECONDS)
			{
				if (timeDifference > ONE_HOUR_IN_MILLISECONDS)
				{
					if (timeDifference > ONE_DAY_IN_MILLISECONDS)
					{
						methodName = "day";
						backupAmount = RESUME_BACKUP_AFTER_ONE_DAY;
					}
					else
					{
						methodName = "hour";
						// The int cast happens before the division. timeDifference is at most one
						// day in this branch, so it fits.
						int units = (int) timeDifference / ONE_HOUR_IN_MILLISECONDS;
						backupAmount = (int) RESUME_BACKUP_AFTER_ONE_HOUR + (units * RESUME_BACKUP_HOUR_MULTIPLIER);
					}
				}
				else
				{
					methodName = "minute";
					int units = (int) timeDifference / ONE_MINUTE_IN_MILLISECONDS;
					backupAmount = (int) RESUME_BACKUP_AFTER_ONE_MINUTE + (units * RESUME_BACKUP_MINUTE_MULTIPLIER);
				}
				Trace.log6(TAG, "calculateSmartBackupAmount " + methodName + " " + backupAmount);
			}
			
			if (playerIsWaitingForAudioFocus())
			{
				if (backupAmount < MINIMUM_FOCUS_LOSS_BACKUP_AMOUNT)
				{
					backupAmount = MINIMUM_FOCUS_LOSS_BACKUP_AMOUNT;
					Trace.log6(TAG, "calculateSmartBackupAmount focus loss " + backupAmount);
				}
			}
		} 
		catch (Exception e) 
		{
	    	Trap.display(214, e);
	    	backupAmount = 0;
		}
		
		return backupAmount;
	}
    
	private void setNotActiveStatus(String description)
	{
		try
		{
			// Marks the player stopped rather than paused: the status is red, no stop position is
			// recorded, and resume on audio focus gain is cancelled.
			mCurrentStatusText = description;
			mCurrentStatusColor = getResources().getColor(R.color.control_status_red);
			transitionToNotActive(false,false,true);
         	updatePlayingNotificationIcon(mBookInfo.getBookTitle() + " - Stopped", description, true, false);
		} catch (Exception e) {
			Trap.display(187, e);
		}
	}
	
	private void startDelayedAudioFilePrepare()
	{
		try
		{
			Trace.log1(TAG, "startDelayedAudioFilePrepare starting delayed prepare for file index " + mDelayedAudioFilePrepareIndex +
							", file " + mBookInfo.getAudioFileName(mDelayedAudioFilePrepareIndex));
			// The delayed fields are cleared before the call, so startAudioFilePrepare sees no
			// pending request and can store a new one if it is busy again.
			int prepareAudioFileIndex = mDelayedAudioFilePrepareIndex;
			int prepareSeekToPosition = mDelayedSeekToPosition;
			mDelayedAudioFilePrepareIndex = -1;
			mDelayedSeekToPosition = -1;
			startAudioFilePrepare(prepareAudioFileIndex, prepareSeekToPosition);
		} 
		catch (Exception e) 
		{
	    	Trap.display(1056, e);
		}
	}

	private void startDelayedAudioFileSeekTo()
	{
		try
		{
			Trace.log1(TAG, "startDelayedAudioFileSeekTo " + mDelayedSeekToPosition);
			int delayedSeekToPosition = mDelayedSeekToPosition;
			mDelayedSeekToPosition = -1;
			startSeekToPosition(delayedSeekToPosition);
		} 
		catch (Exception e) 
		{
	    	Trap.display(1057, e);
		}
	}

    private void startAudioFilePrepare(int audioFileIndex, int seekToPosition)
    {
		try
		{
			// There are four cases. With no media player yet, only the target is remembered. While
			// a prepare or seek runs, the request is stored as delayed, keeping the file index
			// only if it is a different file. If the same file is already prepared, only a seek
			// starts. Otherwise the player is reset and the file is prepared through the handler;
			// the file checks run after the reset, so an unplayable file leaves the player idle.
			Trace.log1(TAG, "startAudioFilePrepare file index " + audioFileIndex + " seek to position " + seekToPosition);
			if (mMediaPlayer == null)
			{
				Trace.log1(TAG, "startAudioFilePrepare found mMediaPlayer is null");
				mCurrentAudioFileIndex = audioFileIndex;
				mSeekToPosition = seekToPosition;
			}
			//
			// while a prepare or seek is in progress, remember the request until it completes
			else if (mAudioFilePrepareInProgress || mAudioFileSeekInProgress)
			{
				Trace.log1(TAG, "startAudioFilePrepare delayed");
				// Later requests overwrite earlier ones, so only the newest target runs when the
				// current operation completes.
				if (mCurrentAudioFileIndex != audioFileIndex)
				{
					mDelayedAudioFilePrepareIndex = audioFileIndex;
				}
				else
				{
					mDelayedAudioFilePrepareIndex = -1;
				}
				mDelayedSeekToPosition = seekToPosition;
			}
			else if (mAudioFileOnPreparedComplete && mCurrentAudioFileIndex == audioFileIndex)
			{
				Trace.log1(TAG, "startAudioFilePrepare file is already prepared, starting seek");
				startSeekToPosition(seekToPosition);
			}
			else
			{
				//  track the file index 
				mCurrentAudioFileIndex = audioFileIndex;
				mSeekToPosition = seekToPosition;
	
				//  stop and release resources if active
				resetMediaPlayer();
				
				//  
				if (audioFileIsPlayable(false))
				{
					mAudioFilePrepareInProgress = true;
					mCurrentAudioFileIsNotPlayable = false;
					//
					//  update status to displayed from main activity
					mCurrentStatusText = getString(R.string.loading);
					mCurrentStatusColor = getResources().getColor(R.color.control_status_yellow);
					//
					//  prepare the audio file in a posted task because it may take awhile
					mHandler.post(mAudioFilePrepareTask);
				}
				else
				{
					Trace.log1(TAG, "startAudioFilePrepare found file not playable");
				}
			}
		} 
		catch (Exception e) 
		{
	    	Trap.display(188, e);
		}
    }
    
    private void startSeekToPosition(int seekTo)
    {
		try
		{
			// Clearing mAudioFileSeekToComplete makes isAudioFileReadyToPlay false until
			// onSeekComplete, so position queries report mSeekToPosition in the meantime. Seek
			// retries count from zero again.
			Trace.log1(TAG, "startSeekToPosition " + mSeekToPosition);
		    //
		    //  if a seek is in progress, keep the latest request as the delayed seek
		    if (mAudioFileSeekInProgress)
		    {
		    	mDelayedSeekToPosition = seekTo;
		    }
		    else
		    {
		        mCurrentStatusText = getString(R.string.seeking);
		        mCurrentStatusColor = getResources().getColor(R.color.control_status_yellow);
		        //
		    	if (mMediaPlayer.isPlaying()) 
		    	{
		    		mMediaPlayer.pause();
		    	}
		    	//
		    	//  remember where you are trying to seek
		    	mSeekToPosition = seekTo;
		    	mAudioFileSeekInProgress = true;
		    	mAudioFileSeekToComplete = false;
		    	mSeekRetryCount = 0;
		        mMediaPlayer.seekTo(mSeekToPosition);
		    }
		} 
		catch (Exception e) 
		{
	    	Trap.display(1042, e);
		}
    }

	private boolean audioFileIsPlayable(boolean playerFailed)
	{
		boolean isPlayable = false;
		
		try
		{
			// The checks run in order: a downloaded file name, the file's presence, a non-zero
			// length, the expected size, and then a reported player failure. A missing file on a
			// mounted SD card, an empty file or a size mismatch also marks the book as not fully
			// downloaded; an unmounted card does not. On failure the media player is reset and the
			// file is flagged. That flag makes onCompletion ignore the file and lets
			// fileDownloadCompleted retry it.
			boolean updateBookTableForMissingAudioFile = false;
			//
			//  check that the audio file exists and is fully downloaded
			//
			String audioFileName = mBookInfo.getAudioFileName(mCurrentAudioFileIndex);
			long audioFileSize = 0;
			if (audioFileName == null)
			{
				mCurrentStatusText = getString(R.string.file_not_downloaded);
				Trace.log3(TAG, "Not Playable - Audio file has not been downloaded"); 
				if (BuildOptions.isDebugBuild())
					Log.w(TAG, "audio file has not been downloaded");
			}
			else
			{
				File file = new File(audioFileName);
				audioFileSize = mBookInfo.getAudioFileSize(mCurrentAudioFileIndex);
				if (file.exists() == false)
				{
					//
					//  if SD card is mounted, then file is missing, otherwise file is on SD card which is not present
					if (Utility.isSdCardMounted() == true)
					{
						mCurrentStatusText = getString(R.string.file_not_present);
						updateBookTableForMissingAudioFile = true;
						Trace.log3(TAG, "Not Playable - Audio file is missing - " + audioFileName); 
						if (BuildOptions.isDebugBuild())
							Log.w(TAG, "audio file " + audioFileName + " does not exist");
					}
					else
					{
						mCurrentStatusText = getString(R.string.sd_card_not_present);
						Trace.log3(TAG, "Not Playable - SD card is not present - " + audioFileName); 
						if (BuildOptions.isDebugBuild())
							Log.w(TAG, "sd card is not present");
					}
				}
				else if (file.length() == 0)
				{
					mCurrentStatusText = getString(R.string.file_not_downloaded);
					updateBookTableForMissingAudioFile = true;
					Trace.log3(TAG, "Not Playable - Audio file has zero length - " + audioFileName); 
					if (BuildOptions.isDebugBuild())
						Log.w(TAG, "audio file " + audioFileName + " exists with length 0");
				}
				else if (file.length() != audioFileSize)
				{			
					mCurrentStatusText = getString(R.string.file_not_downloaded);
					updateBookTableForMissingAudioFile = true;
					Trace.log3(TAG, "Not Playable - Audio file only partially downloaded - " + 
										"Expected size " + audioFileSize + ", " + 
										"Actual size " + file.length() + " - " + audioFileName); 
					if (BuildOptions.isDebugBuild())
						Log.w(TAG, "audio file " + audioFileName + " only has partial download of " + 
									file.length() + " of " + audioFileSize + " bytes");
				}
				else if (playerFailed)
				{			
					mCurrentStatusText = getString(R.string.not_playable);
					Trace.log3(TAG, "Not Playable - Media player error - " + audioFileName); 
					if (BuildOptions.isDebugBuild())
						Log.w(TAG, "audio file " + audioFileName + " is not playable");
				}
				else
				{
					isPlayable = true;
				}
			}
			//
			//  mark the book as not fully downloaded if a file needs to be downloaded
			if (updateBookTableForMissingAudioFile)
			{
				BookDb.updateAllFilesDownloaded(mBookInfo.getBookId(), false);
			}
			//
			//  Check if this book is not playable 
			if (isPlayable == false)
			{
				Trace.log3(TAG, "Player stopped with file is not playable");
				mCurrentAudioFileIsNotPlayable = true;
				resetMediaPlayer();
				mCurrentStatusColor = getResources().getColor(R.color.control_status_red);
				// While active, only the notification changes. Otherwise the service may exit, but
				// not during a book load or while the play control shows.
				if (isActive())
				{
		         	updatePlayingNotificationIcon(mBookInfo.getBookTitle() + " - Stopped", mCurrentStatusText, true, false);
				}
				else if (Preferences.exitOnPause())
				{
					//  check for active play control before exiting
					if (PlayControl.isActive() == false && mLoadingANewBook == false)
					{
						if (BuildOptions.isDebugBuild())
							Log.w(TAG, "Shutdown initiated by audioFileIsPlayable");
						stopAndShutdown();
					}
				}
			}
		} catch (Exception e) {
			Trap.display(189, e);
			isPlayable = false;
		}

		return isPlayable;
	}

	//////////////////////////////////////////////////////////////////////////////
	// book play handler timer methods
	//////////////////////////////////////////////////////////////////////////////
	
	private void schedulePlayTimerTask()
	{
		try
		{
			mHandler.postDelayed(mPlayTimerTask, PLAY_TIMER_RUN_INTERVAL);
		} 
		catch (Exception e) 
		{
	    	Trap.display(190, e);
		}
	}

	private void cancelPlayTimerTask()
	{
		try
		{
			mHandler.removeCallbacks(mPlayTimerTask);
		} 
		catch (Exception e) 
		{
	    	Trap.display(191, e);
		}
	}

	//////////////////////////////////////////////////////////////////////////////
	// state transition methods
	//////////////////////////////////////////////////////////////////////////////
	
	private boolean playerIsWaitingForAudioFocus()
	{
		boolean audioFocusIsTransient = false;
		try
		{
			if (mAudioFocus != null)
			{
				audioFocusIsTransient = mAudioFocus.waitingForAudioFocus();
			}
		}
		catch (Exception e)
		{
			Trap.display(969, e);
		}
		
		return audioFocusIsTransient;
	}
	
	private void transitionToActive()
	{
		try
		{
			if (BuildOptions.isDebugBuild())
				Log.d(TAG, "transitionToActive");
			mPlayerIsActive = true;
		}
		catch (Exception e)
		{
			Trap.display(963, e);
		}
	}
	
	private void transitionToNotActive(boolean writeStopPositionToDb, boolean isUndo, boolean cancelResumeOfAudioFocus)
	{
		try
		{
			if (mPlayerIsActive == true)
			{
				// The last play position is saved while the flag still says active, and marked as
				// reached during play.
				int bookPosition = getCurrentBookPosition();
				Trace.log1(TAG, "transitionToNotActive update play position " + bookPosition);
				updateLastPlayPosition(bookPosition, true);	// the position was reached while active
				mPlayerIsActive = false;
			}
			if (writeStopPositionToDb)
			{
				Trace.log1(TAG, "transitionToNotActive recordStopPosition");
				recordStopPosition(isUndo);
			}
			if (cancelResumeOfAudioFocus && mAudioFocus != null)
			{
				mAudioFocus.setResumeOnAudioFocusGain(false);
			}
		}
		catch (Exception e)
		{
			Trap.display(964, e);
		}

	}

	//////////////////////////////////////////////////////////////////////////////
	// broadcast receiver methods
	//////////////////////////////////////////////////////////////////////////////
	
	private void initializeRemoteControlRegistrationMethods()
	{
		try
		{
			// Looked up once. A missing method throws NoSuchMethodException and leaves the field
			// null.
			if (sRegisterMediaButtonEventReceiver == null)
			{
				sRegisterMediaButtonEventReceiver = AudioManager.class.getMethod("registerMediaButtonEventReceiver", ComponentName.class);
			}
			if (sUnregisterMediaButtonEventReceiver == null)
			{
				sUnregisterMediaButtonEventReceiver = AudioManager.class.getMethod("unregisterMediaButtonEventReceiver", ComponentName.class);
			}
		}
		catch (NoSuchMethodException e)
		{
			// leave methods as null to revert to the old Media Button listener
		} 
		catch (Exception e) 
		{
			Trap.display(968, e);
		}
	}

	private void startMediaBroadcastReceiver()
	{
		try
		{
	 	    // Audio focus is requested before taking the media buttons. With the AudioManager
	 	    // methods, the component receiver is registered. Otherwise a receiver with priority
	 	    // 1000 is registered for media button and becoming-noisy broadcasts.
	 	    // stopMediaBroadcastReceiver takes the same branch by testing the same static.
	 	    if (mAudioFocus != null)
	 	    {
	 	    	mAudioFocus.requestAudioFocus();
	 	    }
			
			if (BuildOptions.isDebugBuild())
				Log.d(TAG, "startMediaBroadcastReceiver");
			initializeRemoteControlRegistrationMethods();
			if (sRegisterMediaButtonEventReceiver == null)
			{
				mMediaBroadcastReceiver = new MediaBroadcastReceiver();
				IntentFilter intentFilter = new IntentFilter();
				intentFilter.addAction(Intent.ACTION_MEDIA_BUTTON);
				intentFilter.addAction("android.media.AUDIO_BECOMING_NOISY");
				intentFilter.setPriority(1000);
				registerReceiver(mMediaBroadcastReceiver, intentFilter);
			}
			else
			{
				Object invokeParamsRegister[] = new Object[1];
				invokeParamsRegister[0] = mMediaBroadcastReceiverComponentName;
				sRegisterMediaButtonEventReceiver.invoke(mAudioManager, invokeParamsRegister);			
			}
		} catch (Exception e) {
			Trap.display(192, e);
		}
	}
	
	private void stopMediaBroadcastReceiver()
	{
		try
		{
			if (BuildOptions.isDebugBuild())
				Log.d(TAG, "stopMediaBroadcastReceiver");
			if (sUnregisterMediaButtonEventReceiver == null)
			{
				unregisterReceiver(mMediaBroadcastReceiver);
				mMediaBroadcastReceiver.release();
				mMediaBroadcastReceiver = null;
			}
			else
			{
				Object invokeParamsUnregister[] = new Object[1];
				invokeParamsUnregister[0] = mMediaBroadcastReceiverComponentName;
				sUnregisterMediaButtonEventReceiver.invoke(mAudioManager, invokeParamsUnregister);
			}

			if (mAudioFocus != null)
			{
				mAudioFocus.abandonAudioFocus();
			}
		} 
		catch (Exception e) 
		{
			Trap.display(193, e);
		}
	}

	private void startHeadsetPlugBroadcastReceiver()
	{
		try
		{
			mHeadsetPlugBroadcastReceiver = new HeadsetPlugBroadcastReceiver(this);
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(android.content.Intent.ACTION_HEADSET_PLUG);
			registerReceiver(mHeadsetPlugBroadcastReceiver, intentFilter);
		} 
		catch (Exception e) 
		{
			Trap.display(194, e);
		}
	}

	private void stopHeadsetPlugBroadcastReceiver()
	{
		try
		{
			unregisterReceiver(mHeadsetPlugBroadcastReceiver);
			mHeadsetPlugBroadcastReceiver.release();
			mHeadsetPlugBroadcastReceiver = null;
		} catch (Exception e) {
			Trap.display(195, e);
		}
	}

	private void startAudioBecomingNoisyBroadcastReceiver()
	{
		try
		{
			mAudioBecomingNoisyBroadcastReceiver = new AudioBecomingNoisyBroadcastReceiver(this);
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
			registerReceiver(mAudioBecomingNoisyBroadcastReceiver, intentFilter);
		} 
		catch (Exception e) 
		{
			Trap.display(183, e);
		}
	}

	private void stopAudioBecomingNoisyBroadcastReceiver()
	{
		try
		{
			unregisterReceiver(mAudioBecomingNoisyBroadcastReceiver);
			mAudioBecomingNoisyBroadcastReceiver.release();
			mAudioBecomingNoisyBroadcastReceiver = null;
		} catch (Exception e) {
			Trap.display(200, e);
		}
	}
	

	private void startPowerChangeBroadcastReceiver()
	{
		try
		{
			mPowerChangeBroadcastReceiver = new PowerChangeBroadcastReceiver(this);
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(android.content.Intent.ACTION_POWER_CONNECTED);
			intentFilter.addAction(android.content.Intent.ACTION_POWER_DISCONNECTED);
			registerReceiver(mPowerChangeBroadcastReceiver, intentFilter);
		} 
		catch (Exception e) 
		{
			Trap.display(196, e);
		}
	}

	private void stopPowerChangeBroadcastReceiver()
	{
		try
		{
			unregisterReceiver(mPowerChangeBroadcastReceiver);
			mPowerChangeBroadcastReceiver.release();
			mPowerChangeBroadcastReceiver = null;
		} catch (Exception e) {
			Trap.display(197, e);
		}
	}

	private void startPhoneCallListener()
	{
		try
		{
			// LISTEN_CALL_STATE delivers call state changes to mPhoneCallListener;
			// stopPhoneCallListener passes LISTEN_NONE to end them.
			mPhoneCallListener = new PhoneCallListener(this);
			TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
	        manager.listen(mPhoneCallListener, PhoneStateListener.LISTEN_CALL_STATE);
		} 
    	catch (Exception e) 
		{
			Trap.display(196, e);
		}
	}
	    
	private void stopPhoneCallListener()
	{
		try
		{
			TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		    telephonyManager.listen(mPhoneCallListener, PhoneStateListener.LISTEN_NONE);
		    mPhoneCallListener.release();
		    mPhoneCallListener = null;
	    } catch (Exception e) {
	    	Trap.display(197, e);
		}
	}

	private void registerBroadcastListeners()
	{
		try
		{
	 	    startPhoneCallListener();
			startMediaBroadcastReceiver();
			startHeadsetPlugBroadcastReceiver();
			startAudioBecomingNoisyBroadcastReceiver();
			startPowerChangeBroadcastReceiver();
		} 
		catch (Exception e) 
		{
			Trap.display(345, e);
		}
	}
	
	private void unregisterBroadcastListeners()
	{
		try
		{
			stopPhoneCallListener();
			stopMediaBroadcastReceiver();
			stopHeadsetPlugBroadcastReceiver();
			stopAudioBecomingNoisyBroadcastReceiver();
			stopPowerChangeBroadcastReceiver();
		} catch (Exception e) {
			Trap.display(346, e);
		}
	}
	
	private void updateFacebookChapterPosition(int currentPosition)
	{
		try
		{
			// On a chapter change, the finish of the previous chapter is logged first, then
			// tracking restarts at the current position. Within a chapter, the begin is checked on
			// every run.
			int currentChapterIndex = mBookInfo.getChapterIndexFromBookPosition(currentPosition);
			if (currentChapterIndex == mChapterStartedIndex)
			{
				//  still in the started chapter, log its beginning once it has been listened to long enough
				logFacebookChapterBegin(mChapterStartedIndex, currentPosition);
			}
			else 
			{
				//  generate chapter finish events and update fields for chapter that is just being started
				logFacebookChapterFinish(mChapterStartedIndex, currentPosition);
				mChapterStartedIndex = currentChapterIndex;
				mChapterStartedPosition = currentPosition;
				mChapterStartedLogged = false;
			}
		} 
		catch (Exception e) 
		{
	    	Trap.display(1030, e);
		}
	}
		
	//
	//  clears the prepare and seek state flags
	private void setNotReadyToPlay()
	{
		mAudioFilePrepareInProgress = false;
		mAudioFileOnPreparedComplete = false;
		mAudioFileSeekInProgress = false;
		mAudioFileSeekToComplete = false;
	}

	//////////////////////////////////////////////////////////////////////////////
	// Media Player management methods
	//////////////////////////////////////////////////////////////////////////////

    private void resetMediaPlayer()
	{
        try
        {
			// reset returns the player to its idle state so a new data source can be set. The
			// state flags are cleared even when there is no player.
			if (mMediaPlayer != null)
			{
				if (mMediaPlayer.isPlaying()) 
		    	{
					mMediaPlayer.stop();
		    	}
				mMediaPlayer.reset();
			}
			
			setNotReadyToPlay();
        }
        catch (Exception e)
        {
        	Trap.display(1054, e);
        }
	}
    
    private void startUpMediaPlayer()
    {
        try
        {
	        if (mMediaPlayer == null)
	        {
				Trace.log1(TAG, "startUpMediaPlayer");
		        // The listeners are attached at creation. STREAM_MUSIC ties playback to the media
		        // volume.
		        mMediaPlayer = new MediaPlayer();
				mMediaPlayer.setOnPreparedListener(mOnPreparedListener);
				mMediaPlayer.setOnSeekCompleteListener(mOnSeekCompleteListener);
				mMediaPlayer.setOnCompletionListener(mOnCompletionListener);
				mMediaPlayer.setOnErrorListener(mOnErrorListener);
		        mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		        mMediaPlayer.setVolume(1.0f, 1.0f);
	        }
        }
        catch (Exception e)
        {
        	Trap.display(1055, e);
        }
    }
    
	private void shutDownMediaPlayer()
    {
        try
        {
	        if (mMediaPlayer != null)
	        {
				Trace.log1(TAG, "shutDownMediaPlayer");
				if (BuildOptions.isDebugBuild() && mAudioFilePrepareInProgress)
				{
					Trace.log1(TAG, "shutDownMediaPlayer called while prepare is in progress");
				}
	        	
	        	if (isAudioFileReadyToPlay())
	        	{
		    		mMediaPlayer.pause();
		
		    		int currentPosition = mMediaPlayer.getCurrentPosition();
	    			int duration = mBookInfo.getAudioFileDuration(mCurrentAudioFileIndex);
					if (currentPosition > duration)
						currentPosition = duration;
	    			//
	    			//  reset position to seek to position if this is larger, but 
	    			//    not larger than the file duration
	    			if (currentPosition > mSeekToPosition)
	    			{
	    				// With the player gone, getCurrentBookPosition reports from
	    				// mSeekToPosition, so it must hold the last played position.
	    				mSeekToPosition = currentPosition;
	    			}
	        	}
	        	//
	        	//  media player release method frees resources used
	        	//    so it is important to determine the play position before this call
		        mMediaPlayer.release();
		
		        mMediaPlayer = null;
				setNotReadyToPlay();
	        }
        }
        catch (Exception e)
        {
        	Trap.display(1050, e);
        }
	}
	
	/** Called when MediaPlayer is ready 
	 * 
	 * The MediaPlayer.OnPreparedListener interface 
	 * 
     */
    private MediaPlayer.OnPreparedListener mOnPreparedListener = new MediaPlayer.OnPreparedListener() 
    {
        public void onPrepared(MediaPlayer mp) 
        {
			try
			{
				// A request for a different file that arrived during the prepare takes precedence,
				// and the requested seek is done on that file instead.
				Trace.log13(TAG,"OnPreparedListener file index " + mCurrentAudioFileIndex + 
								", file " + mBookInfo.getAudioFileName(mCurrentAudioFileIndex));
	
				mAudioFilePrepareInProgress = false;
				mAudioFileOnPreparedComplete = true;
				//
				//  check to see if anyone requested a different index be prepared in the meantime
				if (mDelayedAudioFilePrepareIndex != -1)
				{
					startDelayedAudioFilePrepare();
				}
				else
				{
					//  seek to saved position
					Trace.log1(TAG, "OnPreparedListener starting seek to position " + mSeekToPosition);
					startSeekToPosition(mSeekToPosition);
				}
			} 
			catch (Exception e) 
			{
		    	Trap.display(244, e);
			}
        }
    };

	/** Called when MediaPlayer has finished a seek 
	 * 
	 * The MediaPlayer.OnSeekCompleteListener interface 
	 * 
     */
    private MediaPlayer.OnSeekCompleteListener mOnSeekCompleteListener = new MediaPlayer.OnSeekCompleteListener() 
    {
        public void onSeekComplete(MediaPlayer mp) 
        {
			try
			{
				// Delayed requests run before play starts, and the newest target wins. Only a seek
				// started by startSeekToPosition starts play; a retry's completion is only checked
				// again.
				int currentPosition = mMediaPlayer.getCurrentPosition();
				Trace.log1(TAG, "OnSeekCompleteListener seek complete position is " + currentPosition);
				//
				//  store flag to indicate if seek is in progress before resetting it
				boolean seekEventNotExpected = mAudioFileSeekInProgress == false;
				//
				mAudioFileSeekInProgress = false;
				mAudioFileSeekToComplete = true;
	
				//  check to see if anyone requested a different index be prepared in the meantime
				if (mDelayedAudioFilePrepareIndex != -1)
				{
					startDelayedAudioFilePrepare();
				}
				else if (mDelayedSeekToPosition != -1)
				{
					startDelayedAudioFileSeekTo();
				}
				else
				{
					//  a seek that was not started by startSeekToPosition is a retry, check it again
					if (seekEventNotExpected)
					{
						Trace.log1(TAG,"OnSeekCompleteListener unexpected callback, seek complete position is " + currentPosition);
						retrySeekIfNeeded(currentPosition);
					}
					else
					{
						if (mPlayerIsActive)
						{
							Trace.log1(TAG, "OnSeekCompleteListener is active so start playing"); 
		
							//  start player after seek completes
							mMediaPlayer.start();
							//
							//  register for media buttons again now that playing has started
							restartMediaBroadcastReceiver();
			
				            mCurrentStatusText = getString(R.string.playing);
				            mCurrentStatusColor = getResources().getColor(R.color.control_status_green);
							//
							//  record start position once you know you have started playing
							if (mTransitionShouldRecordStartPosition)
							{
								// The recorded start comes from mSeekToPosition, the seek target,
								// not the landed position.
								int startRecordingBookPosition = mBookInfo.getBookPositionFromAudioFilePosition(mCurrentAudioFileIndex, mSeekToPosition);
								Trace.log6(TAG, "OnSeekCompleteListener recording start position " + startRecordingBookPosition + ", is undo " + mTransitionIsUndo);
								recordStartPosition(startRecordingBookPosition, mTransitionIsUndo);
							}
						}
						else
						{
							if (BuildOptions.isDebugBuild())
								Log.i(TAG, "is NOT active so set status paused"); 
			
				            mCurrentStatusText = getString(R.string.paused);
				            mCurrentStatusColor = getResources().getColor(R.color.control_status_yellow);
						}
				
						//  check to see if we need to retry the seek because the current position 
						//    is not in agreement 
						retrySeekIfNeeded(currentPosition);
					}
				}
			}
			catch (Exception e)
			{
				Trap.display(1041, e);
			}
        }
    };
    
	/** Called when MediaPlayer has completed playing a file 
	 * 
	 * The MediaPlayer.OnCompletionListener interface 
	 * 
     */
    private MediaPlayer.OnCompletionListener mOnCompletionListener = new MediaPlayer.OnCompletionListener() 
    {
    	@Override
        public void onCompletion(MediaPlayer mp) 
        {
			try
			{
				//
				//  ignore completion reports for a file marked as not playable
				if (mCurrentAudioFileIsNotPlayable)
				{
					if (BuildOptions.isDebugBuild())
						Log.v(TAG, "Ignoring complete callback on non-playable audio file " + mCurrentAudioFileIndex);
					return;
				}
					
				Trace.log13(TAG, "OnCompletionListener file index " + mCurrentAudioFileIndex + ", file name " + mBookInfo.getAudioFileName(mCurrentAudioFileIndex));
				int fileDuration = mBookInfo.getAudioFileDuration(mCurrentAudioFileIndex);
				
				int currentPosition = mMediaPlayer.getCurrentPosition();
				if (BuildOptions.isDebugBuild())
				{
					if (mMediaPlayer.isPlaying())
						Log.e(TAG, "Media player reports it is still playing in the completed callback");
					String relativePositionString;
					if (currentPosition < fileDuration)
					{
						relativePositionString = " " + (fileDuration - currentPosition) + " BEFORE";
					}
					else if (currentPosition > fileDuration)
					{
						relativePositionString = " " + (currentPosition - fileDuration) + " AFTER";
					}
					else
					{
						relativePositionString = " EXACTLY AT";
					}
					Log.i(TAG, "Audio file " + mCurrentAudioFileIndex + 
								" completed at " + currentPosition + relativePositionString + 
								" file end " + fileDuration);
					//
					//  get reported duration value and check it
					int reportedDuration = mMediaPlayer.getDuration();
					if (reportedDuration != fileDuration)
					{
						Log.e(TAG, "Reported duration of " + reportedDuration + " does not match stored duration " + fileDuration);
					}
					if (currentPosition > reportedDuration)
					{
						Log.e(TAG, "Current position " + currentPosition + " is beyond reported duration " + reportedDuration + " by " + (currentPosition - reportedDuration));
					}
				}
				//
				if (mCurrentAudioFileIndex == mBookInfo.getNumberOfAudioFiles() - 1)
				{
					//
					//  at the end of the last file, seek back to just before the end
					if (currentPosition >= fileDuration)
					{
						if (BuildOptions.isDebugBuild())
							Log.d(TAG, "End of book so seek back to " + (fileDuration - 1));
						// Seeking one ms before the end keeps the position inside the last file.
						mMediaPlayer.seekTo(fileDuration - 1);
					}
	
					//
					//  record the stop position in the history
					recordStopPosition(false);
					
					//  use the end position of the last file as the current position
					currentPosition = mBookInfo.getAudioFileEndBookPosition(mCurrentAudioFileIndex);
					//
					//  log the end of the book to Facebook
					logFacebookChapterFinish(mChapterStartedIndex, currentPosition);
					//
					long nextBookId = -1;
					//
					//  look for book to move to in series if it is enabled
					if (Preferences.playNextInSeries())
					{
						nextBookId = BookDb.getNextBookIdInSeries(mBookInfo.getBookId());
					}
					if (nextBookId == -1) 
					{
						setNotActiveStatus(getString(R.string.end_of_book));
						if (Preferences.exitOnPause())
						{
							if (PlayControl.isActive() == false)
							{
								if (BuildOptions.isDebugBuild())
									Log.w(TAG, "Shutdown initiated by end of book");
								stopAndShutdown();
							}
						}
					}
					else
					{
						// The next book starts playing at 0 rather than at its last play position.
						setPlayingBookId(nextBookId, false, true, 0);
					}
				}
				else
				{
					//  move on to the start of the next audio file
					currentPosition = mBookInfo.getAudioFileEndBookPosition(mCurrentAudioFileIndex);
					updateFacebookChapterPosition(currentPosition);
					seekToBookPosition(currentPosition, false, true);
				}
			} 
			catch (Exception e) 
			{
		    	Trap.display(245, e);
			}
        }
    };
    
	/** Called when MediaPlayer encounters an error 
	 * 
	 * The MediaPlayer.OnErrorListener interface 
	 * 
     */
    private MediaPlayer.OnErrorListener mOnErrorListener = new MediaPlayer.OnErrorListener() 
    {
    	@Override
        public boolean onError(MediaPlayer mp, int what, int extra) 
        {
    		try
    		{
				if (BuildOptions.isDebugBuild())
				{
					Log.v(TAG, "OnErrorListener file index " + mCurrentAudioFileIndex + 
								" what: " + what + 
								" extra: " + extra);
				}
				Trace.log3(TAG, "OnErrorListener index " + mCurrentAudioFileIndex + ", file " + mBookInfo.getAudioFileName(mCurrentAudioFileIndex));
				Trace.log3(TAG, "Error what: " + what);
				Trace.log3(TAG, "Error extra: " + extra);
				//
				//  pass true to flag that the file is not playable to display the proper notification 
				//    and status message in the case where the file exist and has the proper length
				audioFileIsPlayable(true);
				// return false tells Android to call the completion handler after the error handler
				return false;
    		}
    		catch (Exception e)
    		{
    	    	Trap.display(246, e);
    		}
    		
    		return false;
        }
    };
}
