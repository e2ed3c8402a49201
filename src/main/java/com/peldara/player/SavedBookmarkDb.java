package com.peldara.player;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.text.format.Time;
import android.util.Log;

import java.io.File;

/**********************************************************************************************
 * Class to provide database-specific operations for saved bookmarks.
 **********************************************************************************************/
public class SavedBookmarkDb extends Db {
	private static final String TAG = "BookmarkDb";
	//Name of the bookmark table
	public static final String TABLE_NAME = "bookmarks";
	//Names of bookmark columns
	public static final String BOOKMARK_ID = "_id";
	public static final String BOOK_ID = "book_id";
	public static final String POSITION = "position";
	public static final String DATETIME = "datetime";
	public static final String LABEL = "label";
	public static final String NOTES = "notes";
	public static final String AUDIO_FILE_NAME = "audio_file";
	//Index to improve performance of bookmark queries
	public static final String INDEX_BOOK_ID_AND_DATETIME = "bookmark_idx_book_id_and_datetime"; //For sorting saved bookmarks by time
	public static final String INDEX_BOOK_ID_AND_POSITION = "bookmark_idx_book_id_and_position"; //For sorting manual bookmarks by position
	
	//Root of audio bookmark directory
	public static final String AUDIO_BOOKMARK_ROOT = "/sdcard/audiobooks/audiobookmarks/";
	
	//Used to retrieve all the bookmarks for a book
	public static Cursor getBookmarks(long bookId) throws SQLException {
		Cursor cursor = null;
		
		try {	
			//Determine sort order
			String sortOrder = null;
			if (Preferences.sortManualBookmarksByPosition())
				sortOrder = "position ASC";
			else
				sortOrder = "datetime DESC";
			
			//Do the query
	        cursor = sDb.query(true, TABLE_NAME,
	        	new String[] {BOOKMARK_ID,
	        				  POSITION,
	        				  DATETIME,
	        				  LABEL,
	        				  NOTES,
	        				  AUDIO_FILE_NAME},
	        				  BOOK_ID + "=" + bookId,
	        				  null,
	        				  null,
	        				  null,
	        				  sortOrder,
	        				  null);
	        if (cursor != null)
	        	cursor.moveToFirst();
		}
		catch (Exception e) {
			Trap.display(337, e);
			cursor = null;
		}
		return cursor;
	}
	
	//Used to retrieve a position bookmarks for a book
	public static Cursor getBookmark(long bookId, int currentBookPosition) throws SQLException {
		Cursor cursor = null;
		
		try {	
			//Do the query
			cursor = sDb.query(true, TABLE_NAME,
					new String[] {BOOKMARK_ID,
								  POSITION,
								  DATETIME,
								  LABEL,
								  NOTES,
								  AUDIO_FILE_NAME},
								  BOOK_ID + "=" + bookId + " and " + POSITION + "=" + currentBookPosition,
								  null,
								  null,
								  null,
								  POSITION + " ASC",
								  null);
			if (cursor != null)
				cursor.moveToFirst();
		}
		catch (Exception e) {
			Trap.display(336, e);
			cursor = null;
		}
		return cursor;
	}
	
	//Add a bookmark to the bookmarks table
	public static long createBookmark(long bookId, int position, String label, String notes, String audioFileName) {
	    long rowId = -1;
	    
	    try {
	    	if (BuildOptions.isDebugBuild())
	    		Log.v(TAG, "createBookmark");
	    
	    	ContentValues initialValues = new ContentValues();
	    	initialValues.put(BOOK_ID, bookId);
	    	initialValues.put(POSITION, position);
	    	Time time = new Time();
	    	time.setToNow();
	    	// Stored as RFC 3339 text. SavedBookmarkAdapter parses it back with parse3339.
	    	initialValues.put(DATETIME, time.format3339(false));
	    	initialValues.put(LABEL, label);
	    	initialValues.put(NOTES, notes);
	    	initialValues.put(AUDIO_FILE_NAME, audioFileName);
	    
	    	// SQLiteDatabase.insert returns -1 on failure, the same value the catch uses.
	    	rowId = sDb.insert(TABLE_NAME, null, initialValues);
	    }
	    catch (Exception e) {
	    	Trap.display(295, e);
	    	rowId = -1;
	    }
	    return rowId;
	}
	
	//Delete the specified bookmark
	public static boolean deleteBookmark(long bookmarkId) {
	    boolean wasDeleted = false;
	    
	    try {
	    	if (BuildOptions.isDebugBuild())
	    		Log.v(TAG, "deleteBookmarkPosition");
	    	
	    	//If there is an associated audio bookmark file, delete it
	    	Cursor cursor = sDb.query(true,
		    		TABLE_NAME,
		    		new String[] {AUDIO_FILE_NAME},
		    		BOOKMARK_ID + "=" + bookmarkId,
		    		null,
		    		null,
		    		null,
		    		null,
		    		null);
	    	// The audio file is removed before the row. Once the row is deleted, its file name can
	    	// no longer be read.
	    	cursor.moveToFirst();
	    	if (!cursor.isAfterLast()) {
	    		//Delete the audio bookmark file if there is one
	    		SavedBookmarkDb.deleteBookmarkAudioFile(cursor);
	    	}
	    	cursor.close();
	    	
	    	// True only if a row was actually removed.
	    	wasDeleted = sDb.delete(TABLE_NAME, BOOKMARK_ID + "=" + bookmarkId, null) > 0;
	    }
	    catch (Exception e) {
	    	Trap.display(294, e);
	    	wasDeleted = false;
	    }
	    return wasDeleted;
	}
	
	//Delete all bookmarks for the book
	public static boolean deleteAllBookmarks(long bookId) {
	    boolean wasDeleted = false;

	    try {
	    	//Delete all the audio bookmark files for this book
	    	Cursor cursor = SavedBookmarkDb.getBookmarks(bookId);
	    	cursor.moveToFirst();
	    	while (!cursor.isAfterLast()) {
		    	SavedBookmarkDb.deleteBookmarkAudioFile(cursor);
		    	cursor.moveToNext();
	    	}
	    	cursor.close();
	    	
	    	//Delete the audio bookmark directory if it still exists
	    	String audioBookmarkDirectory = SavedBookmarkDb.AUDIO_BOOKMARK_ROOT + bookId + "/";
	    	File fileDir = new File(audioBookmarkDirectory);
	    	// listFiles returns null when the folder does not exist, and the loop is then skipped.
	    	File[] files = fileDir.listFiles();
	    	if (files != null) {
	    		int length = files.length;
	    		for (int i=0; i<length; ++i) {
	    			files[i].delete();
	    		}
	    	}
	    	fileDir.delete();
	    	
	    	// False when the book had no bookmarks, even though files may have been removed above.
	    	wasDeleted = sDb.delete(TABLE_NAME, BOOK_ID + "=" + bookId, null) > 0;
	    }
	    catch (Exception e) {
	    	Trap.display(271, e);
	    }
	    return wasDeleted;
	}
	
	
	//Update a bookmark in the bookmark table
	public static boolean updateBookmark(long bookmarkId, String label, String notes, String audioFileName) {
	    boolean wasUpdated = false;
	    
	    try {
	    	if (BuildOptions.isDebugBuild())
	    		Log.v(TAG, "updateBookmark");
	    
	    	ContentValues args = new ContentValues();
	    	args.put(LABEL, label);
	    	args.put(NOTES, notes);
	    	args.put(AUDIO_FILE_NAME, audioFileName);

	    	// Null arguments are written as NULL, so passing null clears that column.
	    	wasUpdated = sDb.update(TABLE_NAME, args, BOOKMARK_ID + "=" + bookmarkId, null) > 0;
	    }
	    catch (Exception e) {
	    	Trap.display(270, e);
	    }
	    return wasUpdated;
	}
	
    //Delete a bookmark audio file
	private static void deleteBookmarkAudioFile(Cursor cursor) {
		try {
			//Get the filename from the cursor
			String fileName = cursor.getString(cursor.getColumnIndexOrThrow(SavedBookmarkDb.AUDIO_FILE_NAME));
	    	
	    	//Delete the file if it exists
	    	if (fileName != null) {
	    		File file = new File(fileName);
	    		if (file.exists())
	    			file.delete();
	    	}
		}
		catch (Exception e) {
			Trap.display(640, e);
		}
    }
}
