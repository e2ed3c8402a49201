package com.peldara.player;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds the progress and results of one Add Audio Files run, shared between the screen and its
 * Async task. The use count decides when the lists are released, so every bind must be matched by
 * exactly one unbind.
 */
public class AddAudioFilesState
{
	private List<String> mFilePathList = null;	// list of files selected by user on Add Audio Files screen
	private List<Integer> mErrorList = new ArrayList<Integer>();	// files (as index into mFilePathList) that cannot be added for any reason
	private boolean mFinished = false;			// true if all files have been processed
	private volatile boolean mCancelled = false;	// true if user hit Cancel button
	private long mBookId = -1;					// m_id in AudioBooksTable
	private int mTotalFileCount = 0;			// size(mFilePathList) if non-null
	/**
	 * Starts at -1 so the first incrementCurrentFileIndex() makes it 0, the first file. Until then
	 * addFileToErrorList() would record -1.
	 */
	private int mCurrentFileIndex = -1;			// index mFilePathList, starts at zero, incremented by Async task thread
	private int mFillMode = Preferences.defaultChapterNameFillMode();	// how to fill chapter name in file
	private boolean mHasBookCoverImage = false;	// true if book has an image file attached to it
	private String mPendingBookCoverImage = null;	// image to use as cover
	private MediaTagReader.MediaTagReaderResult mMediaTagReaderResults = null;	// result of getting chapter attributes from file's metadata
	/**
	 * Not guarded by any lock, so increments and decrements are expected on the same thread.
	 */
	private int mUseCount = 0;					// number of objects using this object
	
	/**
	 * Increment the count of objects using this object.
	 *
	 * Must call this method when an object binds to this object's Async Task,
	 * in AddAudioFilesBase::onCreate().
	 *
	 *
	 */
	public void incrementUseCount()
	{
		++mUseCount;
	}
	
	/**
	 * Decrement the count of objects using this object.
	 *
	 * Must call this method when an object unbinds from this object's Async Task,
	 * in AddAudioFilesBase::onDestroy().
	 *
	 *
	 */
	public void decrementUseCount()
	{
		// Once the count reaches zero or below, release() sets both lists to null. After that,
		// getErrorCount(), getErrorFileName(), getFilePathList() and addFileToErrorList() must not
		// be called on this object.
		if (--mUseCount <= 0)
		{
			// implies no one is using this object, so it is finished, so release memory
			release();
		}
	}
	
	/**
	 * Get whether operation was cancelled.
	 *
	 *
	 * @return true if operation should be cancelled
	 */
	public boolean isCancelled()
	{
		return mCancelled;
	}
	
	/**
	 * Cancel operation.
	 *
	 *
	 */
	public void setCancelled()
	{
		mCancelled = true;
	}
	
	/**
	 * Get whether operation is done.
	 *
	 *
	 * @return true if operation is finished
	 */
	public boolean isFinished()
	{
		return mFinished;
	}
	
	/**
	 * Set operation finished.
	 *
	 *
	 */
	public void setFinished()
	{
		mFinished = true;
	}
	
	/**
	 * Get book id.
	 *
	 *
	 * @return book id
	 */
	public long getBookId()
	{
		return mBookId;
	}
	
	/**
	 * Set book id.
	 *
	 *
	 * @param bookId book id selected by user on AddAudioFiles screen, which this object will fill in with audio file(s)
	 */
	public void setBookId(long bookId)
	{
		mBookId = bookId;
	}

	/**
	 * Get the current file index.
	 *
	 * The current file is the file that we are currently ready to write to database or in the process of writing to database
	 * or finished processing.  Therefore if the current index is N, then 0, 1, .., N-1 is already done and N may still be in progress.
	 *
	 * Index is into mFilePathList.
	 *
	 *
	 * @return current file index as set by Async task thread, zero to total_file_count-1
	 */
	public int getCurrentFileIndex()
	{
		return mCurrentFileIndex;
	}

	/**
	 * Increment the current file index.
	 *
	 * The current file is the file that we are currently ready to write to database or in the process of writing to database
	 * or finished processing.  Therefore if the current index is N, then 0, 1, .., N-1 is already done and N may still be in progress.
	 *
	 * Index is into mFilePathList.
	 *
	 *
	 */
	public void incrementCurrentFileIndex()
	{
		++mCurrentFileIndex;
	}
	
	/**
	 * Get the number of files on the Add Audio Files screen selected by the user.
	 *
	 *
	 * @return number of files selected by user
	 */
	public int getTotalFileCount()
	{
		return mTotalFileCount;
	}
	/**
	 * Get the list of files the user selected on the Add Audio Files screen.
	 *
	 *
	 * @return list of files paths selected on AddAudioFiles screen, or null if none
	 */
	public List<String> getFilePathList()
	{
		return mFilePathList;
	}

	/**
	 * Set the list of files the user selected on the Add Audio Files screen.
	 *
	 *
	 * @param fileList list of file paths selected by the user
	 */
	public void setFilePathList(List<String> fileList)
	{
		if (fileList != null)
		{
			mFilePathList = fileList;
			// The count is taken when the list is set. The list is kept by reference, so a later
			// change to it is not reflected here, and release() empties the caller's list too.
			mTotalFileCount = fileList.size();
		}
		else
		{
			// A null list counts as zero files, so the count never needs a null check.
			mFilePathList = null;
			mTotalFileCount = 0;
		}

		return;
	}
	
	/**
	 * Get the list of files with errors as index into mFilePathList.
	 *
	 *
	 * @return list of file index with errors
	 */
	public List<Integer> getErrorList()
	{
		return mErrorList;
	}
	
	/**
	 * Get number of files with errors.
	 *
	 *
	 * @return error count
	 */
	public int getErrorCount()
	{
		return mErrorList.size();
	}
	
	/**
	 * Add current file to error list.
	 *
	 * Current file is indexed by mCurrentFileIndex.
	 *
	 */
	public void addFileToErrorList()
	{
		// Records whichever file is current, so call this only after incrementCurrentFileIndex()
		// has moved onto the failing file.
		mErrorList.add(mCurrentFileIndex);
		
		return;
	}
	
	/**
	 * Get file name for an error file.
	 *
	 * @param errorIndex index into error list, 0, 1, ... , errorCount-1
	 *
	 * @return file name
	 */
	public String getErrorFileName(int errorIndex)
	{
		String filePath;
		
		// find the index into file path list where this file is located
		int fileIndex = mErrorList.get(errorIndex);
		
		// make a file out of the file path in that index and get the file name
		File file = new File(mFilePathList.get(fileIndex));
		// Only the last path segment is returned. For example, "/sdcard/book/ch3.mp3" gives
		// "ch3.mp3".
		filePath = file.getName();
				
		return filePath;
	}
	
	/**
	 * Get chapter name fill mode, whether to fill with file name, or the MediaTag title
	 *
	 *
	 * @return fill mode, Preferences::FILL_WITH_FILE_NAME or Preferences::FILL_WITH_MEDIA_TAG
	 */
	public int getFillMode()
	{
		return mFillMode;
	}
	
	/**
	 * Set chapter name fill mode, whether to fill with file name, or the MediaTag title
	 *
	 *
	 * @param mode fill mode, Preferences::FILL_WITH_FILE_NAME or Preferences::FILL_WITH_MEDIA_TAG
	 */
	public void setFillMode(int mode)
	{
		mFillMode = mode;
	}
	
	/**
	 * Get whether the current book has a cover image.
	 *
	 *
	 * @return true if current book has a cover
	 */
	public boolean getHasBookCoverImage()
	{
		return mHasBookCoverImage;
	}
	
	/**
	 * Set book as having a cover.
	 *
	 * Subsequent searches for a cover to attach to this book should be skipped.
	 *
	 */
	public void setHasBookCoverImage()
	{
		mHasBookCoverImage = true;
	}
	
	/**
	 * Return pending book cover image file name, that would be added to bookDb if True is returned from AddAudioFiles::canAddFileAsCover().
	 *
	 * Won't be called unless canAddFileAsCover() had returned true.
	 *
	 *
	 * @return full path to pending book cover image, null if none
	 */
	public String getPendingBookCoverImage()
	{
		return mPendingBookCoverImage;
	}

	/**
	 * Set pending book cover image file name, that would be added to bookDb if True is returned from AddAudioFiles::canAddFileAsCover().
	 *
	 * This value is set in case it turns out that no book cover image has yet been set for this book.
	 *
	 *
	 * @param filePath name of image that could be used as cover for this book
	 */
	public void setPendingBookCoverImage(String filePath)
	{
		mPendingBookCoverImage = filePath;
		
		return;
	}
	
	/**
	 * Store results of reading mediaTag metadata in the object for later use.
	 *
	 *
	 * @param results object returned from MediaTagReader::getData()
	 */
	public void setMediaTagReaderResult(MediaTagReader.MediaTagReaderResult results)
	{
		mMediaTagReaderResults = results;
		
		return;
	}

	/**
	 * Fetch results of reading mediaTag metadata from the object in preparation for writing to database.
	 *
	 * Don't call this method unless it is during bookDb updating.
	 *
	 *
	 * @return object returned from MediaTagReader::getData()
	 */
	public MediaTagReader.MediaTagReaderResult getMediaTagReaderResult()
	{
		return mMediaTagReaderResults;
	}
	
	
	/**
	 * Release all heap-allocated members.
	 *
	 * Don't set primitive members to null, to make it clear at runtime that this method was called.
	 *
	 */
	private void release()
	{
		if (mFilePathList != null)
		{
			mFilePathList.clear();
		}
		mFilePathList = null;
		mErrorList.clear();
		mErrorList = null;
		mPendingBookCoverImage = null;
		// Goes through the setter so the same field is cleared as by any other caller.
		setMediaTagReaderResult(null);
		
		return;
	}

}
