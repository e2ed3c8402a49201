/*
 * Adds a list of chosen files to an audiobook one file at a time, storing each playable file as an
 * audio-file row plus a chapter row in the database. Control loops through startFileScan,
 * scanNextFile, the MediaTagReader callback, continueScanNextFile and finishAddingSelectedFile,
 * then back to scanNextFile, until the list runs out or is cancelled. The loop pauses when a
 * screen must collect input for a new book or a chapter name, and onStart resumes it when started
 * again with a chapter heading in its extras. Progress lives in the static sState so it outlives
 * each call, and the static instance lets the tag callback reach the running service. A use count
 * ties the analytics session and stopSelf to outstanding work, while a partial wake lock and a
 * foreground notification keep scanning alive.
 */
package com.peldara.player;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import com.peldara.bookplayerpro.R;
import com.flurry.android.FlurryAgent;

import java.io.File;
import java.lang.reflect.Method;

public class AddAudioFilesService extends Service {
	
	private final static String TAG = "AddAudioFilesService";
	
	/**
	 * The same id is passed to startForeground and to NotificationManager notify and cancel, so
	 * both foreground paths show and remove the same notification.
	 */
	private final static int LOADING_NOTIFICATION_ID = 6738;
	
	/**
	 * Used when the book has no chapters yet; later headings are derived from it by incrementing
	 * the trailing number, so "Part 1" is followed by "Part 2".
	 */
	private final static String DEFAULT_FIRST_CHAPTER_HEADING = "Part 1";
	
	private NotificationManager mNotificationManager = null;
	private Notification mNotification = null;

    /**
     * Only one foreground mechanism is used: the startForeground and stopForeground pair when both
     * resolve, otherwise setForeground plus manual notify and cancel.
     */
    private Method mSetForeground = null;
    private Method mStartForeground = null;
    private Method mStopForeground = null;
    /**
     * Tracks whether the notification is showing, so turnOffForeground does nothing when it is not
     * and setForeground(true) is not repeated.
     */
    private boolean mNotificationIsActive = false;
	/**
	 * These parameter lists must match the framework methods exactly, or the getMethod lookups in
	 * onCreate fail.
	 */
	private static final Class<?>[] mSetForegroundSignature = new Class<?>[] { boolean.class };
	private static final Class<?>[] mStartForegroundSignature = new Class<?>[] { int.class, Notification.class };
	private static final Class<?>[] mStopForegroundSignature = new Class<?>[] { boolean.class };
	
	/**
	 * Records which screen is waiting for the user, so tapping the notification reopens that
	 * screen; the first value also serves as the PendingIntent request code.
	 */
	private static final int SHOW_PROGRESS_ACTIVITY = 1;
	private static final int ADD_BOOK_ACTIVITY = 2;
	private static final int ADD_CHAPTER_ACTIVITY = 3;
	
	private int mCurrentActivityState = SHOW_PROGRESS_ACTIVITY;
	
	/**
	 * Guards acquire and release so the wake lock is taken at most once and released only when
	 * held.
	 */
	private boolean mHoldingCpuWakeLock = false;
	private PowerManager.WakeLock mCpuWakeLock = null;
	
	/**
	 * One count is taken in onCreate, one during each onStart and one while a scan runs. Example:
	 * onCreate 1, onStart 2, startFileScan 3, end of onStart 2, then when the list is exhausted
	 * scanNextFile and stopFileScan bring it to 0.
	 */
	private volatile int mUseCount = 0;
	
	/**
	 * Set only when onStart first loads the file path list and cleared in onDestroy, so tag
	 * results that arrive after destruction find null and are dropped.
	 */
	private static AddAudioFilesService sAddAudioFilesService = null;
	
	private static AddAudioFilesState sState = null;
	
	private MediaTagReader mMediaTagReader = null;
	
	/**
	 * Tag values equal to this marker are treated as absent and never copied into extras or
	 * chapter titles.
	 */
	private static final String ID3_UNKNOWN = "<unknown>";
	
	/**
	 * Working values for the file being processed; onStart reads them again when it resumes after
	 * a chapter or book screen returns.
	 */
	private File mFile = null;
	private String mFilePath = null;
	private String mFileName = null;
	/**
	 * Position of the file among the book's audio files, computed as the current row count plus
	 * one.
	 */
	private int mSequence = 0;
	private int mDuration = 0;
	
	private MediaTagReader.MediaTagReaderResult mMediaTagReaderResult = null;
	
	/**
	 * Heading for the next chapter to be created; null means it must be derived from the book's
	 * last stored chapter.
	 */
	private String mNextChapterHeading = null;
	
	public static AddAudioFilesService getAddAudioFilesService() {
		return sAddAudioFilesService;
	}
	
	public static AddAudioFilesState getState() {
		return sState;
	}
	
	@Override
	public void onCreate() {
		try {
			super.onCreate();
			
		    if (BuildOptions.isDebugBuild()) {
		        Log.d(TAG, "onCreate");
		    }
			
			Db.openDatabase(getApplication());
			
			// A fresh state is made for each service instance and dropped in onDestroy; its own
			// use count is incremented here and decremented there.
			sState = new AddAudioFilesState();
			sState.incrementUseCount();
			
			// This count is released only by the extra decrement in scanNextFile when the list is
			// exhausted, which keeps the service alive while it waits for user input.
			incrementServiceUseCount();
			
			mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
	        mNotification = new Notification();
	        mNotification.when = System.currentTimeMillis();
	        mNotification.icon = R.drawable.status_loading_from_sd_card;
	        mNotification.flags |= Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR | Notification.FLAG_FOREGROUND_SERVICE;
	        
	        try {
	            // If either method is missing, both are cleared so the two are always used as a
	            // pair.
	            mStartForeground = getClass().getMethod("startForeground", mStartForegroundSignature);
	            mStopForeground = getClass().getMethod("stopForeground", mStopForegroundSignature);
	        } catch (NoSuchMethodException e) {
	            mStartForeground = mStopForeground = null;
	        }
	        
            if (mStartForeground == null) {
                try {
                    mSetForeground = getClass().getMethod("setForeground", mSetForegroundSignature);
                } catch (NoSuchMethodException e) {
                    // This is caught by the surrounding handler and reported through Trap, which
                    // leaves the wake lock and tag reader uncreated.
                    throw new IllegalStateException("OS doesn't have Service.startForeground OR Service.setForeground!");
                }
            } else {
            	mSetForeground = null;
            }
	        
	        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
			// A partial wake lock keeps the CPU running while files are read with the screen off.
			mCpuWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Ambling BookPlayer Loading Audio Files");
			
			mMediaTagReader = new MediaTagReader(this, new MediaTagReader.CallbackInterface() {
				public void mediaTagReaderCallback(MediaTagReader.MediaTagReaderResult result) {
					// The static instance is looked up on each result instead of captured, so a
					// callback after onDestroy cannot reach a torn-down service.
					AddAudioFilesService service = AddAudioFilesService.getAddAudioFilesService();
					if (service != null) {
						service.continueScanNextFile(result);
					}
				}
			}, null);
											
		} catch (Exception e) {
			Trap.display(153, e);
		}
	}
	
	@Override
	public void onDestroy() {
        try {
            super.onDestroy();

            if (BuildOptions.isDebugBuild()) {
                Log.d(TAG, "onDestroy");
            }
            
            // Releasing the tag reader first stops further callbacks before the fields they use
            // are cleared.
            if (mMediaTagReader != null) {
            	mMediaTagReader.release();
            	mMediaTagReader = null;
            }
            
            // This must run before the reflected methods are nulled, because turnOffForeground
            // invokes them.
            clearLoadingNotificationIcon();
                        	                
            mNotificationManager = null;
            mNotification = null;
            mSetForeground = null;
            mStartForeground = null;
            mStopForeground = null;
            
            mFile = null;
            mFilePath = null;
            mFileName = null;
            
            mNextChapterHeading = null;
            
            Db.closeDatabase();
            
			releaseCpuWakeLock();
			mCpuWakeLock = null;
			
			sAddAudioFilesService = null;
			
			if (sState != null) {
				sState.decrementUseCount();
				sState = null;
			}
							
        } catch (Exception e) {
            Trap.display(154, e);
        }
    }	
	
	@Override
	public void onStart(Intent intent, int startId) {
		try {
			super.onStart(intent, startId);
			
			// A null intent carries no work, so the service stops at once.
			if (intent == null) {
			    if (BuildOptions.isDebugBuild()) {
			        Log.e(TAG, "onStart called with no intent");
			    }
				stopSelf();
				return;
			}
			
			mCurrentActivityState = SHOW_PROGRESS_ACTIVITY;
			
			// -1 means no book exists yet, which makes the first audio file open the new-book
			// screen.
			long bookId = intent.getLongExtra("book_id", -1);
			
			boolean chapterFillModeIsUnknown = false;
			
			if (bookId != -1) {
				// A different book id marks the start of a book, so a returned chapter heading is
				// only advanced below and no rows are created for it here.
				if (bookId != sState.getBookId()) {
					sState.setBookId(bookId);
					
					chapterFillModeIsUnknown = true;
				
					// A cover already stored for the book is recorded first, so an image found
					// before the book existed is applied only when none is stored.
					if (!sState.getHasBookCoverImage()) {
						String fileName = BookDb.getBookCoverImageFileName(bookId);
						if (fileName != null) {
							sState.setHasBookCoverImage();
						}					
					}
					
					if (!sState.getHasBookCoverImage()) {
						String absoluteFilePath = sState.getPendingBookCoverImage();
						if (absoluteFilePath != null) {
							setBookCoverImage(absoluteFilePath);
							sState.setPendingBookCoverImage(null);
						}
					}
				}
			}
			
			// The path list is loaded only once per state; later starts reuse it and resume from
			// the current file index.
			if (sState.getFilePathList() == null) {
				sState.setFilePathList(AddAudioFiles.getFilePathList());
				
				if (sState.getFilePathList() == null) {
				    if (BuildOptions.isDebugBuild()) {
				        Log.e(TAG, "onStart called with no file path list");
				    }
	        		stopSelf();
					return;
				}		
				
				sAddAudioFilesService = this;
			}
			
			if (BuildOptions.isDebugBuild()) {
			    Log.d(TAG, "onStart begin processing");
			}
			
			Intent addFilesActivityIntent = new Intent(this, AddAudioFilesProgress.class);
			addFilesActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(addFilesActivityIntent);
			
    		// The count brackets the whole of onStart so a finished state cannot stop the service
    		// partway; the decrement at the end may call stopSelf.
    		incrementServiceUseCount();    		
    		
    		Bundle extras = intent.getExtras();
    		if (extras != null) {
    			String chapterHeading = extras.getString("chapter_heading");
    			// A chapter heading in the extras means a screen has returned for the file last
    			// scanned, whose file, name and tag result are still held in the fields.
    			if (chapterHeading != null) {
    				    				
    				mNextChapterHeading = chapterHeading;
    				
    				mDuration = extras.getInt("duration");
    				
    				if (chapterFillModeIsUnknown) {
    					getNextChapterHeading();
    				} else {
    					// The fill mode chooses the title for that pending file: the title typed
    					// by the user, none, the file name, or the song tag when it is known.
    					if (sState.getFillMode() == Preferences.FILL_MODE_MANUAL) {
    						addAudioFileAndChapter(extras.getString("chapter_title"));    						
    					} else if (sState.getFillMode() == Preferences.FILL_MODE_AUTO_BLANK_TITLE) {
    						addAudioFileAndChapter(null);
    					} else if (sState.getFillMode() == Preferences.FILL_MODE_AUTO_FILE_NAME) {
    							addAudioFileAndChapter(mFileName);
    					} else if (sState.getFillMode() == Preferences.FILL_MODE_AUTO_ID3_TAG) {
    						String id3Title = mMediaTagReaderResult.getSongTitle(mFilePath);
    						if (id3Title.equals(ID3_UNKNOWN)) {
    							addAudioFileAndChapter(null);
    						} else {
    							addAudioFileAndChapter(id3Title);
    						}
    					}
    				}
    			}    					
    		}
    		
    		// Resumes with the next file after the one just handled.
    		startFileScan();
    		
    		if (BuildOptions.isDebugBuild()) {
                Log.d(TAG, "onStart end processing");
            }
    		
    		decrementServiceUseCount();
    		
		} catch (Exception e) {
			Trap.display(155, e);
		}

	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onRebind(Intent intent) {
		super.onRebind(intent);
	}
	
	/**
	 * Returns the stored heading without deriving it, unlike getNextChapterHeading, which advances
	 * it.
	 */
	public String getNextChapterHeading2() {
		return mNextChapterHeading;
	}
	
	public void setNextChapterHeading(String nextChapterHeading) {
		mNextChapterHeading = nextChapterHeading;
	}
	
	/**
	 * Moves the index forward past ".nomedia" marker files. Example: three paths at index 1 moves
	 * to index 2, and if that is ".nomedia" the loop ends at 3 < 3 being false, so the state is
	 * marked finished and false is returned.
	 */
	private boolean advanceToNextFile() {
		
		boolean result = false;
		
		while (sState.getCurrentFileIndex() + 1 < sState.getTotalFileCount()) {
			
			sState.incrementCurrentFileIndex();
			mFile = new File((String) sState.getFilePathList().get(sState.getCurrentFileIndex()));
			mFilePath = mFile.getAbsolutePath();
			mFileName = mFile.getName();
			
			if (!mFileName.equals(".nomedia")) {
				result = true;
				break;
			}
			
		}	
		
		if (!result) {
			sState.setFinished();
		}
		
		return result;
	}
	
	/**
	 * The notification is shown before the first file is requested; each scan is asynchronous, so
	 * this returns before any file is processed.
	 */
	private void startFileScan() {
		getCpuWakeLock();
		incrementServiceUseCount();
		displayLoadingNotificationIcon();
		scanNextFile();
	}
	
	/**
	 * Releases the count taken in startFileScan; the service stops only when the state is finished
	 * and the count reaches zero.
	 */
	private void stopFileScan() {
		decrementServiceUseCount();
		releaseCpuWakeLock();		
	}
		
	private void scanNextFile() {
		// Cancellation is checked before each file, so a cancel takes effect at the next file
		// boundary.
		if ((!sState.isCancelled()) && advanceToNextFile()) {
			String[] filePaths = new String[1];
			filePaths[0] = mFilePath;
			if (!mMediaTagReader.scanFiles(filePaths, false)) {
				Trace.log2(TAG, "scanNextFile mMediaTagReader failed");
				stopFileScan();
			}
		} else {
			// This extra decrement releases the count taken in onCreate, so the final stopFileScan
			// can bring the count to zero and stop the service.
			decrementServiceUseCount();
			sState.setFinished();
			stopFileScan();
		}
	}
	
	private void continueScanNextFile(MediaTagReader.MediaTagReaderResult result) {
		
		// Kept so onStart can read the song title of this file after a chapter screen returns.
		mMediaTagReaderResult = result;
		
		if (!BuildOptions.supportAbFileExtension()) {
			String extension = Utility.getFileExtension(mFilePath);
			if (extension.equalsIgnoreCase("ab")) {
				mFile = Utility.removeAudioBookFileNameExtension(mFile);
				mFilePath = mFile.getAbsolutePath();
				mFileName = mFile.getName();
			}
		}		

		// A zero duration means the file has no playable audio.
		mDuration = result.getDuration(mFilePath);
		
		Trace.log2(TAG, "continueScanNextFile mDuration is " + mDuration);
		
		boolean isImageFile = recordErrorIfFileTypeIsNotSupported();
		
		// An unplayable file is skipped when it is an image or the preference allows continuing
		// after errors. Otherwise scanning continues only while finishAddingSelectedFile returns
		// true, and pauses when it has opened a screen for user input.
		if ((mDuration == 0) && (isImageFile || Preferences.continueLoadingFilesAfterAnError())) {
			scanNextFile();
		} else if (finishAddingSelectedFile()) {
			scanNextFile();
		} else {				
			stopFileScan();
		}
	}
	
	// Returns true only when the file is an image, which may become the book cover
	private boolean recordErrorIfFileTypeIsNotSupported() {
		boolean isImage = false;
		try {
			if (BuildOptions.isDebugBuild()) {
				Log.d(TAG, "recordErrorIfFileTypeIsNotSupported calling getFileExtension for " + mFileName);
			}
			String extension = Utility.getFileExtension(mFileName);
			if (mDuration == 0) {
				if (!mFile.isDirectory() && mFile.exists()) {
					// With inJustDecodeBounds only the dimensions are read, and a positive width
					// and height identify the file as an image.
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inJustDecodeBounds = true;
					BitmapFactory.decodeFile(mFilePath, options);
					if (options.outWidth > 0 && options.outHeight > 0) {
						// Only the first image found becomes the cover.
						if (!sState.getHasBookCoverImage()) {
							setBookCoverImage(mFilePath);
						}
						isImage = true;
					} else {
						sState.addFileToErrorList();
					}
				} else {
					sState.addFileToErrorList();
				}
			} else if (extension.equals("m4b")) {
				sState.addFileToErrorList();
				mDuration = 0;
			}
		} catch (Exception e) {
			Trap.display(479, e);
		}
		return isImage;
	}
	
	private void setBookCoverImage(String absoluteFilePath) {
		// Without a book only the first image path is held as pending; onStart applies it once a
		// book id arrives. The cover flag is set only when the database update succeeds.
		if (sState.getBookId() != -1) {
			boolean sqliteOK = BookDb.updateBookCoverImageFileName(sState.getBookId(), absoluteFilePath);
			if (sqliteOK) {
				sState.setHasBookCoverImage();
			}
		} else if (sState.getPendingBookCoverImage() == null) {
			sState.setPendingBookCoverImage(absoluteFilePath);
		}		
	}
	    
    private boolean finishAddingSelectedFile() {
		
		boolean result = false;
		
		try {
								
			// The extension is stripped so the name can serve as a title or chapter title.
			mFileName = Utility.removeFileExtension(mFileName);
			
			// With no book yet, the new-book screen receives the file details and known tags, and
			// false is returned so scanning pauses until onStart runs again.
			if (sState.getBookId() == -1) {
				mCurrentActivityState = ADD_BOOK_ACTIVITY;
				
				Intent newAudiofilesActivity = new Intent(this, AddNewLocalBook.class);
	    		newAudiofilesActivity.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
	    		
	    		String parentDirectoryName = mFile.getParentFile().getName();
	    		
	    		Bundle extras = new Bundle();
	    		extras.putString("file_name", mFileName);
	    		extras.putString("parent_directory_name", parentDirectoryName);
	    		extras.putString("file_path", mFilePath);
	    		extras.putLong("file_size", mFile.length());
	    		extras.putLong("duration", mDuration);
	    		
	    		String id3String = mMediaTagReaderResult.getAlbumTitle(mFilePath);
	    		if (!id3String.equals(ID3_UNKNOWN)) {
	    			extras.putString("book_title", id3String);
	    		}
	    		
	    		id3String = mMediaTagReaderResult.getArtistName(mFilePath);
	    		if (!id3String.equals(ID3_UNKNOWN)) {
	    			// The artist tag fills both the author and the narrator fields.
	    			extras.putString("author_name", id3String);
	    			extras.putString("narrator_name", id3String);
	    		}
	    		
	    		id3String = mMediaTagReaderResult.getSongTitle(mFilePath);
	    		if (!id3String.equals(ID3_UNKNOWN)) {
	    			extras.putString("chapter_title", id3String);
	    		}
	    		
	    		Trace.log2(TAG, "finishAddingSelectedFile adding new book");
	    		
	    		newAudiofilesActivity.putExtras(extras);
	    		
	    		startActivity(newAudiofilesActivity);
	    												
			} else {										
				Cursor cursor = AudioFileDb.getAudioFiles(sState.getBookId());
				// Example: a book with four audio rows gives this file sequence 5.
				mSequence = cursor.getCount() + 1;
				cursor.close();				
				
				switch (sState.getFillMode()) {
				
				case Preferences.FILL_MODE_MANUAL:
					// The heading is derived first so the chapter screen is offered a suggested
					// heading.
					if (mNextChapterHeading == null) {
						getNextChapterHeading();
					}
					
					mCurrentActivityState = ADD_CHAPTER_ACTIVITY;
			        
					Intent newChapterActivity = new Intent(this, EditChapterName.class);
		    		newChapterActivity.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		    		
		    		Bundle extras = new Bundle();
		    		extras.putString("chapter_heading", mNextChapterHeading);
		    		extras.putInt("sequence", mSequence);
		    		extras.putInt("duration", mDuration);
		    		extras.putString("file_name", mFileName);
		    		extras.putString("file_path", mFilePath);
		    		
		    		String id3String = mMediaTagReaderResult.getAlbumTitle(mFilePath);
		    		if (!id3String.equals(ID3_UNKNOWN)) {
		    			extras.putString("book_title", id3String);
		    		}
		    		
		    		id3String = mMediaTagReaderResult.getArtistName(mFilePath);
		    		if (!id3String.equals(ID3_UNKNOWN)) {
		    			extras.putString("author_name", id3String);
		    			extras.putString("narrator_name", id3String);
		    		}
		    		
		    		id3String = mMediaTagReaderResult.getSongTitle(mFilePath);
		    		if (!id3String.equals(ID3_UNKNOWN)) {
		    			extras.putString("chapter_title", id3String);
		    		}
		    		
		    		Trace.log2(TAG, "finishAddingSelectedFile adding another chapter MANUAL");
		    		
		    		newChapterActivity.putExtras(extras);
		    		
		    		// result stays false, so scanning pauses until the chapter screen returns
		    		// through onStart.
		    		startActivity(newChapterActivity);
					break;
				
				case Preferences.FILL_MODE_AUTO_BLANK_TITLE:
					addAudioFileAndChapter(null);
					result = true;
					Trace.log2(TAG, "finishAddingSelectedFile adding another chapter AUTO_BLANK");
					break;
				case Preferences.FILL_MODE_AUTO_FILE_NAME:
					addAudioFileAndChapter(mFileName);
					result = true;
					Trace.log2(TAG, "finishAddingSelectedFile adding another chapter AUTO_FILE_NAME");
					break;
				case Preferences.FILL_MODE_AUTO_ID3_TAG:
					String id3Tag = mMediaTagReaderResult.getSongTitle(mFilePath);
					if (id3Tag.equals(ID3_UNKNOWN)) {
						addAudioFileAndChapter(null);
					} else {
						addAudioFileAndChapter(id3Tag);
					}
					result = true;
					Trace.log2(TAG, "finishAddingSelectedFile adding another chapter AUTO_ID3_TAG");
					break;
				
				default:
					Trace.log2(TAG, "finishAddingSelectedFile had an error");
					// For an unknown fill mode, whether scanning goes on depends only on the
					// continue-after-error preference.
					result = Preferences.continueLoadingFilesAfterAnError();
					break;
				
				}
				
			}
			
		} catch (Exception e) {
			Trap.display(347, e);
			result = Preferences.continueLoadingFilesAfterAnError();
		}

		return result;
		
	}
    
    private void addAudioFileAndChapter(String chapterTitle) {
		try {
			// Renaming happens before the insert so the stored path matches the file's name on
			// disk.
			if (BuildOptions.supportAbFileExtension()) {
				if (Preferences.renameAudioFilesToHaveAudiobookExtension()) {
					mFile = Utility.addAudioBookFileNameExtension(mFile);
					mFilePath = mFile.getAbsolutePath();
					mFileName = mFile.getName();
				}
			} else {
				String extension = Utility.getFileExtension(mFilePath);
				if (extension.equalsIgnoreCase("ab")) {
					mFile = Utility.removeAudioBookFileNameExtension(mFile);
					mFilePath = mFile.getAbsolutePath();
					mFileName = mFile.getName();
				}
			}

			
			long fileSize = mFile.length();
			long bookId = sState.getBookId();
			AudioFileDb.createAudio(bookId, "", mFilePath, fileSize, mSequence, mDuration);
			BookDb.updateNumberOfAudioFiles(bookId, mSequence);
			
			Cursor cursor = ChapterDb.getChapters(bookId);
			// Chapter numbering is taken from the chapter rows, separate from the audio-file
			// sequence.
			int chapterSequence = cursor.getCount() + 1;
			cursor.close();
						
			if (mNextChapterHeading == null) {
				getNextChapterHeading();
			}
			
			ChapterDb.createChapter(bookId, mNextChapterHeading, chapterTitle, chapterSequence, mDuration);
			BookDb.updateNumberOfChapters(bookId, chapterSequence);
						
			// Advancing the heading after each insert means the next file gets the following
			// heading, for example "Part 2" after "Part 1".
			getNextChapterHeading();
									
		} catch (Exception e) {
			Trap.display(358, e);
		}
	}
	
	/**
	 * Increments the trailing number of the current heading, or of the last stored chapter's
	 * heading when none is held. Examples: no chapters gives "Part 1", "Part 3" gives "Part 4",
	 * "Intro" gives "Intro 1", and "Part A" gives "Part A 1".
	 */
	public void getNextChapterHeading() {
		try {
			String tempHeading = mNextChapterHeading;
			
			if (tempHeading == null) {				
			
		    	Cursor cursor = ChapterDb.getChapters(sState.getBookId());
		    	
		    	cursor.moveToLast();    	
		    	// On an empty cursor isAfterLast is true, so the heading stays null and the
		    	// default is used.
		    	if (!cursor.isAfterLast()) {
		    		tempHeading = cursor.getString(cursor.getColumnIndex("chapter_heading"));
		    	}
		    	
		    	cursor.close();
		    	
			}
			
	    	if (tempHeading == null) {
	    		tempHeading = DEFAULT_FIRST_CHAPTER_HEADING;
	    	} else {
	    		int index = tempHeading.lastIndexOf(" ");
	    		
	    		if (index != -1) {
	    		
	    			String tempString = tempHeading.substring(index).trim();
	    			String headingPrefix = tempHeading.substring(0, index) + " ";
	    			
	    			try {
						int chapterNumber = Integer.parseInt(tempString);
						chapterNumber++;
						tempHeading = headingPrefix + chapterNumber;
					} catch (Exception e) {
						tempHeading = tempHeading + " 1";
					}
	    			
	    		} else {
	    			tempHeading = tempHeading + " 1";
	    		}
	    	}
	    	
	    	mNextChapterHeading = tempHeading;
		} catch (Exception e) {
			Trap.display(364, e);
			mNextChapterHeading = DEFAULT_FIRST_CHAPTER_HEADING;
		}
	}
	
	private void displayLoadingNotificationIcon() {
		try {
							
			Intent activityIntent;
			// The notification opens whichever screen is waiting, with the progress screen as the
			// fallback.
			switch (mCurrentActivityState) {
			case SHOW_PROGRESS_ACTIVITY:
				activityIntent = new Intent(this, AddAudioFilesProgress.class);
				break;
			case ADD_BOOK_ACTIVITY:
				activityIntent = new Intent(this, AddNewLocalBook.class);
				break;
			case ADD_CHAPTER_ACTIVITY:
				activityIntent = new Intent(this, EditChapterName.class);
				break;
			default:
				activityIntent = new Intent(this, AddAudioFilesProgress.class);
    			break;
			}
			
            activityIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
    		PendingIntent contentIntent = PendingIntent.getActivity(this, SHOW_PROGRESS_ACTIVITY, activityIntent, 0);
            			
			String newTicker = "Loading audiobook files";			
			mNotification.setLatestEventInfo(this, "Loading audiobook files", "Reading audio file information from the SD Card", contentIntent);
			mNotification.tickerText = newTicker;
			
			turnOnForeground();
			
		} catch (Exception e) {
			Trap.display(774, e);
		}
	}
	
	private void clearLoadingNotificationIcon() {
		try {
			turnOffForeground();
		} catch (Exception e) {
			Trap.display(863, e);
		}
	}
	
	private void turnOnForeground() {
		try {
            // startForeground is called on every update so the newer notification text is shown;
            // the legacy path calls setForeground(true) once and then posts the notification
            // itself.
            if (mStartForeground != null) {
                Object[] args = new Object[2];
                args[0] = Integer.valueOf(LOADING_NOTIFICATION_ID);
                args[1] = mNotification;
                mStartForeground.invoke(this, args);
            } else {
            	if (!mNotificationIsActive) {
            		Object[] args = new Object[1];
            		args[0] = Boolean.valueOf(true);
            		mSetForeground.invoke(this, args);
            	}
            	mNotificationManager.notify(LOADING_NOTIFICATION_ID, mNotification);
            }
            mNotificationIsActive = true;
		} catch (Exception e) {
			Trap.display(775, e);
		}
	}
	
	private void turnOffForeground() {
		try {
	        if (mNotificationIsActive) {
                // stopForeground(true) also removes the notification, while the legacy path must
                // cancel it explicitly before leaving the foreground.
                if (mStopForeground != null) {
                    Object[] args = new Object[1];
                    args[0] = Boolean.valueOf(true);
                    mStopForeground.invoke(this, args);
                } else {
                	mNotificationManager.cancel(LOADING_NOTIFICATION_ID);
                	Object[] args = new Object[1];
                	args[0] = Boolean.valueOf(false);
                	mSetForeground.invoke(this, args);
                }
                mNotificationIsActive = false;
	        }
		} catch (Exception e) {
			Trap.display(776, e);
		}
	}
	
	private void getCpuWakeLock() {
		try {
			if (!mHoldingCpuWakeLock) {
				if (BuildOptions.isDebugBuild()) {
					Log.i(TAG, "getCpuWakeLock");
				}
				// The flag keeps acquire and release paired one to one across repeated scans.
				mHoldingCpuWakeLock = true;
				mCpuWakeLock.acquire();
			}
		} catch (Exception e) {
			if (Utility.isAndroid_1_5()) {
				PermissionProblem.display(this);
			} else {
				Trap.display(849, e);
			}
		}
	}
	
	private void releaseCpuWakeLock() {
		try {
			if (mHoldingCpuWakeLock) {
				if (BuildOptions.isDebugBuild()) {
					Log.i(TAG, "releaseCpuWakeLock");
				}			
				mHoldingCpuWakeLock = false;
				mCpuWakeLock.release();
			}
		} catch (Exception e) {
			Trap.display(851, e);
		}
	}
	
    private void incrementServiceUseCount() {
        try {
            mUseCount++;
            // The analytics session starts only when the first use is counted.
            if (mUseCount == 1) {
            	FlurryAgent.onStartSession(this, BuildOptions.getFlurryApiKey());
            }
        } catch (Exception e) {
            Trap.display(853, e);
        }
    }    	
    
    private void decrementServiceUseCount() {
        try {
            mUseCount--;
            if (mUseCount < 1) {            	
            	FlurryAgent.onEndSession(this);
            	
            	// When the count drops below one, the service stops only if scanning is finished,
            	// so a pause for user input keeps it running.
            	if (sState.isFinished()) {
            		stopSelf();
            	}
            }
        } catch (Exception e) {
            Trap.display(854, e);
        }
    } 


}
