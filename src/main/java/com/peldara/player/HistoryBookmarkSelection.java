/*
 * Lists the current book's position history from the BookPlayer's History object and jumps
 * playback to a chosen entry. onCreate opens the database and fonts, takes the History and builds
 * the screen, or finishes at once when there is no BookPlayer. Each onResume rebuilds the list
 * from a fresh cursor. Tapping a row seeks the player to that row's adjusted position, opens play
 * control and closes this screen. The options menu offers deleting all bookmarks through a dialog,
 * preferences and about. onDestroy releases the adapter, cursor, fonts and database in that order.
 */
package com.peldara.player;

import android.app.ListActivity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.peldara.bookplayerpro.R;
import com.flurry.android.FlurryAgent;

public class HistoryBookmarkSelection extends ListActivity
{
	private static final int DELETE_BOOKMARKS_MENU_ID = Menu.FIRST;
	private static final int EDIT_PREFERENCES_MENU_ID = Menu.FIRST + 1;
	private static final int ABOUT_MENU_ID = Menu.FIRST + 2;

	/**
	 * Owned by this activity and read by mHistoryAdapter; it is only replaced or closed in
	 * updateHistoryBookmarkList and onDestroy.
	 */
	private Cursor mHistoryCursor = null;
	/**
	 * Stays null when no BookPlayer existed in onCreate.
	 */
	private History mHistory = null;
	private HistoryBookmarkAdapter mHistoryAdapter = null;

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		boolean result = false;

		try
		{
			// Items are added in the order delete, about, preferences, which is not the order of
			// their ids.
			menu.add(0, DELETE_BOOKMARKS_MENU_ID, 0, this.getString(R.string.menu_delete_bookmarks));
			menu.add(0, ABOUT_MENU_ID, 0, this.getString(R.string.menu_about));
			menu.add(0, EDIT_PREFERENCES_MENU_ID, 0, this.getString(R.string.menu_edit_preferences));
			result = super.onCreateOptionsMenu(menu);
		}
		catch (Exception exception)
		{
			Trap.display(545, exception);
		}

		return result;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result = true;

		try
		{
			switch (item.getItemId())
			{
				case DELETE_BOOKMARKS_MENU_ID:
				{
					DeleteHistoryBookmarksDialog deleteHistoryBookmarksDialog = new DeleteHistoryBookmarksDialog(HistoryBookmarkSelection.this);
					deleteHistoryBookmarksDialog.show();
					break;
				}
				case EDIT_PREFERENCES_MENU_ID:
				{
					Intent launchPreferencesIntent = new Intent().setClass(this, Preferences.class);
					startActivity(launchPreferencesIntent);
					break;
				}
				case ABOUT_MENU_ID:
				{
					AboutDialog aboutDialog = new AboutDialog(HistoryBookmarkSelection.this);
					aboutDialog.show();

					break;
				}
				default:
				{
					result = super.onOptionsItemSelected(item);
					break;
				}
			}
		}
		catch (Exception exception)
		{
			Trap.display(546, exception);
			result = false;
		}

		return result;
	}

	/**
	 * Deletes through History, then re-queries so the list shows the table as it is after the
	 * delete.
	 */
	public void deleteAllBookmarks()
	{
		try
		{
			mHistory.deleteAllBookmarks();
			updateHistoryBookmarkList();
		}
		catch (Exception exception)
		{
			Trap.display(547, exception);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		try
		{
			super.onCreate(savedInstanceState);

			// Opened before anything reads history; onDestroy closes it with Db.closeDatabase, as
			// it does Font with Font.release.
			Db.openDatabase(getApplication());
			Font.initialize(this);

			BookPlayer bookPlayer = BookPlayer.getBookPlayer();

			if (bookPlayer != null)
			{
				mHistory = bookPlayer.getHistory();

				setContentView(R.layout.history_bookmark_selection);

				TextView screenTitleTextView = (TextView) findViewById(R.id.screen_title);
				screenTitleTextView.setTypeface(Font.getSansationBoldTypeface());
				screenTitleTextView.setText(R.string.history_bookmark_selection);

				// The undo-limit notice stays visible only in the lite edition.
				if (!BuildOptions.isLiteEdition())
				{
					TextView freeEditionUndoLimitNoticeTextView = (TextView) findViewById(R.id.free_undo_limit_notice);
					freeEditionUndoLimitNoticeTextView.setVisibility(View.GONE);
				}
			}
			else
			{
				finish();
			}
		}
		catch (Exception exception)
		{
			Trap.display(548, exception);
		}
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		FlurryAgent.onStartSession(this, BuildOptions.getFlurryApiKey());
	}

	@Override
	protected void onResume()
	{
		try
		{
			super.onResume();
			// The list is rebuilt on every resume, so changes made while another screen was in
			// front are picked up.
			updateHistoryBookmarkList();
		}
		catch (Exception exception)
		{
			Trap.display(550, exception);
		}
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

			// The adapter is released before the cursor it reads is closed.
			if (mHistoryAdapter != null)
			{
				mHistoryAdapter.release();
				mHistoryAdapter = null;
			}

			if (mHistoryCursor != null)
			{
				mHistoryCursor.close();
				mHistoryCursor = null;
			}

			mHistory = null;

			Font.release();
			Db.closeDatabase();
		}
		catch (Exception exception)
		{
			Trap.display(549, exception);
		}
	}

	@Override
	protected void onListItemClick(ListView parent, View v, int position, long historyId)
	{
		try
		{
			// The list is backed by this same cursor, so the list position is the cursor row. The
			// activity finishes whether or not that row exists.
			if (mHistoryCursor.moveToPosition(position))
			{
				// The stored position is adjusted by History before seeking, not used raw.
				int playPosition = mHistory.getPositionAdjustedForStopJumpBack(mHistoryCursor);

				BookPlayer bookPlayer = BookPlayer.getBookPlayer();

				if (bookPlayer != null)
				{
					bookPlayer.seekToBookPosition(playPosition, false, false);
					PlayControl.activatePlayControl(this, false);
				}
			}

			finish();
		}
		catch (Exception exception)
		{
			Trap.display(551, exception);
		}
	}

	private void updateHistoryBookmarkList()
	{
		try
		{
			// The old cursor is closed and the old adapter released before they are replaced, so
			// neither outlives the list that used it.
			if (mHistoryCursor != null)
			{
				mHistoryCursor.close();
			}

			mHistoryCursor = mHistory.getHistoryCursor();

			if (mHistoryAdapter != null)
			{
				mHistoryAdapter.release();
			}

			mHistoryAdapter = new HistoryBookmarkAdapter(this, mHistoryCursor);

			setListAdapter(mHistoryAdapter);
		}
		catch (Exception exception)
		{
			Trap.display(552, exception);
		}
	}
}
