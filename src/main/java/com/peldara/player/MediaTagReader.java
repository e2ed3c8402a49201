package com.peldara.player;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.peldara.bookplayerpro.R;
import com.flurry.android.FlurryAgent;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

/**
 * Reads and stores the tags in a series of audio files using the
 * MediaScannerConnection and the ContentResolver.
 * 
 * To use this class:
 * 1. 	Create an instance, passing a callback implementation that is
 * 		called when the results are ready and the names of the tags
 * 		to read (null reads all tags).
 * 
 * 2.	Call scanFiles() with an array of file paths.
 * 
 * 3.	Wait for your callback to be invoked with an instance of
 * 		MediaTagReaderResult.
 * 
 * 4.	Call release() on the MediaTagReader to clean up.
 * 
 * Notes:
 * Timeouts 
 * If the scanner does not report back within 5 seconds, the current
 * file is finished without the content resolver and the content
 * resolver is skipped for the remaining files.
 * 
 * Temporary file names
 * Each file is moved to a temporary file name before it is scanned
 * and moved back to its original name afterward.
 */
public class MediaTagReader 
implements MediaScannerConnection.MediaScannerConnectionClient {

	public interface CallbackInterface {
		/**
		 * The callback on the class that implements this interface receives a 
		 * MediaTagReaderResult instance containing the results of the tag scanning. 
		 * The recipient must call MediaTagReader.release() when finished with 
		 * all referenced instances of all MediaTagReaderResult obtained from it.
		 */
		public void mediaTagReaderCallback(MediaTagReaderResult result);
	}
	
	/****************************************************************
	 * Constants
	 */
	
	private static final String TAG = "MediaTagReader";
	
	public static final String TAG_PATH = "path";				// set as key in result hashmap
	public static final String TAG_ARTIST_NAME = "artist";
	public static final String TAG_ALBUM_TITLE = "album";
	public static final String TAG_SONG_TITLE = "title";
	public static final String TAG_TRACK_NUMBER = "track";
	public static final String TAG_DURATION = "duration";
	public static final String TAG_ALBUM_ART = "album_art";
	public static final String TAG_ALBUM_ID = "album_id";
	
	/**
	 * TAG_PATH and TAG_ALBUM_ID are not in this list; the path is always stored for each file
	 * anyway.
	 */
	public static final String[] ALL_TAGS = {
	    TAG_ARTIST_NAME,
	    TAG_ALBUM_ART,
	    TAG_ALBUM_TITLE,
	    TAG_SONG_TITLE,
	    TAG_TRACK_NUMBER,
	    TAG_DURATION,
	};
	
	private static final int SCAN_TIMEOUT_MS = 5000;
	
	/****************************************************************
	 * Member variables
	 */

	private Context mContext = null;
	private Handler mHandler = null;
	private ProgressDialog mProgressDialog = null;
	private CallbackInterface mCallback = null;
	private MediaScannerConnection mConnection = null;
	private int mCurrentPathIndex = 0;
	private String[] mPaths = null;
	private String[] mMimeTypes = null;
	private String[] mTagNames = null;
	private MediaTagReaderResult mResult = null;
	private Vector<String> mFileNamesToRestore = null;
	private boolean mSkipContentResolver = false;
	private String mTmpFilePath = null;
	private String mTmpName = null;
	
	/**
	 * Runnable executed to process a file scan timeout
	 */
	private Runnable mMediaReaderTimeoutTask = new Runnable() {
		@Override
		public void run() {
			try {
				Trace.log2(TAG, "mMediaReaderTimeoutTask run called");
				mediaScanTimeout();
			}
			catch (Exception e) {
				Trap.display(1018, e);
			}
		}
	};
	
	/****************************************************************
	 * Methods - public
	 */
	
	/**
	 * Constructor. Save a callback and context and initialize.
	 * @param context
	 * @param callback
	 * @param tagNamesToRead an array of strings that describe the tags to read, 
	 * 			using tag names listed as constants in this class. 
	 */
	public MediaTagReader(Context context, CallbackInterface callback, String[] tagNamesToRead) {
		String[] tagNames;
		if (tagNamesToRead == null) {
			tagNames = ALL_TAGS;
		} else {
			tagNames = tagNamesToRead;
		}
		mContext = context;
		mCallback = callback;
		mTagNames = tagNames;
		
		// Built without a Looper, so this handler, the timeout task and the result callback all
		// run on the thread that creates the reader. That thread needs a Looper.
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {

				if (BuildOptions.isDebugBuild()) {
					Log.d(TAG, "handleMessage: " + Thread.currentThread().toString());
				}

				if (mCallback != null) {
					mCallback.mediaTagReaderCallback((MediaTagReaderResult)msg.obj);
				}
			}
		};  	

		FlurryAgent.onStartSession(mContext, BuildOptions.getFlurryApiKey());
	}
	
	/**
	 * Release all memory allocated when gone
	 */
	public void release() {
		FlurryAgent.onEndSession(mContext);
		// Must run before mHandler is cleared, because cancelling goes through the handler.
		cancelTimeoutTask();
		mHandler = null;
		mMediaReaderTimeoutTask = null;
		mCallback = null;
		if (mConnection != null) {
			if (BuildOptions.isDebugBuild()) {
				Log.d(TAG, "clear connection");
			}
			mConnection.disconnect();
			mConnection = null;
		}
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
		mPaths = null;
		mMimeTypes = null;
		mTagNames = null;
		mResult = null;
		mFileNamesToRestore = null;	
	}

	/**
	 * Override of OnScanCompletedListener.onScanCompleted()
	 * Hands the result to the handler thread, where it cancels the timeout
	 * and processes the scanned file while the connection is still live.
	 */
	@Override
	public void onScanCompleted(final String path, final Uri uri) {
		final Handler handler = mHandler;
		if (handler == null) {
			return;
		}
		handler.post(new Runnable() {
			@Override
			public void run() {
				// A null connection means a timeout or release() has already finished this file, so a late
				// callback is ignored.
				if (mConnection != null) {
					cancelTimeoutTask();
					processScanCompleted(path, uri);
				}
			}
		});
	}

	/**
	 * Prepare the paths to scan and connect to the media scanner. Scanning
	 * begins once the connection is established.
	 */
	public boolean scanFiles(String[] paths, boolean showProgress) {
		try {
			if (BuildOptions.isDebugBuild()) {
				Log.d(TAG, "scanFiles: " + Thread.currentThread().toString());
			}
			// mPaths is the caller's array itself, so stripping .ab below also rewrites the
			// caller's entries.
			mPaths = paths;
			// Start at -1 because scanNextFile() increments before use, so the first file scanned
			// is index 0.
			mCurrentPathIndex = -1;
			// Every mime type stays null, so scanFile() is always called without a mime type and
			// the scanner works it out from the extension.
			mMimeTypes = new String[mPaths.length];
			if (BuildOptions.supportAbFileExtension()) {
				mFileNamesToRestore = new Vector<String>();
			}
			if (showProgress) {
				mProgressDialog = new ProgressDialog(mContext);
				mProgressDialog.setIndeterminate(true);
				mProgressDialog.setMessage(
						mContext.getString(R.string.progress_dialog_id3_tags) +
						"\n" +
						mContext.getString(R.string.progress_dialog_loading) +
						"..."
				);
				mProgressDialog.show();
			} else {
				mProgressDialog = null;
			}
			boolean haveAddedNoMediaFile = false;
			for (int i = 0; i < mPaths.length; i++) {
				if (BuildOptions.isDebugBuild()) {
					Log.d(TAG, "scanFiles calling getFileExtension for " + mPaths[i]);
				}
				if (Utility.getFileExtension(mPaths[i]).equalsIgnoreCase("ab")) {
					File f = new File(paths[i]);
					
					// remove the .ab extension
					f = Utility.removeAudioBookFileNameExtension(f);
					mPaths[i] = f.getPath();
					// mFileNamesToRestore exists only when this option is on, so every use of it
					// checks the same option.
					if (BuildOptions.supportAbFileExtension()) {
						mFileNamesToRestore.add(mPaths[i]);
					}
				}
				
				// Add a no-media file next to the first file only
				if (!haveAddedNoMediaFile) {
					File fileInDirectory = new File(mPaths[i]);
					Utility.createNoMediaFileAsPeerFile(fileInDirectory);
					haveAddedNoMediaFile = true;
				}
				Trace.log2(TAG, "scanFiles path is " + mPaths[i]);
			}
			Trace.log2(TAG, "scanFiles scanning " + mPaths.length + " files");
			mResult = new MediaTagReaderResult();
			mConnection = new MediaScannerConnection(mContext, this);
			mConnection.connect();
			
			return true;
		} catch (Exception e) {
			Trap.display(646, e);
			return false;
		}
	}

	/**
	 * Record the timeout, disconnect the current connection and call
	 * processScanCompleted() with a NULL uri pointer which it knows
	 * it has to handle.
	 */
	public void mediaScanTimeout() {
		// Runs on the handler thread while mCurrentPathIndex still points at the file whose scan
		// did not report back.
		final String path = mPaths[mCurrentPathIndex];
		Map<String, String> params = new HashMap<String, String>();
		params.put("path", path);
		FlurryAgent.onEvent("MediaTagReader timeout", params);
		Log.e(TAG, "Timeout scanning media file: " + path);
		mConnection.disconnect();
		mConnection = null;
		// Set before processScanCompleted() because it calls scanNextFile(). Otherwise that would
		// call scanFile() on the connection that was just cleared.
		mSkipContentResolver = true;
		processScanCompleted(path, null);
		
		Trace.log2(TAG, "mediaScanTimeout scan timed out");
	}

	/**
	 * Call connection.scanFile() on the connection based on the next file in
	 * the mPaths array. Return true if there's another one to process or false
	 * if the mPaths file at the mCurrentPathIndex index is out of range.
	 * Also schedule a timeout task in case the scanner does not call back.
	 * @return boolean
	 */
	public boolean scanNextFile() {
		
		boolean result = true;
		
		// advance to the next one, if there is one
		mCurrentPathIndex++;
		
		if (mCurrentPathIndex < mPaths.length) {
			if (BuildOptions.isDebugBuild()) {
				Log.d(TAG, "scan starting: " + mPaths[mCurrentPathIndex]);
			}
			String path = mPaths[mCurrentPathIndex];
			String mimeType = mMimeTypes[mCurrentPathIndex];
			
			// After a timeout every remaining file is finished without the scanner. Each one calls
			// processScanCompleted(), which calls back into this method, so the call depth grows
			// with the number of files left.
			if (mSkipContentResolver) {
				Trace.log2(TAG, "scanNextFile skipping content resolver for " + path);
				// Setting the temp path to the real path makes moveTempFileToCurrentFile() skip
				// the rename.
				mTmpFilePath = path;
				processScanCompleted(path, null);
			} else {
				// Scan the file under a temporary file name
				moveCurrentFileToTempFile();
				Trace.log2(TAG, "scanNextFile for " + path);
				scheduleTimeoutTask();
				// The timeout is scheduled before the scan call, so it is already pending if the
				// scanner never answers.
				mConnection.scanFile(mTmpFilePath, mimeType);
			}
		} else {
			if (BuildOptions.isDebugBuild()) {
				Log.d(TAG, "no more files");
			}
			result = false;
		}
		
		return result;
	}

	/*************************************************************************
	 * Methods - public interface: MediaScannerConnectionClient
	 */
	
	/**
	 * This method is called automatically when the media scanner
	 * is ready. Start scanning the first file.
	 */
	@Override
	public void onMediaScannerConnected() {
		Trace.log2(TAG, "onMediaScannerConnected");
		scanNextFile();
	}	
	
	/*************************************************************************
	 * Methods - private
	 */
	
	/**
	 * Move the file at mPaths[mCurrentPathIndex] to an unused temporary
	 * file name in the same directory. If that fails, the original path
	 * is scanned.
	 */
	private void moveCurrentFileToTempFile() {
		try {
			File f = new File(mPaths[mCurrentPathIndex]);
			String destinationPath = f.getParent();
			
			if (BuildOptions.isDebugBuild()) {
				Log.d(TAG, "moveCurrentFileToTempFile calling getFileExtension for " + mPaths[mCurrentPathIndex]);
			}
			
			String fileExtension = Utility.getFileExtension(mPaths[mCurrentPathIndex]);
			
			int maxTries = 1000;
			// Tries ABTagScanningTmp0 to ABTagScanningTmp999, keeping the original extension, and
			// takes the first name not in use. If all 1000 exist, or the rename fails, the
			// original path is scanned and mTmpName becomes "".
			for (int i = 0; i < maxTries; i++) {
				mTmpName = "ABTagScanningTmp" + i;
				mTmpFilePath = destinationPath + File.separator + mTmpName + "." + fileExtension;
				File renameFile = new File(mTmpFilePath);
				if (!renameFile.exists()) {
					if (!f.renameTo(renameFile)) {
						Log.e(TAG, "Could not rename to '" + mTmpFilePath + "'");
						mTmpName = "";
						mTmpFilePath = mPaths[mCurrentPathIndex];
					}
					if (BuildOptions.isDebugBuild()) {
						Log.d(TAG, "moveCurrentFileToTempFile() '" + mPaths[mCurrentPathIndex] + "' -> '" + mTmpFilePath + "'");
					}
					return;
				}
			}
			
		} catch (Exception e) {
			Trap.display(1014, e);
		}
		mTmpName = "";
		mTmpFilePath = mPaths[mCurrentPathIndex];
	}

	/**
	 * Move the temporary scanning filename for the current file back to its
	 * original path.
	 */
	private void moveTempFileToCurrentFile() {
		try {
			// The paths are equal when no temporary rename took place, so there is nothing to move
			// back.
			if (!mTmpFilePath.equals(mPaths[mCurrentPathIndex])) {
				File f = new File(mTmpFilePath);
				f.renameTo(new File(mPaths[mCurrentPathIndex]));
			}
			if (BuildOptions.isDebugBuild()) {
				Log.d(TAG, "moveTempFileToCurrentFile(): '" + mTmpFilePath + "' -> '" + mPaths[mCurrentPathIndex] + "'");
			}
		} catch (Exception e) {
			Trap.display(1015, e);
		}
	}
	
	/**
	 * Schedule the mMediaReaderTimeoutTask to fire after 5 seconds beginning now
	 */
	private void scheduleTimeoutTask() {
		try {
			mHandler.postDelayed(mMediaReaderTimeoutTask, SCAN_TIMEOUT_MS);
			if (BuildOptions.isDebugBuild()) {
				Log.d(TAG, "Scheduled mMediaReaderTimeoutTask for " + SCAN_TIMEOUT_MS);
			}
		} catch (Exception e) {
			Trap.display(1016, e);
		}
	}
	
	/**
	 * Cancel the mMediaReaderTimeoutTask
	 */
	private void cancelTimeoutTask() {
		try {
			mHandler.removeCallbacks(mMediaReaderTimeoutTask);
			if (BuildOptions.isDebugBuild()) {
				Log.d(TAG, "Cancelled mMediaReaderTimeoutTask");
			}
		} catch (Exception e) {
			Trap.display(1017, e);
		}
		
	}
	
	/**
	 * Called whenever a single file has finished processing, either scanned or
	 * timed out. Stores the tags of the file and continues with the next file,
	 * or delivers the results when there are no more files.
	 * 
	 * @param path The path of the file being processed (expected to be the same as mPaths[mCurrentPathIndex])
	 * @param uri The returned uri or NULL in the case of a timeout.
	 */
	private void processScanCompleted(String path, Uri uri) {
		/*
		 * Move the file back to its original name.
		 */
		moveTempFileToCurrentFile();
		
		/*
		 * Do not return the path to the temp file; restore the 
		 * original path, including a removed .ab extension.
		 */
		String mappedPath = mPaths[mCurrentPathIndex];
		if (BuildOptions.supportAbFileExtension() &&
			mFileNamesToRestore.contains(mappedPath)) {
			File f = new File(mappedPath);
			f = Utility.addAudioBookFileNameExtension(f);
			mappedPath = f.getPath();
		}
		
		if (BuildOptions.isDebugBuild()) {
			Log.d(TAG, "scan finished: path=" + mappedPath + " uri=" + uri);
		}
		// Every tag list holds TAG_PATH. Requested tags are added only when the content resolver
		// returns a cursor.
		HashMap<String, Object> tagList = new HashMap<String, Object>(mTagNames.length);
		tagList.put(TAG_PATH, mappedPath);	
		if (uri != null) {
			Cursor c = null;
			try {
				Trace.log2(TAG, "processScanCompleted with uri " + uri);
				ContentResolver resolver = mContext.getContentResolver();
				c = resolver.query(
					uri,
					null,
					null,
					null,
					"");
				
				if (c != null) {
					c.moveToFirst();
					for (int i = 0; i < mTagNames.length; i++) {
						/*
						 * Skip album art as it isn't supported here.
						 */
						if (mTagNames[i].equals(TAG_ALBUM_ART)) {
							continue;
						}
						String value = null;
						int mediaDataColumn = c.getColumnIndex(mTagNames[i]);
						if (mediaDataColumn >= 0) {
							value = c.getString(mediaDataColumn);
						}
						
						// If the title is the temp file name, use the original file name instead
						if (TAG_SONG_TITLE.equals(mTagNames[i]) && value != null && value.equals(mTmpName)) {
							File f = new File(mappedPath);
							value = f.getName();
							value = Utility.removeFileExtension(value);
						}
						
						if (BuildOptions.isDebugBuild()) {
							Log.d(TAG, "put:" + mTagNames[i] + "=" + value);
						}
						tagList.put(mTagNames[i], value);	
					}
					
					/*
					 * Remove the scanned entry from the media database,
					 * unless it is an image.
					 */
					if (BuildOptions.isDebugBuild()) {
						Log.d(TAG, "URI path is: " + uri.getPath());
					}
					// Removes the scanned entry so the file does not stay in the media database.
					// Entries under /external/images are kept.
					if (!uri.getPath().startsWith("/external/images")) {
						resolver.delete(uri, null, null);
					}


				}
			} catch (Exception e) {
				Trap.display(359, e);
			} finally {
				if (c != null) {
					c.close();
				}
			}
		} else {
			Trace.log2(TAG, "processScanCompleted NULL uri ");
		}
		
		/*
		 * If no duration was found, let a MediaPlayer prepare the
		 * file and read the duration from it.
		 */
		int duration;
		try {
			// A missing, non-numeric or zero duration all end up as 0, which triggers the
			// MediaPlayer fallback below.
			duration = Integer.parseInt((String)tagList.get(TAG_DURATION));
			Trace.log2(TAG, "processScanCompleted TAG_DURATION is " + duration);
		} catch (Exception e) {
			duration = 0;
		}
		// MediaPlayer also covers files finished without the content resolver, whose tag list
		// holds only the path.
		if (duration == 0) {
			MediaPlayer mediaPlayer = new MediaPlayer();
			try {
				mediaPlayer.setDataSource(mappedPath);
				mediaPlayer.prepare();
				Trace.log2(TAG, "processScanCompleted mediaPlayer returned duration " + mediaPlayer.getDuration());
				tagList.put(TAG_DURATION, mediaPlayer.getDuration() + "");
				if (BuildOptions.isDebugBuild()) {
					Log.d(TAG, "Content resolver media scan skipped: duration=" + mediaPlayer.getDuration());
				}
			} catch (Exception e) {
				if (BuildOptions.isDebugBuild()) {
					Log.e(TAG, "media file '" + mappedPath + "' is not recognized as a valid audio file");			
				}
				Trace.log2(TAG, "processScanCompleted mediaPlayer exception " + e.getMessage());
			}
			// Released on both success and failure so the player is never leaked.
			mediaPlayer.release();
		}
		
		// Results are keyed by the path with any removed .ab extension put back, so callers look
		// up the same path they passed to scanFiles().
		mResult.put(mappedPath, tagList);
		if (!scanNextFile()) {
			// The connection is already null if a timeout ended the scanner part of the run.
			if (mConnection != null) {
				mConnection.disconnect();
				mConnection = null;
			}
			if (mProgressDialog != null) {
				mProgressDialog.dismiss();
				mProgressDialog = null;
			}
			Message msg = new Message();
			msg.obj = mResult;
			// Delivered through the handler so the callback runs on the handler's thread.
			mHandler.sendMessage(msg);
		}
	}
	
	/****************************************************************
	 * Inner class - wraps the hash table of results per file path behind
	 * methods that know the names and types of the stored tags.
	 */
	public class MediaTagReaderResult extends HashMap<String, HashMap<String, Object>> {
		private static final long serialVersionUID = -3914321177054864235L;

		/*
		 * Public methods
		 */
		
		public String getArtistName(String filePath) {
			String artistName = null;
			HashMap<String, Object> tags = get(filePath);
			if (tags != null) {
				try {
					// Returns null when the path has no results, and "" when the tag is missing or
					// null, since trim() on null throws.
					artistName = ((String)tags.get(MediaTagReader.TAG_ARTIST_NAME)).trim();
				} catch (Exception e) {
					artistName = "";
				}
			}
			
			return artistName;
		}
		
		public String getAlbumTitle(String filePath) {
			String albumTitle = null;
			HashMap<String, Object> tags = get(filePath);
			if (tags != null) {
				try {
					albumTitle = ((String)tags.get(MediaTagReader.TAG_ALBUM_TITLE)).trim();
				} catch (Exception e) {
					albumTitle = "";
				}
			}
			
			return albumTitle;
		}
		
		public String getSongTitle(String filePath) {
			String songTitle = null;
			HashMap<String, Object> tags = get(filePath);
			if (tags != null) {
				try {
					songTitle = ((String)tags.get(MediaTagReader.TAG_SONG_TITLE)).trim();
				} catch (Exception e) {
					songTitle = "";
				}
			}
			
			return songTitle;
		}
		
		public int getTrackNumber(String filePath) {
			int trackNumber = 0;
			HashMap<String,Object> tags = get(filePath);
			try {
				// A missing entry or tag, or a non-numeric value, all give 0.
				trackNumber = Integer.parseInt((String)tags.get(MediaTagReader.TAG_TRACK_NUMBER));
				// Track numbers can carry the disc number in the thousands. For example, 2005
				// gives track 5 here and disc 2 from getDiscNumber().
				trackNumber %= 1000;
			} catch (Exception e){
				trackNumber = 0;
			}
			
			return trackNumber;
		}
		
		public int getDiscNumber(String filePath) {
			int discNumber = 0;
			HashMap<String,Object> tags = get(filePath);
			try {
				discNumber = Integer.parseInt((String)tags.get(MediaTagReader.TAG_TRACK_NUMBER));
				discNumber /= 1000;
			} catch (Exception e){
				discNumber = 0;
			}
			
			return discNumber;
		}
		
		public int getDuration(String filePath) {
			int duration = 0;
			HashMap<String,Object> tags = get(filePath);
			try {
				duration = Integer.parseInt((String)tags.get(MediaTagReader.TAG_DURATION));
			} catch (Exception e){
				duration = 0;
			}
			
			return duration;
		}
		
		public boolean hasResultsForPath(String filePath) {
			return get(filePath) != null;
		}
		
		public Bitmap getAlbumArt(String filePath) {
			Bitmap picture = null;
			try {
				picture = (Bitmap)get(filePath).get(MediaTagReader.TAG_ALBUM_ART);
			} catch (Exception e) {
				picture = null;
			}
			return picture;
		}
	}

}
