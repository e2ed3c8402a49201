/*
 * Lists the saved bookmarks of the book held by the current BookPlayer. A chosen bookmark's book
 * position goes back to the caller as a result extra keyed SavedBookmarkDb.POSITION.
 * updateBookmarkList rebuilds the cursor and its SavedBookmarkAdapter together on every onResume,
 * after each delete, and when the edit screen returns a non-cancelled result, so list positions
 * index the current cursor. onCreate opens the database and initializes the font before any query.
 * onDestroy releases the adapter, closes the cursor, releases the font and closes the database, in
 * that order.
 */
package com.peldara.player;

import android.app.ListActivity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.peldara.bookplayerpro.R;
import com.flurry.android.FlurryAgent;

/**************************************************************************************************************************
* A user selects one of his bookmarks from this Activity.
**************************************************************************************************************************/
public class SavedBookmarkSelection extends ListActivity {  //Select a bookmark from a ListActivity
	/**
	 * Request code for EditSavedBookmark; onActivityResult refreshes the list only for this code.
	 */
	private static final int BOOKMARK_RESULT = 1;
	
	/**
	 * The options menu ids and the context menu ids are consecutive offsets from Menu.FIRST, so
	 * all six are distinct.
	 */
	private static final int DELETE_BOOKMARKS_MENU_ID = Menu.FIRST;
	private static final int EDIT_PREFERENCES_MENU_ID = Menu.FIRST + 1;
	private static final int ABOUT_MENU_ID = Menu.FIRST + 2;
	
	private static final int GOTO_BOOKMARK_CONTEXT_MENU_ID = Menu.FIRST + 3;
	private static final int EDIT_BOOKMARK_CONTEXT_MENU_ID = Menu.FIRST + 4;
	private static final int DELETE_BOOKMARK_CONTEXT_MENU_ID = Menu.FIRST + 5;
	
    /**
     * Set from the BookPlayer in onCreate; stays -1 if there is none.
     */
    private long mBookId = -1;
	/**
	 * Owned by this activity: each replacement, and onDestroy, closes the previous cursor.
	 */
	private Cursor mBookmarkCursor = null;
	private SavedBookmarkAdapter mBookmarkAdapter = null;
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean isOptionsMenuCreated = false;
		try { 
			// Items appear in the order added (delete, about, preferences), not in the order of
			// their id values.
			menu.add(0, DELETE_BOOKMARKS_MENU_ID, 0, getString(R.string.menu_delete_bookmarks));
			menu.add(0, ABOUT_MENU_ID, 0, getString(R.string.menu_about));
			menu.add(0, EDIT_PREFERENCES_MENU_ID, 0, getString(R.string.menu_edit_preferences));
			
			isOptionsMenuCreated = super.onCreateOptionsMenu(menu);
		}
		catch (Exception e) {
			Trap.display(601, e);
		}
		return isOptionsMenuCreated;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean isOptionSelectedConsumed = true;
		try {
			switch (item.getItemId()) {     
				case DELETE_BOOKMARKS_MENU_ID:
					DeleteSavedBookmarksDialog deleteDialog = new DeleteSavedBookmarksDialog(this);
					deleteDialog.show();
					break;
				case EDIT_PREFERENCES_MENU_ID:
					startActivity(new Intent(this, Preferences.class));
					break;
				case ABOUT_MENU_ID:
					AboutDialog aboutDialog = new AboutDialog(this);
					aboutDialog.show();
					break;
				default:
					isOptionSelectedConsumed = super.onOptionsItemSelected(item);
					break;
			}
		}
		catch (Exception e) {
			Trap.display(602, e);
			// Returning false on an exception tells the framework the selection was not handled.
			isOptionSelectedConsumed = false;
		}
		return isOptionSelectedConsumed;
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		try {
			super.onCreateContextMenu(menu, v, menuInfo);
			menu.add(0, GOTO_BOOKMARK_CONTEXT_MENU_ID, 0, "Goto Bookmark");
			menu.add(0, EDIT_BOOKMARK_CONTEXT_MENU_ID, 0, "View/Edit Bookmark");
			menu.add(0, DELETE_BOOKMARK_CONTEXT_MENU_ID, 0, "Delete Bookmark");
		}
		catch (Exception e) {
			Trap.display(609, e);
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean isOptionSelectedConsumed = true;
		try {	
			// info.position indexes the list, which matches mBookmarkCursor rows because the
			// adapter was built on that same cursor.
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
			switch (item.getItemId()) {
				case GOTO_BOOKMARK_CONTEXT_MENU_ID:
					gotoBookmark(info.position);
					break;
				case EDIT_BOOKMARK_CONTEXT_MENU_ID:
					//Position to the selected bookmark
					int position = info.position;
					if (mBookmarkCursor.moveToPosition(position)) {
						Intent intent = new Intent(this, EditSavedBookmark.class);
						// The edit screen gets the book id and the bookmark's book position, not
						// its row id. The position extra key here is the literal "POSITION", which
						// differs from SavedBookmarkDb.POSITION ("position"), the key used for
						// results.
						intent.putExtra(SavedBookmarkDb.BOOK_ID, mBookId);
						int bookmarkPosition = mBookmarkCursor.getInt(mBookmarkCursor.getColumnIndexOrThrow(SavedBookmarkDb.POSITION));
						intent.putExtra("POSITION", bookmarkPosition);
						startActivityForResult(intent, BOOKMARK_RESULT);
					}
					break;
				case DELETE_BOOKMARK_CONTEXT_MENU_ID:
					// info.id is the adapter's row id for the clicked item, which the dialog
					// receives as the bookmark id.
					DeleteSavedBookmarkDialog deleteDialog = new DeleteSavedBookmarkDialog(this, info.id);
					deleteDialog.show();
					break;
				default:
					isOptionSelectedConsumed = super.onContextItemSelected(item);
					break;
			}
		}
		catch (Exception e) {
			Trap.display(610, e);
			isOptionSelectedConsumed = false;
		}
		return isOptionSelectedConsumed;
	}
	
	public void deleteAllBookmarks() {
		try {
			// The list is rebuilt whatever the delete returns, so the adapter stops showing
			// removed rows.
			SavedBookmarkDb.deleteAllBookmarks(mBookId);
			updateBookmarkList();
		}
		catch (Exception e) {
			Trap.display(603, e);
		}
	}
	
	public void deleteBookmark(long bookmarkId) {
		try {
			SavedBookmarkDb.deleteBookmark(bookmarkId);
			updateBookmarkList();
		}
		catch (Exception e) {
			Trap.display(603, e);
		}
	}
	
	/**********************************************************************************************************************
	*  ListActivity methods
	**********************************************************************************************************************/
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
			super.onCreate(savedInstanceState);
			
			//Open database if necessary
			Db.openDatabase(getApplication());
			
			//Make sure font has been initialized
			Font.initialize(this);
			
			//Get the book player
			BookPlayer bookPlayer = BookPlayer.getBookPlayer();
			// Without a BookPlayer there is no book id, so the activity finishes without setting
			// its content view.
			if (bookPlayer == null)
				finish();  //This shouldn't happen
			else {
				mBookId = bookPlayer.getBookId();
				
				//Set the content view
				setContentView(R.layout.saved_bookmark_selection);
				
				//Title
				TextView screenTitleTextView = (TextView)findViewById(R.id.screen_title);
				screenTitleTextView.setTypeface(Font.getSansationBoldTypeface());
				screenTitleTextView.setText(R.string.saved_bookmark_selection);
								
				//Register for long clicks
				registerForContextMenu(getListView());
			}
		}
		catch (Exception e) {
			Trap.display(604, e);
		}
    }
	
	@Override
	protected void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this, BuildOptions.getFlurryApiKey());
	}
	
	@Override
	protected void onResume() {
		try {
			// Rebuilding here also picks up bookmarks changed while another activity was in front.
			super.onResume();
			
			//Update the bookmark list in case the Activity is returning from somewhere else
			updateBookmarkList();
		}
		catch (Exception e) {
			Trap.display(606, e);
		}
	}
	
	protected void onStop() {

	  super.onStop();
	  FlurryAgent.onEndSession(this);
	}
		
	@Override
	protected void onDestroy() {
		try {
			super.onDestroy();
			// The adapter is released before its cursor is closed. Font.release and
			// Db.closeDatabase below pair with Font.initialize and Db.openDatabase in onCreate.
			if (mBookmarkAdapter != null)
				mBookmarkAdapter.release();  //Release the bookmark adapter
			mBookmarkAdapter = null;
			if (mBookmarkCursor != null)
				mBookmarkCursor.close();
			mBookmarkCursor = null;
			
			//Release font
			Font.release();
			
			//Close Db
			Db.closeDatabase();
		}
		catch (Exception e) {
			Trap.display(605, e);
		}
    }
	@Override
    protected void onListItemClick(ListView parent, View v, int position, long id) {
		try {
	        // If the cursor can't reach the position, the result is RESULT_CANCELED; either way
	        // the activity finishes and the caller gets the result. For example, a row whose
	        // position column holds 4500 returns the extra "position" = 4500.
	        if (mBookmarkCursor.moveToPosition(position)) {
	        	//Position to selected bookmark
	        	int bookmarkPosition = mBookmarkCursor.getInt(mBookmarkCursor.getColumnIndexOrThrow(SavedBookmarkDb.POSITION));
	        	//Place data in intent and set result code
	        	Intent intent = new Intent();
	        	intent.putExtra(SavedBookmarkDb.POSITION, bookmarkPosition);
	        	setResult(RESULT_OK, intent);
	        }
	        else
	        	setResult(RESULT_CANCELED);
		
	        //Onward through the fog
	        finish();
		}
		catch (Exception e) {
			Trap.display(607, e);
		}
    }
	
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// This runs before onResume, which rebuilds the list again. Here only a non-cancelled
		// result from the edit screen triggers a refresh.
		if (resultCode != RESULT_CANCELED) {
			switch (requestCode) {
			case BOOKMARK_RESULT:
				try {
					//Update the bookmark list
					updateBookmarkList();
				}
				catch (Exception e) {
					Trap.display(611, e);
				}
				break;
			}
		}
	}
	
	/**********************************************************************************************************************
	* Other methods
	**********************************************************************************************************************/
	
	private void gotoBookmark(int position) {
		try {
			// Same result path as onListItemClick, reached from the Goto Bookmark context item.
			if (mBookmarkCursor.moveToPosition(position)) {
	        	//Position to selected bookmark
	        	int bookmarkPosition = mBookmarkCursor.getInt(mBookmarkCursor.getColumnIndexOrThrow(SavedBookmarkDb.POSITION));
	        	//Place data in intent and set result code
	        	Intent intent = new Intent();
	        	intent.putExtra(SavedBookmarkDb.POSITION, bookmarkPosition);
	        	setResult(RESULT_OK, intent);
	        }
	        else
	        	setResult(RESULT_CANCELED);
		
	        //Onward through the fog
	        finish();
		}
		catch (Exception e) {
			Trap.display(634, e);
		}
	}
	 
	//Update the bookmark list cursor
	private void updateBookmarkList() {
		try {
			//Create a new cursor
			if (mBookmarkCursor != null) {
				//Close current cursor
				mBookmarkCursor.close();
			}
			// The old cursor has already been closed. getBookmarks orders rows by ascending
			// position or by newest date, as Preferences.sortManualBookmarksByPosition decides.
			mBookmarkCursor = SavedBookmarkDb.getBookmarks(mBookId);
			
			//Create a new adapter
			if (mBookmarkAdapter != null) {
				// The previous adapter is released before a new one is built on the fresh cursor,
				// which keeps its Font.initialize and Font.release calls paired.
				mBookmarkAdapter.release();
			}
			mBookmarkAdapter = new SavedBookmarkAdapter(this, mBookmarkCursor);
			setListAdapter(mBookmarkAdapter);
		}
		catch (Exception e) {
			Trap.display(608, e);
		}	
	}
}
