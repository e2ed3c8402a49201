package com.peldara.player;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.peldara.bookplayerpro.R;

/**
 * Adapter over LibraryItem rows. Row views are recycled, so every bind must set both the shown and
 * hidden state of each child view and detach the view from the item it showed before.
 */
public class LibraryAdapter extends ArrayAdapter<LibraryItem>
{
	/**
	 * Static, so the getters report the size from the most recently built adapter, or 60 before
	 * any adapter is built.
	 */
	private static int mThumbNailWidth = 60;
	private static int mThumbNailHeight = 60;
	
	private AsyncLibraryImageLoader mAsyncLibraryImageLoader = null;
	private AsyncLibraryDownloadStatusUpdater mAsyncLibraryDownloadStatusUpdater = null;
	private Activity mContext;
	/**
	 * One listener is shared by all rows. It reads the row's current item from the button tag at
	 * click time, so a recycled button acts on the item it shows now.
	 */
	public View.OnClickListener mDownloadButtonListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View view)
		{
			try
			{
				// The button tag holds the row's wrapper, and getView updates the wrapper's item
				// on every bind.
				LibraryItemViewWrapper libraryItemViewWrapper = (LibraryItemViewWrapper) view.getTag();
				LibraryItem libraryItem = libraryItemViewWrapper.getLibraryItem();
				long bookId = libraryItem.getSeriesOrBookId();

				// Make sure the download hasn't already been completed
				if (BookDb.getAllFilesDownloaded(bookId) == true)
				{
					// Checks the database rather than the item's cached flag, which is only
					// refreshed by the status callback.
					view.setVisibility(View.GONE);
				}
				else
				{
					// A second tap on an item already downloading opens the download manager
					// instead of starting the download again.
					if (libraryItem.getIsBeingDownloaded() == true)
					{
						// Start the download manager activity to see download status
						Intent intent = new Intent(mContext, DownloadManager.class);
						mContext.startActivity(intent);
					}
					else
					{
						// Start the download of the book
						Preferences.startNewBookDownload(mContext.getApplication(), bookId, true, false);
						// Marks the item so the next tap takes the download-manager path.
						libraryItem.setIsBeingDownloaded(true);
					}

					// Indicate there is now a download in progress
					ImageButton downloadButton = (ImageButton)view;
					// Runs in both branches, so the icon shows downloading whether the download
					// was just started or already running.
					downloadButton.setImageResource(R.drawable.downloading);
				}
			}
			catch (Exception exception)
			{
				Trap.display(1072, exception);
			}
		}
	};	

	public LibraryAdapter(Activity context)
	{
		super(context, R.layout.library_row);
		mContext = context;

		// Get the library row thumbnail dimensions
		Resources resources = context.getResources();
		// getDimension returns pixels for the current density, and the cast truncates; for
		// example, 60dp at density 1.5 gives 90.
		mThumbNailWidth = (int)resources.getDimension(R.dimen.library_album_cover_width);
		mThumbNailHeight = (int)resources.getDimension(R.dimen.library_album_cover_height);
		
		// The row typefaces come from Font, so it must be initialized before getView; release()
		// releases it again.
		Font.initialize(context);
		
		mAsyncLibraryImageLoader = new AsyncLibraryImageLoader();
		mAsyncLibraryDownloadStatusUpdater = new AsyncLibraryDownloadStatusUpdater();
	}
	
	static public int getThumbNailWidth()
	{
		return mThumbNailWidth;
	}
	
	static public int getThumbNailHeight()
	{
		return mThumbNailHeight;
	}

	/**
	 * After this runs, getView can no longer bind rows because mContext is null. Call it only once
	 * the list no longer uses this adapter.
	 */
	public void release()
	{
		try
		{
			mContext = null;
			
			mAsyncLibraryImageLoader.release();
			mAsyncLibraryImageLoader = null;
			
			mAsyncLibraryDownloadStatusUpdater.release();
			mAsyncLibraryDownloadStatusUpdater = null;

			mDownloadButtonListener = null;
			
			Font.release();

			// Clear the array list so it can be garbage-collected.
			clear();
		}
		catch (Exception exception)
		{
			Trap.display(580, exception);
		}
	}
	
	public void	addSeriesItem(LibraryItem seriesItem)
	{
		try
		{
			super.add(seriesItem);
		}
		catch (Exception exception)
		{
			Trap.display(581, exception);
		}
	}

	@Override
	public View getView(int position, View rowView, ViewGroup parent)
	{
		try
		{
			// Get the LibraryItem information that will be displayed for this position.
			LibraryItem libraryItem = getItem(position);

			ImageView coverImageView;
			LibraryItemViewWrapper libraryItemViewWrapper;
			ImageButton downloadImageButton;
			
			// Fonts, the button tag and the listener are set only on a newly inflated row;
			// recycled rows keep them.
			if (rowView == null)
			{
				// Create a new row view and get the child views.
				LayoutInflater inflater = mContext.getLayoutInflater();
				rowView = inflater.inflate(R.layout.library_row, parent, false);

				// Create a wrapper object that links together all of the child views, and assigns it to the row view's tag.
				libraryItemViewWrapper = new LibraryItemViewWrapper(rowView);
				rowView.setTag(libraryItemViewWrapper);
				
		        coverImageView = libraryItemViewWrapper.getCoverImageView();
		        
				// Initialize the text view fonts
		        libraryItemViewWrapper.getNameTextView().setTypeface(Font.getSansationRegularTypeface());
		        libraryItemViewWrapper.getAuthorTextView().setTypeface(Font.getSansationRegularTypeface());
		        libraryItemViewWrapper.getNarratorTextView().setTypeface(Font.getSansationRegularTypeface());
		        libraryItemViewWrapper.getBookDurationTimeTextView().setTypeface(Font.getSansationBoldTypeface());
		        libraryItemViewWrapper.getBookDurationTimeLabelTextView().setTypeface(Font.getSansationRegularTypeface());
		        libraryItemViewWrapper.getPercentCompleteTextView().setTypeface(Font.getSansationBoldTypeface());
		        libraryItemViewWrapper.getTimePlayedOrAddedTextView().setTypeface(Font.getSansationBoldTypeface());
		        libraryItemViewWrapper.getTimePlayedOrAddedLabelTextView().setTypeface(Font.getSansationRegularTypeface());

				// Setup the download button listener
		        downloadImageButton = libraryItemViewWrapper.getDownloadImageButton();
				// A focusable child inside a ListView row stops the row itself from receiving
				// clicks.
				downloadImageButton.setFocusable(false);
				downloadImageButton.setTag(libraryItemViewWrapper);
				downloadImageButton.setOnClickListener(mDownloadButtonListener);
			}
			else
			{
				// Use the view wrapper stored in the view's tag.
				libraryItemViewWrapper = (LibraryItemViewWrapper) rowView.getTag();

				// Release the image-loaded objects associated with the previous LibraryItem.
				LibraryItem oldLibraryItem = libraryItemViewWrapper.getLibraryItem();
		        // Unregisters the recycled views from the old item so its pending image or status
		        // callback does not overwrite a row that now shows another item.
		        coverImageView = libraryItemViewWrapper.getCoverImageView();
				oldLibraryItem.clearBookCoverImageView(coverImageView);

		        downloadImageButton = libraryItemViewWrapper.getDownloadImageButton();
				oldLibraryItem.clearDownloadStatusButtonView(downloadImageButton);
			}
			
			// Store the relationship between the row view and the LibraryItem information.
			libraryItemViewWrapper.setLibraryItem(libraryItem);

			int sequence = libraryItem.getSequence();
			TextView seriesSequenceTextView = libraryItemViewWrapper.getSeriesSequenceTextView();
			// Zero or negative means there is no series position to show.
			if (sequence <= 0)
			{
				seriesSequenceTextView.setVisibility(View.GONE);
			}
			else
			{
				// Display the series sequence number
				seriesSequenceTextView.setText(""+sequence);
				seriesSequenceTextView.setVisibility(View.VISIBLE);
			}

			// Display the name
			libraryItemViewWrapper.getNameTextView().setText(libraryItem.getName());
			
			// Display the author, if any
			TextView authorNameTextView = libraryItemViewWrapper.getAuthorTextView();
			String authorName = libraryItem.getAuthor();
			if (authorName==null)
			{
				authorNameTextView.setVisibility(View.GONE);
			}
			else
			{
				authorNameTextView.setText("By "+authorName);
				authorNameTextView.setVisibility(View.VISIBLE);
			}

			// Display the narrator, if any
			TextView narratorNameTextView = libraryItemViewWrapper.getNarratorTextView();
			String narratorName = libraryItem.getNarrator();
			if (narratorName==null)
			{
				narratorNameTextView.setVisibility(View.GONE);
			}
			else
			{
				narratorNameTextView.setText("Narrated By "+narratorName);
				narratorNameTextView.setVisibility(View.VISIBLE);
			}

			// Hide LinearLayout containing book duration and percent complete if one or the other not defined
			String bookDuration = libraryItem.getBookDurationTime();
			String percentComplete = libraryItem.getPercentComplete();
			// The layout is hidden if either value is null; neither is shown alone.
			if ((bookDuration == null) || (percentComplete == null))
			{
				LinearLayout bookDurationLayout = libraryItemViewWrapper.getBookDurationLayout();
				bookDurationLayout.setVisibility(View.GONE);
			}
			else
			{
				// A recycled row may have had the layout hidden
				libraryItemViewWrapper.getBookDurationLayout().setVisibility(View.VISIBLE);

				// Display the book duration
				TextView bookDurationTimeTextView = libraryItemViewWrapper.getBookDurationTimeTextView();
				bookDurationTimeTextView.setText(bookDuration);
				bookDurationTimeTextView.setVisibility(View.VISIBLE);
	
				// Display the percent completed
				TextView percentCompleteTextView = libraryItemViewWrapper.getPercentCompleteTextView();
				percentCompleteTextView.setText(percentComplete);
				percentCompleteTextView.setVisibility(View.VISIBLE);
			}
			
			// Display the book added time or the last play time, depending on the sort preference
			TextView timePlayedOrAddedLabelTextView = libraryItemViewWrapper.getTimePlayedOrAddedLabelTextView();
			TextView timePlayedOrAddedTextView = libraryItemViewWrapper.getTimePlayedOrAddedTextView();
			// 3 is the same sort preference the comparator orders by time added. Every other
			// preference shows the last play time.
			if (Preferences.getLibrarySortPreference() == 3)
			{
				String bookAddedTimeString = libraryItem.getBookAddedTimeString();
				// An empty string hides both the label and the time.
				if (bookAddedTimeString.equals("")==true)
				{
					timePlayedOrAddedLabelTextView.setVisibility(View.GONE);
					timePlayedOrAddedTextView.setVisibility(View.GONE);
				}
				else
				{
					timePlayedOrAddedLabelTextView.setText("Book added ");
					timePlayedOrAddedTextView.setText(bookAddedTimeString);
					timePlayedOrAddedLabelTextView.setVisibility(View.VISIBLE);
					timePlayedOrAddedTextView.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				timePlayedOrAddedLabelTextView.setText("Last played ");
				timePlayedOrAddedTextView.setText(libraryItem.getLastPlayTimeString());
				timePlayedOrAddedLabelTextView.setVisibility(View.VISIBLE);
				timePlayedOrAddedTextView.setVisibility(View.VISIBLE);
			}
			
			// Update the download status of the item, if applicable
			libraryItem.updateDownloadStatus(downloadImageButton, mAsyncLibraryDownloadStatusUpdater);

			// Display the series/book cover image.
			coverImageView.setImageDrawable(libraryItem.getCoverImageDrawable(coverImageView, mAsyncLibraryImageLoader));
		}
		catch (Exception exception)
		{
			Trap.display(582, exception);
			// On any failure the error is reported and null is returned instead of a partly bound
			// row.
			rowView = null;
		}
		
		return rowView;
	}
}
