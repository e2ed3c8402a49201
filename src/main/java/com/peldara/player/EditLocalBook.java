package com.peldara.player;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.peldara.bookplayerpro.R;
import com.flurry.android.FlurryAgent;

import java.io.File;

public class EditLocalBook extends Activity {

	/**
	 * Read from the "book_id" extra, defaulting to 0 when absent, and passed unchanged to every
	 * editor launched from here.
	 */
	private long mBookId;

    private ImageView mBookCoverImage  = null;
    private TextView mBookNameTextView = null;
    private TextView mAuthorNameTextView = null;
    private TextView mNarratorNameTextView = null;
    private TextView mPublisherTextView = null;
    private TextView mCopyrightTextView = null;
    private TextView mSeriesSeqeuenceTextView = null;
    private TextView mSeriesNameTextView = null;
	private Button mEditBookInfoButton = null;
	private Button mDoneButton = null;
	private Button mEditAudioInfoButton = null;
	private Button mEditChapterInfoButton = null;
	private Button mEditImageButton = null;
	private Button mEditSeriesInfoButton = null;

	  // keep track of active (started and not finished) instances
	  private static int sActiveCount = 0;


	  /**
	   * The counter is static, so it is shared by all instances: onCreate adds one and onDestroy
	   * removes one, making this true while any instance is between those two calls.
	   */
	  static public boolean isActive() {
		  return (sActiveCount > 0);
	  }
	  
	  /**
	   * The listeners are fields built at construction time, so they already exist when findViews
	   * attaches them to the buttons.
	   */
	  private View.OnClickListener mEditBookDetailsListener = new View.OnClickListener() {
		  public void onClick (View v) {
			  try {
				  Intent editBookIntent = new Intent (EditLocalBook.this, EditBookDetails.class);
				  editBookIntent.putExtra("book_id", mBookId);
				  startActivity (editBookIntent);
			  } catch (Exception e) {
				  Trap.display(473, e);
			  }
		  }
	   };
	   
	   /**
	    * CLEAR_TOP removes any activities above an existing library screen in the task so that
	    * screen comes to the front, and finish() closes this one as well.
	    */
	   private View.OnClickListener mDoneListener = new View.OnClickListener() {
		   public void onClick (View v) {
			   try {
				   Intent libraryIntent = new Intent (EditLocalBook.this, Library.class);
				   libraryIntent.addFlags (Intent.FLAG_ACTIVITY_NEW_TASK |
						   				   Intent.FLAG_ACTIVITY_CLEAR_TOP);
				   startActivity (libraryIntent);
				   finish();
			   } catch (Exception e) {
				   Trap.display(474, e);
			   }
		   }
	 };
	 
	   private View.OnClickListener mAudioFileListener = new View.OnClickListener() {
		   public void onClick (View v) {
			   try {
				   Intent audioIntent = new Intent (EditLocalBook.this, EditAudioFiles.class);
				   audioIntent.putExtra("book_id", mBookId);
				   startActivity (audioIntent);
			   } catch (Exception e) {
				   Trap.display(475, e);
			   }
		   }
	 };
	 
	   /**
	    * The chapter editor reads the same "book_id" extra and lists that book's chapters for
	    * renaming, splitting and combining.
	    */
	   private View.OnClickListener mChapterListener = new View.OnClickListener() {
		   public void onClick (View v) {
			   try {
				   Intent chapterIntent = new Intent (EditLocalBook.this, EditChapters.class);
				   chapterIntent.putExtra("book_id", mBookId);
				   startActivity (chapterIntent);
			   } catch (Exception e) {
				   Trap.display(476, e);
			   }
		   }
	 };
	 
	   private View.OnClickListener mImageListener = new View.OnClickListener() {
		   public void onClick (View v) {
			   try {
				   Intent imageIntent = new Intent (EditLocalBook.this, AddBookCoverImage.class);
				   imageIntent.putExtra("book_id", mBookId);
				   startActivity (imageIntent);
			   } catch (Exception e) {
				   Trap.display(665, e);
			   }
		   }
	 };

	   private View.OnClickListener mSeriesInfoListener = new View.OnClickListener() {
		   public void onClick (View v) {
			   try {
				   Intent seriesInfoIntent = new Intent (EditLocalBook.this, EditBookSeriesInfo.class);
				   seriesInfoIntent.putExtra("book_id", mBookId);
				   startActivity (seriesInfoIntent);
			   } catch (Exception e) {
				   Trap.display(666, e);
			   }
		   }
	 };

	/**
	 * Order matters here: the book id must be read before the unload call that uses it, and
	 * setContentView must come before findViews, or the lookups find no views and binding the
	 * listeners throws into Trap.
	 */
	@Override
	protected void onCreate (Bundle savedInstanceState) {  
		try {
			super.onCreate (savedInstanceState);
	
			// Keep track of active instances
			sActiveCount++;

			// Get the book id passed in as an extra
			mBookId = getIntent().getLongExtra ("book_id", 0L);
	
			// Unload this local book if it's currently loaded (just in case)
			BookPlayer bookPlayer = BookPlayer.getBookPlayer();
			// The null check skips unloading when no player instance is returned.
			if (bookPlayer != null) {
				bookPlayer.unloadThisBook (mBookId, false);
			}

			// Open the database
			Db.openDatabase (getApplication());
	
			// Inflate the view
			setContentView (R.layout.edit_local_book);
			
			findViews();
		} catch (Exception e) {
			Trap.display(469, e);
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this, BuildOptions.getFlurryApiKey());
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
	
	/**
	 * The decrement balances the increment in onCreate, keeping isActive accurate after this
	 * screen is gone.
	 */
	@Override
	protected void onDestroy(){
		try {
			super.onDestroy();
	
			// Keep track of active instances
			sActiveCount--;

			// Close the database
			Db.closeDatabase();
			
			// Null out our member variables so their memory can be cleaned up by the garbage collector
			mBookCoverImage = null;
			mBookNameTextView = null;
			mAuthorNameTextView = null;
			mNarratorNameTextView = null;
			mPublisherTextView = null;
			mCopyrightTextView = null;
			mSeriesSeqeuenceTextView = null;
			mSeriesNameTextView = null;
			mEditBookInfoButton = null;
			mDoneButton = null;
			mEditAudioInfoButton = null;
			mEditChapterInfoButton = null;
			mEditImageButton = null;
			mEditSeriesInfoButton = null;
			mEditBookDetailsListener = null;
			mAudioFileListener = null;
			mChapterListener = null;
		} catch (Exception e) {
			Trap.display(470, e);
		}
	}
		
	/**
	 * Runs after onCreate and again each time the user returns from an editor, so the display is
	 * reread here rather than once at creation.
	 */
	@Override
	protected void onResume() {
		try {
			super.onResume();

			// Display current information about the book
			updateDisplay();
		} catch (Exception e) {
			Trap.display(471, e);
		}
	}
	
	/**
	 * Reads the book row for mBookId and copies its columns into the views found by findViews,
	 * which must already have run.
	 */
	private void updateDisplay() {
		String bookName, authorName, narratorName;
		String imageLocalFileName, publisher, copyright, seriesName;
		int seriesSequence;
		long seriesId;

		try {
			// Read information about this book
			Cursor cursor = BookDb.getBook (mBookId);
			// Fields are filled only when the cursor is not past its last row; with no row the
			// views keep whatever they showed before.
			if (! cursor.isAfterLast()) {

	    		// Display the book cover (if we can find it)
	    		imageLocalFileName = cursor.getString (cursor.getColumnIndex ("image_local_file_name"));
	    		
	    		// The cover is hidden first so that each failure below (no file name, missing
	    		// file, undecodable file) leaves it hidden instead of showing an earlier image.
	    		mBookCoverImage.setVisibility (View.GONE);
	    		if (imageLocalFileName == null) {
	    			// No image file name, so leave the cover image hidden
	    		} else {
	    			File imageFile = new File (imageLocalFileName);
	    			if (! imageFile.exists()) {
	    				// No image file, so leave the cover image hidden
	    			} else {
	    				// decodeFile returns null when the file cannot be decoded as an image.
	    				Bitmap bitmap = BitmapFactory.decodeFile (imageLocalFileName);
	    				if (bitmap == null) {
	    					// Invalid image file, so leave the cover image hidden
	    				} else {
	    					// Set the bitmap, and turn the view visibility back on
	    					mBookCoverImage.setImageBitmap (bitmap);
	    					mBookCoverImage.setVisibility (View.VISIBLE);
	    				}
	    			}
	    		}

	    		// Display all the text fields
				bookName = cursor.getString (cursor.getColumnIndex ("book_name"));
				authorName = cursor.getString (cursor.getColumnIndex ("author_name"));
				narratorName = cursor.getString (cursor.getColumnIndex ("narrator_name"));
				publisher = cursor.getString (cursor.getColumnIndex ("publisher"));
				copyright = cursor.getString (cursor.getColumnIndex ("copyright"));
				seriesId = cursor.getLong (cursor.getColumnIndex ("series_id"));
				seriesSequence = cursor.getInt (cursor.getColumnIndex ("series_sequence"));
				mBookNameTextView.setText (bookName);
				mAuthorNameTextView.setText (authorName);
				mNarratorNameTextView.setText (narratorName);
				mPublisherTextView.setText (publisher);
				mCopyrightTextView.setText (copyright);
		   		// A series_id of -1 means the book has no series, so both series views are hidden;
		   		// otherwise the name is looked up by id and both views are shown again.
		   		if (seriesId == -1) {
					mSeriesSeqeuenceTextView.setVisibility (View.GONE);
					mSeriesNameTextView.setVisibility (View.GONE);
		   		} else {
		    		seriesName = SeriesDb.getSeriesName (seriesId);
					// The number is turned into a string because setText with an int would treat
					// it as a resource id; sequence 3 shows as "3".
					mSeriesSeqeuenceTextView.setText (seriesSequence + "");
					mSeriesSeqeuenceTextView.setVisibility (View.VISIBLE);
					mSeriesNameTextView.setText (seriesName);
					mSeriesNameTextView.setVisibility (View.VISIBLE);
		   		}
			}
			cursor.close();
		} catch (Exception e) {
			Trap.display(472, e);
		}
	}
	
	/**
	 * Each button is wired to its listener right after lookup; if a lookup fails, the call on the
	 * missing view throws, the remaining views stay unbound, and the error goes to Trap.
	 */
	private void findViews() {
		try {
			mBookCoverImage = (ImageView) findViewById (R.id.cover);
			mBookNameTextView = (TextView) findViewById (R.id.local_book_name);
			mAuthorNameTextView = (TextView) findViewById (R.id.local_author_name);
			mNarratorNameTextView = (TextView) findViewById (R.id.local_narrator_name);
			mPublisherTextView = (TextView) findViewById (R.id.local_publisher);
			mCopyrightTextView = (TextView) findViewById (R.id.local_copyright);
			mSeriesSeqeuenceTextView = (TextView) findViewById (R.id.local_series_sequence);
			mSeriesNameTextView = (TextView) findViewById (R.id.local_series_name);
			mEditBookInfoButton = (Button) findViewById (R.id.edit_local_book_details);
			mEditBookInfoButton.setOnClickListener (mEditBookDetailsListener);
			mDoneButton = (Button) findViewById (R.id.edit_local_book_done);
			mDoneButton.setOnClickListener (mDoneListener);
			mEditAudioInfoButton = (Button) findViewById (R.id.edit_local_audio_info);
			mEditAudioInfoButton.setOnClickListener (mAudioFileListener);
			mEditChapterInfoButton = (Button) findViewById (R.id.edit_local_chapter_info);
			mEditChapterInfoButton.setOnClickListener (mChapterListener);
			mEditImageButton = (Button) findViewById (R.id.edit_image);
			mEditImageButton.setOnClickListener (mImageListener);
			mEditSeriesInfoButton = (Button) findViewById (R.id.edit_series_info);
			mEditSeriesInfoButton.setOnClickListener (mSeriesInfoListener);
		} catch (Exception e) {
			Trap.display(477, e);
		}
	}
}
