package com.peldara.player;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.format.Time;
import android.util.Log;

/**
 * Static helpers for the "books" table, used through the shared sDb handle. Each method traps its
 * own exceptions, reports them with a distinct Trap number, and returns a fallback value instead
 * of throwing, except getBookInfoForPlayer.
 */
public class BookDb extends Db {	
	private static final String TAG = "BookDb";
	// Static variables for the end user
	public static final String TABLE_NAME = "books";
	/**
	 * Returned by the lookup and create methods when no book applies. The methods use the literal
	 * -1, which is the same value.
	 */
	public static final long NO_BOOK_ID = -1;

	// The index column for the Cursor adapter
	public static final String BOOK_ID = "_id";
	public static final String BOOK_NAME = "book_name";
	public static final String AUTHOR_NAME = "author_name";
	public static final String NARRATOR_NAME = "narrator_name";
	public static final String IMAGE_INTERNET_URL = "image_internet_url";
	public static final String IMAGE_FILE_NAME = "image_local_file_name";
	public static final String PUBLISHER = "publisher";
	public static final String COPYRIGHT = "copyright";
	public static final String BOOK_DESCRIPTION_URL = "xml_url";
	public static final String NUMBER_OF_AUDIO_FILES = "number_of_audio_files";
	public static final String NUMBER_OF_CHAPTERS = "number_of_chapters";
	public static final String NUMBER_OF_POSITIONS = "number_of_positions";
	public static final String LAST_PLAY_POSITION = "last_play_position";
	public static final String LAST_PLAY_DATETIME = "last_play_datetime";
	public static final String LAST_MODIFIED_TIME = "last_modified_time";
	public static final String DURATION = "duration";
	public static final String SIZE = "size";
	public static final String SERIES_ID = "series_id";
	public static final String SERIES_SEQUENCE = "series_sequence";	
	public static final String ALL_FILES_DOWNLOADED = "all_files_downloaded";
	public static final String BOOK_CODE = "book_code";
	public static final String UUID = "uuid";
	public static final String FULL_BOOK_NAME = "full_book_name";
	public static final String BOOK_ADDED_DATETIME = "book_added_datetime";
	public static final String FACEBOOK_LINK_POST_TIME = "facebook_link_post_time";
	public static final String BOOK_RATING = "book_rating";
	public static final String AUTHOR_RATING = "author_rating";
	public static final String NARRATOR_RATING = "narrator_rating";
	public static final String BOOK_RATING_MODIFIED_TIME = "book_rating_modified_time";
	public static final String AUTHOR_RATING_MODIFIED_TIME = "author_rating_modified_time";
	public static final String NARRATOR_RATING_MODIFIED_TIME = "narrator_rating_modified_time";
	public static final String REVIEW_BODY = "review_body";
	public static final String REVIEW_BODY_MODIFIED_TIME = "review_body_modified_time";

	// Indexes
	public static final String INDEX_BOOK_NAME = "book_idx_book_name";
	public static final String INDEX_SERIES_ID_AND_SEQUENCE = "book_idx_series_id_and_sequence";
	public static final String INDEX_SERIES_ID_AND_BOOK_ADDED = "book_idx_series_id_and_book_added";

	/**
	 * Indicates that this book isn't part of a series
	 */
	public static final long NO_SERIES_ID = -1;

	/**
	 * All sorted queries append this to their ORDER BY column, so changing it flips every list and
	 * breaks the first/last and next/previous series lookups.
	 */
	private static final String DEFAULT_ORDER = "ASC";

	/**
	 * Get cursor of books to display in player, browse, and user details lists.
	 * @return The list of books to show on the screen
	 */		
	public static Cursor getBookList() {		
		Cursor cursor = null;
		try {			
			if (BuildOptions.isDebugBuild())
				Log.v(TAG, "getBookList");
			// The cursor is returned open and moved to its first row. The caller must close it. A
			// null return means the query failed.
			cursor = sDb.query
			(
				true, 
				TABLE_NAME,
				new String [] { 
						BOOK_ID,
						BOOK_NAME,
						AUTHOR_NAME,
						NARRATOR_NAME,
						DURATION,
						LAST_PLAY_POSITION,
						LAST_PLAY_DATETIME,					
						IMAGE_FILE_NAME,
						BOOK_ADDED_DATETIME,
						ALL_FILES_DOWNLOADED
					  }, 
				null,
				null, 
				null, 
				null, 
				BOOK_NAME + " " + DEFAULT_ORDER, //orderBy, (why do I need to specify asc? Grrrrr!)
				null
			);	
			cursor.moveToFirst();
		}catch (Exception e){
			Trap.display(272, e);
			cursor = null;
		}
		return cursor;	
	} // end getBookList	

	/**
	 * Get the list of books in a series
	 * @param seriesToShow - The series to show
	 * @return cursor of books
	 */
	public static Cursor getBookListBySeries(long seriesToShow) {		
		Cursor cursor = null;
		try {				
			if (BuildOptions.isDebugBuild())
				Log.v(TAG, "getBookListBySeries");
			// Books are ordered by series sequence. The returned cursor is open and must be closed
			// by the caller.
			cursor = sDb.query
			(
				true, 
				TABLE_NAME,
				new String [] { 
						BOOK_ID,
						BOOK_NAME,
						AUTHOR_NAME,
						NARRATOR_NAME,
						DURATION,
						LAST_PLAY_POSITION,
						SERIES_SEQUENCE,
						LAST_PLAY_DATETIME,					
						IMAGE_FILE_NAME,
						BOOK_ADDED_DATETIME,
						ALL_FILES_DOWNLOADED
					  }, 
				SERIES_ID + "=" + seriesToShow,
				null, 
				null, 
				null, 
				SERIES_SEQUENCE + " " + DEFAULT_ORDER, //orderBy, (why do I need to specify asc? Grrrrr!)
				null
			);	
			cursor.moveToFirst();
		}catch (Exception e){
			Trap.display(273, e);
			cursor = null;
		}
		return cursor;	
	} // end getBookListBySeries

	/**
	 * Get the id of the first book in a series
	 * @param seriesId
	 * @return bookId or NO_BOOK_ID
	 */
	public static long getFirstBookInSeries(long seriesId) {
		long bookId = -1;		
		try {
			if (BuildOptions.isDebugBuild())
				Log.v(TAG, "getFirstBookInSeries called for seriesId " + seriesId);
			final Cursor cursor = sDb.query
			( 
				true, 
				TABLE_NAME, 
				new String [] { BOOK_ID }, 
				SERIES_ID + "=" + seriesId, 
				null, 
				null, 
				null, 
				SERIES_SEQUENCE + " " + DEFAULT_ORDER, //orderBy, (why do I need to specify asc? Grrrrr!)
				null
			);
			if (BuildOptions.isDebugBuild())
				Log.v(TAG, "getFirstBookInSeries cursor count " + cursor.getCount());
			// Ascending sequence order makes the first row the lowest-numbered book. If the series
			// has no books, -1 is returned.
			cursor.moveToFirst();
			if (!cursor.isAfterLast()) {
				bookId = cursor.getLong(0);
				if (BuildOptions.isDebugBuild())
					Log.v(TAG, "getFirstBookInSeries first bookId " + bookId);
			}
			cursor.close();					
		} catch (Exception e) {
			Trap.display(685, e);
			bookId = -1;
		}		
		return bookId;
	}
	
	/**
	 * Get the id of the last book in a series
	 * @param seriesId
	 * @return bookId or NO_BOOK_ID
	 */
	public static long getLastBookInSeries(long seriesId) {
		long bookId = -1;		
		try {
			if (BuildOptions.isDebugBuild())
				Log.v(TAG, "getLastBookInSeries called for seriesId " + seriesId);
			final Cursor cursor = sDb.query
			( 
				true, 
				TABLE_NAME, 
				new String [] { BOOK_ID }, 
				SERIES_ID + "=" + seriesId, 
				null, 
				null, 
				null, 
				SERIES_SEQUENCE + " " + DEFAULT_ORDER, //orderBy, (why do I need to specify asc? Grrrrr!)
				null
			);
			if (BuildOptions.isDebugBuild())
				Log.v(TAG, "getLastBookInSeries cursor count " + cursor.getCount());
			// Same ascending order as getFirstBookInSeries, so the last row holds the highest
			// sequence.
			cursor.moveToLast();
			// The count is checked because moveToLast on an empty cursor leaves no row, and
			// getLong would throw.
			if (cursor.getCount() > 0) {
				bookId = cursor.getLong(0);
				if (BuildOptions.isDebugBuild())
					Log.v(TAG, "getLastBookInSeries last bookId " + bookId);
			}
			cursor.close();					
		} catch (Exception e) {
			Trap.display(692, e);
			bookId = -1;
		}		
		return bookId;
	}
	
	/**
	 * Get id of next book in series
	 * @param bookId
	 * @return nextBookId or NO_BOOK_ID
	 */
	public static long getNextBookIdInSeries(long bookId) {
		long nextBookId = -1;
		try {
			if (BuildOptions.isDebugBuild())
				Log.v(TAG, "getNextBookIdInSeries called for bookId " + bookId);
			long seriesId = getSeriesId(bookId);
			if (seriesId == NO_SERIES_ID) {
				// There is no series for this book
				nextBookId = -1;
			} else {
				if (BuildOptions.isDebugBuild())
					Log.v(TAG, "getNextBookIdInSeries seriesId " + seriesId);
	
				int currentBookSeriesSequence = getSeriesSequence(bookId);
				// A sequence of 0 means the book has no position in its series. createBook stores
				// 0 by default, so such books are never stepped through by sequence.
				if (currentBookSeriesSequence == 0) {
					// No series sequence associated with this book
					nextBookId = -1;
				} else { 
					if (BuildOptions.isDebugBuild())
						Log.v(TAG, "getNextBookIdInSeries currentBookSeriesSequence " + currentBookSeriesSequence);

					final Cursor cursor = sDb.query
					( 
						true, 
						TABLE_NAME, 
						new String [] { BOOK_ID }, 
						SERIES_ID + "=" + seriesId + " and " +
						SERIES_SEQUENCE +  " > " + currentBookSeriesSequence, 
						null, 
						null, 
						null, 
						SERIES_SEQUENCE + " " + DEFAULT_ORDER, //orderBy, (why do I need to specify asc? Grrrrr!)
						null
					);
					if (BuildOptions.isDebugBuild())
						Log.v(TAG, "getNextBookIdInSeries cursor count " + cursor.getCount());
					// Only sequences greater than the current one are selected, in ascending
					// order, so the first row is the immediate successor. For example, with
					// sequences 1, 3 and 5 and a current book at 3, the result is the book at 5.
					cursor.moveToFirst();
					if (!cursor.isAfterLast()) {
						nextBookId = cursor.getLong(0);
						if (BuildOptions.isDebugBuild())
							Log.v(TAG, "getNextBookIdInSeries next bookId " + nextBookId);
					}
					cursor.close();
					// Reaching this point with -1 means the current book is last in its series.
					// Navigation then continues into the first book of the next series, so the
					// result can belong to a different series.
					if (nextBookId == -1) {
						// There isn't another book in the series so get
						// a book from the next series
						nextBookId = SeriesDb.getNextSeriesFirstBookId(seriesId);
						if (BuildOptions.isDebugBuild())
							Log.i(TAG, "getNextBookIdInSeries next series first bookId " + nextBookId);													
					} // end there wasn't another book in the series
				} // end there was a valid series sequence for this book
			} // end there was a valid series id
		} catch (Exception e) {
			Trap.display(681, e);
			nextBookId = -1;
		}		
		return nextBookId;
	}
	
	/**
	 * Get id of previous book in series
	 * @param bookId
	 * @return previousBookId or NO_BOOK_ID
	 */
	public static long getPreviousBookIdInSeries(long bookId) {
		long previousBookId = -1;
		try {
			if (BuildOptions.isDebugBuild())
				Log.v(TAG, "getPreviousBookIdInSeries called for bookId " + bookId);
			long seriesId = getSeriesId(bookId);
			if (seriesId == NO_SERIES_ID) {
				// There is no series for this book
				previousBookId = -1;
			} else {
				if (BuildOptions.isDebugBuild())
					Log.v(TAG, "getPreviousBookIdInSeries seriesId " + seriesId);
	
				int seriesSequence = getSeriesSequence(bookId);
				// Sequence 0 is the default from createBook and means the book has no order within
				// the series, so there is nothing to step back from.
				if (seriesSequence == 0) {
					// No series sequence associated with this book
					previousBookId = -1;
				} else { 
					if (BuildOptions.isDebugBuild())
						Log.v(TAG, "getPreviousBookIdInSeries seriesSequence " + seriesSequence);
				
					final Cursor cursor = sDb.query
					( 
						true, 
						TABLE_NAME, 
						new String [] { BOOK_ID }, 
						SERIES_ID + "=" + seriesId + " and " +
							SERIES_SEQUENCE +  " < " + seriesSequence, 
						null, 
						null, 
						null, 
						SERIES_SEQUENCE + " " + DEFAULT_ORDER, //orderBy, (why do I need to specify asc? Grrrrr!)
						null
					);
					if (BuildOptions.isDebugBuild())
						Log.v(TAG, "getPreviousBookIdInSeries cursor count " + cursor.getCount());
					// The rows are sorted ascending by sequence and limited to sequences below the
					// current one, so the last row is the immediate predecessor. For example, with
					// sequences 1, 2 and 4 and a current book at 4, the rows are 1 and 2, and 2 is
					// chosen.
					cursor.moveToLast();
					// The count is checked instead of the position because moveToLast on an empty
					// cursor leaves no row to read, and getLong would throw.
					if (cursor.getCount() > 0) {
						previousBookId = cursor.getLong(0);
						if (BuildOptions.isDebugBuild())
							Log.v(TAG, "getPreviousBookIdInSeries previous bookId " + previousBookId);
					}
					cursor.close();
					// With no earlier book in this series, navigation moves to the last book of
					// the previous series, mirroring getNextBookIdInSeries.
					if (previousBookId == -1) {
						// There isn't another book in the series so get
						// a book from the previous series
						previousBookId = SeriesDb.getPreviousSeriesLastBookId(seriesId);
						if (BuildOptions.isDebugBuild())
							Log.v(TAG, "getPreviousBookIdInSeries previous series last bookId " + previousBookId);															
					} // end there wasn't a previous book in this series
				} // end there was a valid series sequence for this book
			} // end there was a valid series id
		} catch (Exception e) {
			Trap.display(691, e);
			previousBookId = -1;
		}		
		return previousBookId;
	}
	
	/**
	 * Get the details for one book
	 * @param bookId The book to get
	 * @return cursor of book record
	 */
	public static Cursor getBook(long bookId) {		
		Cursor cursor = null;
		try {					
			if (BuildOptions.isDebugBuild())
				Log.v(TAG, "getBook");
			cursor = sDb.query(true, TABLE_NAME,
				new String [] { 
					BOOK_ID,
					BOOK_NAME,
					BOOK_RATING,
					AUTHOR_NAME,
					AUTHOR_RATING,
					NARRATOR_NAME,
					NARRATOR_RATING,
					IMAGE_INTERNET_URL,
					IMAGE_FILE_NAME,
					PUBLISHER,
					COPYRIGHT, 
					BOOK_DESCRIPTION_URL,
					NUMBER_OF_AUDIO_FILES,
					NUMBER_OF_CHAPTERS,
					DURATION,
					SIZE,
					SERIES_ID,
					SERIES_SEQUENCE,
					ALL_FILES_DOWNLOADED,
					BOOK_CODE,
					UUID,
					LAST_MODIFIED_TIME,
					REVIEW_BODY
				  }, 
				BOOK_ID + "=" + bookId, 
				null, 
				null, 
				null, 
				null,  
				null
			);		
			// The returned cursor may be empty if no book has this id. Callers must check before
			// reading columns, and must close it.
			cursor.moveToFirst();
		}catch (Exception e){
			Trap.display(274, e);
			cursor = null;
		}
		return cursor;	
	} // end getBook		

	/**
	 * Get the details for one book
	 * @param bookName The name of the book to get
	 * @return cursor of book record
	 */
	public static Cursor getBookByName(String bookName) {		
		Cursor cursor = null;
		try {					
			if (BuildOptions.isDebugBuild())
				Log.v(TAG, "getBook");
			// Book names are spliced into the SQL text inside single quotes, so each quote is
			// doubled to keep it inside the literal. For example, O'Brien becomes 'O''Brien'.
			// Without this step, a name containing an apostrophe ends the literal early and the
			// query fails into the catch block, returning null.
			if (bookName.indexOf("'") != -1)
				bookName = bookName.replace("'", "''");
			cursor = sDb.query
			(
				true, 
				TABLE_NAME,
				new String [] { BOOK_ID, BOOK_NAME, AUTHOR_NAME, NARRATOR_NAME, BOOK_CODE }, 
				BOOK_NAME + "='" + bookName + "'", 
				null, 
				null, 
				null, 
				null,
				null
			);		
			// Only exact, case-sensitive name matches are returned. The caller owns the open
			// cursor.
			cursor.moveToFirst();
		}catch (Exception e){
			Trap.display(275, e);
			cursor = null;
		}
		return cursor;	
	} // end getBookByName			

	/**
	 * Get the name of one book
	 * @param bookId The book whose title to get
	 * @return The title of the book, null if not found, or an empty string on error
	 */
	public static String getBookName(long bookId) {		
		String bookName = null;
		try {			
			if (BuildOptions.isDebugBuild())
				Log.v(TAG, "getBookName");
			Cursor cursor = sDb.query
			(
				true, 
				TABLE_NAME,
				new String [] { BOOK_NAME }, 
				BOOK_ID + "=" + bookId, 
				null, 
				null, 
				null, 
				null,
				null
			);		
			cursor.moveToFirst();
			if (!cursor.isAfterLast()) {
				// A missing book yields null, while an exception yields an empty string, so
				// callers can tell the two apart.
				bookName = cursor.getString(0);
			}
			cursor.close();
		} catch (Exception e){
			Trap.display(276, e);
			bookName = "";
		}
		return bookName;	
	} // end getBookName		

	/**
	 * Get the book description for one book
	 * @param bookId The book whose book description to get
	 * @return The book description XML file name
	 */
	public static String getBookDescriptionUrl(long bookId) {		
		String bookDescriptionUrl = null;
		try {			
			if (BuildOptions.isDebugBuild())
				Log.v(TAG, "getBookDescriptionUrl");
			Cursor cursor = sDb.query
			(
				true, 
				TABLE_NAME,
				new String [] { BOOK_DESCRIPTION_URL }, 
				BOOK_ID + "=" + bookId, 
				null, 
				null, 
				null, 
				null,
				null
			);		
			cursor.moveToFirst();
			if (!cursor.isAfterLast()) {
				// The result is null when the book is not found and an empty string when the query
				// throws.
				bookDescriptionUrl = cursor.getString(0);
			}
			cursor.close();
		} catch (Exception e){
			Trap.display(984, e);
			bookDescriptionUrl = "";
		}
		return bookDescriptionUrl;	
	} // end getBookDescriptionUrl

	/**
	 * Get the details for one book
	 * @param bookId The book to get
	 * @return cursor of book record
	 */
	public static Cursor getBookInfoForPlayer(long bookId) {		
		Cursor cursor = null;
		try {					
			cursor = sDb.query(true, TABLE_NAME,
				new String [] {
					BOOK_ID,
					BOOK_NAME,
					AUTHOR_NAME,
					NARRATOR_NAME,
					NUMBER_OF_AUDIO_FILES,
					NUMBER_OF_CHAPTERS,
					DURATION,
					IMAGE_FILE_NAME,
					BOOK_DESCRIPTION_URL,
					SERIES_ID,
					SERIES_SEQUENCE,
					UUID
				  }, 
				BOOK_ID + "=" + bookId, 
				null, 
				null, 
				null, 
				null,  
				null
			);		
			cursor.moveToFirst();
		}catch (Exception e){
			Trap.display(277, e);
			// Unlike the other cursor getters, a failure here is rethrown instead of returning
			// null. Callers therefore never receive a null cursor from this method.
			throw new RuntimeException("Trap exception " + e.getMessage());
		}
		return cursor;	
	} // end getBookInfoForPlayer	
	
	/**
	 * Create a book
	 * 
	 * @param bookName
	 * @param authorName
	 * @param narratorName
	 * @param publisher
	 * @param copyright
	 * @param coverArtInternetUrl
	 * @param coverArtFileName
	 * @param bookDescriptionUrl
	 * @param numberOfAudioFiles
	 * @param numberOfChapters
	 * @param duration
	 * @param size
	 * @return The new book's id
	 */
	public static long createBook(String bookName, String authorName, 
			String narratorName, String publisher, String copyright,
			String coverArtInternetUrl, String coverArtFileName, 
			String bookDescriptionUrl, 
			int numberOfAudioFiles, int numberOfChapters, int duration,
			long size, String bookCode, String uuid, String lastModifiedTime) {
		long bookId = -1;
		try {			
			if (BuildOptions.isDebugBuild())
				Log.v(TAG, "createBook");
			ContentValues bookToAdd = new ContentValues();
			bookToAdd.put(BOOK_NAME, bookName);
			bookToAdd.put(AUTHOR_NAME, authorName);
			bookToAdd.put(NARRATOR_NAME, narratorName);
			bookToAdd.put(PUBLISHER, publisher);
			bookToAdd.put(COPYRIGHT, copyright);
			bookToAdd.put(BOOK_CODE, bookCode);
			bookToAdd.put(IMAGE_INTERNET_URL, coverArtInternetUrl);
			bookToAdd.put(IMAGE_FILE_NAME, coverArtFileName);
			// Ratings start at 0 for every new book. The modified-time columns stay empty until
			// the first rating is set.
			bookToAdd.put(BOOK_RATING, 0);
			bookToAdd.put(AUTHOR_RATING, 0);
			bookToAdd.put(NARRATOR_RATING, 0);
			bookToAdd.put(BOOK_DESCRIPTION_URL, bookDescriptionUrl);
			bookToAdd.put(NUMBER_OF_AUDIO_FILES, numberOfAudioFiles);
			bookToAdd.put(NUMBER_OF_CHAPTERS, numberOfChapters);
			bookToAdd.put(DURATION, duration);
			bookToAdd.put(SIZE, size);
			bookToAdd.put(NUMBER_OF_POSITIONS, 0);
			bookToAdd.put(LAST_PLAY_POSITION, 0);
			// New books start outside any series, with SERIES_ID equal to NO_SERIES_ID and
			// sequence 0. The series navigation methods rely on these defaults to recognise
			// unsequenced books.
			bookToAdd.put(SERIES_ID, -1);
			bookToAdd.put(SERIES_SEQUENCE, 0);
			bookToAdd.put(ALL_FILES_DOWNLOADED, 0);
			bookToAdd.put(UUID, uuid);
			bookToAdd.put(LAST_MODIFIED_TIME, lastModifiedTime);
			Time nowTime = new Time();
			nowTime.setToNow();
			// Passing false keeps the time of day in the RFC 3339 text, not just the date. Series
			// queries sort these strings to find the most recent addition.
			bookToAdd.put(BOOK_ADDED_DATETIME, nowTime.format3339(false));
			
			// insert returns -1 when the row cannot be added, which matches NO_BOOK_ID. Callers
			// see the same value whether the insert failed or an exception was trapped.
			bookId = sDb.insert(TABLE_NAME, null, bookToAdd);
		} catch (Exception e) {
			Trap.display(278, e);
			bookId = -1;
		}		
		return bookId;
	} // end createBook

	/**
	 * Delete a book (and all audio files associated with the book)
	 * @param bookId
	 * @return True if the book was deleted
	 */
	public static boolean deleteBook(long bookId) {
		boolean result = false;
		try {
			if (BuildOptions.isDebugBuild())
				Log.v(TAG, "deleteBook");
			// Delete all audio files for this book
			AudioFileDb.deleteAudioFiles(bookId);
			
			// Delete all chapters for this book
			ChapterDb.deleteChapters(bookId);
			
			// Delete any history/bookmarks for this book
			HistoryBookmarkDb.deleteHistory(bookId);

			Cursor cursor = sDb.query 
			(
				TABLE_NAME, 
				new String [] { SERIES_ID }, 
				BOOK_ID + "=" + bookId, 
				null, 
				null,
				null, 
				null
			);			
			// The series id must be read before the row is deleted, because afterwards nothing is
			// left to read it from. If no row exists, the book is treated as outside any series
			// and the method returns false. By then the audio files, chapters and history for
			// that id have already been removed.
			cursor.moveToFirst();
			long seriesId = cursor.isAfterLast() ? NO_SERIES_ID : cursor.getLong(0);
			cursor.close();
			// result becomes true only if a row was actually removed. The child tables have been
			// cleared either way.
			if ( sDb.delete(TABLE_NAME, BOOK_ID + "=" + bookId, null) > 0)
				result = true;
			
			// Now update the series count, if the book was in a series
			if (seriesId != NO_SERIES_ID) {
				// The series count is recomputed only after the delete, so the count no longer
				// includes this book. If the count reaches zero, the series itself is deleted.
				updateSeriesBookCount(seriesId);
			}
		} catch (Exception e) {
			Trap.display(279, e);
			result = false;
		}
		return result;		
	} // end deleteBook	

	/**
	 * Set full book name. Pro edition only.
	 * 
	 * @param bookId
	 * @param fullBookName
	 * @return False if the full book name could not be updated, true otherwise
	 */
	public static boolean setFullBookName(long bookId, String fullBookName) {
		boolean result = true;
		try {
			if (BuildOptions.isDebugBuild())
				Log.v(TAG, "setFullBookName");
			// Outside the pro edition, nothing is written and the method still returns true.
			if (BuildOptions.isProEdition()) {
				ContentValues values = new ContentValues();
				values.put(FULL_BOOK_NAME, fullBookName);
				int updateRowsCount = sDb.update(TABLE_NAME, values, BOOK_ID + "=" + bookId, null);
				if (updateRowsCount <= 0)
					result = false;
			}
		} catch (Exception e) {
			Trap.display(686, e);
			result = false;
		}
		return result;		
	} // end setFullBookName	

	/**
	 * Return the full book name for a particular book, pro edition only
	 * 
	 * @param bookId
	 * @return The full book name or null
	 */
	public static String getFullBookName(long bookId) {
		String fullBookName = null;
		try {
			Cursor cursor = sDb.query 
			(
				true,
				TABLE_NAME, 
				new String [] { FULL_BOOK_NAME }, 
				BOOK_ID + "=" + bookId, 
				null, 
				null, 
				null, 
				null,
				null
			);			
			cursor.moveToFirst();
			if (!cursor.isAfterLast()) {
				fullBookName = cursor.getString(0);
			}
			cursor.close();
		} catch (Exception e) {
			Trap.display(688, e);
			fullBookName = null;
		}
		return fullBookName;		
	} // end getFullBookName

	/**
	 * Update a book
	 * 
	 * @param bookId
	 * @param bookName
	 * @param authorName
	 * @param narratorName
	 * @param publisher
	 * @param copyright
	 * @return True if the book was updated
	 */
	public static boolean updateBook(long bookId, String bookName, 
			String authorName, String narratorName, String publisher, 
			String copyright) {		
		boolean result = false;
		try {
			if (BuildOptions.isDebugBuild())
				Log.v(TAG, "updateBook");
			ContentValues values = new ContentValues();
			values.put(BOOK_NAME, bookName);
			values.put(AUTHOR_NAME, authorName);
			values.put(NARRATOR_NAME, narratorName);
			values.put(PUBLISHER, publisher);
			values.put(COPYRIGHT, copyright);
			int updateRowsCount = sDb.update(TABLE_NAME, values, BOOK_ID + "=" + bookId, null);
			if (updateRowsCount > 0)
				result = true;
		} catch (Exception e) {
			Trap.display(280, e);
		}
		return result;
	} // end updateBook

	/**
	 * Update book cover image file name
	 * 
	 * @param bookId
	 * @param bookCoverImageFileName The name of the file including the path
	 * @return True if a book cover image filename was modified
	 */
	public static boolean updateBookCoverImageFileName(long bookId, String bookCoverImageFileName) {		
		boolean result = false;
		try {
			if (BuildOptions.isDebugBuild())
				Log.v(TAG, "updateBookCoverImageFileName");
			ContentValues values = new ContentValues();
			values.put(IMAGE_FILE_NAME, bookCoverImageFileName);
			int updateRowsCount = sDb.update(TABLE_NAME, values, BOOK_ID + "=" + bookId, null);
			if (updateRowsCount > 0)
				result = true;
		} catch (Exception e) {
			Trap.display(887, e);
		}
		return result;		
	} // end updateBookCoverImageFileName
	
	/**
	 * Return the book cover image file name
	 * 
	 * @param bookId
	 * @return The book cover image file name
	 */
	public static String getBookCoverImageFileName(long bookId) {
		String bookCoverImageFileName = null;
		try {
			Cursor cursor = sDb.query 
			(
				true,
				TABLE_NAME, 
				new String [] { IMAGE_FILE_NAME }, 
				BOOK_ID + "=" + bookId, 
				null, 
				null, 
				null, 
				null,
				null
			);			
			cursor.moveToFirst();
			if (!cursor.isAfterLast()) {
				bookCoverImageFileName = cursor.getString(0);
			}
			cursor.close();
		} catch (Exception e) {
			Trap.display(895, e);
			bookCoverImageFileName = null;
		}
		return bookCoverImageFileName;		
	} // end getBookCoverImageFileName
	
	/**
	 * Update the last play position
	 * @param bookId The book that was playing
	 * @param positionId
	 * @return True if the last play position was updated
	 */
	public static boolean updateLastPlayPosition(long bookId, int positionId) {		
		boolean result = false;
		try {			
			ContentValues values = new ContentValues();			
			Time nowTime = new Time();
			nowTime.setToNow();
			// The play datetime is stamped on every position update. Series play-time queries and
			// the book lists rely on it to show recent activity.
			values.put(LAST_PLAY_DATETIME, nowTime.format3339(false));
			values.put(LAST_PLAY_POSITION, positionId);
			int updateRowsCount = sDb.update(TABLE_NAME, values, BOOK_ID + "=" + bookId, null);
			if (updateRowsCount > 0)
				result = true;
		} catch (Exception e) {
			Trap.display(281, e);
		}
		return result;		
	} // end updateLastPlayPosition

	/**
	 * Update a book's duration and size
	 * 
	 * @param bookId
	 * @param duration
	 * @param size
	 * @return True if successful
	 */
	public static boolean updateBookDurationAndSize(long bookId, int duration, long size) {		
		boolean result = false;
		try {
			if (BuildOptions.isDebugBuild())
				Log.v(TAG, "updateBookDuration");
			ContentValues values = new ContentValues();
			values.put(DURATION, duration);
			values.put(SIZE, size);
			int updateRowsCount = sDb.update(TABLE_NAME, values, BOOK_ID + "=" + bookId, null);
			if (updateRowsCount > 0)
				result = true;
		} catch (Exception e) {
			Trap.display(282, e);
		}
		return result;
	} // end updateBookDurationAndSize

	/**
	 * @param bookId
	 * @param latestPlayBookTime output param to return the time
	 * @return The last play position or 0
	 */
	public static int getLastPlayPosition(long bookId, Time latestPlayBookTime) {
		int lastPositionId = 0;
		try {				
			Cursor cursor = sDb.query
			(
				true, 
				TABLE_NAME,
				new String [] { LAST_PLAY_POSITION, LAST_PLAY_DATETIME }, 
				BOOK_ID + "=" + bookId, 
				null, 
				null, 
				null, 
				null,
				null
			);		
			// latestPlayBookTime is an output parameter. It is changed only when the row exists
			// and has a stored play time, and is left untouched otherwise.
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				lastPositionId = cursor.getInt(0);
				String lastPlayDateTime = cursor.getString(1);
				// A book that has never been played has no play datetime, so parsing is skipped
				// and the caller's Time keeps its prior value.
				if (lastPlayDateTime != null)
					latestPlayBookTime.parse3339(lastPlayDateTime);
			}
			cursor.close();
		} catch (Exception e){
			Trap.display(283, e);
			lastPositionId = 0;
		}
		return lastPositionId;	
	} // end getLastPlayPosition	
	
	/**
	 * Find the latest time that a book in a series was added in the series.
	 * @param seriesIdToCheck
	 * @return latest book added time or null
	 */
	public static String getSeriesMostRecentBookAddedTime(long seriesIdToCheck) {
		String bookTime = null;
		try {			
			if (BuildOptions.isDebugBuild())
				Log.v(TAG, "getSeriesMostRecentBookAddedTime");
			// Get the book with the latest add time
			Cursor cursor = sDb.query
			(
				true, 
				TABLE_NAME,
				new String[] { BOOK_ADDED_DATETIME }, 
				SERIES_ID + "=" + seriesIdToCheck, 
				null, 
				null, 
				null, 
				BOOK_ADDED_DATETIME + " DESC",
				null
			);			
			cursor.moveToFirst();
			if (!cursor.isAfterLast()) {
				bookTime = cursor.getString(0);				
			}
			cursor.close();
		} catch (Exception e) {
			Trap.display(731, e);
			bookTime = null;
		}
		return bookTime;
	} // end getSeriesMostRecentBookAddedTime
	
	/**
	 * Returns the newest last-play time among the books in the series, or null if none match or
	 * the query fails.
	 */
	public static String getSeriesMostRecentPlayTime(long seriesToCheck) {
		String playTime = null;
		try {	
			if (BuildOptions.isDebugBuild())
				Log.v(TAG, "getSeriesMostRecentPlayTime");
			// Get the book with the latest play time
			Cursor cursor = sDb.query
			(
				true, 
				TABLE_NAME,
				new String[] { LAST_PLAY_DATETIME }, 
				SERIES_ID + "=" + seriesToCheck, 
				null, 
				null, 
				null, 
				LAST_PLAY_DATETIME + " DESC",
				null
			);			
			cursor.moveToFirst();
			if (!cursor.isAfterLast()) {
				playTime = cursor.getString(0);				
			}
			cursor.close();					
		} catch (Exception e) {
			Trap.display(731, e);
			playTime = null;
		}
		return playTime;
	} // end getSeriesMostRecentPlayTime
		
	/**
	 * Get the ratings and review for a book
	 * @param bookId
	 * @return Cursor of ratings and review
	 */
	public static Cursor getBookRatingsAndReview(long bookId) {		
		Cursor cursor = null;
		try {					
			if (BuildOptions.isDebugBuild())
				Log.v(TAG, "getBook");
			cursor = sDb.query(true, TABLE_NAME,
				new String [] { 
					BOOK_RATING,
					BOOK_RATING_MODIFIED_TIME,
					AUTHOR_RATING,
					AUTHOR_RATING_MODIFIED_TIME,
					NARRATOR_RATING,
					NARRATOR_RATING_MODIFIED_TIME,
					REVIEW_BODY,
					REVIEW_BODY_MODIFIED_TIME
				  }, 
				BOOK_ID + "=" + bookId, 
				null, 
				null, 
				null, 
				null,  
				null
			);		
			// The returned cursor is open, and the modified-time columns may be null for values
			// never set.
			cursor.moveToFirst();
		}catch (Exception e){
			Trap.display(958, e);
			cursor = null;
		}
		return cursor;	
	} // end getBookRatingsAndReview		
	
	/**
	 * Update the book rating
	 * @param bookId
	 * @param bookRating
	 * @param bookRatingModifiedTime
	 * @return True if the book rating was updated
	 */
	public static boolean updateBookRating(long bookId, float bookRating, Time bookRatingModifiedTime) {		
		boolean result = false;
		try {
			if (BuildOptions.isDebugBuild())
				Log.v(TAG, "updateBookRating");
			ContentValues values = new ContentValues();
			values.put(BOOK_RATING, bookRating);
			// The Time argument must be non-null. Otherwise formatting throws, the failure is
			// trapped, and the method returns false.
			values.put(BOOK_RATING_MODIFIED_TIME, bookRatingModifiedTime.format3339(false));
			int updateRowsCount = sDb.update(TABLE_NAME, values, BOOK_ID + "=" + bookId, null);
			if (updateRowsCount > 0)
				result = true;
		} catch (Exception e) {
			Trap.display(961, e);
		}
		return result;
	} // end updateBookRating	

	/**
	 * Update the author rating
	 * @param bookId
	 * @param authorRating
	 * @param authorRatingModifiedTime
	 * @return True if the author rating was updated
	 */
	public static boolean updateAuthorRating(long bookId, float authorRating, Time authorRatingModifiedTime) {		
		boolean result = false;
		try {
			if (BuildOptions.isDebugBuild())
				Log.v(TAG, "updateAuthorRating");
			ContentValues values = new ContentValues();
			values.put(AUTHOR_RATING, authorRating);
			// A null authorRatingModifiedTime throws here, so the rating is not saved and the
			// method returns false.
			values.put(AUTHOR_RATING_MODIFIED_TIME, authorRatingModifiedTime.format3339(false));
			int updateRowsCount = sDb.update(TABLE_NAME, values, BOOK_ID + "=" + bookId, null);
			if (updateRowsCount > 0)
				result = true;
		} catch (Exception e) {
			Trap.display(959, e);
		}
		return result;
	} // end updateAuthorRating	

	/**
	 * Update the narrator rating
	 * @param bookId
	 * @param narratorRating
	 * @param narratorRatingModifiedTime
	 * @return True if the narrator rating was updated
	 */
	public static boolean updateNarratorRating(long bookId, float narratorRating, 
												Time narratorRatingModifiedTime) {		
		boolean result = false;
		try {	
			if (BuildOptions.isDebugBuild())
				Log.v(TAG, "updateNarratorRating");
			ContentValues values = new ContentValues();
			values.put(NARRATOR_RATING, narratorRating);
			// A null narratorRatingModifiedTime throws here, so the rating is not saved and the
			// method returns false.
			values.put(NARRATOR_RATING_MODIFIED_TIME, narratorRatingModifiedTime.format3339(false));
			int updateRowsCount = sDb.update(TABLE_NAME, values, BOOK_ID + "=" + bookId, null);
			if (updateRowsCount > 0)
				result = true;
		} catch (Exception e) {
			Trap.display(960, e);
		}
		return result;
	} // end updateNarratorRating		

	/**
	 * Update the review
	 * @param bookId
	 * @param review
	 * @param reviewModifiedTime
	 * @return True if the review was updated
	 */
	public static boolean updateReview(long bookId, String review, Time reviewModifiedTime) {		
		boolean result = false;
		try {	
			if (BuildOptions.isDebugBuild())
				Log.v(TAG, "updateReview");
			ContentValues values = new ContentValues();
			values.put(REVIEW_BODY, review);
			// A null reviewModifiedTime throws here, so the review is not saved and the method
			// returns false.
			values.put(REVIEW_BODY_MODIFIED_TIME, reviewModifiedTime.format3339(false));
			int updateRowsCount = sDb.update(TABLE_NAME, values, BOOK_ID + "=" + bookId, null);
			if (updateRowsCount > 0)
				result = true;
		} catch (Exception e) {
			Trap.display(962, e);
		}
		return result;
	} // end updateReview	
	
	/**
	 * Update book description XML file name
	 * @param bookId
	 * @param bookFileName
	 * @return True if the book description file name was updated
	 */
	public static boolean updateBookDescriptionFileName(long bookId, String bookFileName) {		
		boolean result = false;
		try {
			if (BuildOptions.isDebugBuild())
				Log.v(TAG, "updateBookDescriptionFileName");
			ContentValues values = new ContentValues();
			// The new file name is stored in the column named by BOOK_DESCRIPTION_URL, which is
			// the same column that getBookDescriptionUrl reads.
			values.put(BOOK_DESCRIPTION_URL, bookFileName);
			int updateRowsCount = sDb.update(TABLE_NAME, values, BOOK_ID + "=" + bookId, null);
			if (updateRowsCount > 0)
				result = true;
		} catch (Exception e) {
			Trap.display(740, e);
		}
		return result;
	} // end updateBookDescriptionFileName

	/**
	 * Sets if all files associated with a book have been downloaded
	 * @param bookId
	 * @param completeValue
	 * @return True if book complete status was set
	 */
	public static boolean updateAllFilesDownloaded(long bookId, boolean completeValue) {
		boolean result = false;
		try {
			if (BuildOptions.isDebugBuild())
				Log.v(TAG, "updateDownloadStatus");
			ContentValues contentValues = new ContentValues();
			// The flag is stored as an integer, 1 or 0, for the SQLite column.
			if (completeValue)
				contentValues.put(ALL_FILES_DOWNLOADED, 1);
			else
				contentValues.put(ALL_FILES_DOWNLOADED, 0);
			int updateRowsCount = sDb.update(TABLE_NAME, contentValues, BOOK_ID + "=" + bookId, null);
			if (updateRowsCount > 0)
				result = true;
		} catch (Exception e) {
			Trap.display(287, e);
			result = false;
		}		
		return result;
	} // end updateAllFilesDownloaded

	/**
	 * Get the value for the all files downloaded field
	 * @param bookId
	 * @return True if all files downloaded for this book
	 */
	public static boolean getAllFilesDownloaded(long bookId) {
		boolean result = false;
		try {
			Cursor cursor = sDb.query
			( 
				true, 
				TABLE_NAME, 
				new String [] { ALL_FILES_DOWNLOADED }, 
				BOOK_ID + "=" + bookId, 
				null, 
				null, 
				null, 
				null, 
				null
			);		
			cursor.moveToFirst();
			if (!cursor.isAfterLast()) {
				int intValue = cursor.getInt(0);
				// Any non-zero value counts as downloaded, although updateAllFilesDownloaded only
				// ever stores 1 or 0.
				if (intValue != 0)
					result = true;
				else
					result = false;
			}
			cursor.close();
		} catch (Exception e) {
			Trap.display(288, e);
			result = false;
		}
		return result;		
	} // end getAllFilesDownloaded

	/**
	 * Get facebook link post time
	 * @param bookId
	 * @return facebook link post time, or an unset Time if there is none
	 */
	public static Time getFacebookLinkPostTime(long bookId) {		
		Time bookLinkTime;
		try {
			if (BuildOptions.isDebugBuild())
				Log.v(TAG, "getFacebookLinkPostTime");
			Cursor cursor = sDb.query
			(
				true, 
				TABLE_NAME,
				new String [] { FACEBOOK_LINK_POST_TIME }, 
				BOOK_ID + "=" + bookId, 
				null, 
				null, 
				null, 
				null,
				null
			);		
			String bookLinkTimeStr = null;
			cursor.moveToFirst();
			if (!cursor.isAfterLast()) {
				bookLinkTimeStr = cursor.getString(0);
			}
			cursor.close();
			// The Time is created unset before any parsing, so a book that was never posted still
			// returns a non-null, unset Time.
			bookLinkTime = new Time();
			if (bookLinkTimeStr != null)
				bookLinkTime.parse3339(bookLinkTimeStr);
		} catch (Exception e) {
			Trap.display(988, e);
			bookLinkTime = new Time();
		}
		return bookLinkTime;	
	} // end getFacebookLinkPostTime

	/**
	 * Set the facebook link post time to right now
	 * @param bookId
	 * @return True if the facebook link post time was updated
	 */
	public static boolean updateFacebookLinkPostTime(long bookId) {		
		boolean result = false;
		try {
			if (BuildOptions.isDebugBuild())
				Log.v(TAG, "updateFacebookLinkPostTime");
			ContentValues values = new ContentValues();
			Time timeNow = new Time();
			timeNow.setToNow();
			values.put(FACEBOOK_LINK_POST_TIME, timeNow.format3339(false));
			int updateRowsCount = sDb.update(TABLE_NAME, values, BOOK_ID + "=" + bookId, null);
			if (updateRowsCount > 0)
				result = true;
		} catch (Exception e) {
			Trap.display(989, e);
		}		
		return result;
	} // end updateFacebookLinkPostTime

	/**
	 * Update the number of audio files
	 * @param bookId
	 * @param numberOfAudioFiles
	 * @return True if number of audio files was updated
	 */
	public static boolean updateNumberOfAudioFiles(long bookId, int numberOfAudioFiles) {
		boolean result = false;
		try {
			if (BuildOptions.isDebugBuild())
				Log.v(TAG, "updateNumberOfAudioFiles");
			// The duration and size are recomputed from the audio file rows instead of being taken
			// from the caller. Both cursors are read at column 0 without moving them, so this
			// relies on each returned cursor already being positioned on its row.
			Cursor cursor = AudioFileDb.getAudioFilesDuration(bookId);
			// If either AudioFileDb cursor cannot be read, the exception skips the update and the
			// method returns false.
			long duration = cursor.getLong(0);
			cursor.close();
			cursor = AudioFileDb.getAudioFilesSize(bookId);
			long size = cursor.getLong(0);
			cursor.close();
			
			ContentValues values = new ContentValues();
			values.put(NUMBER_OF_AUDIO_FILES, numberOfAudioFiles);
			values.put(DURATION, duration);
			values.put(SIZE, size);
			int updateRowsCount = sDb.update(TABLE_NAME, values, BOOK_ID + "=" + bookId, null);
			if (updateRowsCount > 0)
				result = true;
		} catch (Exception e) {
			Trap.display(289, e);
		}
		return result;
	} // end updateNumberOfAudioFiles	

	/**
	 * Sets only the chapter count. Returns false when no row has this bookId or when the update
	 * throws.
	 */
	public static boolean updateNumberOfChapters(long bookId, int numberOfChapters) {
		boolean result = false;
		try {
			if (BuildOptions.isDebugBuild())
				Log.v(TAG, "updateNumberOfChapters");
			ContentValues values = new ContentValues();
			values.put(NUMBER_OF_CHAPTERS, numberOfChapters);
			int updateRowsCount = sDb.update(TABLE_NAME, values, BOOK_ID + "=" + bookId, null);
			if (updateRowsCount > 0)
				result = true;
		} catch (Exception e) {
			Trap.display(290, e);
		}
		return result;
	} // end updateNumberOfChapters	

	/**
	 * Update the series information for the book. Also updates the series count
	 * @param bookId
	 * @param seriesId
	 * @param seriesSequence
	 * @return True if series information for the book was updated
	 */
	public static boolean updateSeriesInformation(long bookId, long seriesId, int seriesSequence) {
		boolean result = false;
		try {
			if (BuildOptions.isDebugBuild())
				Log.v(TAG, "updateSeriesInformation");
			ContentValues values = new ContentValues();
			values.put(SERIES_ID, seriesId);
			values.put(SERIES_SEQUENCE, seriesSequence);
			int updateRowsCount = sDb.update(TABLE_NAME, values, BOOK_ID + "=" + bookId, null);
			if (updateRowsCount > 0)
				result = true;
			
			// The count is recomputed for the series passed in, even when no book row was updated.
			// When seriesId is NO_SERIES_ID, this call uses -1 like any other id.
			updateSeriesBookCount(seriesId);
		} catch (Exception e) {
			Trap.display(291, e);
			result = false;
		}
		return result;
	} // end updateSeriesInformation	
	
	/**
	 * Get series id for a book
	 * @param bookId
	 * @return seriesId
	 */
	public static long getSeriesId(long bookId) {
		// The default of -1 equals NO_SERIES_ID, so a missing book and a failed query both look
		// like a book outside any series.
		long seriesId = -1;
		try {			
			Cursor cursor = sDb.query
			(
				true, 
				TABLE_NAME,
				new String [] { SERIES_ID }, 
				BOOK_ID + "=" + bookId, 
				null, 
				null, 
				null, 
				null,
				null
			);			
			cursor.moveToFirst();
			if (!cursor.isAfterLast()) {
				seriesId = cursor.getLong(0);
			}
			cursor.close();
		} catch (Exception e){
			Trap.display(679, e);
			seriesId = -1;
		}
		return seriesId;	
	} // end getSeriesId
	
	/**
	 * Get series sequence for a book
	 * @param bookId
	 * @return seriesSequence, 0 if the book wasn't found, -1 on error
	 */
	public static int getSeriesSequence(long bookId) {
		// The return is 0 when no row matches and -1 when the query throws. Callers only test for
		// 0.
		int seriesSequence = 0;
		try {
			Cursor cursor = sDb.query
			(
				true, 
				TABLE_NAME,
				new String [] { SERIES_SEQUENCE }, 
				BOOK_ID + "=" + bookId, 
				null, 
				null, 
				null, 
				null,
				null
			);			
			cursor.moveToFirst();
			if (!cursor.isAfterLast()) {
				seriesSequence = cursor.getInt(0);
			}
			cursor.close();
		} catch (Exception e){
			Trap.display(680, e);
			seriesSequence = -1;
		}
		return seriesSequence;	
	} // end getSeriesSequence
	
	/**
	 * Get number of books in a series
	 * @param seriesId
	 * @return seriesCount
	 */
	public static int getSeriesCount(long seriesId) {
		int seriesCount = 0;
		try {		
			Cursor cursor = null;
			String SQL_GET_SERIES_COUNT = "SELECT * FROM " + TABLE_NAME + 
							" WHERE " + SERIES_ID + "=" + seriesId;
						
			cursor = sDb.rawQuery(SQL_GET_SERIES_COUNT, null);				
			// Every matching row is selected and then counted. The result is the number of books
			// whose SERIES_ID equals seriesId, and 0 on error.
			seriesCount = cursor.getCount();
			cursor.close();
									
		} catch(Exception e) {
			Trap.display(292, e);
			seriesCount = 0;
		}
		return seriesCount;
	} // end getSeriesCount

	/**
	 * Update the number of books in series (and delete series if last book deleted)
	 * @param seriesToUpdate
	 * @return True if the series count was updated or the series was deleted
	 */
	public static boolean updateSeriesBookCount(long seriesToUpdate) {
		// The result starts as true but is always replaced by the outcome of the delete or the
		// count update.
		boolean result = true;
		try {				
			// The total is the number of books directly in the series plus whatever SeriesDb
			// counts for it. A series is removed only when both parts are zero.
			int bookCount = getSeriesCount(seriesToUpdate);
			bookCount += SeriesDb.getSeriesCount(seriesToUpdate);
			// A total below 1 deletes the series row, so any later lookup of this series id will
			// find nothing.
			if (bookCount < 1) {
				// The last book in the series has been deleted (can't
				// assume that the statement above is inclusive of sub-series)				
				result = SeriesDb.deleteSeries(seriesToUpdate);
			} else {
				// This series still has books to display so update count
				result = SeriesDb.setNumberOfBooks(seriesToUpdate, bookCount);				
			}
		} catch (Exception e) {
			Trap.display(293, e);
			result = false;
		}
		return result;
	} // end updateSeriesBookCount
	
} // end BookDB class
