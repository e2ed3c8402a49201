package com.peldara.player;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.text.format.Time;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.peldara.bookplayerpro.R;

import java.util.ArrayList;

/**
 * Data for one library row. One item may be bound to several views at a time, so they share a
 * single pending image load and a single pending status check.
 */
public class LibraryItem
{
	private static final String TAG = "LibraryItem";

	private static final int TYPE_SERIES = 1;
	private static final int TYPE_AUDIOBOOK = 2;

	public static final String NAME = "mName";
	public static final String MAUTHOR = "mAuthor";
	public static final String MIMAGEURL = "mImageUrl";
	
	/**
	 * Loaded once by initialize(). setIsSeriesItem and setIsAudiobookItem copy these, so
	 * initialize() must run first.
	 */
	private static Drawable sDefaultBookImage = null;
	private static Drawable sDefaultSeriesImage = null;

	private int mType;
	private long mSeriesOrBookId;
	private String mName = null;

	private String mAuthor = null;
	private String mNarrator = null;
	private String mBookDuration = null;
	private int mSequence;
	private String mPercentComplete = null;
	private String mLastPlayTimeString = null;
	private Time mLastPlayTime = null;
	private String mBookAddedTimeString = null;
	private Time mBookAddedTime = null;

	private String mImageFileName = null;		// The name of the file where the book or series cover is stored.
	
	private boolean mAllFilesDownloaded = false;
	private boolean mIsBeingDownloaded = false;

	// mNeedToLoadImage is set when an image file name is assigned; getCoverImageDrawable then
	//	requests the image be loaded and updates the waiting ImageViews in mCoverImageViewArray.
	private Drawable mImageDrawable = null;
	private boolean mNeedToLoadImage = false;
	private AsyncLibraryImageLoader.LibraryImageCallback mImageLoadedCallback = null;

	// The mImageDrawable can be used for multiple ImageView instances, so keep track of any that may need to be updated.
	//	In addition, Android will destroy and re-use ImageViews as they are scrolled outside of the displayable
	//	area, so we need to be able to remove an ImageView when it is no longer being used.
	private ArrayList<ImageView> mCoverImageViewArray = null;

	// Callback for the outstanding download status check, if any.
	private AsyncLibraryDownloadStatusUpdater.LibraryDownloadStatusCallback mDownloadStatusCallback = null;
	
	// The following booleans keep track of whether the release() method was called while the given 
	//	LibraryItem was waiting for a callback.
	//	These booleans are checked and reset by the image loaded and download status update callbacks.
	private boolean mReleaseIsWaitingForCoverImageCallback = false;
	private boolean mReleaseIsWaitingForDownloadStatusCallback = false;

	// Keep track of the download status buttons associated with this LibraryItem, if applicable.
	//	Android will destroy and re-use views as they are scrolled outside of the displayable
	//	area, so we need to be able to remove a button when it is no longer being used.
	private ArrayList<ImageButton> mDownloadStatusButtonArray = null;
	
	/**
	 * Only the first call loads each drawable; later calls do nothing.
	 */
	static public void initialize(Activity context)
	{
		if (sDefaultSeriesImage == null)
		{
			sDefaultSeriesImage = context.getResources().getDrawable(R.drawable.book_series);
		}
		if (sDefaultBookImage == null)
		{
			sDefaultBookImage = context.getResources().getDrawable(R.drawable.book_single);		
		}
	}

	/**
	 * release() sets these lists to null. After a full release, the methods that add to or remove
	 * from them must not be called.
	 */
	public LibraryItem()
	{
		mCoverImageViewArray = new ArrayList<ImageView>();
		mDownloadStatusButtonArray = new ArrayList<ImageButton>();
	}
	
	/**
	 * A pending callback still holds this item, so clearing is deferred. That callback clears its
	 * wait flag and calls release() again.
	 */
	public void release()
	{
		// If an image load is outstanding, release when the image loaded callback is received.
		if (mImageLoadedCallback != null)
		{
			mReleaseIsWaitingForCoverImageCallback = true;
		}

		// If a download status check is outstanding, release when the download status callback is received.
		if (mDownloadStatusCallback != null)
		{
			mReleaseIsWaitingForDownloadStatusCallback = true;
		}

		// Clear the variables so they can be garbage-collected -- only if there isn't
		//	an image load request and/or download status update request waiting to finish.
		if ((mReleaseIsWaitingForCoverImageCallback == false) && (mReleaseIsWaitingForDownloadStatusCallback == false))
		{
			mName = null;
			mAuthor = null;
			mNarrator = null;
			mBookDuration = null;
			mPercentComplete = null;
			mLastPlayTimeString = null;
			mImageDrawable = null;

			mCoverImageViewArray.clear();
			mCoverImageViewArray = null;

			mDownloadStatusButtonArray.clear();
			mDownloadStatusButtonArray = null;
		}
	}

	public void setIsSeriesItem()
	{
		mType = TYPE_SERIES;
		mImageDrawable = sDefaultSeriesImage;
	}

	public void setIsAudiobookItem()
	{
		mType = TYPE_AUDIOBOOK;
		mImageDrawable = sDefaultBookImage;
	}

	public boolean isSeries()
	{
		if (mType == TYPE_SERIES)
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	public boolean isAudiobook()
	{
		boolean answer = false;
		
		if (mType == TYPE_AUDIOBOOK)
		{
			answer = true;
		}
	
		return answer;
	}

	public boolean getAllFilesDownloaded()
	{
		return mAllFilesDownloaded;
	}

	public void setAllFilesDownloaded(boolean allFilesDownloaded)
	{
		mAllFilesDownloaded = allFilesDownloaded;
	}

	public boolean getIsBeingDownloaded()
	{
		return mIsBeingDownloaded;
	}

	public void setIsBeingDownloaded(boolean isBeingDownloaded)
	{
		mIsBeingDownloaded = isBeingDownloaded;
	}

	public String getName()
	{
		return mName;
	}

	/**
	 * Case-sensitive, and the space is required. "The Hobbit" gives "Hobbit", while "Theodore" and
	 * "The" stay unchanged. A null name is reported and null is returned.
	 */
	public String getNameWithoutLeadingThe()
	{
		String nameWithoutLeadingThe = mName;
		
		try
		{
			// Check if the name starts with "The ".  If so, strip the leading The and sort using the remaining name.
			if (mName.startsWith("The ") == true)
			{
				nameWithoutLeadingThe = mName.substring(4);
			}
		}
		catch (Exception exception)
		{
			Trap.display(829, exception);
		}

		return nameWithoutLeadingThe;
	}

	public void setName(String name)
	{
		mName = name;
	}

	public String getAuthor()
	{
		return mAuthor;
	}

	public void setAuthor(String author)
	{
		mAuthor = author;
	}

	public String getNarrator()
	{
		return mNarrator;
	}

	public void setNarrator(String narrator)
	{
		mNarrator = narrator;
	}

	public String getBookDurationTime()
	{
		return mBookDuration;
	}

	public void setBookDurationTime(String bookDuration)
	{
		mBookDuration = bookDuration;
	}

	public String getPercentComplete()
	{
		return mPercentComplete;
	}

	public void setPercentComplete(String percentComplete)
	{
		mPercentComplete = percentComplete;
	}

	public int getSequence()
	{
		return mSequence;
	}

	public void setSequence(int sequence)
	{
		mSequence = sequence;
	}

	/**
	 * Each call made while the cover is unloaded registers the view again. ArrayList.remove drops
	 * only the first match, so every registration needs one clearBookCoverImageView.
	 */
	public Drawable getCoverImageDrawable(ImageView coverImageView, AsyncLibraryImageLoader asyncLibraryImageLoader)
	{	
		// Check if we need to load an image
		if (mNeedToLoadImage == true)
		{
			// Remember the current ImageView
			mCoverImageViewArray.add(coverImageView);

			// Check if there is already an outstanding request for this book cover
			if (mImageLoadedCallback == null)
			{
				// No outstanding request -- request the book cover image be loaded/cached
				mImageLoadedCallback = new AsyncLibraryImageLoader.LibraryImageCallback()
				{
					@Override
					public void imageLoaded(Drawable imageDrawable)
					{
						// Since there should be only one callback per generated call to
						//	loadDrawable, reset mImageLoadedCallback.
						mImageLoadedCallback = null;

						// Check if release() was called while the image was being loaded.
						if (mReleaseIsWaitingForCoverImageCallback == false)
						{
							// If the image isn't available, use the default image.
							if (imageDrawable != null)
							{
								// A valid image was loaded -- save this drawable
								mImageDrawable = imageDrawable;
							}
							// Since no valid image was returned, use the generic book/series default image.
							else if (mType == TYPE_AUDIOBOOK)
							{
								// When the type was never set, a failed load leaves mImageDrawable
								// unchanged.
								mImageDrawable = sDefaultBookImage;
							}
							else if (mType == TYPE_SERIES)
							{
								mImageDrawable = sDefaultSeriesImage;
							}

							// Update all of the ImageView objects that were waiting. 
							while (mCoverImageViewArray.size() > 0)
							{
								// Drains the list so each waiting view is set exactly once.
								ImageView waitingImageView = mCoverImageViewArray.remove(0);
								waitingImageView.setImageDrawable(mImageDrawable);
							}
							
							// Only cleared after a successful update. A deferred release leaves it
							// set, so a later call would request the image again.
							mNeedToLoadImage = false;
						}
						else
						{
							// This is a forced release() -- clear the call.
							mReleaseIsWaitingForCoverImageCallback = false;

							// If this routine isn't waiting for the update download status
							//	to be called, release the associated resources.
							if (mReleaseIsWaitingForDownloadStatusCallback == false)
							{
								release();
							}
						}
					}
				};

				// Request the cover image be loaded
				asyncLibraryImageLoader.loadDrawable(this, mImageLoadedCallback);
			}
		}

		// mImageDrawable is updated before the views, so even a callback that runs inside
		// loadDrawable leaves this return value consistent.
		return mImageDrawable;
	}

	public void clearBookCoverImageView(ImageView imageView)
	{
		mCoverImageViewArray.remove(imageView);
	}

	public void updateDownloadStatus(ImageButton downloadStatusButton, AsyncLibraryDownloadStatusUpdater asyncLibraryDownloadUpdater)
	{
		// Set the download status button visibility, if applicable (series will not display button, downloaded items will not display button). 
		if ((isSeries() == false) && (mAllFilesDownloaded == false))
		{
			// Remember the current ImageButton
			mDownloadStatusButtonArray.add(downloadStatusButton);

			// Check if there is already an outstanding request to update the download status
			if (mDownloadStatusCallback == null)
			{
				// No outstanding request -- request the download status be updated
				mDownloadStatusCallback = new AsyncLibraryDownloadStatusUpdater.LibraryDownloadStatusCallback()
				{
					@Override
					public boolean updateDownloadStatus(boolean allFilesDownloaded, boolean isBeingDownloaded, boolean downloadStatusUpdateScheduled)
					{
						// The return value tells the updater whether to schedule another check; it
						// is true only while buttons are still registered.
						boolean scheduleAnotherCheck = false;
						
						if (mReleaseIsWaitingForDownloadStatusCallback == true)
						{
							// This is a forced release() -- clear the call.
							mReleaseIsWaitingForDownloadStatusCallback = false;
							mDownloadStatusCallback = null;

							// If this routine isn't waiting for the image load to finish, release the resources.
							if (mReleaseIsWaitingForCoverImageCallback == false)
							{
								release();
							}

							// Return now, since the resources have been or will be released.
							return scheduleAnotherCheck;
						}
						
						// Save the current status info
						mAllFilesDownloaded = allFilesDownloaded;
						mIsBeingDownloaded = isBeingDownloaded;

						// Update every download status button waiting for this item.
						for (int index=0; index < mDownloadStatusButtonArray.size(); index++)
						{
							// Display the download status
							ImageButton waitingDownloadStatusButton = mDownloadStatusButtonArray.get(index);
							if (allFilesDownloaded == true)
							{
								waitingDownloadStatusButton.setVisibility(View.GONE);
							}
							else if (isBeingDownloaded == true)
							{
								waitingDownloadStatusButton.setImageResource(R.drawable.downloading);
								waitingDownloadStatusButton.setVisibility(View.VISIBLE);
							}
							else // Not downloaded (previously or currently)
							{
								waitingDownloadStatusButton.setImageResource(R.drawable.download);
								waitingDownloadStatusButton.setVisibility(View.VISIBLE);
							}
						}

						// Remove this instance from the list of outstanding/waiting download 
						//	status update requests.  
						if (downloadStatusUpdateScheduled == false)
						{
							mDownloadStatusButtonArray.clear();
							mDownloadStatusCallback = null;
						}

						// Another check is only needed while buttons are still waiting.
						if (mDownloadStatusButtonArray.size() > 0)
						{
							scheduleAnotherCheck = true;
						}

						return scheduleAnotherCheck;
					}
				};

				// Submit a request to check the current download status
				asyncLibraryDownloadUpdater.checkDownloadStatus(this, mDownloadStatusCallback);
			}
		}
		else
		{
			downloadStatusButton.setVisibility(View.GONE);
		}
	}
	
	public void clearDownloadStatusButtonView(ImageButton downloadStatusButton)
	{
		mDownloadStatusButtonArray.remove(downloadStatusButton);
	}

	public String getImageFileName()
	{
		return mImageFileName;
	}

	/**
	 * A null name is ignored and keeps any previous name and flag. A new name sets the load flag
	 * again, so the cover is reloaded on the next bind.
	 */
	public void setImageFileName(String imageFileName)
	{
		try
		{
			if (imageFileName != null)
			{
				// Save the full name of the file
				mImageFileName = imageFileName;

				mNeedToLoadImage = true;
			}
		}
		catch (Exception exception)
		{
			Trace.log5(TAG, "setImagefileName exception "+exception.getMessage());
		}
	}

	public long getSeriesOrBookId()
	{
		return mSeriesOrBookId;
	}

	public void setSeriesOrBookId(long id)
	{
		mSeriesOrBookId = id;
	}

	public String getLastPlayTimeString()
	{
		return mLastPlayTimeString;
	}

	public void setLastPlayTimeString(String lastPlayTimeString)
	{
		mLastPlayTimeString = lastPlayTimeString;
	}

	public Time getLastPlayTime()
	{
		return mLastPlayTime;
	}

	public void setLastPlayTime(Time lastPlayTime)
	{
		mLastPlayTime = lastPlayTime;
	}

	public String getBookAddedTimeString()
	{
		return mBookAddedTimeString;
	}

	public void setBookAddedTimeString(String bookAddedTimeString)
	{
		mBookAddedTimeString = bookAddedTimeString;
	}

	public Time getBookAddedTime()
	{
		return mBookAddedTime;
	}

	public void setBookAddedTime(Time bookAddedTime)
	{
		mBookAddedTime = bookAddedTime;
	}
}
