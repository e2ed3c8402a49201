package com.peldara.player;

import android.app.Dialog;
import android.app.ListActivity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.peldara.bookplayerpro.R;
import com.flurry.android.FlurryAgent;

/**
 * List screen for one book's chapters, with rename, split and combine actions. The book id comes
 * from the "book_id" extra and is 0 when the extra is absent.
 */
public class EditChapters extends ListActivity {

	private final static String TAG = "EditChapters";

	// Menu option values
	private static final int MENU_DONE_EDITING_CHAPTER_INFO = Menu.FIRST + 4;

	// Context menu options
	private static final int CONTEXT_MENU_EDIT_CHAPTER_NAME = Menu.FIRST + 0;
	private static final int CONTEXT_MENU_SPLIT_CHAPTER = Menu.FIRST + 1;
	private static final int CONTEXT_MENU_COMBINE_WITH_NEXT_CHAPTER = Menu.FIRST + 2;
	
	// Activity request codes
	private static final int EDIT_CHAPTER_NAME_RESULT = 1;
	
	/**
	 * These fields hold the chapter currently being acted on. readChapterInformation fills them,
	 * and onActivityResult reads them back after the name editor returns.
	 */
	private long   mBookId;
	private long   mChapterId;
	private int    mChapterSequence;
	/**
	 * This is kept equal to the row count of the displayed list by updateChapterList. The split
	 * and combine actions use it to guard the last chapter and to write the new count.
	 */
	private int    mNumberOfChapters;
    private String mChapterHeading = null;
    private String mChapterTitle = null;
    private int    mChapterDuration;
	
	@Override
	public boolean onCreateOptionsMenu (Menu menu) {
		boolean ret = false;

		try {
			// Setup the options menu
			menu.add (0, MENU_DONE_EDITING_CHAPTER_INFO, 0, "Done");
			ret = super.onCreateOptionsMenu(menu);
		} catch (Exception e) {
			Trap.display(456, e);
		}

		return ret;
	}

	@Override
	public boolean onOptionsItemSelected (MenuItem item) {
		boolean ret = false;

		try {
			switch (item.getItemId()) {

			case MENU_DONE_EDITING_CHAPTER_INFO:
				finish();
				ret = true;
				break;

			default:
				// Handle any menu items we haven't handled separately
				ret = super.onOptionsItemSelected(item);
				break;
			}
		} catch (Exception e) {
			Trap.display(457, e);
		}
		
		return ret;
	}

	@Override
	public void onCreateContextMenu (ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		AdapterView.AdapterContextMenuInfo info;
		int chapterPosition;
	
		try {
			super.onCreateContextMenu(menu, v, menuInfo);
			info = (AdapterView.AdapterContextMenuInfo)menuInfo;
			// List positions start at 0 and chapter positions at 1, so the last row has
			// chapterPosition == mNumberOfChapters.
			chapterPosition = info.position + 1;

			menu.add(0, CONTEXT_MENU_EDIT_CHAPTER_NAME, 0, "Edit Chapter Name");
			menu.add(1, CONTEXT_MENU_SPLIT_CHAPTER, 0, "Split This Chapter");
			// The last chapter has no next chapter, so it gets no combine option.
			if (chapterPosition != mNumberOfChapters) {
				menu.add(1, CONTEXT_MENU_COMBINE_WITH_NEXT_CHAPTER, 0, "Combine With Next Chapter");
			}
		} catch (Exception e) {
			Trap.display(458, e);
		}
	}


	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info;
		boolean ret = true;
		
		try {			
			info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

			// Save off the chapter info for the selected chapter
			mChapterId = info.id;
			if (BuildOptions.isDebugBuild()) {
				Log.i (TAG, "Selected chapter info.id=" + mChapterId + " position=" + info.position);
			}
			// This position-based value is only used by the guard below. Every action then calls
			// readChapterInformation, which replaces it with the stored sequence.
			mChapterSequence = info.position + 1;

			switch (item.getItemId()) {

			case CONTEXT_MENU_EDIT_CHAPTER_NAME:
				editChapterName();
				break;

			case CONTEXT_MENU_SPLIT_CHAPTER:
				displaySplitDialog();
				break;

			case CONTEXT_MENU_COMBINE_WITH_NEXT_CHAPTER:
				// This repeats the menu guard, so a combine is never started on the last chapter.
				if (mChapterSequence != mNumberOfChapters) {
					displayCombineChaptersDialog();
				}
				break;
			
			default:
				ret = super.onContextItemSelected(item);
				break;
			}
		} catch (Exception e) {
			ret = false;
			Trap.display(459, e);
		}
		
		return ret;
	}

	@Override
	protected void onCreate (Bundle savedInstanceState) {  
		try {
			super.onCreate(savedInstanceState);
	
			// Get the book id passed in as an extra
			mBookId = getIntent().getLongExtra("book_id", 0L);
	
			// Open the database
			Db.openDatabase (getApplication());
	
			// Get chapter list and set context menu on it
			ListView lv = getListView();
			// The context menu is registered on the whole list, so a long press on any row opens
			// it. The menu info then carries that row's position and id.
			lv.setChoiceMode (ListView.CHOICE_MODE_MULTIPLE);
			registerForContextMenu (lv);
	
			// This also sets mNumberOfChapters, which the context menu needs before its first use.
			updateChapterList();
		} catch (Exception e) {
			Trap.display(460, e);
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
		
	@Override
	protected void onDestroy(){
		try {
			super.onDestroy();
	
			// Close the database
			Db.closeDatabase();
			
			// Null out our member variable object references so their memory can be cleaned up
			mChapterHeading = null;
			mChapterTitle = null;
		} catch (Exception e) {
			Trap.display(461, e);
		}
	}

	// Editing the chapter name
	@Override
	protected void onListItemClick (ListView l, View v, int position, long id) {
		try {
			// Only the id is set here. editChapterName reads the sequence and duration from the
			// database.
			mChapterId  = id;
			editChapterName();
	
			super.onListItemClick(l, v, position, id);
		} catch (Exception e) {
			Trap.display(462, e);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// A cancelled result is ignored. The result bundle supplies only the heading and title.
		if (resultCode != RESULT_CANCELED) {
			try {
				Bundle extras = data.getExtras();
				String chapterHeading = extras.getString("chapter_heading");
				String chapterTitle = extras.getString("chapter_title");
	
				switch(requestCode) {
	
				case EDIT_CHAPTER_NAME_RESULT:
					// The sequence and duration come from the fields set before the editor was
					// launched. After a split, the fields describe the newly inserted chapter, so
					// the rename applies to that chapter.
					ChapterDb.updateChapter (mChapterId, chapterHeading, chapterTitle, mChapterSequence, mChapterDuration);
					updateChapterList();
					break;
				
				default:
					break;
				}
			} catch (Exception e) {
				Trap.display(463, e);
			}
		}
	}

	// *******************************************************************************************
	// Editing the chapter name, brings up an activity to do this, then when that completes, this
	// function updates the databases and display with the changed values
	void editChapterName() {
		try {
			// We're going to edit an existing chapter. Read existing chapter info
	    	if (readChapterInformation()) {
	    		Intent editChapterIntent = new Intent (EditChapters.this, EditChapterName.class);
	
	    		Bundle extras = new Bundle();
	    		extras.putString("chapter_heading", mChapterHeading);
	    		extras.putString("chapter_title", mChapterTitle);
	    		extras.putInt("sequence", mChapterSequence);
	    		extras.putInt("duration", mChapterDuration);
	
	    		editChapterIntent.putExtras(extras);
	    		startActivityForResult(editChapterIntent, EDIT_CHAPTER_NAME_RESULT);
	    	}
		} catch (Exception e) {
			Trap.display(464, e);
		}	    	
	}
	
	// *******************************************************************************************
	// Dialog to combine chapters. This combines the currently selected chapter with the next one
	// in the list.
	//
	// Renumbering or not applies only to whether or not chapters that come AFTER this call
	// should be renumbered or not based on this combined chapter.
	private void displayCombineChaptersDialog() {
		try {
			// Read the selected chapter, then the heading of the next chapter, which is
			// removed and passed on for the optional renumbering.
			if (readChapterInformation()) {
				// This returns the chapter that follows mChapterSequence. An empty cursor means
				// there is no next chapter to merge.
				Cursor cursor = ChapterDb.getNextSequence (mBookId, mChapterSequence);
				if (cursor.getCount() == 0) {
					cursor.close();
					Toast.makeText (EditChapters.this, "Error reading chapter info", Toast.LENGTH_LONG).show();
				} else {
					// Read chapter info for the next sequence chapter. This is the one we're
					// going to combine with.
					final long nextChapterId = cursor.getLong (cursor.getColumnIndex ("_id"));
					final String removedChapterHeading = cursor.getString (cursor.getColumnIndex ("chapter_heading")); 
					// The combined chapter gets both durations. For example, 300 + 120 gives 420.
					// This is applied before confirmation, but any later action rereads the
					// duration from the database.
					mChapterDuration += cursor.getInt (cursor.getColumnIndex ("duration"));
					cursor.close();

					final Dialog combineDialog = new Dialog (this);

					combineDialog.setTitle ("Combine Chapters");
					combineDialog.setContentView (R.layout.combine_chapters_dialog);

					final CheckBox renumberCheckBox = (CheckBox) combineDialog.findViewById (R.id.renumber_after_combine_checkbox);

					// Confirm the combine
					View.OnClickListener doneListener = new View.OnClickListener() {
						public void onClick (View v) {
							// The order matters. First the surviving chapter is updated with the
							// summed duration, then the next chapter is deleted, then later
							// sequences are shifted down by one, and finally the book's chapter
							// count is reduced.
							ChapterDb.updateChapter (mChapterId, mChapterHeading, mChapterTitle, mChapterSequence, mChapterDuration);
							ChapterDb.deleteChapter (nextChapterId);
							// The removed chapter's heading is passed on so the optional
							// renumbering of later chapters can use it.
							ChapterDb.decrementSequenceAfterRemove (mBookId, mChapterSequence, renumberCheckBox.isChecked(), removedChapterHeading);
							// This uses the count from before the merge. updateChapterList then
							// recounts from the database.
							BookDb.updateNumberOfChapters (mBookId, mNumberOfChapters - 1);
							combineDialog.dismiss();
							updateChapterList();
						}
					};
					final Button doneButton = (Button) combineDialog.findViewById (R.id.confirm_combine_button);
					doneButton.setOnClickListener (doneListener);

					// Cancel
					View.OnClickListener cancelListener = new View.OnClickListener() {
						public void onClick (View v) {
							combineDialog.dismiss();
						}
					};
					final Button cancelButton = (Button) combineDialog.findViewById (R.id.cancel_combine_button);
					cancelButton.setOnClickListener (cancelListener);

					combineDialog.show();
				}
			}
		} catch (Exception e) {
			Trap.display(465, e);
		}
	}

	// *******************************************************************************************
	// Dialog used to split chapters. This divides the current chapter into two chapters.
	//
	// Renumbering or not applies only to whether or not chapters that come AFTER this call
	// should be renumbered or not based on this split chapter.
	private void displaySplitDialog() {
		try {
	    	if (readChapterInformation()) {
	
	    		// Build and display the dialog
	    		final Dialog splitDialog = new Dialog (this);
	
	    		splitDialog.setTitle ("Split Chapter Position");
	    		splitDialog.setContentView (R.layout.split_chapter_dialog);

	    		TextView splitPositionLabel = (TextView) splitDialog.findViewById (R.id.split_position_label);
	    		// Both parts must be at least 1 long, so the valid range is 1 to duration - 1. For
	    		// example, a duration of 600 shows "1 - 599". A duration of 1 leaves no valid
	    		// position.
	    		splitPositionLabel.setText ("Split Position\n(1 - " + (mChapterDuration - 1) + ")");
	    		final EditText splitPositionEditText = (EditText) splitDialog.findViewById (R.id.edit_split_chapter_position);

	    		final CheckBox renumberCheckBox = (CheckBox) splitDialog.findViewById (R.id.renumber_after_split_checkbox);

	    		// Confirm the split chapter
	    		View.OnClickListener splitConfirmListener = new View.OnClickListener() {
	    			public void onClick (View v) {
	    				String splitPositionText = splitPositionEditText.getText().toString();
	    				// Text that cannot be parsed leaves 0, which the range check rejects with
	    				// a toast.
	    				int splitPosition = 0;

	    				try {
	    					splitPosition = Integer.parseInt (splitPositionText);
	    				} catch (Exception e) {
	    				}
	    				if ((splitPosition < mChapterDuration) && (splitPosition > 0)) {
	    					// Update the 1st chapter, then insert the new second one we're going to split off
	    					ChapterDb.updateChapter (mChapterId, mChapterHeading, mChapterTitle, mChapterSequence, splitPosition);
	    					mChapterDuration -= splitPosition;
	    					String[] newChapterHeading = new String[1];
	    					// The new chapter's heading comes back through the one-element array.
	    					// From here on the fields describe the new chapter, so the rename that
	    					// follows updates it and not the original.
	    					mChapterId = ChapterDb.insertNewSplitChapter (mBookId, mChapterHeading, mChapterTitle, mChapterSequence, mChapterDuration, renumberCheckBox.isChecked(), newChapterHeading);
	    					mChapterHeading = newChapterHeading[0];
	    					newChapterHeading[0] = null;
	    					// The new chapter directly follows the one it was split from.
	    					mChapterSequence += 1;

	    					BookDb.updateNumberOfChapters (mBookId, mNumberOfChapters + 1);
	    					updateChapterList();

	    					// Bring up the activity to edit the chapter name
	    					Intent editChapterIntent = new Intent (EditChapters.this, EditChapterName.class);
	    					Bundle extras = new Bundle();
	    					extras.putString("chapter_heading", mChapterHeading);
	    					extras.putString("chapter_title", mChapterTitle);
	    					extras.putInt("sequence", mChapterSequence);
	    					extras.putInt("duration", mChapterDuration);
	    					editChapterIntent.putExtras(extras);
	    					// The result is handled in onActivityResult, using the new chapter's
	    					// id, sequence and duration.
	    					startActivityForResult(editChapterIntent, EDIT_CHAPTER_NAME_RESULT);

	    					splitDialog.dismiss();
	    				} else {
	    					Toast.makeText (EditChapters.this, "Invalid split position!", Toast.LENGTH_SHORT).show();
	    				}
	    			}
	    		};
	    		final Button confirmButton = (Button) splitDialog.findViewById (R.id.confirm_split_button);
	    		confirmButton.setOnClickListener (splitConfirmListener);

	    		// Cancel
	    		View.OnClickListener splitCancelListener = new View.OnClickListener() {
	    			public void onClick (View v) {
	    				splitDialog.dismiss();
	    			}
	    		};
	    		final Button splitCancelButton = (Button) splitDialog.findViewById (R.id.cancel_split_button);
	    		splitCancelButton.setOnClickListener (splitCancelListener);

	    		splitDialog.show();
	    	}
		} catch (Exception e) {
			Trap.display(466, e);
		}
	}

	// Update (or create) the display list of chapters, including the chapter heading and title
	public void updateChapterList() {
		try {
			Cursor chapterCursor = ChapterDb.getChapters (mBookId);
			// The activity manages this cursor's lifecycle. Each refresh creates a new managed
			// cursor.
			startManagingCursor (chapterCursor);
			// The chapter count follows the list contents, so the context menu's last-chapter
			// check matches what is shown.
			mNumberOfChapters = chapterCursor.getCount();

			SimpleCursorAdapter chapterAdapter = new SimpleCursorAdapter (
					this,
					// Use a template that displays a text view
					R.layout.edit_chapters,
					// Give the cursor to the list adapter
					chapterCursor, 
					// Map the heading and title fields...
					new String[] { "chapter_heading", "chapter_title" },
					// ...onto the title&summary fields of the template
					new int[] { android.R.id.title, android.R.id.summary } );

			setListAdapter (chapterAdapter);
		} catch (Exception e) {
			Trap.display(467, e);
		}
	}

	// Read existing chapter info
	private boolean readChapterInformation() {
		boolean success = false;

		try	{
			// An empty result shows a toast and returns false. Every caller then does nothing.
			Cursor cursor = ChapterDb.getSingleChapter (mChapterId);
			if (cursor.getCount() == 0) {
				cursor.close();
				Toast.makeText (EditChapters.this, "Error reading chapter info", Toast.LENGTH_LONG).show();
			} else {
				mChapterHeading = cursor.getString (cursor.getColumnIndex ("chapter_heading")); 
				mChapterTitle   = cursor.getString (cursor.getColumnIndex ("chapter_title"));
				// This overwrites any position-based sequence with the stored one.
				mChapterSequence= cursor.getInt    (cursor.getColumnIndex ("sequence"));
				mChapterDuration= cursor.getInt    (cursor.getColumnIndex ("duration"));
				cursor.close();
				success = true;
			}
		} catch (Exception e) {
			Trap.display(468, e);
		}
		
		return success;
	}
}
