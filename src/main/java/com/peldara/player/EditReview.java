/*
 * Shows and edits the free-text review of one book, chosen by the "book_id" intent extra, and
 * writes it back through BookDb.updateReview along with the current time. onCreate opens the
 * database, reads the id and calls setupView, which binds the buttons and fills the text field
 * from the book row returned by BookDb.getBook, closing the screen when there is no such row. The
 * Save button and the Back key both call saveReview and then finish; Cancel finishes without
 * writing. Most handlers catch exceptions and report them to Trap.display with their own number,
 * and onDestroy closes the database opened in onCreate.
 */
package com.peldara.player;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.format.Time;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.peldara.bookplayerpro.R;
import com.flurry.android.FlurryAgent;

public class EditReview extends Activity {

    private Button mSaveReviewButton = null;
    private Button mCancelBookmarkButton = null;
    private EditText mReviewBodyEditText = null;
    
    /**
     * -1 is also the default passed to getLongExtra, so it stays when no book_id extra is given,
     * and setupView then finishes the screen if getBook returns no row for it.
     */
    private long mBookId = -1;
    private String mReviewBody = null;
    
    //*************************************************************************************************************
    // Listener for clicks on the Save Review button
    //*************************************************************************************************************
    
    private View.OnClickListener mSaveReviewButtonListener = new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
            try {
                mReviewBody = mReviewBodyEditText.getText().toString().trim();
                if (mReviewBody.equals("")) {
                    mReviewBody = null;
                }
                
                // The review is written before finish is called, while the database opened in
                // onCreate is still open; onDestroy closes it.
                saveReview();
                finish();
                
            } catch (Exception ex) {
                Trap.display(537, ex);
            }
        }
    };
    
    //*************************************************************************************************************
    // Listener for clicks on the Cancel button
    //*************************************************************************************************************
    
    private View.OnClickListener mCancelButtonListener = new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
            try {
                // If user opted to cancel editing then close without saving the review
                EditReview.this.finish();

            } catch (Exception ex) {
                Trap.display(538, ex);
            }
        }
    };
    
    //*************************************************************************************************************
    // Save the review and close the screen when the Back key is pressed
    //*************************************************************************************************************
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Stays false when the body throws, so a Back press that failed is reported as not
        // handled.
        boolean itemHandled = false;
        
        try {
            // Back saves whatever the field holds, unlike Cancel, which closes without writing;
            // every other key falls through to the default Activity handling.
            if (keyCode == KeyEvent.KEYCODE_BACK) {
            	// Save the review
            	saveReview();
                EditReview.this.finish();
                itemHandled = true;
            } else {
                itemHandled = super.onKeyDown(keyCode, event);
            }
        } catch (Exception ex) {
            Trap.display(566, ex);
        }

        return itemHandled;
    }    
    
    
    //*************************************************************************************************************
    // Activity life cycle events
    //*************************************************************************************************************
    
 
    @Override
    protected void onCreate(Bundle savedState) {
        try {
            // The database must be opened before setupView runs, because setupView reads the book
            // row through BookDb.
            super.onCreate(savedState);
            
            // Open the database
            Db.openDatabase(this.getApplication());

            // Get passed-in book id
            Intent intent = getIntent();
            // getLongExtra returns its second argument when the extra is missing, so an absent
            // book_id keeps mBookId at -1.
            mBookId = intent.getLongExtra("book_id", mBookId);
            
            // Build the view and load the book's review into it
            setupView();
        } catch (Exception ex) {
            Trap.display(533, ex);
        }
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        
        // The Flurry session begun here is ended in onStop, so the two calls bracket the time the
        // screen is started.
        FlurryAgent.onStartSession(this, BuildOptions.getFlurryApiKey());
    }
    
    @Override
    protected void onStop() {
        super.onStop();
        
        FlurryAgent.onEndSession(this);
    }
    
    @Override
    protected void onDestroy() {
        try {
            super.onDestroy();
            
            // Close the database
            Db.closeDatabase();
            
            // Release allocated resources and references
            mSaveReviewButton = null;
            mCancelBookmarkButton = null;
            mReviewBodyEditText = null;
            mReviewBody = null;

            mCancelButtonListener = null;
            mSaveReviewButtonListener = null;
        } catch (Exception ex) {
            Trap.display(534, ex);
        }
    }

    //*************************************************************************************************************
    // Update the review in the database
    //*************************************************************************************************************
    
    private void saveReview() {

        try {
			// The time is taken at the moment of saving and passed to BookDb.updateReview on every
			// save, including a Back press made without any edits.
			Time reviewTimestamp = new Time();
			reviewTimestamp.setToNow();
			
			// The field is read again here instead of using mReviewBody, so a blank review is
			// passed as an empty string, not null.
			String reviewBodyStr = mReviewBodyEditText.getText().toString().trim();
			
			BookDb.updateReview(mBookId, reviewBodyStr, reviewTimestamp);

        } catch (Exception ex) {
            // The failure is reported and swallowed, so both callers still go on to finish the
            // screen after a failed update.
            Trap.display(633,  ex);
        }
        
    }
    
    //*************************************************************************************************************
    // Create the activity's view, set the button listeners and show the current review
    //*************************************************************************************************************
    
    private void setupView() {

        try {

            // Configure the layout, its text fields and buttons and their listeners
            
            setContentView(R.layout.edit_review);
            
            // Views are looked up only after setContentView, since findViewById finds nothing
            // before a layout is set.
            mSaveReviewButton = (Button) findViewById(R.id.save_review_button);
            mSaveReviewButton.setOnClickListener(mSaveReviewButtonListener);
            
            mCancelBookmarkButton = (Button) findViewById(R.id.cancel_button);
            mCancelBookmarkButton.setOnClickListener(mCancelButtonListener);
            
            // Get review from database and display it in the EditText field
            mReviewBodyEditText = (EditText) findViewById(R.id.review_body);
            
            // Close the screen if the book is not in the books table
            
            Cursor cursor = BookDb.getBook(mBookId);
            
            // An empty cursor reports isAfterLast, so when getBook finds no row for mBookId the
            // screen finishes instead of showing a blank review.
            if (!cursor.isAfterLast()) {
                String reviewBodyStr = cursor.getString(cursor.getColumnIndex("review_body"));
                // A NULL review_body column is shown as an empty field.
                if (reviewBodyStr == null) {
                	mReviewBodyEditText.setText("");
                } else {
                	mReviewBodyEditText.setText(reviewBodyStr);
                }
            } else {
            	// finish only requests the close; the method keeps running, so the cursor below is
            	// still closed.
            	finish();
            }
            cursor.close();
        } catch (Exception ex) {
            Trap.display(539, ex);
        }
    }
}
