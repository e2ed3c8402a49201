package com.peldara.player;

import android.database.Cursor;
import android.text.format.Time;
import android.util.Log;

import java.io.File;

public class BookInfo {
	private static final String TAG = "BookInfo";
	private BookPlayer mBookPlayer;
	private long mBookId = -1;
	private String mBookUuid = null;
	private String mBookImageFileName = null;
	private String mBookTitle = null;
	private String mAuthor = null;
	private String mNarrator = null;
	private int mBookDuration;
	private int mNumberOfAudioFiles;
	private int mNumberOfChapters;
	private String mBookDescriptionUrl = null;
	// mBookWasLoadedFromSdCard is true if it was loaded from an SD card. 
	private boolean mBookWasLoadedFromSdCard = false;
	
	// Audio file data
	private String[] mAudioFileNames = null;
	private long[] mAudioFileSizes = null;
	private int[] mAudioFileDurations = null;
	private int[] mAudioFileStartBookPositions = null;
	private int[] mAudioFileEndBookPositions = null;
	
	// Chapter data
	private String[] mChapterNames = null;
	private String[] mChapterHeadings = null;
	private String[] mChapterTitles = null;
	private int[] mChapterDurations = null;
	private int[] mChapterStartBookPositions = null;
	private int[] mChapterEndBookPositions = null;
	private long[] mChapterIds = null;
	
	// Series name string.  If the book is in a series, this is formatted as:
	// 'series_name', or as:
	// 'series_name' #series_sequence
	private String mSeriesName = null;
	
	// Constructor
	public BookInfo(BookPlayer bookplayer) {
		try {
    		mBookPlayer = bookplayer;
    		Db.openDatabase(mBookPlayer.getApplication());
    	} catch (Exception e) {
    		Trap.display(198, e);
    	}
	}
	
	// Closes the database and drops the loaded book data.
	public void release(){
		try {
			Db.closeDatabase();
			mBookUuid = null;
			mBookImageFileName = null;
			mBookTitle = null;
			mAuthor = null;
			mNarrator = null;

			// Audio file data
			mAudioFileNames = null;
			mAudioFileSizes = null;
			mAudioFileDurations = null;
			mAudioFileStartBookPositions = null;
			mAudioFileEndBookPositions = null;
			
			// Chapter data
			mChapterNames = null;
			mChapterHeadings = null;
			mChapterTitles = null;
			mChapterDurations = null;
			mChapterStartBookPositions = null;
			mChapterEndBookPositions = null;
		} catch(Exception ex) {
			Trap.display(199, ex);
		}
	}
	
	// Completely loads a new book from the database and prepares it for playing.
	// Returns true if it was able to load the book.
	public boolean loadNewBook(long bookId) {
		Cursor bookCursor = null;
		Cursor audioFileCursor = null;
		int index = 0;
		int startPosition = 0;
		boolean haveAddedNoMediaFile = false;
		long audioFileId = -1;
		File audioFile;
		String fileExtension = "";

		try {
			Trace.logGeneral(TAG, "loadNewBook " + bookId);
	
			// Unload previous book, if any.
			unloadBook();
			
			// Load book info
			bookCursor = BookDb.getBookInfoForPlayer(bookId);
			// Exactly one book row is required. Otherwise nothing is loaded, because unloadBook
			// already ran.
			if (bookCursor.getCount() != 1) {
				bookCursor.close();
				return false;
			}
			// mBookId is set before any array is filled, so that bookIsDamaged, which calls
			// unloadBook, treats this partial load as loaded and clears it.
			mBookId = bookId;
			mBookUuid = bookCursor.getString(bookCursor.getColumnIndex("uuid"));
			mBookImageFileName = bookCursor.getString(
					bookCursor.getColumnIndex("image_local_file_name"));
			mBookTitle = bookCursor.getString(bookCursor.getColumnIndex("book_name"));
			if (BuildOptions.isDebugBuild()) {
				Log.d(TAG, "Title: " + mBookTitle);
			}
			long seriesId = bookCursor.getLong(bookCursor.getColumnIndex("series_id"));
			// A series_id of -1 means no series. Series "Foo" with sequence 3 gives 'Foo' #3. A
			// sequence of 0 or less gives just 'Foo'.
			if (seriesId != -1) {
				mSeriesName = '\'' + SeriesDb.getSeriesName(seriesId) + '\'';
				int seriesSequence = bookCursor.getInt(bookCursor.getColumnIndex("series_sequence"));
				if (seriesSequence > 0) {
					mSeriesName += " #" + seriesSequence;
				}
				if (BuildOptions.isDebugBuild()) {
					Log.d(TAG, "Series: " + mSeriesName);
				}
			}
			mAuthor = bookCursor.getString(bookCursor.getColumnIndex("author_name"));
			if (BuildOptions.isDebugBuild()) {
				Log.d(TAG, "Author: " + mAuthor);
			}
			mNarrator = bookCursor.getString(bookCursor.getColumnIndex("narrator_name"));
			if (BuildOptions.isDebugBuild()) {
				Log.d(TAG, "Narrator: " + mNarrator);
			}
			mBookDuration = bookCursor.getInt(bookCursor.getColumnIndex("duration"));
			if (BuildOptions.isDebugBuild()) {
				Log.d(TAG, "Duration: " + mBookDuration);
			}
			mNumberOfAudioFiles = bookCursor.getInt(bookCursor.getColumnIndex("number_of_audio_files"));
			if (BuildOptions.isDebugBuild()) {
				Log.d(TAG, "Number of audio files: " + mNumberOfAudioFiles);
			}
			mNumberOfChapters = bookCursor.getInt(bookCursor.getColumnIndex("number_of_chapters"));
			if (BuildOptions.isDebugBuild()) {
				Log.d(TAG, "Number of chapters: " + mNumberOfChapters);
			}
			mBookDescriptionUrl = bookCursor.getString(bookCursor.getColumnIndex("xml_url"));
			if (BuildOptions.isDebugBuild()) {
				Log.d(TAG, "Book Description URL: " + mBookDescriptionUrl);
			}
			// If there is an http book description URL, then the book 
			// was NOT loaded from an SD card.  Otherwise, it WAS loaded 
			// from an SD card.
			mBookWasLoadedFromSdCard = true;
			if ((mBookDescriptionUrl != null) && (!mBookDescriptionUrl.equals(""))) {
				if (mBookDescriptionUrl.startsWith("http://")) {
					mBookWasLoadedFromSdCard = false;
				}
			}
			bookCursor.close();
			
			// Retrieve all audio file info into arrays
			mAudioFileNames = new String[mNumberOfAudioFiles];
			mAudioFileSizes = new long[mNumberOfAudioFiles];
			mAudioFileDurations = new int[mNumberOfAudioFiles];
			mAudioFileStartBookPositions = new int[mNumberOfAudioFiles];
			mAudioFileEndBookPositions = new int[mNumberOfAudioFiles];
			audioFileCursor = AudioFileDb.getAudioFiles(bookId);
			// The count check only runs in debug builds. In other builds, a cursor with fewer rows
			// makes a read in the loop throw, which lands in the catch below.
			if (BuildOptions.isDebugBuild() && (audioFileCursor.getCount() != mNumberOfAudioFiles)) {
				Log.e(TAG, "loadNewBook found book audio file count " + mNumberOfAudioFiles
						+ " does not match actual audio file count " + audioFileCursor.getCount());
				audioFileCursor.close();
				bookIsDamaged();
				return false;
			}
			// The reads rely on the cursor already sitting on its first row. moveToNext at the end
			// of each pass advances it.
			for (index = 0; index < mNumberOfAudioFiles; index++) {
				if (BuildOptions.isDebugBuild()) {
					Log.d(TAG, "Audio File[" + index + "]");
				}
				
				mAudioFileNames[index] = audioFileCursor.getString(
						audioFileCursor.getColumnIndex("local_name"));
				if (BuildOptions.isDebugBuild()) {
					Log.d(TAG, "loadNewBook calling getFileExtension for " + mAudioFileNames[index]);
				}
				fileExtension = Utility.getFileExtension(mAudioFileNames[index]);
				// The match is case-insensitive. The file is renamed on disk and in the database,
				// so later loads see the stripped name and skip this branch.
				if (fileExtension.equalsIgnoreCase("ab")) {
					// Strip the ".ab" extension from the file and record the new name
					if (BuildOptions.isDebugBuild()) {
						Log.d(TAG, "  Renaming file: " + mAudioFileNames[index]);
					}
					audioFile = new File(mAudioFileNames[index]);
					audioFile = Utility.removeAudioBookFileNameExtension(audioFile);
					mAudioFileNames[index] = audioFile.getAbsolutePath();
					audioFileId = audioFileCursor.getLong(audioFileCursor.getColumnIndex("_id"));
					AudioFileDb.renameAudioFile(audioFileId, mAudioFileNames[index]);
					Utility.createNoMediaFileAsPeerFile(audioFile);
					haveAddedNoMediaFile = true;
				}
				if (BuildOptions.isDebugBuild()) {
					Log.d(TAG, "  File name: " + mAudioFileNames[index]);
				}
				
				if (!haveAddedNoMediaFile) {
					audioFile = new File(mAudioFileNames[index]);
					Utility.createNoMediaFileAsPeerFile(audioFile);
					haveAddedNoMediaFile = true;
				}
				mAudioFileSizes[index]= audioFileCursor.getLong(
						audioFileCursor.getColumnIndex("file_size"));
				if (BuildOptions.isDebugBuild()) {
					Log.d(TAG, "  File size: " + mAudioFileSizes[index]);
				}
				mAudioFileDurations[index] = audioFileCursor.getInt(
						audioFileCursor.getColumnIndex("duration"));
				if (BuildOptions.isDebugBuild()) {
					Log.d(TAG, "  Duration: " + mAudioFileDurations[index]);
				}
				// Positions are cumulative, in the same unit as the durations. Durations 1000 and
				// 2500 give file 0 the range 0-1000 and file 1 the range 1000-3500. Each end
				// equals the next start.
				mAudioFileStartBookPositions[index] = startPosition;
				if (BuildOptions.isDebugBuild()) {
					Log.d(TAG, "  Start position: " + mAudioFileStartBookPositions[index]);
				}
				startPosition += mAudioFileDurations[index];
				mAudioFileEndBookPositions[index] = startPosition;
				if (BuildOptions.isDebugBuild()) {
					Log.d(TAG, "  End position: " + mAudioFileEndBookPositions[index]);
				}
				audioFileCursor.moveToNext();
			} // End for loop
			audioFileCursor.close();
			
			// Retrieve all chapter info into arrays
			mChapterNames = new String[mNumberOfChapters];
			mChapterHeadings = new String[mNumberOfChapters];
			mChapterTitles = new String[mNumberOfChapters];
			mChapterDurations = new int[mNumberOfChapters];
			mChapterStartBookPositions = new int[mNumberOfChapters];
			mChapterEndBookPositions = new int[mNumberOfChapters];
			mChapterIds = new long[mNumberOfChapters];
			bookCursor = ChapterDb.getChapters(bookId);
			if (BuildOptions.isDebugBuild() && (bookCursor.getCount() != mNumberOfChapters)) {
				Log.e(TAG, "loadNewBook found chapter count " + mNumberOfChapters
						+ " does not match actual chapter count " + bookCursor.getCount());
				bookCursor.close();
				bookIsDamaged();
				return false;
			}
			// Must be reset, because startPosition still holds the total of the audio file
			// durations.
			startPosition = 0;
			for (index = 0; index < mNumberOfChapters; index++) {
				if (BuildOptions.isDebugBuild()) {
					Log.d(TAG, "Chapter[" + index + "]");
				}
				mChapterHeadings[index] = bookCursor.getString(bookCursor.getColumnIndex(
					"chapter_heading"));
				if (BuildOptions.isDebugBuild()) {
					Log.d(TAG, "  Heading: " + mChapterHeadings[index]);
				}
				mChapterTitles[index] = bookCursor.getString(bookCursor.getColumnIndex(
					"chapter_title"));
				if (BuildOptions.isDebugBuild()) {
					Log.d(TAG, "  Title: " + mChapterTitles[index]);
				}
				// Heading "Chapter 1" with title "Arrival" gives "Chapter 1\nArrival". With no
				// title, the name is the heading alone.
				if (mChapterTitles[index] == null) {
					mChapterNames[index] = mChapterHeadings[index];
				} else {
					mChapterNames[index] = mChapterHeadings[index] + "\n" + mChapterTitles[index];
				}
				mChapterDurations[index] = bookCursor.getInt(
						bookCursor.getColumnIndex("duration"));
				if (BuildOptions.isDebugBuild()) {
					Log.d(TAG, "  Duration: " + mChapterDurations[index]);
				}
				mChapterStartBookPositions[index] = startPosition;
				if (BuildOptions.isDebugBuild()) {
					Log.d(TAG, "  Start position: " + mChapterStartBookPositions[index]);
				}
				startPosition += mChapterDurations[index];
				mChapterEndBookPositions[index] = startPosition;
				if (BuildOptions.isDebugBuild()) {
					Log.d(TAG, "  End position: " + mChapterEndBookPositions[index]);
				}
				mChapterIds[index] = bookCursor.getLong(bookCursor.getColumnIndex("_id"));
				if (BuildOptions.isDebugBuild()) {
					Log.d(TAG, "  Chapter ID: " + mChapterIds[index]);
				}
				bookCursor.moveToNext();
			}  // End for loop
			bookCursor.close();
		} catch (Exception e) {
			// Truncated or otherwise damaged book
			if ((audioFileCursor != null) && !audioFileCursor.isClosed()) {
				audioFileCursor.close();
			}
			if ((bookCursor != null) && !bookCursor.isClosed()) {
				bookCursor.close();
			}
			bookIsDamaged();
			return false;
		}
		
		return true;
	}
	
	
	// This method is called when trying to load a book and
	// unexpected data is found indicating the book is damaged.
	// The book wasn't completely loaded, so it is unloaded again.
	public void bookIsDamaged() {
		Trace.logGeneral(TAG, "Book is damaged");
		unloadBook();
	}
	
	// Unloads everything previously loaded by loadNewBook
	public void unloadBook() {
		try {
			int index = 0;
			// -1 means nothing is loaded, so repeated calls do nothing. mBookUuid, image name,
			// description URL and mChapterIds are not cleared here; loadNewBook overwrites them.
			if (mBookId != -1) {
				Trace.logGeneral(TAG, "unloadBook " + mBookId);
				
				// Unload chapter data
				for(index = 0; index < mNumberOfChapters; index++) {
					// After a partial load an array may be null or shorter than the count. Each
					// failed element is skipped.
					try {
						// If this fails, just move on.
						mChapterHeadings[index] = null;
						mChapterTitles[index] = null;
						mChapterNames[index] = null;
					} catch (Exception ee) {
						// Do nothing
					}
				}
				mChapterHeadings = null;
				mChapterTitles = null;
				mChapterNames = null;
				mChapterDurations = null;
				mChapterStartBookPositions = null;
				mChapterEndBookPositions = null;

				for(index = 0; index < mNumberOfAudioFiles; index++) {
					try {
						// If this fails, just move on.
						mAudioFileNames[index] = null;
					} catch (Exception ee) {
						// Do nothing
					}
				}
				mAudioFileNames = null;
				mAudioFileSizes = null;
				mAudioFileDurations = null;
				mAudioFileStartBookPositions = null;
				mAudioFileEndBookPositions = null;
				mBookTitle = null;
				mSeriesName = null;
				mAuthor = null;
				mNarrator = null;
				mBookDuration = 0;
				mNumberOfAudioFiles = 0;
				mNumberOfChapters = 0;
				mBookId = -1;
			}
		} catch(Exception e) {
			Trap.display(201, e);
		}
	}
	
	// Partially unloads a book and reloads a portion of it. It is called while 
	// a book is actively playing when it becomes necessary to update the 
	// playable state of a particular audio segment. Re-loads only the information 
	// in the arrays relevant to the particular audio segment that has changed.
	// Assumes the change is that the file has been downloaded onto the SD card, 
	// so sets the position etc. appropriately to be able to play it.
	public void updateLocalFileNameAndDuration(long bookId, int index, String localFileName, 
			long actualFileSizeBytes, int actualDurationMs) {
		try {
			// Updates for another book or an index past the end are ignored. A negative index
			// throws and is caught below.
			if ((bookId == mBookId) && (index < mNumberOfAudioFiles)) {
				if (BuildOptions.isDebugBuild()) {
					Log.i(TAG, "Updating local file name " + index + " from " 
							+ mAudioFileNames[index] + " to " + localFileName);
				}
				mAudioFileNames[index] = localFileName;

				if (mAudioFileSizes[index] != actualFileSizeBytes) {
					mAudioFileSizes[index] = actualFileSizeBytes;
				}

				if (mAudioFileDurations[index] != actualDurationMs) {
					// We need to fix the positioning info, AND possibly
					// the chapter info.
					
					// We need to adjust the chapter info too, but ONLY if the 
					// chapters ever got simplistically filled in 1 per
					// audio file.
					boolean bAdjustChapterData = false;
					// Chapter data changes only when chapters map one-to-one onto audio files and
					// both entries still have a zero duration.
					if ((mNumberOfChapters == mNumberOfAudioFiles) 
							&& (mAudioFileDurations[index] == 0) 
							&& (mChapterDurations[index] == 0)) {
						bAdjustChapterData = true;
					}
					
					mAudioFileDurations[index] = actualDurationMs;
					// Later durations are kept, so every later file shifts by the change.
					// Durations 1000, 0, 2000 with index 1 becoming 1500 give 1000-2500 and
					// 2500-4500, and a book duration of 4500.
					for (int i = index; i < mNumberOfAudioFiles; i++) {
						mAudioFileEndBookPositions[i] = mAudioFileStartBookPositions[i] 
							+ mAudioFileDurations[i];
						if (i < mNumberOfAudioFiles - 1) {
							mAudioFileStartBookPositions[i+1] 
								= mAudioFileEndBookPositions[i];
						} else {
							mBookDuration = mAudioFileEndBookPositions[i];
						}
					}
					
					if (bAdjustChapterData) {
						mChapterDurations[index] = actualDurationMs;
						for (int i = index; i < mNumberOfChapters; i++) {
							mChapterEndBookPositions[i] = mChapterStartBookPositions[i]
								+ mChapterDurations[i];
							if (i < mNumberOfChapters - 1) {
								// Chapter starts are taken from audio file ends. That is valid
								// only because of the one-to-one mapping checked above.
								mChapterStartBookPositions[i+1] 
									= mAudioFileEndBookPositions[i];
							} 
						}
					}
				}
				
				// The player is notified even when the size and duration were unchanged.
				mBookPlayer.fileDownloadCompleted(index);
			}
		} catch(Exception e) {
			Trap.display(203, e);
		}
	}
	
	// Gets the last play position
	public int getLastPlayPosition() {
		try {
			// Passed because the database call takes it. Only the returned position is used.
			Time lastPlayTime = new Time();
			return BookDb.getLastPlayPosition(mBookId, lastPlayTime);			
		} catch(Exception e) {
			Trap.display(206, e);
			return 0;
		}
	}
	
	// Getters
	public long getBookId() { return mBookId; }
	public String getBookUuid() { return mBookUuid; }
	public String getBookImageFileName() { return mBookImageFileName; }
	public String getBookTitle() { return mBookTitle; }
	public String getAuthor() { return mAuthor; }
	public String getNarrator() { return mNarrator; }
	public int getBookDuration() { return mBookDuration; }
	public String getBookDescriptionUrl() { return mBookDescriptionUrl; }
	public boolean getBookWasLoadedFromSdCard() { return mBookWasLoadedFromSdCard; }
	public int getNumberOfAudioFiles() { return mNumberOfAudioFiles; }
	public String getAudioFileName (int index) { return mAudioFileNames[index]; }
	public long getAudioFileSize (int index) { return mAudioFileSizes[index]; }
	public int getAudioFileDuration (int index) { return mAudioFileDurations[index]; }
	public int getAudioFileStartBookPosition (int index) { return mAudioFileStartBookPositions[index]; }
	public int getAudioFileEndBookPosition (int index) { return mAudioFileEndBookPositions[index]; }

	// Gets book position from the provided audio file index and file position.
	public int getBookPositionFromAudioFilePosition(int audioFileIndex, int audioFilePosition) {
		try {
			// -1 or an index past the end gives the end of the last file. With no audio files the
			// lookup throws and 0 is returned.
			if ((audioFileIndex == -1) || (audioFileIndex >= mNumberOfAudioFiles)) {
				// The audioFileIndex could be out of bounds if we are
				// getting the last book position, which has to be /really/
				// inside the last index.
				return mAudioFileEndBookPositions[mNumberOfAudioFiles - 1];
			} else {
				return (mAudioFileStartBookPositions[audioFileIndex] + audioFilePosition);
			}
		} catch (Exception e) {
			Trap.display(209, e);
			return 0;
		}
	}
	
	// Gets the current file index based on the provided book position. 
	// A position past the end gives the last index; on error, returns 0.
		public int getAudioFileIndexFromBookPosition(int bookPosition) {
		try {
			for (int i = 0; i < mNumberOfAudioFiles; i++) {
				// Ends are exclusive: a position equal to a file's end belongs to the next file.
				// With ends 1000, 3500, 3500 and position 3500, file 1 matches the book duration
				// and index 2 is returned.
				if (bookPosition < mAudioFileEndBookPositions[i]) {
					return i;
				} else if (mAudioFileEndBookPositions[i] == mBookDuration) {
					// If the book position is exactly equal to the total duration of the book,
					// then it is "end of book", which is the last audio file
					// position.  This causes problems with the seek bar,
					// because it looks like we're still positioned inside
					// this last audio file, which we are not, exactly, and
					// we have TOLD it to make sure it is out of the way.
					// So instead, we report that book position is actually
					// the next audio file after the last one.  Then, if the
					// seek bar goes looking for its local audio file equivalent
					// of position, it's actually positioned exactly at the end
					// of the previous one.  Then it won't try playing that 
					// thinking it has something to do there.
					if (i < mNumberOfAudioFiles - 1) {
						i++;
					}
					return i;  
				}
			}
			// With no audio files this returns -1, not 0.
			return mNumberOfAudioFiles - 1;
		} catch (Exception e) {
			Trap.display(210, e);
			return 0;
		}
	}

	// Gets the corresponding position within the audio file from
	// the base book position and the current audio file index.
	public int getAudioFilePositionFromBookPosition(int bookPosition, int audioFileIndex) {
		try {
			if (BuildOptions.isDebugBuild()) {
				// These checks only log. The subtraction still runs and may give a negative value
				// or one past the file's length.
				if (bookPosition < mAudioFileStartBookPositions[audioFileIndex]) {
					Log.e(TAG, "getAudioFilePositionFromBookPosition audio file index is too high");
				}
				if (bookPosition > mAudioFileEndBookPositions[audioFileIndex]) {
					Log.e(TAG, "getAudioFilePositionFromBookPosition audio file index is too low");
				}
			}
			return (bookPosition - mAudioFileStartBookPositions[audioFileIndex]);
		} catch (Exception e) {
			Trap.display(211, e);
			return 0;
		}
	}

	public int getNumberOfChapters() { return mNumberOfChapters; }
	/**
	 * This is the internal array itself, so changes made by the caller affect this object.
	 */
	public String[] getChapterNamesList() { return mChapterNames; }
	public String getChapterName(int index) { return mChapterNames[index]; }
	/**
	 * Same as the chapter name, but with " - " in place of the newline.
	 */
	public String getOneLineChapterName(int index) {
		String oneLineName;
		oneLineName = mChapterHeadings[index];
		if (mChapterTitles[index] != null) {
			oneLineName += " - " + mChapterTitles[index];
		}
		return oneLineName;
	}
	public String getChapterHeading(int index) { return mChapterHeadings[index]; }
	public String getChapterTitle(int index) { return mChapterTitles[index]; }
	public int getChapterDuration(int index) { return mChapterDurations[index]; }
	public int getChapterStartBookPosition(int index) { return mChapterStartBookPositions[index]; }
	public int getChapterEndBookPosition(int index) { return mChapterEndBookPositions[index]; }
	
	// Gets book position from the provided chapter index and chapter position.
	public int getBookPositionFromChapterPosition(int chapterIndex, int chapterPosition) {
		// There is no bounds check. An out-of-range index throws to the caller.
		return (mChapterStartBookPositions[chapterIndex] + chapterPosition);
	}

	// Gets the current chapter index based on the provided book position.
	// A position past the end gives the last index; on error, returns 0.
	public int getChapterIndexFromBookPosition(int bookPosition) {
		try {
			// Same boundary rule as for audio files, applied to chapter end positions.
			for (int i = 0; i < mNumberOfChapters; i++) {
				if (bookPosition < mChapterEndBookPositions[i]) {
					return i;
				} else if (mChapterEndBookPositions[i] == mBookDuration) {
					// If the book position is exactly equal to the total duration of the book,
					// then it is "end of book", which is the last audio file
					// position.  This causes problems with the seek bar,
					// because it looks like we're still positioned inside
					// this last audio file, which we are not, exactly, and
					// we have TOLD it to make sure it is out of the way.
					// So instead, we report that book position is actually
					// the next audio file after the last one.  Then, if the
					// seek bar goes looking for its local audio file equivalent
					// of position, it's actually positioned exactly at the end
					// of the previous one.  Then it won't try playing that 
					// thinking it has something to do there.
					if (i < mNumberOfChapters - 1) {
						i++;
					}
					return i;  
				}
			}
			return mNumberOfChapters - 1;
		} catch(Exception e) {
			Trap.display(212, e);
			return 0;
		}
	}
	
	// Gets the corresponding position within the chapter from the base book 
	// position and the current chapter index.
	public int getChapterPositionFromBookPosition(int bookPosition, int chapterIndex) {
		return (bookPosition - mChapterStartBookPositions[chapterIndex]);
	}
	
	public long getChapterId(int chapterIndex) { return mChapterIds[chapterIndex]; }
	public String getSeriesName() { return mSeriesName; }
}
