/*
 * Records a book's playback position history as rows in the position_history table, through the
 * static sDb database handle. createHistoryPosition inserts a row with a sequence, a position and
 * a first action stamped with the current time. updateHistoryPosition later fills in the second
 * action and its time on that same row, found by the id the insert returned. getHistory returns
 * one book's rows, newest sequence first, and the two delete methods remove either one row by id
 * or every row of a book. Each method catches any exception, passes it to Trap.display and returns
 * a fallback of -1, false or null instead of throwing.
 */
package com.peldara.player;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.format.Time;
import android.util.Log;

public class HistoryBookmarkDb extends Db
{
	private static final String TAG = "HistoryDb";

	public static final String TABLE_NAME = "position_history";

	public static final String INDEX_BOOK_ID_AND_SEQUENCE = "history_idx_book_id_and_sequence";

	public static final String HISTORY_ID = "_id";
	public static final String BOOK_ID = "book_id";
	public static final String SEQUENCE = "sequence";
	public static final String POSITION = "position";
	public static final String FIRST_ACTION = "first_action";
	public static final String FIRST_DATETIME = "first_datetime";
	public static final String SECOND_ACTION = "second_action";
	public static final String SECOND_DATETIME = "second_datetime";

	/**
	 * Runs a distinct query limited to one book and ordered by SEQUENCE descending, so row 0 is
	 * the highest sequence. The returned cursor is already moved to its first row; when the book
	 * has no rows, moveToFirst just fails and the empty cursor is still returned. The caller must
	 * close it.
	 */
	public static Cursor getHistory(long bookId)
	{
		Cursor history = null;

		try
		{
			String[] queryColumns = { HISTORY_ID, SEQUENCE, POSITION, FIRST_ACTION, FIRST_DATETIME, SECOND_ACTION, SECOND_DATETIME };
			history = sDb.query(true, TABLE_NAME, queryColumns, BOOK_ID + '=' + bookId, null, null, null, SEQUENCE + " DESC", null);
			if (history != null)
			{
				history.moveToFirst();
			}
		}
		catch (Exception exception)
		{
			Trap.display(338, exception);
			history = null;
		}

		return history;
	}

	/**
	 * Returns the new row id, or -1 when the insert fails or throws. SECOND_ACTION starts at 0 and
	 * SECOND_DATETIME is left unset until updateHistoryPosition writes them.
	 */
	public static long createHistoryPosition(long bookId, long sequence, int position, int firstAction)
	{
		long id = -1;

		try
		{
			if (BuildOptions.isDebugBuild())
			{
				Log.v(TAG, "createHistoryPosition");
			}

			ContentValues values = new ContentValues();
			values.put(BOOK_ID, bookId);
			values.put(SEQUENCE, sequence);
			values.put(POSITION, position);
			values.put(FIRST_ACTION, firstAction);
			Time time = new Time();
			time.setToNow();
			// format3339(false) writes a full date and time, not a date-only all-day value.
			values.put(FIRST_DATETIME, time.format3339(false));
			values.put(SECOND_ACTION, 0);
			id = sDb.insert(TABLE_NAME, null, values);
		}
		catch (Exception exception)
		{
			Trap.display(339, exception);
		}

		return id;
	}

	public static boolean deleteHistoryPosition(long historyId)
	{
		boolean success = false;

		try
		{
			if (BuildOptions.isDebugBuild())
			{
				Log.v(TAG, "deleteHistoryPosition");
			}

			// True only when a row with this id existed and was removed.
			success = (sDb.delete(TABLE_NAME, HISTORY_ID + '=' + historyId, null) > 0);
		}
		catch (Exception exception)
		{
			Trap.display(340, exception);
		}

		return success;
	}

	public static boolean deleteHistory(long bookId)
	{
		boolean success = false;

		try
		{
			// A book with no history rows deletes nothing and returns false, the same as a
			// failure.
			int numberDeleted = sDb.delete(TABLE_NAME, BOOK_ID + '=' + bookId, null);
			success = (numberDeleted > 0);
		}
		catch (Exception exception)
		{
			Trap.display(341, exception);
		}

		return success;
	}

	/**
	 * Overwrites the second action and stamps SECOND_DATETIME with the current time. It returns
	 * false when no row has this id.
	 */
	public static boolean updateHistoryPosition(long historyId, int secondAction)
	{
		boolean success = false;

		try
		{
			if (BuildOptions.isDebugBuild())
			{
				Log.v(TAG, "updateHistoryPosition");
			}

			ContentValues values = new ContentValues();
			values.put(SECOND_ACTION, secondAction);
			Time time = new Time();
			time.setToNow();
			values.put(SECOND_DATETIME, time.format3339(false));
			success = (sDb.update(TABLE_NAME, values, HISTORY_ID + '=' + historyId, null) > 0);
		}
		catch (Exception exception)
		{
			Trap.display(342, exception);
		}

		return success;
	}
}
