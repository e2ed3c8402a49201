package com.peldara.player;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.peldara.bookplayerpro.R;
import com.flurry.android.FlurryAgent;

// Review the original content with the user and let the user change it 
// before finishing.
public class EditBookDetails extends Activity {
        /**
         * Book being edited, read from the "book_id" extra, with 0 as the default when the extra
         * is absent.
         */
        private long mBookId;
        
        /**
         * The five fields and two buttons are looked up in findViews and cleared in onDestroy.
         */
        private EditText mBookNameEditText = null;
        private EditText mAuthorNameEditText = null;
        private EditText mNarratorNameEditText = null;
        private EditText mPublisherEditText = null;
        private EditText mCopyrightEditText = null;
        
        private Button mSaveBookInfoButton = null;
        private Button mCancelButton = null;
        
        private View.OnClickListener mSaveBookInfoListener = new View.OnClickListener() {
                public void onClick(View v) {
                        try {
                                // Closes only when saveBookInfo returns true, so a blank book name
                                // keeps the user on the form with the toast shown.
                                if (saveBookInfo() == true) {
                                        finish();
                                }
                        }
                        catch (Exception e) {
                                Trap.display(485, e);
                        }
                }
        };
        
        private View.OnClickListener mCancelListener = new View.OnClickListener() {
                public void onClick(View v) {
                        try {
                                // Leaves without writing anything to the book.
                                finish();
                        }
                        catch (Exception e) {
                                Trap.display(486, e);
                        }
                }
        };
        
        // The back key saves the book info before closing.
        @Override
        public boolean onKeyDown(int keyCode, KeyEvent event) {
                boolean result = false;
                
                try {
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                                // The result of saveBookInfo is ignored here. A blank name shows
                                // the toast, but the activity still finishes without updating the
                                // book. Returning true also stops the default Back handling.
                                saveBookInfo();
                                finish();
                                result = true;
                        }
                        else {
                                result = super.onKeyDown(keyCode, event);
                        }
                }
                catch (Exception e) {
                        Trap.display(566, e);
                        result = false;
                }
                
                return result;
        }
        
        @Override
        protected void onCreate(Bundle savedInstanceState) {
                try {
                        super.onCreate(savedInstanceState);
                        
                        mBookId = getIntent().getLongExtra("book_id", 0);
                        
                        Db.openDatabase(getApplication());
                        
                        // setContentView must run before findViews, and findViews before
                        // setInitialData, since the fill writes into the views that findViews
                        // looks up.
                        setContentView(R.layout.edit_book_details);
                        
                        findViews();                        
                        setInitialData();
                }
                catch (Exception e) {
                        Trap.display(482, e);
                }
        }
        
        @Override
        protected void onStart() {
                super.onStart();                
                // Starts an analytics session with FlurryAgent, ended in onStop so the calls stay
                // paired.
                FlurryAgent.onStartSession(EditBookDetails.this, BuildOptions.getFlurryApiKey());
        }
        
        @Override
        protected void onStop() {
                super.onStop();
                FlurryAgent.onEndSession(EditBookDetails.this);
        }
        
        @Override
        protected void onDestroy() {
                try {
                        super.onDestroy();
                        
                        Db.closeDatabase();
                        
                        // Drops the references to views and listeners once the activity is
                        // destroyed.
                        mBookNameEditText = null;
                        mAuthorNameEditText = null;
                        mNarratorNameEditText = null;
                        mPublisherEditText = null;
                        mCopyrightEditText = null;
                        
                        mSaveBookInfoButton = null;
                        mCancelButton = null;
                        
                        mSaveBookInfoListener = null;
                        mCancelListener = null;
                }
                catch (Exception e) {
                        Trap.display(483, e);
                }
        }
        
        private void setInitialData() {
                try {
                        String bookName = null;
                        String authorName = null;
                        String narratorName = null;
                        String publisher = null;
                        String copyright = null;
                        
                        Cursor cursor = BookDb.getBook(mBookId);
                        
                        // Reads the current row without repositioning, so this relies on getBook
                        // returning a cursor already on its first row. When no row comes back, the
                        // fields are left as inflated.
                        if (!cursor.isAfterLast()) {
                                bookName = cursor.getString(cursor.getColumnIndex("book_name"));
                                authorName = cursor.getString(cursor.getColumnIndex("author_name"));
                                narratorName = cursor.getString(cursor.getColumnIndex("narrator_name"));
                                publisher = cursor.getString(cursor.getColumnIndex("publisher"));
                                copyright = cursor.getString(cursor.getColumnIndex("copyright"));
                                
                                mBookNameEditText.setText(bookName);
                                mAuthorNameEditText.setText(authorName);
                                mNarratorNameEditText.setText(narratorName);
                                mPublisherEditText.setText(publisher);
                                mCopyrightEditText.setText(copyright);
                        }
                        
                        cursor.close();
                }
                catch (Exception e) {
                        Trap.display(484, e);
                }
        }
        
        private boolean saveBookInfo() {
                boolean result = false;
                
                try {
                        // Each field is trimmed, and an empty result becomes null. So "  Title  "
                        // is saved as "Title", and a field holding only spaces is saved as null.
                        String bookName = mBookNameEditText.getText().toString().trim();
                        
                        if (bookName.equals("")) { 
                                bookName = null;
                        }

                        String authorName = mAuthorNameEditText.getText().toString().trim();
                        
                        if (authorName.equals("")) { 
                                authorName = null;
                        }

                        String narratorName = mNarratorNameEditText.getText().toString().trim();
                        
                        if (narratorName.equals("")) { 
                                narratorName = null;
                        }

                        String publisher = mPublisherEditText.getText().toString().trim();
                        
                        if (publisher.equals("")) { 
                                publisher = null;
                        }

                        String copyright = mCopyrightEditText.getText().toString().trim();
                        
                        if (copyright.equals("")) { 
                                copyright = null;
                        }                
                        
                        // Only the book name is required; the other four values may be null.
                        if (bookName == null) {
                                Toast.makeText(this, "Book name cannot be blank", Toast.LENGTH_LONG).show();
                        }
                        else {
                                boolean updateResult = BookDb.updateBook(mBookId, bookName, authorName, narratorName, publisher, copyright);
                                
                                // A failed update shows a toast, yet result is still set to true,
                                // so the save listener closes the screen after a failed update as
                                // well.
                                if (updateResult == false) {
                                        Toast.makeText(this, "Updating the book information failed", Toast.LENGTH_LONG).show();
                                }
                                
                                // Reaching here means a non-blank name was sent to updateBook. An
                                // exception thrown before this point leaves the method returning
                                // false.
                                result = true;
                        }
                }
                catch (Exception e) {
                        Trap.display(675, e);
                        result = false;
                }
                
                return result;
        }
        
        private void findViews() {
                try {
                        mBookNameEditText = (EditText) findViewById(R.id.bookName);
                        mAuthorNameEditText = (EditText) findViewById(R.id.authorName);
                        mNarratorNameEditText = (EditText) findViewById(R.id.narratorName);
                        mPublisherEditText = (EditText) findViewById(R.id.publisher1);
                        mCopyrightEditText = (EditText) findViewById(R.id.copyright1);
                        
                        // Listeners are attached here, so the buttons only respond after findViews
                        // has run in onCreate.
                        mSaveBookInfoButton = (Button) findViewById(R.id.save_book_details);
                        mSaveBookInfoButton.setOnClickListener(mSaveBookInfoListener);
                        
                        mCancelButton = (Button) findViewById(R.id.cancel_book_details);
                        mCancelButton.setOnClickListener(mCancelListener);
                }
                catch (Exception e) {
                        Trap.display(487, e);
                }
        }
}
