/*
 * Runs audiobook downloads inside an Android service. onStart puts requested book ids on the
 * shared static mDownloadQueue, and one worker thread running mDownloadRunnable empties it. For
 * each book the worker calls downloadBook, which walks the book's audio-file rows and passes each
 * one through processAudioFile, downloadAudioFileManager and downloadAudioFile. Files are written
 * under SDCARD_PATH plus the book code, resumed with HTTP Range requests where allowed and retried
 * when a transfer stalls; results are written back through BookDb, AudioFileDb, ChapterDb and the
 * in-memory BookPlayer. Progress lives in instance fields that other screens read through the
 * getters. When the network check fails the book goes back on the queue and a paused notification
 * is shown; a Handler task polls connectivity every second, and a status notification keeps the
 * service in the foreground.
 */
package com.peldara.player;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.text.format.Time;
import android.util.Log;

import com.peldara.bookplayerpro.R;
import com.flurry.android.FlurryAgent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Iterator;

public class DownloadService extends Service 
{	
	/**
	 * Status code for a Range request the server cannot satisfy. downloadAudioFile treats it as
	 * meaning the local file is larger than the server's copy, and it deletes the local file.
	 */
	public static final int HTTP_RANGE_NOT_SATISFIABLE = 416;

	private static final String TAG = "DownloadService";
	
	/**
	 * Root for every book; getSdCardDirectory appends the book code with no separator, so a code
	 * "abc" gives "/sdcard/audiobooks/abc".
	 */
	private static final String SDCARD_PATH = "/sdcard/audiobooks/";
	
	/**
	 * Limit on retries for one file. downloadAudioFile resets mRetryCount each time a chunk
	 * arrives, so this counts consecutive attempts that made no progress, allowing up to 16
	 * attempts in a row.
	 */
	private static final int DOWNLOAD_RETRY_ATTEMPTS = 15;

	private static final int ONE_SECOND_IN_MILLISECONDS = 1000;	
	
	/**
	 * Values in milliseconds: 15000 ms to connect and 45000 ms per read. A stalled read therefore
	 * ends in an exception, which the retry loop in downloadAudioFileManager handles.
	 */
	private static final int CONNECT_TIMEOUT = 15 * ONE_SECOND_IN_MILLISECONDS;
	private static final int READ_TIMEOUT    = 45 * ONE_SECOND_IN_MILLISECONDS;
	
	/**
	 * Delay between runs of mConnectivityCheckTask, which reposts itself after each run.
	 */
	private static final int CONNECTIVITY_CHECK_RUN_INTERVAL = ONE_SECOND_IN_MILLISECONDS;
	
	/**
	 * Set by setIsPaused when downloading must wait for the network. Cleared when the worker
	 * starts, on cancel and in onDestroy.
	 */
	private boolean       mIsPausedWaitingForNetwork = false;
	/**
	 * Pads the sequence number in generated local file names to at least three digits, so sequence
	 * 7 formats as "007".
	 */
	private NumberFormat  mThreeDigitNumberFormat    = null;

	
	/**
	 * Book the worker is downloading, or -1 when idle. onStart compares incoming ids with it so
	 * the current book is not queued a second time.
	 */
	private long      mBookId      = -1;
	/**
	 * Keeps the most recent book id after the worker resets mBookId to -1, so callers can still
	 * ask about the last book.
	 */
	private long      mLastBookId  = -1;
	
	/**
	 * Reload flag of the current book. onStart can set it while the book is downloading;
	 * downloadAudioFileManager copies it into mReloadShouldDeleteExistingFile at the start of each
	 * file, so it takes effect from the next file on.
	 */
	private boolean   mReloadBook = false;
	private boolean   mReloadShouldDeleteExistingFile = false;
	
	/**
	 * Progress counters exposed through getters. downloadBook zeroes the success, resumed,
	 * already-present, failure and byte counters at the start of each book, so they describe only
	 * the current book.
	 */
	private int       mNumberOfAudioFilesToProcess      = 0;
	private int       mNumberOfAudioFilesProcessed      = 0;
	private int       mFileDownloadSuccessCount         = 0;
	private int       mLastBookFileDownloadSuccessCount = 0;
	private int       mFileDownloadAlreadyPresentCount  = 0;
	private int       mFileDownloadResumedCount         = 0;
	private int       mFileDownloadFailureCount         = 0;
	private int       mTotalBytesDownloaded             = 0;
	private int       mTotalBytesPreviouslyDownloaded   = 0;
	
	/**
	 * True from the moment onStart starts the worker thread until the thread finishes its run;
	 * onStart starts no second thread while it is set.
	 */
	private boolean   mIsActive                  = false;
	private String    mErrorMessage              = null;
	/**
	 * The unprefixed totals add up the files downloaded so far for this book, and the Original
	 * values hold what the database had. downloadBook writes the totals only when they grow past
	 * the stored values.
	 */
	private int       mBookDuration              = 0;
	private long      mBookSize                  = 0;
	private int       mOriginalBookDuration      = 0;
	private long      mOriginalBookSize          = 0;
	private String    mBookName                  = null;
	private String    mBookCode                  = null;
	/**
	 * Audio-file rows of the current book. Its current row is the file being processed and
	 * supplies the _id used by the database updates.
	 */
	private Cursor    mAudioCursor               = null;
	private String    mInternetUrl               = null;
    private String    mLocalDirectoryName        = null;
	private String    mLocalFileName             = null;
	/**
	 * True when processAudioFile built the local name itself. The name is then written to the
	 * database once some bytes have been saved.
	 */
	private boolean   mNeedToSaveLocalFileName   = false;
	private int       mSequence                  = 0;
	/**
	 * Each Original value is what the database held for the current file, and the matching
	 * unprefixed value is what this download found. Comparing the two decides what gets written
	 * back.
	 */
	private int       mOriginalAudioFileDuration = 0;
	private int       mAudioFileDuration         = 0;
	private long      mOriginalAudioFileSize     = 0;
	private long      mAudioFileSize             = 0;
	/**
	 * Bytes of the current file on disk. It is updated after each chunk, so getters show live
	 * progress.
	 */
	private long      mLocalFileSize             = 0;
	
	/**
	 * Set by cancelDownloads, which may run on another thread. It is checked between chunks,
	 * between files and between books.
	 */
	private boolean   mCancelDownloads    = false;
	private Time      mDownloadStartTime  = null;
	private Time      mDownloadStopTime   = null;
	
	/**
	 * Download attempts for the current file since the last chunk arrived.
	 */
	private int       mRetryCount  = 0;

	/**
	 * Created in onCreate and used only to post and remove the connectivity check task.
	 */
	private Handler mHandler = null;
	
	NotificationManager   mNotificationManager = null;
    Notification          mNotification = null;
	/**
	 * Foreground methods looked up by reflection in onCreate. Either the start/stop pair is set,
	 * or only mSetForeground is set.
	 */
	private Method        mSetForeground = null;
	private Method        mStartForeground = null;
	private Method        mStopForeground = null;

	/**
	 * Parameter lists passed to getMethod when the foreground methods are looked up.
	 */
	@SuppressWarnings("rawtypes")
	private static final Class[] mSetForegroundSignature = new Class[] {boolean.class};
	@SuppressWarnings("rawtypes")
	private static final Class[] mStartForegroundSignature = new Class[] {int.class, Notification.class};
	@SuppressWarnings("rawtypes")
	private static final Class[] mStopForegroundSignature = new Class[] {boolean.class};

	/**
	 * Id of the single status notification, used both for posting it and for cancelling it.
	 */
	private static final int DOWNLOAD_NOTIFICATION_ID = 6332;
	
    /**
     * Tracks whether turnOnForeground has run since the last turnOffForeground. This makes
     * setForeground(true) run only once, and makes turnOffForeground do nothing when no
     * notification is shown.
     */
    private boolean mNotificationIsActive = false;
    /**
     * Guards the wake lock so that acquire and release calls stay paired even when the
     * notification is updated repeatedly.
     */
    private boolean mHoldingCpuWakeLock = false;
    private PowerManager.WakeLock mCpuWakeLock = null;
	
    /**
     * Pending books, shared by onStart, the worker thread and the lookup methods. Adds, removes
     * and scans happen inside synchronized(mDownloadQueue), while size checks read it without the
     * lock.
     */
    public static ArrayList<DownloadQueueEntry> mDownloadQueue = new ArrayList<DownloadQueueEntry>();
    
    /**
     * Set in onCreate and cleared in onDestroy, so static callers get null when no instance is
     * running.
     */
    private static DownloadService sBookDownloadService = null;
    
    /**
     * Shared count changed by incrementDownloadManagerActiveCount and
     * decrementDownloadManagerActiveCount. When it drops to zero the service may stop itself.
     */
    private static int sDownloadManagerActiveCount = 0;
    
	public static DownloadService getBookDownloadService()
	{
		return sBookDownloadService;
	}

    public static String getSdCardDirectory(String bookCode)
    {
    	return SDCARD_PATH + bookCode;
    }
    
    /**
     * True if the book is the one an active worker is downloading, or if it waits in the queue.
     * False whenever no service instance exists.
     */
    public static boolean isBookBeingDownloaded(long bookId)
    {
		if (sBookDownloadService == null)
		{
			return false;
		}
		
		if (sBookDownloadService.isActive() && sBookDownloadService.getBookId() == bookId)
		{
			return true;
		}

		return sBookDownloadService.isBookQueuedForDownload(bookId);
    }
    
    /**
     * Uses mkdir, which creates only the last directory level, so the parent must already exist. A
     * directory that already exists counts as success; an exception is reported through Trap and
     * yields false.
     */
    private static boolean createAudiobookDirectory()
    {
    	boolean success = false;
    	
		try 
		{
  			File directory = new File(SDCARD_PATH);
			
  			if (directory.exists())
  			{
  				success = true;
  			}
  			else
  			{
  				success = directory.mkdir();
  			}
		} 
		catch (Exception e) 
		{
			Trap.display(641, e);
		}
    	
    	return success;
    }
    
	/**
	 * Opens the database, then sets up the handler, the foreground methods, the notification and
	 * the wake lock. It then publishes this instance and starts the connectivity receiver and
	 * polling. All of this runs inside one try, so a failure part way through is only reported
	 * through Trap and leaves the later fields null.
	 */
	@Override
	public void onCreate() 
	{
		try
		{		
			super.onCreate();
			
			if (BuildOptions.isDebugBuild())
			{   	
				Log.v(TAG, "onCreate");
			}
			
			Db.openDatabase(getApplication());
			
	        mHandler = new Handler();
	        
	        mThreeDigitNumberFormat = NumberFormat.getIntegerInstance();
	        mThreeDigitNumberFormat.setMinimumIntegerDigits(3);
	        
	        // If either startForeground or stopForeground is not found, both are set to null and
	        // setForeground is looked up instead. If that is missing too, the
	        // IllegalStateException is caught by the surrounding handler.
	        try 
	        {
	        	mStartForeground = getClass().getMethod("startForeground", mStartForegroundSignature);
	        	mStopForeground = getClass().getMethod("stopForeground", mStopForegroundSignature);
	        } 
	        catch (NoSuchMethodException e) 
	        {
	            mStartForeground = mStopForeground = null;
	        }
	        
	        if (mStartForeground == null) 
	        {
		        try 
		        {
		            mSetForeground = getClass().getMethod("setForeground", mSetForegroundSignature);
		        } 
		        catch (NoSuchMethodException e) 
		        {
		            throw new IllegalStateException("OS doesn't have Service.startForeground OR Service.setForeground!");
		        }
	        }
	        else
	        {
	        	mSetForeground = null;
	        }
	        
	    	mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
	    	// One Notification object is reused and mutated by every later update; DEFAULT_SOUND
	    	// is added to its defaults once here.
	    	mNotification = new Notification();
	    	mNotification.when = System.currentTimeMillis();
	    	mNotification.defaults |= Notification.DEFAULT_SOUND;
    	
	    	PowerManager pm = (PowerManager)getSystemService(POWER_SERVICE);
	    	// A partial wake lock keeps the CPU running while the screen is off. It is acquired
	    	// and released only through getCpuWakeLock and releaseCpuWakeLock.
	    	mCpuWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Ambling BookPlayer Downloading");
	    	
    		sBookDownloadService = this;
    		
	        ConnectivityBroadcastReceiver.startBroadcastReceiver(getApplication());
	    		    	
	    	// First run of the polling task; each run schedules the next one until onDestroy
	    	// removes it.
	    	scheduleConnectivityCheckTask();
		}
		catch (Exception e)
		{
			Trap.display(367, e);
		}
	}
	
	/**
	 * Linear scan done under the queue lock. An exception is reported through Trap and the method
	 * answers false.
	 */
	public boolean	isBookQueuedForDownload(long bookId)
	{
		try
		{
			synchronized (mDownloadQueue)
			{
			final Iterator<DownloadQueueEntry> i = mDownloadQueue.iterator();
			
			while (i.hasNext())
			{
				final DownloadQueueEntry queueEntry = i.next();
				
				if (queueEntry.getBookId() == bookId)
				{
					return true;
				}
			}
			}
		}
		catch (Exception e)
		{
			Trap.display(368, e);
		}
		
		return false;
	}
	
	/**
	 * Sets the reload flag on the first queued entry for the book, and does nothing if the book is
	 * not queued.
	 */
	public void markQueuedBookForReload(long bookId)
	{
		try
		{
			synchronized (mDownloadQueue)
			{
			final Iterator<DownloadQueueEntry> i = mDownloadQueue.iterator();
			
			while (i.hasNext())
			{
				final DownloadQueueEntry queueEntry = i.next();
				
				if (queueEntry.getBookId() == bookId)
				{
					queueEntry.setReloadBook(true);
					return;
				}
			}
			}
		}
		catch (Exception e)
		{
			Trap.display(369, e);
		}
	}
	
	/**
	 * Handles each start request by the order of checks below: a stop request, a cancel wake-up,
	 * the book already downloading, the book already queued, or a new book. It then decides
	 * whether the worker thread should start.
	 */
	@Override
	public void onStart(Intent intent, int startId) 
	{
		try
		{				
			super.onStart(intent, startId);
			
			// Nothing to do without an intent
			if (intent == null)
			{	
				// Without an intent there is no request, so the service stops itself.
				stopSelf();
			}
			else
			{
				boolean clearCancel = true;
				
				final Bundle bundle = intent.getExtras();
				
				if (bundle != null)
				{
					// The notification's delete intent sends stop_service. The service stops only
					// when nothing is active and the queue is empty, and the request never queues
					// anything.
					final boolean stopService = bundle.getBoolean("stop_service", false);
					
					if (stopService)
					{
						if (mIsActive == false && mDownloadQueue.size() == 0)
						{
							stopSelf();
						}
						return;
					}
							
					final long bookId = bundle.getLong("book_id");
					final boolean reloadBook = bundle.getBoolean("reload_book");
					
					// Book id -1 names no book; it only wakes the service so a pending cancel gets
					// processed. clearCancel stays false so mCancelDownloads is not reset below.
					if (bookId == -1)
					{
						// Unpause to process the cancel request

						clearCancel = false;
						
						if (BuildOptions.isDebugBuild())
						{
				        	Log.d(TAG, "Unpause to process the cancel request");
						}

					}
					else
					if (bookId == mBookId)
					{
						// Already downloading this book
						
						if (BuildOptions.isDebugBuild())
						{
				        	Log.d(TAG, "Already downloading bookId " + bookId);
						}
						
						// For the book already downloading, a reload request only raises
						// mReloadBook, which applies from the next file.
						if (reloadBook)
						{
							mReloadBook = true;
						}							
					}
		        	else
		        	if (isBookQueuedForDownload(bookId))
		        	{
		        		// Already have this book queued for download
		        		
						if (BuildOptions.isDebugBuild())
						{
				        	Log.d(TAG, "Already queued to download bookId " + bookId);
						}
					
						if (reloadBook)
						{
							markQueuedBookForReload(bookId);
						}
		        	}
		        	else
		        	{
		        		// Queue request to download the book

		        		if (BuildOptions.isDebugBuild())
						{
		        			Log.d(TAG, "Adding bookId " + bookId + " to the download queue, reload " + reloadBook);
						}
		        		
		        		synchronized (mDownloadQueue)
		        		{
		        			// New books go to the end, so the queue order is the download order.
		        			mDownloadQueue.add(new DownloadQueueEntry(bookId, reloadBook));
		        		}
		        	}
				}
				
				// The worker is started only when idle. A running worker picks up new entries by
				// itself, because it loops until the queue is empty.
				if (mDownloadQueue.size() > 0 && mIsActive == false)
				{
					if (clearCancel)
					{
						mCancelDownloads = false;
					}
				
					// If the audiobook directory cannot be created, one failure is recorded and a
					// final error notification is shown. No worker starts, so the queue is left as
					// it is.
					if (createAudiobookDirectory() == false)
					{
						// Mount SD Card failure
												
						mErrorMessage = "Cannot access SD card";
						mFileDownloadFailureCount = 1;
						updateDownloadNotification("Audiobook download error", "Cannot access SD card", true, false);
					}
					else
					if (mCancelDownloads == true || continueDownloading() == true)
			        {				
						if (BuildOptions.isDebugBuild())
						{
				        	Log.d(TAG, "Starting to download books");
						}
				        
				        mIsActive = true;
				        clearIsPaused();
					    
					    // The worker runs one step below normal thread priority.
					    Thread thread = new Thread(this.mDownloadRunnable);
					    thread.setPriority(Thread.NORM_PRIORITY - 1);
					    thread.start();
					}
					else
					{
						// Wait until network connectivity returns
						
						if (BuildOptions.isDebugBuild())
						{
				        	Log.i(TAG, "Download is paused waiting for network connectivity");
						}
	
						// Without network the service only pauses; a later onStart call starts the
						// worker once continueDownloading allows it.
						setIsPaused();
					}
				}
			}
		}
		catch (Exception e)
		{
			Trap.display(370, e);
		}
	}
	
	@Override
	public void onDestroy() 
	{
		try
		{				
			super.onDestroy();
			
			if (BuildOptions.isDebugBuild())
			{   	
				Log.v(TAG, "onDestroy");
			}
			
			mThreeDigitNumberFormat = null;
			
			// Closes the audio cursor in case the service is destroyed while a book is still being
			// processed.
			if (mAudioCursor != null)
			{
				mAudioCursor.close();
				mAudioCursor = null;
			}
			
			Db.closeDatabase();
			
			mBookName           = null;
			mBookCode           = null;
			mInternetUrl        = null;
			mLocalDirectoryName = null;
			mLocalFileName      = null;
			mErrorMessage       = null;

    		// Stops the connectivity polling and the receiver, so nothing calls back into this
    		// instance after teardown.
    		cancelConnectivityCheckTask();

	        ConnectivityBroadcastReceiver.stopBroadcastReceiver();
		    
		    clearIsPaused();

			// Clearing the static reference first makes static callers stop using this instance
			// before its fields are released.
			sBookDownloadService = null;
			  
			// Releases the wake lock and leaves the foreground before the references these calls
			// need are set to null.
			releaseCpuWakeLock();
			turnOffForeground();
	    	mCpuWakeLock = null;
	    	mNotificationManager = null;
	    	mNotification = null;
	        mSetForeground = null;
	        mStartForeground = null;
	        mStopForeground = null;

	        mHandler = null;
		}
		catch (Exception e)
		{
			Trap.display(371, e);
		}
	}

	@Override
	public IBinder onBind(Intent intent) 
	{
		return null;
	}	
	
    /**
     * The worker sees the flag between chunks, files and books. Clearing the pause lets
     * decrementDownloadManagerActiveCount and onStart treat the service as no longer waiting for
     * the network.
     */
    public void cancelDownloads()
	{
		mCancelDownloads = true;
		clearIsPaused();
	}
    
    public boolean wasCancelled()
    {
    	return mCancelDownloads;
    }
    
    public boolean isActive()
    {
    	return mIsActive;
    }
    
    public boolean isPaused()
    {
    	return mIsPausedWaitingForNetwork;
    }
    
    /**
     * A stored error message takes priority. Otherwise a paused service reports missing Wi-Fi or
     * missing network, depending on the Wi-Fi-only preference, and any other case gives null.
     */
    public String getErrorMessage()
    {
    	if (mErrorMessage != null)
    	{
    		return mErrorMessage;
    	}
    	
    	if (isPaused())
    	{
	    	if (Preferences.downloadOnlyOverWiFi())
	    	{	    		
	    		return "No Wi-Fi network connectivity";
	    	}
	    	else
	    	{
	    		return "No network connectivity";
	    	}
    	}
    	
    	return null;
    }
    
    public long getBookId()
    {
    	return mBookId;
    }
    
    public long getLastBookId()
    {
    	return mLastBookId;
    }
    
    public int getNumberOfAudioFilesToProcess()
    {
    	return mNumberOfAudioFilesToProcess;
    }
    
    public int getNumberOfAudioFilesProcessed()
    {
    	return mNumberOfAudioFilesProcessed;
    }
   
    public int getFileDownloadSuccessCount()
    {
    	return mFileDownloadSuccessCount;
    }
    
    public int getLastBookFileDownloadSuccessCount()
    {
    	return mLastBookFileDownloadSuccessCount;
    }
    
    public int getFileDownloadAlreadyExistsCount()
    {
    	return mFileDownloadAlreadyPresentCount;
    }
    
    public int getFileDownloadResumedCount()
    {
    	return mFileDownloadResumedCount;
    }
    
    public int getFileDownloadFailureCount()
    {
    	return mFileDownloadFailureCount;
    }
    
    public int getTotalBytesDownloaded()
    {
    	return mTotalBytesDownloaded;
    }
    
    public int getTotalBytesPreviouslyDownloaded()
    {
    	return mTotalBytesPreviouslyDownloaded;
    }
        
    public int getBookDuration()
    {
    	return mBookDuration;
    }
    
    public String getBookName()
    {
    	return mBookName;
    }
    
    public String getInternetUrl()
    {
    	return mInternetUrl;
    }
    
    public String getLocalFileName()
    {
    	return mLocalFileName;
    }
    
    public long getAudioFileSize()
    {
    	return mAudioFileSize;
    }
    
    public long getLocalFileSize()
    {
    	return mLocalFileSize;
    }
    
    public Time getDownloadStartTime()
    {
    	return mDownloadStartTime;
    }
    
    public Time getDownloadStopTime()
    {
    	return mDownloadStopTime;
    }
    
    /**
     * Returns the new count, or 0 after an exception that was reported through Trap.
     */
    public int incrementDownloadManagerActiveCount()
    {
    	try
    	{
    		sDownloadManagerActiveCount += 1;
		
    		return sDownloadManagerActiveCount;
    	}
    	catch (Exception e)
    	{
        	Trap.display(372, e);
    	}
    	

    	return 0;
    }
    
    /**
     * Once the count falls to zero or below, the service stops only if no worker is active and it
     * is either not waiting for the network or cancelled. A paused download therefore keeps the
     * service alive until connectivity returns.
     */
    public void decrementDownloadManagerActiveCount(int decrementCount)   
    {
    	try
    	{
    		sDownloadManagerActiveCount -= decrementCount;
		
    		if (sDownloadManagerActiveCount <= 0)
    		{
    			// No DownloadManager is active any more, so stop the service
    			// unless downloads are still running or waiting for the network
    			
    			if (isActive() == false && (isPaused() == false || wasCancelled()))
    			{
    				stopSelf();
    			}
    		}
    	}
    	catch (Exception e)
    	{
        	Trap.display(148, e);
    	}
    }
    
    /**
     * Returns the preference check. An exception is reported and yields true, so a failed lookup
     * does not hold downloads back.
     */
    private boolean continueDownloading()
    {
    	boolean result = false;
    	
    	try
    	{
	    	if (BuildOptions.isDebugBuild())
	    	{
	        	Log.d(TAG, "continue downloading check is " + Preferences.continueDownloading());
	    	}
	    	
    		result = Preferences.continueDownloading();
    	}
    	catch (Exception e)
    	{
    		Trap.display(375, e);
    		result = true;
    	}
    	
    	return result;    	
    }
    
    /**
     * Returns true when downloading should stop. With phoneConnectionMayBeChanging set and Wi-Fi
     * now active, it returns true so the current transfer ends and downloadAudioFileManager can
     * retry and reconnect. Otherwise it returns true on cancel or when continueDownloading is
     * false. An exception leaves the answer true.
     */
    private boolean needToStopDownloads(boolean phoneConnectionMayBeChanging)
    {
    	boolean status = true;
    	
    	try
    	{
    		if (phoneConnectionMayBeChanging && Preferences.hasActiveWiFiConnection())
    		{
    			// Switching to Wi-Fi connectivity
    			
    			if (BuildOptions.isDebugBuild())
    			{
    				Log.d(TAG, "stop downloads to switch to Wi-Fi");
    			}
    		}
    		else
    		{	    	
		    	if (BuildOptions.isDebugBuild())
		    	{
		        	if (mCancelDownloads)
		        	{
		        	    Log.d(TAG, "stop downloads because of cancel");
		        	}
		        	else
		        	if (Preferences.continueDownloading() == false)
		        	{
		        	    Log.d(TAG, "stop downloads because of no network connectivity");
		        	}
		    	}
		    	
		    	status = mCancelDownloads || Preferences.continueDownloading() == false;
    		}
    	}
    	catch (Exception e)
    	{
    		Trap.display(375, e);
    	}
    	
    	return status;
    }
    
	/**
	 * clearNotification picks a final icon and makes the notification dismissable;
	 * activeDownloadInProgress decides between taking and releasing the wake lock.
	 * turnOnForeground runs on every call, so even a final notification keeps the service in the
	 * foreground until onDestroy calls turnOffForeground.
	 */
	private void updateDownloadNotification(String downloadStatus, String downloadDetails, boolean clearNotification, boolean activeDownloadInProgress)
	{
		try
		{
	    	if (BuildOptions.isDebugBuild())
	    	{
	        	Log.d(TAG, "updateDownloadNotification clear=" + clearNotification + " active=" + activeDownloadInProgress + " title=\"" + downloadStatus + "\"");
	    	}
	    	
	    	final Intent notificationIntent = new Intent(this, DownloadManager.class);
	    	notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		    // Tapping the notification opens the DownloadManager activity. Dismissing it sends
		    // stop_service back to onStart.
		    final PendingIntent contentIntent = PendingIntent.getActivity(this, 1, notificationIntent, 0);
	        
			final Intent deleteNotificationIntent = new Intent(this, DownloadService.class);
			deleteNotificationIntent.putExtra("stop_service", true);
		    final PendingIntent stopServiceIntent = PendingIntent.getService(this, 1, deleteNotificationIntent, 0);
		    
		    if (clearNotification)
		    {
			    // The final icon is chosen in this order: paused first, then error, then success.
			    if (mIsPausedWaitingForNetwork)
			    {
			    	mNotification.icon = R.drawable.status_download_paused;
			    }
			    else
			    if (mErrorMessage != null)
			    {
			    	mNotification.icon = R.drawable.status_download_failed;
			    }
			    else
			    {
			    	mNotification.icon = R.drawable.status_download_successful;
			    }
		    }
		    else
		    {
			    mNotification.icon = R.drawable.status_downloading;
		    }
		    
	        mNotification.setLatestEventInfo(this, downloadStatus, downloadDetails, contentIntent);
	        mNotification.deleteIntent = stopServiceIntent;
	        mNotification.tickerText = downloadStatus;
	        
	        if (clearNotification)
	        {
	        	// Final notifications can be swiped away; in-progress ones are marked ongoing and
	        	// no-clear.
	        	mNotification.flags &= ~(Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT);
	        }
	        else
	        {
	        	mNotification.flags |= (Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT | Notification.FLAG_FOREGROUND_SERVICE);
	        }
	        
	        turnOnForeground();
	        
			if (activeDownloadInProgress)
			{					
				getCpuWakeLock();
			}
			else
			{
				releaseCpuWakeLock();
			}
		}
		catch (Exception e)
		{
			Trap.display(377, e);
		}
	}
    
    /**
     * With startForeground available, every call invokes it again, which reposts the notification.
     * With only setForeground, setForeground(true) runs on the first call and later calls just
     * post the notification through the manager.
     */
    private void turnOnForeground()
    {    	
		try
		{
	        if (mStartForeground != null) 
	        {		        	
	            // If we have the new startForeground API, then use it.
	            
	            final Object[] startForegroundArgs = new Object[2];
	    		    		
	    		startForegroundArgs[0] = DOWNLOAD_NOTIFICATION_ID;
	    		startForegroundArgs[1] = mNotification;
	    		
	    		mStartForeground.invoke(this, startForegroundArgs);
	        }
	        else
	        {
		    	if (mNotificationIsActive == false)
		    	{        
		    		// Make this service foreground so it keeps running
		    		
	    			final Object[] setForegroundArgs = new Object[1];
	    			
	    			setForegroundArgs[0] = Boolean.TRUE;
	    			mSetForeground.invoke(this, setForegroundArgs);
		    	}
			
	        	mNotificationManager.notify(DOWNLOAD_NOTIFICATION_ID, mNotification);
		    }
	        
	        mNotificationIsActive = true;
		}
        catch (Exception e) 
		{
			Trap.display(365, e);
        }
    }
    
    /**
     * Does nothing unless turnOnForeground ran before. stopForeground(true) also removes the
     * notification, while the older path cancels the notification and then calls
     * setForeground(false).
     */
    private void turnOffForeground()
    {
		try
    	{
		    if (mNotificationIsActive)
		    {
	    		if (mStopForeground != null)
	    		{
		            // If we have the new stopForeground API, then use it.
		            
	    			final Object[] stopForegroundArgs = new Object[1];
	    			
		    		stopForegroundArgs[0] = Boolean.TRUE;			        
		    		mStopForeground.invoke(this, stopForegroundArgs);
	    		}
	    		else
	    		{
	    			mNotificationManager.cancel(DOWNLOAD_NOTIFICATION_ID);
	    			
	    			final Object[] setForegroundArgs = new Object[1];
		    		
		    		setForegroundArgs[0] = Boolean.FALSE;
		    		mSetForeground.invoke(this, setForegroundArgs);
		    	}	    		

		    	mNotificationIsActive = false;
		    }
    	}
    	catch (Exception e) 
    	{
			Trap.display(366, e);
    	}
    }


	/**
	 * The flag keeps a second call from acquiring again, and the analytics session is started
	 * together with the lock. On Android 1.5 a failure here shows the permission problem screen
	 * instead of Trap.
	 */
	private void getCpuWakeLock()
	{
		try
		{
			if (mHoldingCpuWakeLock == false)
			{
				if (BuildOptions.isDebugBuild())
				{
		        	Log.i(TAG, "getCpuWakeLock");
				}
	
				mHoldingCpuWakeLock = true;
				mCpuWakeLock.acquire();
				
				FlurryAgent.onStartSession(this, BuildOptions.getFlurryApiKey());
			}
		}
		catch (Exception e)
		{
			if (Utility.isAndroid_1_5())
			{
				// On Android 1.5 a failure here is reported as a permission problem
				
				PermissionProblem.display(this);
			}
			else
			{
				Trap.display(848, e);
			}
		}
	}
	
	/**
	 * Mirrors getCpuWakeLock: it releases and ends the analytics session only if the lock is held.
	 */
	private void releaseCpuWakeLock()
	{
		try
		{
			if (mHoldingCpuWakeLock)
			{
				if (BuildOptions.isDebugBuild())
				{
		        	Log.i(TAG, "releaseCpuWakeLock");
				}
	
				mHoldingCpuWakeLock = false;
				mCpuWakeLock.release();
				
				FlurryAgent.onEndSession(this);
			}
		}
		catch (Exception e)
		{
			Trap.display(850, e);
		}
	} 
    
	/**
	 * Loads the book row, resets the per-book counters, then processes each audio file in cursor
	 * order. After each file it accumulates duration and size and writes them to the book when
	 * they grow. A book is marked fully downloaded only when every file finished without failure
	 * or error.
	 */
	private void downloadBook()
	{
		try
		{
			final Cursor bookCursor = BookDb.getBook(mBookId);
			
			// For an unknown book id nothing happens, and the counters keep their values from the
			// previous book.
			if (bookCursor.getCount() < 1)
			{
				bookCursor.close();
			}
			else
			{
	   			bookCursor.moveToFirst();

	   			mBookName = bookCursor.getString(bookCursor.getColumnIndex("book_name"));
	   			mBookCode = bookCursor.getString(bookCursor.getColumnIndex("book_code"));
	   			mOriginalBookDuration = bookCursor.getInt(bookCursor.getColumnIndex("duration"));
	   			mOriginalBookSize = bookCursor.getLong(bookCursor.getColumnIndex("size"));
	   			
	   			bookCursor.close();
	   			
	   			// These counters are per book.
	   			mFileDownloadSuccessCount         = 0;
	   			mFileDownloadResumedCount         = 0;
	   			mFileDownloadAlreadyPresentCount  = 0;
		        mFileDownloadFailureCount         = 0;
		        mTotalBytesDownloaded             = 0;
		        mTotalBytesPreviouslyDownloaded   = 0;
	   			mBookDuration                     = 0;
	   			mBookSize                         = 0;
			
		        // A cancelled book touches no files; the error message makes the final
		        // notification report the cancellation.
		        if (mCancelDownloads)
			    {
			    	if (BuildOptions.isDebugBuild())
			    	{
			    		Log.w(TAG, "Download canceled for " + mBookName);
			    	}
			    	
					mErrorMessage = "Downloads cancelled";
			    	mBookCode = null;
			    }
			    else
			    {			
			    	mLocalDirectoryName = getSdCardDirectory(mBookCode);
			    	
			    	mAudioCursor = AudioFileDb.getAudioFiles(mBookId);
	           
			    	// The row count is the loop bound, and getters report it as the number of
			    	// files to process.
			    	mNumberOfAudioFilesToProcess = mAudioCursor.getCount();
			    	
			
			    	if (BuildOptions.isDebugBuild())
			    	{
			    		Log.i(TAG, "Book Name =" + mBookName + " has " + mNumberOfAudioFilesToProcess + " audio files");
			    	}
			
			    	// If the book directory cannot be created, every file counts as failed.
			    	if (Utility.createDirectory(mLocalDirectoryName) == false)
			    	{	
			    		mFileDownloadFailureCount = mNumberOfAudioFilesToProcess;
			    		mErrorMessage = "Failed to create audiobook directory on SD card";
			    	}
			    	else
			    	{
	               	updateDownloadNotification("Audiobook download in progress", "Downloading " + mBookName, false, true);
	               	            	
			    		// The loop index is the field itself, so getters see live progress. A stop
			    		// leaves it at the index of the file where downloading stopped.
			    		for (mNumberOfAudioFilesProcessed = 0; mNumberOfAudioFilesProcessed < mNumberOfAudioFilesToProcess; mNumberOfAudioFilesProcessed += 1)
			    		{
			    			processAudioFile();
		
			    			// A stop skips adding this file to the totals and skips the cursor
			    			// move.
			    			if (needToStopDownloads(false) == true)
			    			{
			    				break;
			    			}
			    			
			    		    mBookDuration += mAudioFileDuration;
			    		    mBookSize += mAudioFileSize;
				    			
			    		    // Example: with a stored duration of 0, a first file of 120000 ms
			    		    // gives 120000 > 0 and triggers a write. After a successful write the
			    		    // stored values are raised, so the next write happens only when the
			    		    // totals pass them again. A failed write sets the error message but
			    		    // the loop keeps going.
			    		    if (mBookDuration > mOriginalBookDuration || mBookSize > mOriginalBookSize) 
			    			{
			    				if (BookDb.updateBookDurationAndSize(mBookId, mBookDuration, mBookSize) == false)
			    				{	    					
			    					if (BuildOptions.isDebugBuild())
			    					{
			    						Log.e(TAG, "Error updating book " + mBookName + " duration to " + mBookDuration + " and size to " + mBookSize);
			    					}
			    					mErrorMessage = "Error updating database";
			    				}
			    				else
			    				{
			    					mOriginalBookDuration = mBookDuration;
			    					mOriginalBookSize = mBookSize;
			    				}
			    			}
	
			    		    // Moves the cursor forward in step with the counter, so the next
			    		    // processAudioFile call reads the next row.
			    		    mAudioCursor.moveToNext();
			    		}
			    		
			    		// A stop from cancel records "Downloads cancelled"; a stop from lost
			    		// network leaves mErrorMessage as it was, and the worker pauses
			    		// afterwards.
			    		if (needToStopDownloads(false))
			    		{
				    		if (mCancelDownloads)
					    	{
					    		if (BuildOptions.isDebugBuild())
					    		{
					    			Log.w(TAG, "Download canceled for " + mBookName);
					    		}
					    		mErrorMessage = "Downloads cancelled";
					    	}
				    		else
				    		{
				    			if (BuildOptions.isDebugBuild())
				    			{
				    				Log.w(TAG, "Download stopped because network has disconnected");
				    			}
				    		}
			    		}
			    		else
				    	if (mFileDownloadFailureCount == 0 && mErrorMessage == null && needToStopDownloads(false) == false)
				    	{			    	
				   		    BookDb.updateAllFilesDownloaded(mBookId, true);
				    	}
			    	}
	
			    	// Runs whether or not the directory was created, so the cursor is always
			    	// closed and the book code cleared.
			    	mAudioCursor.close();
			    	mAudioCursor = null;
			    	
			    	mBookCode = null;
			    }
			}
		}
		catch (Exception e)
		{
			Trap.display(378, e);
		}
	}
	
	/**
	 * Reads the current cursor row, builds a local file name if none is stored, downloads the file
	 * with retries and then finds its duration. Any failure is counted against this file only and
	 * leaves the book loop running.
	 */
	private void processAudioFile()
	{	
		try
		{
			mInternetUrl               = mAudioCursor.getString (mAudioCursor.getColumnIndex("internet_url"));
			mLocalFileName             = mAudioCursor.getString (mAudioCursor.getColumnIndex("local_name"));
			mSequence                  = mAudioCursor.getInt    (mAudioCursor.getColumnIndex("sequence"));
			mOriginalAudioFileSize     = mAudioCursor.getLong   (mAudioCursor.getColumnIndex("file_size"));
			mAudioFileSize             = mOriginalAudioFileSize;
			mOriginalAudioFileDuration = mAudioCursor.getInt    (mAudioCursor.getColumnIndex("duration"));
			mAudioFileDuration         = mOriginalAudioFileDuration;
			
			// With no stored name, the name is built from the book directory, the three-digit
			// sequence and the URL's file extension.
			if (mLocalFileName == null)
			{
				if (BuildOptions.isDebugBuild())
				{
	        		Log.d(TAG, "processAudioFile calling getFileExtension for " + mInternetUrl);
				}
				
				final String fileExtension = Utility.getFileExtension(mInternetUrl);

				if (BuildOptions.supportAbFileExtension() == true && Preferences.renameAudioFilesToHaveAudiobookExtension() && 
					Utility.audioFilePlaysWithRenamedExtension(fileExtension))
				{
					// Name the audio file sequence + file extension + .ab
					
					if (fileExtension.equals("") == false)
					{
	        			// Example: sequence 12 with extension "mp3" in directory D gives
	        			// "D/012.mp3.ab"; with an empty extension it gives "D/012.ab".
	        			mLocalFileName = mLocalDirectoryName + "/" + mThreeDigitNumberFormat.format(mSequence) + "." + fileExtension + ".ab";
					}
					else
					{
	        			mLocalFileName = mLocalDirectoryName + "/" + mThreeDigitNumberFormat.format(mSequence) + ".ab";
					}
				}
				else if (fileExtension.equals("") == false)
				{			
					mLocalFileName = mLocalDirectoryName + "/" + mThreeDigitNumberFormat.format(mSequence) + "." + fileExtension;
				}
				else
				{			
					mLocalFileName = mLocalDirectoryName + "/" + mThreeDigitNumberFormat.format(mSequence);
				}
		        
		        mNeedToSaveLocalFileName = true;
			}
			else
			{
				mNeedToSaveLocalFileName = false;
			}
	
			if (BuildOptions.isDebugBuild())
			{
				Log.i(TAG, "Downloading audio file " + mSequence + "\n"
					+          "  URL = " + mInternetUrl + "\n"
					+          "  Local file name = " + mLocalFileName + "\n");   
			}
	        
			// Errors from downloading or from the duration probe land in the catch below and count
			// as a failure for this file.
			try
			{
				downloadAudioFileManager();
				
	    		if (BuildOptions.isDebugBuild())
				{
	    			Log.v(TAG, "Downloaded " + mLocalFileSize + " of " + mAudioFileSize + " without an exception");
				}
			        	
				if (mLocalFileSize == mAudioFileSize)
		    	{
					// Probes the duration only when the database has none, or when the download
					// found a different size than the one stored.
					if (mOriginalAudioFileDuration == 0 ||
				    	mAudioFileSize != mOriginalAudioFileSize)
			    	{
			    		// Calculate audio file duration if it was not set before the update or if the file changed size
			    		
						getAudioFileDuration();
			    	}
			
					updateDatabaseAudioFileDuration();
		    	
					mFileDownloadSuccessCount += 1;
		        }
			}
		    catch (Exception e)
		    {
		    	if (BuildOptions.isDebugBuild())
		    	{
		    		Log.e(TAG, "Audio file " + mSequence + " download failed!\n"
		    				+  "  downloaded " + mLocalFileSize + " of " + mAudioFileSize + "\n"
			    			+  "  " + e.getMessage());
		    	}
			    	
		    	// Each failure overwrites the message, so getErrorMessage shows the last failing
		    	// file's reason.
		    	mErrorMessage = e.getMessage();
		    	// Zeroing the size and duration keeps a failed file out of the book totals
		    	// that downloadBook adds up.
		    	mAudioFileSize = 0;
		    	mAudioFileDuration = 0;
		    	mLocalFileSize = 0;
		    		    	
		    	mFileDownloadFailureCount += 1;
		    }
	        
		    // Cleared so getters stop reporting the finished file.
		    mInternetUrl = null;
		    mLocalFileName = null;
		}
		catch (Exception e)
		{
			Trap.display(379, e);
		}		
	}
	
	/**
	 * Calls downloadAudioFile until the local size equals the expected size, saving name and size
	 * after each attempt that left bytes on disk. It throws the last failure's message when a stop
	 * is needed or the retry limit is hit.
	 */
	private void downloadAudioFileManager() throws Exception
	{
		String exceptionMessage = "";
		
		mRetryCount = 0;
		
		// Reload applies per file; downloadAudioFile clears this copy once the old file is gone or
		// never existed.
		if (mReloadBook)
		{
			mReloadShouldDeleteExistingFile = true;
		}
		else
		{
			mReloadShouldDeleteExistingFile = false;
		}
		
		for ( ; ; )
		{
			try
			{		
				downloadAudioFile();
					
				// Recording the name and size after any partial attempt lets a later attempt or a
				// later run resume from the same file.
				if (mLocalFileSize > 0)
				{
					// Save the local file name and size in the database
					
					updateDatabaseLocalFileNameAndSize();
						
					mNeedToSaveLocalFileName = false;
				}
					
				// The only normal exit: the whole file is on disk.
				if (mLocalFileSize == mAudioFileSize)
				{
					break;
				}
					
				if (BuildOptions.isDebugBuild())
				{
					Log.e(TAG, "Download with no exception only downloaded " + mLocalFileSize + " of " + mAudioFileSize);
				}
					
				// A normal return with a short file, from a stop or an early end of stream, is
				// treated as a read timeout.
				exceptionMessage = "Timeout reading audio file data";
			}
			catch (Exception e)	    
			{	
				exceptionMessage = e.getMessage();
					
				if (BuildOptions.isDebugBuild())
				{
					Log.e(TAG, "Download exception " + exceptionMessage);
				}
						
				// Matches the exception text exactly; on a match the stored network state is set
				// to disconnected.
				if ("Network unreachable".equals(exceptionMessage))
				{
					if (BuildOptions.isDebugBuild())
					{
						Log.d(TAG, "Update network state to indicate it is unreachable");
					}
							
					Preferences.setNetworkConnectionState(this.getApplication(), false, false);
				}
			}
		
			// Example: 15 attempts in a row with no bytes reach DOWNLOAD_RETRY_ATTEMPTS, and the
			// next check throws. A transfer that keeps receiving chunks resets mRetryCount each
			// time and never hits the limit.
			if (needToStopDownloads(false) || mRetryCount >= DOWNLOAD_RETRY_ATTEMPTS)
			{
				throw new RuntimeException(exceptionMessage);
			}	
				
			mRetryCount += 1;
				    	
			if (BuildOptions.isDebugBuild())
			{
				Log.i(TAG, "Will retry download - retry count " + mRetryCount);
			}				    	
		}
	}
	
	/**
	 * Makes one download attempt. It returns with the file complete, or partial after a stop or an
	 * early end of stream, and it throws on file-creation, HTTP, content-type or first-byte
	 * problems.
	 */
	private void downloadAudioFile() throws Exception
	{
		final File fileToWrite = new File(mLocalFileName);
                
		// An existing file is measured. A missing one is created empty, and the reload copy is
		// cleared because there is nothing to discard.
		if (fileToWrite.exists())
		{
			mLocalFileSize = fileToWrite.length();
		}
		else
		{
		    mLocalFileSize = 0;
		    mReloadShouldDeleteExistingFile = false;
		    
		    if (fileToWrite.createNewFile() == false)
		    {
		    	throw new RuntimeException("Unable to create file " + mLocalFileName);
		    }
		}
		
		// Add a no-media peer file next to the book file
		
		Utility.createNoMediaFileAsPeerFile(fileToWrite);      
		
		// The network is skipped only when the expected size is known and the file already has it.
		// For example, expected 5000 and local 5000 counts as already present; an expected size of
		// 0 always connects.
		final boolean shouldConnect = (mAudioFileSize <= 0 || mLocalFileSize != mAudioFileSize);
				
		if (shouldConnect)
		{
			final URL mediaUrl = new URL(mInternetUrl);
					    		
			final HttpURLConnection connection = (HttpURLConnection)mediaUrl.openConnection();
					    	
			if (mLocalFileSize > 0)
			{
				if (BuildOptions.isDebugBuild())
				{
					Log.d(TAG, "Already had local file of size " + mLocalFileSize);
				}
					    		
		   		// The Range starts one byte before the end of the local file, so 1000 local bytes
		   		// gives "bytes=999-". When the stored size is 0, a resume is tried regardless of
		   		// the preference.
		   		if (mAudioFileSize == 0 || Preferences.resumeFileDownloads())
				{
					String rangeHeader = "bytes=" + (mLocalFileSize - 1) + '-';
					    						
					if (BuildOptions.isDebugBuild())
					{
						Log.d(TAG, "Attempting to resume download of existing file");
						Log.d(TAG, "Adding header Range: " + rangeHeader);
					}
					    				
					connection.addRequestProperty("Range", rangeHeader);
				}
				else
				{
		   			if (BuildOptions.isDebugBuild())
					{
			    		Log.d(TAG, "Discarding exisitng file because resume is disabled");
					}
					    					
					// With resume disabled and a known size, the partial file is replaced by an
					// empty one and downloaded from the start.
					fileToWrite.delete();
					    				
		   			mLocalFileSize = 0;
		   			mReloadShouldDeleteExistingFile = false;
		   			
		   			if (fileToWrite.createNewFile() == false)
		   			{
		   				throw new RuntimeException("Unable to create file " + mLocalFileName);
		   			}
				}
			}
					    	
			// Authentication headers go only to the configured web site host; every other host
			// gets only the user agent header.
			if (mediaUrl.getHost().equals(BuildOptions.getWebSiteHostName()))
			{
				// Send the Ambling authentication http headers to the Ambling web site
				
				Utility.addUserAgentAndAuthenticationHeaders(connection);
			}
			else
			{
				// Just add the Ambling user agent http header 
				
				Utility.addUserAgentHeader(connection);
			}
					    	
		   	// Captured before connecting, so the read loop can tell whether this transfer started
		   	// on phone data.
		   	boolean usingPhoneDataNetwork = (Preferences.hasActiveWiFiConnection() == false);
					    					    			  
		   	connection.setConnectTimeout(CONNECT_TIMEOUT);
		   	connection.setReadTimeout(READ_TIMEOUT); 
			connection.connect();
					    	
			int responseCode = connection.getResponseCode();
					    	
			if (BuildOptions.isDebugBuild())
			{
				Log.d(TAG, "Http response code " + responseCode);
			}
					    		
			switch (responseCode)
			{
				case 200:
				{
					// A 200 reply carries the whole file. getContentLength gives -1 when the
					// server sends no length, and the read loop later replaces that with the byte
					// count.
					mAudioFileSize = connection.getContentLength();
							
					// A 200 reply to a Range request means the server ignored the Range, so the
					// partial file is restarted from empty.
					if (mLocalFileSize > 0)
					{
						if (BuildOptions.isDebugBuild())
						{
							Log.d(TAG, "Web server does not support resuming a download");
						}
							
				    	fileToWrite.delete();
						    				
			   			mLocalFileSize = 0;
			   			mReloadShouldDeleteExistingFile = false;
						
			   			if (fileToWrite.createNewFile() == false)
			   			{
			   				connection.disconnect();
			   				
			   				throw new RuntimeException("Unable to create file " + mLocalFileName);
			   			}
					}
				    						    		
					break;
				}
				
				case 206:
				{
					// Download the remaining bytes
					    					
					int contentLength = connection.getContentLength() - 1;
					    						
					mAudioFileSize = contentLength + mLocalFileSize;
				
				    // A zero here means the server returned only the overlapping byte, so the file
				    // was already complete. mAudioFileSize then equals the local size and the
				    // retry loop ends.
				    if (contentLength == 0)
				    {						    							    		
			    		if (BuildOptions.isDebugBuild())
						{
				    		Log.d(TAG, "Resume found that file is already fully downloaded");
						}
						    			
				    	mFileDownloadAlreadyPresentCount += 1;
				    	mTotalBytesPreviouslyDownloaded += mLocalFileSize;
												
					    connection.disconnect();
					    
					    return;
					}
					
					// The local file is discarded on reload, when resume is disabled, or when it
					// is not shorter than the server's file. The throw makes the retry loop run
					// again, which creates a fresh file and downloads it whole.
					if (mReloadShouldDeleteExistingFile || Preferences.resumeFileDownloads() == false || mLocalFileSize >= mAudioFileSize)
					{
						if (BuildOptions.isDebugBuild())
						{
							Log.e(TAG, 
								"Cannot use existing local file of size " + mLocalFileSize + ", will re-download entire internet file of size " + mAudioFileSize);
						}
							
						fileToWrite.delete();
						
						mLocalFileSize = 0;
						
						connection.disconnect();
						mReloadShouldDeleteExistingFile = false;
							
						throw new RuntimeException("Cannot use existing local file");
				   }

			    	if (BuildOptions.isDebugBuild())
					{
			    		Log.d(TAG, "Can resume the download");
					}
					    					
			    	mFileDownloadResumedCount += 1;
				    mTotalBytesPreviouslyDownloaded += mLocalFileSize;
					    					
					    if (BuildOptions.isDebugBuild())
					    {
					    	Log.i(TAG, "Resuming download at offset " + mLocalFileSize + " of " + mAudioFileSize);
					    }
				}
					    		
				break;
			    				    			
				// The server rejected the Range, so the local file is deleted and the throw lets
				// the next attempt start from empty.
				case HTTP_RANGE_NOT_SATISFIABLE:
				{
					if (BuildOptions.isDebugBuild())
					{
							Log.e(TAG, 
								"Cannot use existing local file of size " + mLocalFileSize + ", it is larger than the file on the server.  "
							+ "Will re-download entire internet file of size " + mAudioFileSize);
					}
					
					fileToWrite.delete();
					
					mLocalFileSize = 0;
					
					connection.disconnect();
					mReloadShouldDeleteExistingFile = false;
					
					throw new RuntimeException("Cannot use existing local file");
				}
				
				// Any other status, such as 404, fails this attempt and the retry loop decides
				// what happens next.
				default:	
				{
					connection.disconnect();
					
					throw new RuntimeException("Unexpected HTTP response code " + responseCode);
				}
			}
	 	   	
			String contentType = connection.getContentType();
			
			// A text reply, such as an HTML error page, is rejected rather than saved as audio.
			if (contentType != null && contentType.startsWith("text"))
			{
				// A text response is not audio data
													
			    connection.disconnect();
			    
				throw new RuntimeException("Not an audio file");
			}
	
	    	final InputStream is = connection.getInputStream();
	    	final byte[] buffer = new byte[2048];
				
			// Write a chunck of data to the local file, resume downloads to an existing file
					    							    					
			final FileOutputStream fos = new FileOutputStream(fileToWrite, mLocalFileSize > 0);
			try
			{
					    	
	    	final long resumeFileSize = mLocalFileSize;
					    										    	
	    	if (resumeFileSize > 0)
	    	{
				// Do a dummy read of 1 byte so the remaining bytes will be read correctly
							    					
	    		int bytesRead = is.read(buffer, 0, 1);
					    
	    		if (bytesRead != 1)
	    		{
	    			is.close();
					fos.close();
					connection.disconnect();
					
					throw new RuntimeException("Unable to read first byte on resume");
	    		}
	    	}
	    				    		
	    	if (BuildOptions.isDebugBuild())
	    	{
				Log.v(TAG, "Starting to read at " + mLocalFileSize + " of " + mAudioFileSize);
	    	}

	    	for ( ; ; )
	    	{
	    		final int bytesRead = is.read(buffer);
		
	    		// A read returning zero or less is treated as the end of the data.
	    		if (bytesRead <= 0)
	    		{
	    			// Without a Content-Length, the end of the stream gives the file size.
	    			if (mAudioFileSize < 0)
	    			{
	    				mAudioFileSize = mLocalFileSize;
	    			}
	    			break;
	    		}
		
	    		fos.write(buffer, 0, bytesRead);
	    		mLocalFileSize += bytesRead;
	    		mTotalBytesDownloaded += bytesRead;
	    		// Any received data resets the retry count, so only attempts without progress
	    		// count toward the limit.
	    		mRetryCount = 0;
		    			
		    	// Passing the phone-data flag lets a switch to Wi-Fi end this transfer so the
		    	// retry can reconnect.
		    	if (needToStopDownloads(usingPhoneDataNetwork))
		    	{
		    		break;
		    	}
	    	}
    			
	    	if (BuildOptions.isDebugBuild())
	    	{
	    		Log.v(TAG, "Finished reading at " + mLocalFileSize + " of " + mAudioFileSize);
	    	}
	    			
			}
			finally
			{
	    	is.close();
	    	fos.close();
	    	connection.disconnect();
			}
		}
		else
		{
			mFileDownloadAlreadyPresentCount += 1;
		    mTotalBytesPreviouslyDownloaded += mLocalFileSize;
		}
	}
		
	/**
	 * Checks that the file exists and has the expected length, then gets its duration from
	 * MediaPlayer. An IOException there deletes the file and throws, which processAudioFile counts
	 * as a failed file.
	 */
	private void getAudioFileDuration() throws Exception
	{
		mAudioFileDuration = 0;
	    
	    final File file = new File(mLocalFileName);
	    
	    if (!file.exists())
	    {    	
	    	throw new RuntimeException("File not found");
	    }
	    
	    if (file.length() != mAudioFileSize)
	    {    	
	    	throw new RuntimeException("Incorrect file size " + file.length() + " does not match " + mAudioFileSize);
	    }
	        
		MediaPlayer mplayer = new MediaPlayer();
		
		try 
		{
			mplayer.setDataSource(mLocalFileName);
			mplayer.prepare();
			    
			// MediaPlayer.getDuration reports milliseconds, the unit stored in the database and
			// added into the book duration.
			mAudioFileDuration = mplayer.getDuration();
		}
		catch (IOException e) 
		{
	    	if (BuildOptions.isDebugBuild())
	    	{
	    		Log.e(TAG, "Deleting bad audio file " + mLocalFileName);
	    	}
			
			mplayer.release();

		    deleteIncompleteAudioFile();
		    
			throw new RuntimeException("File is not an audio file");
		}
		
		mplayer.release();
	}
	
	/**
	 * Writes the name and size only when the name was generated here or the size differs from the
	 * stored one. A database failure sets the error message and does not throw.
	 */
	private void updateDatabaseLocalFileNameAndSize()
	{
		try
		{	
			if (mNeedToSaveLocalFileName || mAudioFileSize != mOriginalAudioFileSize)
			{
				if (BuildOptions.isDebugBuild() && mOriginalAudioFileSize != 0 && mAudioFileSize != mOriginalAudioFileSize)
				{
					Log.w(TAG, "Updating database audio file size from " + mOriginalAudioFileSize + " to " + mAudioFileSize);
				}
				
				// Takes the row id from the cursor's current row, so it must be called while the
				// cursor still points at this file.
				final long audioFileRowId = mAudioCursor.getLong(mAudioCursor.getColumnIndex("_id"));
				
				if (AudioFileDb.updateLocalFileNameAndSize(audioFileRowId, mLocalFileName, mAudioFileSize) == false)
				{
					if (BuildOptions.isDebugBuild())
					{
						Log.e(TAG, "Error updating audio file settings!");
					}
						    					
					mErrorMessage = "Error updating database";
				}
			}
		}
		catch (Exception e)
		{
			Trap.display(380, e);
		}
	}
	
	/**
	 * Writes the duration when it changed and fills in the chapter duration only if the file had
	 * none before. It then pushes name, size and duration to the BookPlayer if one exists.
	 */
	private void updateDatabaseAudioFileDuration()
	{
		try
		{	
			if (mAudioFileDuration != mOriginalAudioFileDuration)
			{
				if (BuildOptions.isDebugBuild() && mOriginalAudioFileDuration != 0 && mAudioFileDuration != mOriginalAudioFileDuration)
				{
					Log.w(TAG, "Updating database audio file duration from " + mOriginalAudioFileDuration + " to " + mAudioFileDuration);
				}
				
				final long audioFileRowId = mAudioCursor.getLong(mAudioCursor.getColumnIndex("_id"));

				if (AudioFileDb.updateLocalFileDuration(audioFileRowId, mAudioFileDuration) == false)
				{
					if (BuildOptions.isDebugBuild())
					{
						Log.e(TAG, "Error updating audio file settings!");
					}
						    					
					mErrorMessage = "Error updating database";
				}
				
				if (mOriginalAudioFileDuration == 0)
				{
					if (ChapterDb.updateChapterDuration(mBookId, mSequence, mAudioFileDuration) == false)
					{
						if (BuildOptions.isDebugBuild())
						{
							Log.e(TAG, "Error updating chapter duration!");
						}						
					}
				}
			}	
			
			// Update the in-memory book player
			
			BookPlayer bookPlayer = BookPlayer.getBookPlayer();

			if (bookPlayer != null)
			{
				// Runs even when the duration did not change, and passes the sequence minus one as
				// the player's index.
				bookPlayer.updateLocalFileNameAndDuration(mBookId, mSequence - 1, mLocalFileName, mAudioFileSize, mAudioFileDuration);
			}
		}
		catch (Exception e)
		{
			Trap.display(381, e);
		}
	}
	
	/**
	 * A failed delete is only logged, so the caller continues either way.
	 */
	private void deleteIncompleteAudioFile()
	{
		try
		{
		    final File file = new File(mLocalFileName);
		      
		    if (file.exists())
		    {      					
		    	if (!file.delete())
				{
			    	if (BuildOptions.isDebugBuild())
			    	{
			    		Log.e(TAG, "Failed to delete incomplete " + mLocalFileName);
			    	}
				}
		    }	
		}
		catch (Exception e)
		{
			Trap.display(382, e);
		}
	}
	
    /**
     * Worker body: stamps the start time, takes books from the head of the queue until it is empty
     * or the network is lost, then shows the final notification and marks the service idle.
     */
    Runnable mDownloadRunnable = new Runnable() 
    {
    	@Override
    	public void run() 
    	{
	    	try
	    	{	
		    	if (BuildOptions.isDebugBuild())
		    	{
		    		Log.i(TAG, "Download queue has " + mDownloadQueue.size() + " books");
		    	}
		    	
				if (mDownloadStartTime == null)
				{
					mDownloadStartTime = new Time();
				}
				
				mDownloadStartTime.setToNow();
				mDownloadStopTime = null;
				
				// Cleared once per run and not per book, so an error from any book survives to the
				// final notification.
				mErrorMessage = null;
				
	    		while (mDownloadQueue.size() > 0)
	    		{
	    	        final DownloadQueueEntry downloadQueueEntry;
	    	        synchronized (mDownloadQueue)
	    	        {
	    	        	// The queue lock is held only for the removal, so onStart can keep adding
	    	        	// entries while a book downloads.
	    	        	downloadQueueEntry = mDownloadQueue.remove(0);
	    	        }
	    	        
		    		mBookId = downloadQueueEntry.getBookId();
		    		mReloadBook = downloadQueueEntry.getReloadBook();
				
			    	// A cancelled book still goes through downloadBook so it is marked cancelled.
			    	// An uncancelled book is skipped when the network check fails, and the pause
			    	// branch below puts it back.
			    	if (mCancelDownloads || needToStopDownloads(false) == false)
			    	{
				    	if (BuildOptions.isDebugBuild())
				    	{
					    	Log.d(TAG, "starting next book, cancel is " + mCancelDownloads);
				    	}
				
			    	    mLastBookId = mBookId;
			    	    mLastBookFileDownloadSuccessCount = 0;
			    	    
						downloadBook();
						
						mLastBookFileDownloadSuccessCount = mFileDownloadSuccessCount;
					}	
		
			    	mLastBookFileDownloadSuccessCount = mFileDownloadSuccessCount;
		    		
			    	// On network loss the entry goes to the end of the queue and the loop ends. A
			    	// reload requested during the download is copied onto the entry so it is not
			    	// lost.
			    	if (mCancelDownloads == false && continueDownloading() == false)
			        {				
			    		// Wait until network connectivity returns - put book back on list

						if (BuildOptions.isDebugBuild())
						{
				        	Log.i(TAG, "Download will pause and waiting for network connectivity");
						}
	
						setIsPaused();
						
						if (mReloadBook)
						{
							downloadQueueEntry.setReloadBook(true);
						}							

						synchronized (mDownloadQueue)
						{
							mDownloadQueue.add(downloadQueueEntry);
						}
						break;
	        		}
		        }
				
		        // While paused, the pause notification stays. Otherwise the notification can be
		        // swiped away only if the queue is empty.
		        if (isPaused() == false)
				{
					if (mErrorMessage != null)
					{
						updateDownloadNotification("Audiobook download stopped!", mErrorMessage, mDownloadQueue.isEmpty(), false);
					}
					else
					{
						updateDownloadNotification("Audiobook download completed!", mBookName, mDownloadQueue.isEmpty(), false);
					}
				}
		       			
				mDownloadStopTime = new Time();
				mDownloadStopTime.setToNow();
				// Cleared after the final notification, and from then on onStart may start a new
				// worker.
				mIsActive = false;
		    	
				if (BuildOptions.isDebugBuild())
		    	{
		    		Log.d(TAG, "download is no longer active, queue size " + mDownloadQueue.size());
		    	}
		    	
		        mBookId = -1;
	    	}
	    	catch (Exception e)
	    	{
	 			Trap.display(374, e);
	    	}
    	}
    };
    
    /**
     * Sets the paused flag first so that updateDownloadNotification picks the paused icon, and
     * shows the Wi-Fi or network wait message.
     */
    private void setIsPaused()
    {
    	mIsPausedWaitingForNetwork = true;
    	
    	if (Preferences.downloadOnlyOverWiFi())
    	{
			updateDownloadNotification("Audiobook download pending", "Waiting for Wi-Fi connectivity", true, false);
    	}
    	else
    	{
			updateDownloadNotification("Audiobook download pending", "Waiting for network connectivity", true, false);
    	}
    }
    
    private void clearIsPaused()
    {
    	mIsPausedWaitingForNetwork = false;
    }
    
	/**
	 * Posts a single run; the task reposts itself, and cancelConnectivityCheckTask in onDestroy
	 * ends the chain.
	 */
	private void scheduleConnectivityCheckTask()
    {
    	try
    	{
		    mHandler.postDelayed(mConnectivityCheckTask, CONNECTIVITY_CHECK_RUN_INTERVAL);	
    	}
    	catch (Exception e)
    	{
    		Trap.display(190, e);
    	}
    }
    
    private void cancelConnectivityCheckTask()
    {
    	try
    	{
    		mHandler.removeCallbacks(mConnectivityCheckTask);	
    	}
    	catch (Exception e)
    	{
    		Trap.display(191, e);
    	}
    }
    
    /**
     * Every second, updates the stored network state through ConnectivityBroadcastReceiver and
     * reschedules itself, even if the update threw and was reported.
     */
    private Runnable mConnectivityCheckTask = new Runnable() 
    {
    	@Override
    	public void run() 
    	{
    		try
			{
		    	ConnectivityBroadcastReceiver.updateNetworkConnectivityState(getApplication());
					
		    	scheduleConnectivityCheckTask();
			}
    		catch (Exception e)
			{
				Trap.display(175, e);
			}
    	}
    };
   
}
