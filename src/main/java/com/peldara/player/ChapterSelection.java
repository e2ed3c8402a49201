/*
 * Lists the current book's chapters; picking one seeks playback to the start of that chapter,
 * opens the play control and closes this screen. The screen closes at once when no book player
 * exists. Across the lifecycle it pairs font setup with font release, and an analytics session
 * start with its end.
 */
package com.peldara.player;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.peldara.bookplayerpro.R;
import com.flurry.android.FlurryAgent;

public class ChapterSelection extends ListActivity {

	/**
	 * The preferences item has the lower id but is added second, so About appears first.
	 */
	private static final int ABOUT_MENU_ID = Menu.FIRST+1;
	private static final int EDIT_PREFERENCES_MENU_ID = Menu.FIRST;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean result = false;
    	try {
			menu.add(0, ABOUT_MENU_ID, 0,
					this.getString(R.string.menu_about));
			menu.add(0, EDIT_PREFERENCES_MENU_ID, 0,
					this.getString(R.string.menu_edit_preferences));

			result = super.onCreateOptionsMenu(menu);
    	}
    	catch (Exception e) {
    		Trap.display(515, e);
    	}
		return result;
	}

    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
    	try {
			switch (item.getItemId()) {
			case ABOUT_MENU_ID:
				AboutDialog aboutDialog = new AboutDialog(this);
				aboutDialog.show();
				break;
			case EDIT_PREFERENCES_MENU_ID:
				startActivity(new Intent(this, Preferences.class));
				break;
			default:
				result = super.onOptionsItemSelected(item);
			}
    	}
    	catch (Exception e) {
    		Trap.display(516, e);
    		result = false;
    	}
		return result;
	}

    @Override
	protected void onCreate(Bundle savedInstanceState) {
        try {
			super.onCreate(savedInstanceState);

			Font.initialize(this);
			
			BookPlayer bookPlayer = BookPlayer.getBookPlayer();
			// Without an active book player there is no chapter list to show, so the activity
			// finishes before inflating its layout.
			if (bookPlayer == null) {
				finish();
				return;
			}

	        setContentView(R.layout.chapter_selection);

	        TextView screenTitle = (TextView) findViewById(R.id.screen_title);
	        screenTitle.setTypeface(Font.getSansationBoldTypeface());
	        screenTitle.setText(R.string.chapter_selection);

	        // List positions follow the order of the chapter names list, and onListItemClick
	        // passes a position straight back to map it to a book position.
	        setListAdapter(new SimpleListAdapter(this, bookPlayer.getBookInfo()
					.getChapterNamesList()));
        }
    	catch (Exception e) {
    		Trap.display( 517, e);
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
    protected void onDestroy() {
		try {
			super.onDestroy();
			// Releases what Font.initialize set up in onCreate.
			Font.release();
		}
		catch (Exception e) {
			Trap.display(1066, e);
		}
    }

    @Override
	protected void onListItemClick(ListView list, View view, int position, long id) {
        try {
			BookPlayer bookPlayer = BookPlayer.getBookPlayer();
			if (bookPlayer != null) {
				// Offset 0 within the chapter selects its start; the screen finishes even when no
				// book player exists.
				bookPlayer.seekToBookPosition(bookPlayer.getBookInfo()
						.getBookPositionFromChapterPosition(position, 0), false, false);
				PlayControl.activatePlayControl(this, false);
			}
			finish();
        }
    	catch (Exception e) {
    		Trap.display(518, e);
    	}
    }
    
}
