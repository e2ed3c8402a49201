/*
 * Shows one library book's details, its three ratings, its review and how far its audio files have
 * downloaded. onCreate opens the database, reads the book id and calls setupView, which fills the
 * fixed fields once and wires the rating bars and buttons. onResume then refills the ratings,
 * review and download counts, since other screens change them. While the download service reports
 * this book as downloading, updateDownloadStatus reposts itself through mHandler every second, and
 * onPause removes it. Exceptions in the callbacks go to Trap.display, each call site with its own
 * code.
 */
package com.peldara.player;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.Time;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.peldara.bookplayerpro.R;
import com.flurry.android.FlurryAgent;

import java.io.File;

/**
 * The summary of a book in the library.
 */
public class BookSummary extends Activity
{
	public static final String TAG = "BookSummary";

	/** How often the download status is refreshed while the book is being downloaded */
	private static final int DOWNLOAD_STATUS_UPDATE_INTERVAL = 1000;

	/**
	 * Stays -1 until onCreate reads the "book_id" extra, and -1 is also what it gets when the
	 * extra is absent. Every database query and download check on this screen uses this id.
	 */
	private long mBookId = -1;
	/**
	 * Created on the UI thread, so the delayed status refresh also runs there and may touch views.
	 */
	private Handler mHandler = new Handler();
	/**
	 * setupView sets these fields. saveRating compares a bar against them by reference to choose
	 * the column, and updateRatingsAndReview refills them.
	 */
	private RatingBar mBookRatingBar = null;
	private RatingBar mAuthorRatingBar = null;
	private RatingBar mNarratorRatingBar = null;
	/**
	 * Kept so that updateDownloadStatus can switch the label between starting and cancelling a
	 * download.
	 */
	private Button mDownloadButton = null;
	/**
	 * updateRatingsAndReview switches the label between writing and editing, depending on whether
	 * a review is stored.
	 */
	private Button mEditReviewButton = null;

	/**
	 * Entry point for other screens. The id goes under "book_id", the key that onCreate reads
	 * back.
	 */
	public static void displayBookSummary(Context context, long bookId)
	{
		Intent intent = new Intent(context, BookSummary.class);
		intent.putExtra("book_id", bookId);
		context.startActivity(intent);
	}

	/**
	 * Each run calls updateDownloadStatus, which posts this task again only while the book is
	 * still downloading. Together they form a one-second polling loop.
	 */
	private Runnable mUpdateDownloadStatusTask = new Runnable()
	{
		public void run()
		{
			updateDownloadStatus();
		}
	};

	/**
	 * One listener is shared by all three bars, and saveRating uses the bar passed in to pick
	 * which rating to store.
	 */
	private RatingBar.OnRatingBarChangeListener mRatingListener = new RatingBar.OnRatingBarChangeListener()
	{
		public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser)
		{
			try
			{
				// Ratings shown from the database are not written back
				if (fromUser)
				{
					saveRating(ratingBar, rating);
				}
			}
			catch (Exception e)
			{
				Trap.display(1151, e);
			}
		}
	};

	private View.OnClickListener mResetRatingListener = new View.OnClickListener()
	{
		public void onClick(View view)
		{
			try
			{
				// Each reset button carries the rating bar it clears
				RatingBar ratingBar = (RatingBar) view.getTag();
				// A rating set from code reports fromUser as false to mRatingListener, so it is
				// not saved there. The next line saves it explicitly.
				ratingBar.setRating(0);
				saveRating(ratingBar, 0);
			}
			catch (Exception e)
			{
				Trap.display(1152, e);
			}
		}
	};

	private View.OnClickListener mDownloadListener = new View.OnClickListener()
	{
		public void onClick(View view)
		{
			try
			{
				// The same button cancels a running download or starts one, as its label set in
				// updateDownloadStatus says.
				if (DownloadService.isBookBeingDownloaded(mBookId))
				{
					// Cancel as the download manager does, then wake the service to process the cancel
					DownloadService downloadService = DownloadService.getBookDownloadService();
					downloadService.cancelDownloads();
					Intent downloadServiceIntent = new Intent(BookSummary.this, DownloadService.class);
					downloadServiceIntent.putExtra("book_id", (long)-1);
					startService(downloadServiceIntent);
				}
				else
				{
					Preferences.startNewBookDownload(getApplication(), mBookId, true, false);
				}
				// The status is checked a second later so the counts and label reflect the new
				// state. The loop goes on only if the book is then downloading.
				mHandler.postDelayed(mUpdateDownloadStatusTask, DOWNLOAD_STATUS_UPDATE_INTERVAL);
			}
			catch (Exception e)
			{
				Trap.display(1153, e);
			}
		}
	};

	private View.OnClickListener mPlayListener = new View.OnClickListener()
	{
		public void onClick(View view)
		{
			try
			{
				// Hands the book to the player, then closes the summary.
				BookPlayer.setPlayingBook(BookSummary.this, mBookId, false);
				finish();
			}
			catch (Exception e)
			{
				Trap.display(1154, e);
			}
		}
	};

	private View.OnClickListener mLibraryListener = new View.OnClickListener()
	{
		public void onClick(View view)
		{
			try
			{
				// Opens the library at the book's series and closes this screen.
				Library.displayAudiobookLibrary(BookSummary.this, BookDb.getSeriesId(mBookId), false);
				finish();
			}
			catch (Exception e)
			{
				Trap.display(1155, e);
			}
		}
	};

	private View.OnClickListener mEditReviewListener = new View.OnClickListener()
	{
		public void onClick(View view)
		{
			try
			{
				Intent intent = new Intent(BookSummary.this, EditReview.class);
				intent.putExtra("book_id", mBookId);
				// When EditReview returns, onResume refreshes the review text and the button
				// label.
				startActivity(intent);
			}
			catch (Exception e)
			{
				Trap.display(1156, e);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		try
		{
			super.onCreate(savedInstanceState);
			// Must come before setupView, whose findViewById calls need this layout.
			setContentView(R.layout.book_summary);

			// Paired with Db.closeDatabase in onDestroy.
			Db.openDatabase(getApplication());
			Utility.initialize(this);

			// Without the extra this is -1.
			mBookId = getIntent().getLongExtra("book_id", -1);

			setupView();
		}
		catch (Exception e)
		{
			Trap.display(1157, e);
		}
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		// Paired with onEndSession in onStop.
		FlurryAgent.onStartSession(this, BuildOptions.getFlurryApiKey());
	}

	@Override
	protected void onResume()
	{
		try
		{
			super.onResume();

			// The ratings, the review and the download may have changed while another screen was shown
			updateRatingsAndReview();
			updateDownloadStatus();
		}
		catch (Exception e)
		{
			Trap.display(1158, e);
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Stops the polling loop while the screen is hidden. onResume starts it again through
		// updateDownloadStatus if the download is still running.
		mHandler.removeCallbacks(mUpdateDownloadStatusTask);
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	@Override
	protected void onDestroy()
	{
		try
		{
			super.onDestroy();
			Db.closeDatabase();
		}
		catch (Exception e)
		{
			Trap.display(1159, e);
		}
	}

	private void setupView()
	{
		try
		{
			// The row is read without moving the cursor first. So this relies on getBook returning
			// the cursor on its first row, and isAfterLast means no row was found.
			Cursor cursor = BookDb.getBook(mBookId);

			// Close the screen if the book is not in the library
			if (cursor.isAfterLast())
			{
				cursor.close();
				finish();
				return;
			}

			((TextView) findViewById(R.id.book_title)).setText(cursor.getString(cursor.getColumnIndex("book_name")));
			((TextView) findViewById(R.id.author_name)).setText(cursor.getString(cursor.getColumnIndex("author_name")));
			((TextView) findViewById(R.id.narrator_name)).setText(cursor.getString(cursor.getColumnIndex("narrator_name")));
			((TextView) findViewById(R.id.duration_of_book)).setText(Utility.convertToTimeString(cursor.getInt(cursor.getColumnIndex("duration"))));
			((TextView) findViewById(R.id.book_size)).setText(Utility.getMegaByteString(cursor.getLong(cursor.getColumnIndex("size"))));
			((TextView) findViewById(R.id.number_of_chapters)).setText(String.valueOf(cursor.getInt(cursor.getColumnIndex("number_of_chapters"))));
			((TextView) findViewById(R.id.number_of_audio_files)).setText(String.valueOf(cursor.getInt(cursor.getColumnIndex("number_of_audio_files"))));

			// The layout shows the default cover unless the book's own image can be read
			String imageFileName = cursor.getString(cursor.getColumnIndex("image_local_file_name"));
			// decodeFile may still return null for an unreadable or non-image file, which is why
			// the result is checked before it is shown.
			if (imageFileName != null && new File(imageFileName).exists())
			{
				Bitmap coverBitmap = BitmapFactory.decodeFile(imageFileName);
				if (coverBitmap != null)
				{
					((ImageView) findViewById(R.id.cover)).setImageBitmap(coverBitmap);
				}
			}
			// Closed once every column has been read and before the rating setup, so the cursor is
			// not held longer than needed.
			cursor.close();

			// Each bar is tied to its own reset button. These three fields must be set before
			// onResume calls updateRatingsAndReview.
			mBookRatingBar = setupRating(R.id.book_rating, R.id.reset_book_rating_button);
			mAuthorRatingBar = setupRating(R.id.author_rating, R.id.reset_author_rating_button);
			mNarratorRatingBar = setupRating(R.id.narrator_rating, R.id.reset_narrator_rating_button);

			((Button) findViewById(R.id.play)).setOnClickListener(mPlayListener);
			((Button) findViewById(R.id.library)).setOnClickListener(mLibraryListener);

			mDownloadButton = (Button) findViewById(R.id.download_button);
			mDownloadButton.setOnClickListener(mDownloadListener);

			mEditReviewButton = (Button) findViewById(R.id.edit_review_button);
			if (BuildOptions.supportEditingReview())
			{
				mEditReviewButton.setOnClickListener(mEditReviewListener);
			}
			else
			{
				mEditReviewButton.setVisibility(View.GONE);
			}
		}
		catch (Exception e)
		{
			Trap.display(1160, e);
		}
	}

	/**
	 * Stores the bar in the reset button's tag, which is how mResetRatingListener knows which bar
	 * to clear.
	 */
	private RatingBar setupRating(int ratingBarId, int resetButtonId)
	{
		RatingBar ratingBar = (RatingBar) findViewById(ratingBarId);
		ratingBar.setOnRatingBarChangeListener(mRatingListener);
		Button resetButton = (Button) findViewById(resetButtonId);
		resetButton.setTag(ratingBar);
		resetButton.setOnClickListener(mResetRatingListener);
		return ratingBar;
	}

	private void saveRating(RatingBar ratingBar, float rating)
	{
		Time modifiedTime = new Time();
		// The time of the change is passed along with every rating update.
		modifiedTime.setToNow();

		// Matched by reference. Any bar other than the book and author bars is stored as the
		// narrator rating, and setupRating wires only three bars.
		if (ratingBar == mBookRatingBar)
		{
			BookDb.updateBookRating(mBookId, rating, modifiedTime);
		}
		else if (ratingBar == mAuthorRatingBar)
		{
			BookDb.updateAuthorRating(mBookId, rating, modifiedTime);
		}
		else
		{
			BookDb.updateNarratorRating(mBookId, rating, modifiedTime);
		}
	}

	private void updateRatingsAndReview()
	{
		try
		{
			// As in setupView, the row is read at the cursor's starting position.
			Cursor cursor = BookDb.getBookRatingsAndReview(mBookId);

			if (!cursor.isAfterLast())
			{
				// Setting ratings from code reports fromUser as false, so filling the bars does
				// not write them back.
				mBookRatingBar.setRating(cursor.getFloat(cursor.getColumnIndex("book_rating")));
				mAuthorRatingBar.setRating(cursor.getFloat(cursor.getColumnIndex("author_rating")));
				mNarratorRatingBar.setRating(cursor.getFloat(cursor.getColumnIndex("narrator_rating")));

				String review = cursor.getString(cursor.getColumnIndex("review_body"));
				TextView reviewView = (TextView) findViewById(R.id.review_text);
				// A blank review is stored as an empty string
				if (review == null || review.equals(""))
				{
					reviewView.setVisibility(View.GONE);
					mEditReviewButton.setText(getString(R.string.write_review));
				}
				else
				{
					reviewView.setText(review);
					reviewView.setVisibility(View.VISIBLE);
					mEditReviewButton.setText(getString(R.string.edit_review));
				}
			}
			cursor.close();
		}
		catch (Exception e)
		{
			Trap.display(1161, e);
		}
	}

	/**
	 * Counts the book's audio files that are downloaded, partly downloaded and not yet downloaded.
	 * A file is downloaded when its local file has at least the size that the book gives for it.
	 */
	private void updateDownloadStatus()
	{
		try
		{
			// For example, 5 files with 3 full, 1 short and 1 missing give remaining = 5 − 3 − 1 =
			// 1. A file with no local name also counts only as remaining.
			int totalFiles = 0;
			int completedFiles = 0;
			int partialFiles = 0;

			Cursor cursor = AudioFileDb.getAudioFiles(mBookId);
			while (!cursor.isAfterLast())
			{
				totalFiles++;
				String fileName = cursor.getString(cursor.getColumnIndex("local_name"));
				if (fileName != null && new File(fileName).exists())
				{
					// A local file at or above the size the book gives counts as complete, and a
					// smaller one counts as partial.
					if (new File(fileName).length() >= cursor.getLong(cursor.getColumnIndex("file_size")))
					{
						completedFiles++;
					}
					else
					{
						partialFiles++;
					}
				}
				// The loop advances by hand from the cursor's starting row, so it relies on the
				// cursor beginning on its first row.
				cursor.moveToNext();
			}
			cursor.close();

			((TextView) findViewById(R.id.download_total_files)).setText(String.valueOf(totalFiles));
			((TextView) findViewById(R.id.download_completed_files)).setText(String.valueOf(completedFiles));
			((TextView) findViewById(R.id.download_partial_files)).setText(String.valueOf(partialFiles));
			((TextView) findViewById(R.id.download_remaining_files)).setText(String.valueOf(totalFiles - completedFiles - partialFiles));

			TextView statusView = (TextView) findViewById(R.id.download_status);
			View downloadBlock = findViewById(R.id.download_block);
			// Shown by default and hidden below only when every file is downloaded and no download
			// runs.
			downloadBlock.setVisibility(View.VISIBLE);

			if (DownloadService.isBookBeingDownloaded(mBookId))
			{
				// The service's paused flag picks between the paused and in-progress text.
				statusView.setText(getString(DownloadService.getBookDownloadService().isPaused() ? R.string.download_paused : R.string.download_in_progress));
				mDownloadButton.setText(getString(R.string.cancel_download));

				// Keep the counts current until the download ends
				mHandler.removeCallbacks(mUpdateDownloadStatusTask);
				// Removing the task before posting it keeps calls from onResume and from the loop
				// itself from stacking up duplicate refreshes.
				mHandler.postDelayed(mUpdateDownloadStatusTask, DOWNLOAD_STATUS_UPDATE_INTERVAL);
			}
			else if (BookDb.getAllFilesDownloaded(mBookId))
			{
				// Nothing is left to download
				downloadBlock.setVisibility(View.GONE);
			}
			else
			{
				// Neither downloading nor complete: shown as paused, with the button offering a
				// new start.
				statusView.setText(getString(R.string.download_paused));
				mDownloadButton.setText(getString(R.string.start_download));
			}
		}
		catch (Exception e)
		{
			Trap.display(1162, e);
		}
	}
}
