package com.peldara.player;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.peldara.bookplayerpro.R;

import java.util.ArrayList;

/**
 * A single menu item, sub menu or audiobook displayed in a ListView
 */
public class MenuEntry
{
  /**
   * This is the "key" that identifies this menu entry as having a name
   */
  public static final String NAME = "mName";

  /**
   * This is the "key" that identifies this menu entry as having an author
   */
  public static final String MAUTHOR = "mAuthor";
  
  /**
   * This is the "key" that identifies this menu entry as having an image URl
   */
  public static final String MIMAGEURL = "mImageUrl";
  
  /** Type of menu entry consisting of a simple message */
  private static final int TYPE_MESSAGE = 1;
  
  /** Type of menu entry consisting of a sub menu */
  private static final int TYPE_SUB_MENU = 2;
	  
  /** Type of menu entry consisting of an individual audiobook */
  private static final int TYPE_AUDIOBOOK = 3;
  
  /** Default image to attach to "Message" items */
  private static Drawable sDefaultMessageImage = null;
  
  /** Default image to attach to "Sub Menu" items */
  private static Drawable sDefaultMenuImage = null;
  
  /** Default image to attach to "Book" items */
  private static Drawable sDefaultBookImage = null;
  
  /** Temporary image to attach to "Book" items, while a download is in progress */
  private static Drawable sTemporaryBookImage = null;
  
  /**
   * Type of MenuEntry, which will also determine the image associated with
   * this record
   */
  private int mType;
  
  /**
   * This is the name of the audiobook.
   */
  private String mName;
  
  /**
   * This is the author associated with this audiobook.
   */
  private String mAuthor;
  
  /**
   * This is the name of the narrator for this book.
   */
  private String mNarrator;
  
  /**
   * This is the series in which this audiobook is included.
   */
  private String mSeriesName = null;
  
  /** This is a URL for the series in which this book is included */
  private String mSeriesUrl = null;
  
  /**
   * This is the sequence number of the book in the entire series.
   */
  private int mSequence;
  
  /** This is a URL for the book summary associated with this MenuEntry */
  private String mBookSummaryUrl = null;
  
  /** This is a URL for the sample audio file associated with this MenuEntry */
  private String mSampleAudioUrl = null;
  
  /** This is the URL that will be hit to verify if a user has permissions to download a book */
  private String mCheckPurchaseUrl = null;
  
  /**
   * This is the URL used to download the image associated with
   * this record.
   */
  private String mImageUrl;
  
  /**
   * This is the URL used to perform an action associated
   * with this record
   */
  private String mActionUrl;
  
  /**
   * This is the asynchronously loaded Drawable that is displayed on screen
   * as part of a ListView entry.
   */
  private Drawable mImageDrawable = null;
  
  /**
   * If set to true, we need to use mImageUrl to load the image at some point in time
   */
  private boolean mNeedToLoadImage = false;
  
  /**
   * Asynchronous callback used to load an image associated with this menu
   * entry
   */
  private AsyncMenuImageLoader.MenuImageCallback mImageLoadedCallback = null; 
  
  /**
   * Set to true if something wants to free local resources allocated
   * by this class. If there is a call to mAsyncMenuImageLoader.loadDrawable
   * pending, we need to wait for that call to finish before releasing
   * the MenuEntry
   */
  private boolean mReleaseIsWaitingForCallback = false;
  
  private boolean mIsProgressMarker = false;
  
  /**
   * Image views waiting for the image of this entry to finish loading.
   */
  private ArrayList<ImageView> mImageViewArray = new ArrayList<ImageView>();
  
  /**
   * Initializes all static variables used by the MenuEntry class
   */
  public static void initialize(Activity activity)
  {
	  // Each image is loaded once per process; later calls keep the first images. Call this before
	  // the setIs methods, or they assign null images.
	  try
	  {
		  if (sDefaultMessageImage == null)
		  {
			  sDefaultMessageImage = activity.getResources().getDrawable(R.drawable.message_bubble);
		  }
		  
		  if (sDefaultMenuImage == null)
		  {
			  sDefaultMenuImage = activity.getResources().getDrawable(R.drawable.books);
		  }
		  
		  if (sDefaultBookImage == null)
		  {
			  sDefaultBookImage = activity.getResources().getDrawable(R.drawable.default_book_cover_small);
		  }
		  
		  if (sTemporaryBookImage == null)
		  {
			  sTemporaryBookImage = activity.getResources().getDrawable(R.drawable.book);
		  }			   
	  }
	  catch (Exception ex)
	  {
		  Trap.display(559, ex);
	  }
  }
  
  /**
 * Alters the current entry to be of type "MESSAGE", and specifies the
 * default image that will be associated with this entry.
 */
public void setIsMessageItem()
  {
	  // Replaces any loaded or loading image with the default for the new type.
	  mType = TYPE_MESSAGE;
	  mImageDrawable = sDefaultMessageImage;
  }
  
  /**
 * Alters the current entry to be of type "SUB_MENU", and specifies the
 * default image that will be associated with this entry.
 */
public void setIsSubMenuItem()
  {
	  mType = TYPE_SUB_MENU;
	  mImageDrawable = sDefaultMenuImage;
  }
  
 /**
 * Alters the current entry to be of type "AUDIOBOOK", and specifies the
 * default image that will be associated with this entry.
 */
public void setIsAudiobookItem()
  {
	  mType = TYPE_AUDIOBOOK;
	  mImageDrawable = sDefaultBookImage;
  }
  
 /**
 * Returns true if this entry is of type "MESSAGE".
 */
public boolean isMessageItem()			{	return mType == TYPE_MESSAGE;	}

 /**
 * Returns true if this entry is of type "SUB_MENU".
 */
public boolean isSubMenuItem()			{	return mType == TYPE_SUB_MENU;	}

 /**
 * Returns true if this entry is of type "AUDIOBOOK".
 */
public boolean isAudiobookItem()		{	return mType == TYPE_AUDIOBOOK;	}
   
/**
 * Frees up Drawable and ImageView resources
 */
public void release()
  {
	  try
	  {		  
		  // While an image load is pending, release only sets a flag, and the callback finishes
		  // the release. After a full release mImageViewArray is null, so the entry must not be
		  // displayed again.
		  if (mImageLoadedCallback != null)
		  {
			  mReleaseIsWaitingForCallback = true;
		  }
		  else
		  {
			  mName = null;
			  mAuthor = null;
			  mNarrator = null;
			  mSeriesName = null;
			  mSeriesUrl = null;
			  mBookSummaryUrl = null;
			  mSampleAudioUrl = null;
			  mCheckPurchaseUrl = null;
			  mImageUrl = null;
			  mActionUrl = null;
			  mImageDrawable = null;
			  mImageViewArray.clear();
			  mImageViewArray = null;
		  }		  
	  }
	  catch (Exception ex)
	  {
		  Trap.display(560, ex);
	  }
  }

  /**
   * Returns the "name" field, which is typically the name of the book
   */
  public String getName() {		return mName;	}

  /**
   * Sets the "name" field, which is typically the name of the book
   */
  public void setName(String name) {	mName = name;	}

  /**
   * Returns the "author" field
   */
  public String getAuthor() {		return mAuthor;	}

  /**
   * Sets the "author" field
   */
  public void setAuthor(String author) {		mAuthor = author;	}

  /**
   * Returns the "narrator" field
   */
  public String getNarrator() {		return mNarrator;	}
 
  /**
   * Sets the "narrator" field
   */
  public void setNarrator(String narrator) {		mNarrator = narrator;	}
  
  /** Returns the series name, or null if this book is not part of a series */
  public String getSeriesName() {	return mSeriesName;	}
	  
  /** Sets the series name, or null if this book is not part of a series */
  public void setSeriesName(String seriesName)	{	mSeriesName = seriesName;	}
	  
  /** Returns a URL that can be used to retrieved the contents of this series,
   * or null if this book is not part of a series. */
  public String getSeriesUrl()	{	return mSeriesUrl;	}
	  
  /** Sets a URL that can be used to retrieved the contents of this series,
   * or null if this book is not part of a series. */
  public void setSeriesUrl(String seriesUrl)	{	mSeriesUrl = seriesUrl;	}
  
  /**
   * Returns the sequence number of the book in its series.
   */
  public int getSequence() {	return mSequence;	}

  /**
   * Sets the sequence number of the book in its series.
   */
  public void setSequence(int sequence) {		mSequence = sequence;	}

  /**
   * Returns a URL that can be used to generate an HTML book summary page
   * associated with this entry
   */
  public String getBookSummaryUrl() {	return mBookSummaryUrl;	}

  /**
   * Sets a URL that can be used to generate an HTML book summary page
   * associated with this entry
   */
  public void setBookSummaryUrl(String summaryUrl) {	mBookSummaryUrl = summaryUrl;	}
  
  /**
   * Returns a URL that can be used to download a sample
   * audio file associated with this entry
   */
  public String getSampleAudioUrl() {	return mSampleAudioUrl;	}

  /**
   * Sets a URL that can be used to download a sample
   * audio file associated with this entry
   */
  public void setSampleAudioUrl(String sampleUrl) {	mSampleAudioUrl = sampleUrl;	}
  
  /**
   * Returns a URL that can be used to verify whether the user is authorized to download an audiobook
   */
  public String getCheckPurchaseUrl() {	return mCheckPurchaseUrl;	}

  /**
   * Sets a URL that can be used to verify whether the user is authorized to download an audiobook
   */
  public void setCheckPurchaseUrl(String checkPurchaseUrl) {	mCheckPurchaseUrl = checkPurchaseUrl;	}
  
  /**
 * Returns a URL used to retrieve the image that is used as part of a ListView
 * in this entry.
 */
public String getImageUrl() 
  {	
	  return mImageUrl;
  }

/**
 * Sets a URL used to retrieve the image that is used as part of a ListView
 * in this entry.
 */
public void setImageUrl(String imageUrl) 
  {
	  mImageUrl = imageUrl;
	  // Any call, even with the same URL or null, schedules a load on the next getImageDrawable.
	  mNeedToLoadImage = true;
	  
	  //  Once the URL for a book is set, we reset the image drawable
	  //  to the loading image (books only at the moment)
	  if (mType == TYPE_AUDIOBOOK)
	  {
		  mImageDrawable = sTemporaryBookImage;
	  }
  }
	
	/**
	 * Returns the Drawable that is displayed on screen next to the 
	 * TextView for this particular menu option
	 */
	public Drawable getImageDrawable(ImageView imageView, AsyncMenuImageLoader mAsyncMenuImageLoader)
	{
		// Each call made while a load is needed queues the view, but only the first call starts
		// the loader. Later calls wait on the same callback, and the same view may be queued more
		// than once.
		if (mNeedToLoadImage == true)
		{
			mImageViewArray.add(imageView);
			
			if (mImageLoadedCallback == null)
			{
				mImageLoadedCallback = new AsyncMenuImageLoader.MenuImageCallback()
				{
					public void imageLoaded(Drawable imageDrawable)
					{
						// Cleared first so that a pending release() takes its full path instead of
						// only setting the flag again.
						mImageLoadedCallback = null;
						
						if (mReleaseIsWaitingForCallback == true)
						{
							release();
						}
						else
						{
							if (imageDrawable != null)
							{
								mImageDrawable = imageDrawable;
							}
							else
							{
								// If the download fails, and we previously set the image drawable to be the "loading" image,
								// change it back to the default image
								if (mType == TYPE_AUDIOBOOK) mImageDrawable = sDefaultBookImage;
							}
							
							while (mImageViewArray.size() > 0)
							{
								ImageView imageView = mImageViewArray.remove(0);
								
								//  We have to ensure that we set the drawable, even if it is null
								imageView.setImageDrawable(mImageDrawable);
							}
							
							// This is set even after a failed load, so the image is not retried
							// until setImageUrl is called again.
							mNeedToLoadImage = false;
						}
					}
				};
				
				mAsyncMenuImageLoader.loadDrawable(this, mImageLoadedCallback);
			}
		}
		
		// Until the callback fires, this is the temporary or default image. The loaded image
		// reaches the queued views directly.
		return mImageDrawable;
	}
	
	/**
	 * Returns the Drawable resource that is used to represent all books that have not
	 * yet had their artwork downloaded
	 */
	public Drawable getTemporaryBookImageDrawable()
	{
		// Overwrites any loaded artwork without changing the pending-load state.
		mImageDrawable = sTemporaryBookImage;
		return mImageDrawable;
	}
	
	/**
	 * Prevents the specified ImageView from having its artwork updated
	 */
	public void clearImageView(ImageView imageView)
	{
		// Only the first occurrence is removed, so a view queued twice stays queued once.
		mImageViewArray.remove(imageView);
	}
	  
  /**
   * Returns a URL used to perform the action associated with this entry.
   */
  public String getActionUrl() {	return mActionUrl;	}

  /**
   * Sets a URL used to perform the action associated with this entry.
   */
  public void setActionUrl(String actionUrl) {	mActionUrl = actionUrl;	}

  public boolean getIsProgressMarker() {	return mIsProgressMarker;	}

  public void setIsProgressMarker(boolean isProgressMarker) {	mIsProgressMarker = isProgressMarker;	}
  
}
