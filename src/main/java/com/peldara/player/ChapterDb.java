/*
 * Reads and writes rows of the chapters table through the database handle inherited from Db, keyed
 * by chapter id and ordered within a book by the sequence column. Query methods return cursors
 * already moved to the first row, which the caller then owns and must close. Reordering, splitting
 * and removal keep a book's sequences contiguous by swapping neighbours or shifting every later
 * sequence by one. They can also renumber headings that end in a space and a number. Each method
 * catches its own exceptions, reports them through Trap.display and returns a default of -1,
 * false, null, 0 or an empty value.
 */
package com.peldara.player;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.text.format.Time;
import android.util.Log;

public class ChapterDb extends Db {
	private static final String TAG = "ChapterDb";

    public static final String CHAPTER_ID = "_id"; // convention to use _id
    public static final String BOOK_ID = "book_id";
    public static final String CHAPTER_HEADING = "chapter_heading";
    public static final String CHAPTER_TITLE = "chapter_title";
    public static final String SEQUENCE = "sequence";
    public static final String DURATION = "duration";  
	/**
	 * These columns hold RFC 3339 timestamps, written by the post-time update methods and parsed
	 * by the post-time getters.
	 */
	public static final String FACEBOOK_START_POST_TIME = "facebook_start_post_time";
	public static final String FACEBOOK_END_POST_TIME = "facebook_end_post_time";

    public static final String TABLE_NAME = "chapters";
    public static final String INDEX_BOOK_ID_AND_SEQUENCE = "chapter_idx_book_id_and_sequence";
    
    /**
     * An unknown id gives an empty cursor, not null; null comes back only when the query throws.
     */
    public static Cursor getSingleChapter(long chapterId) {
    	
    	Cursor cursor = null;
    	
       	try {
    	cursor =  sDb.query(true, TABLE_NAME, new String[] {CHAPTER_ID, CHAPTER_HEADING, 
                CHAPTER_TITLE, SEQUENCE, DURATION }, CHAPTER_ID + "=" + chapterId, 
                null, null, null, null, null);

    	if (cursor != null) {
            cursor.moveToFirst();
          }
       	}
        catch (Exception e) {
        	Trap.display(312, e);
        	cursor = null;
        }
        return cursor;
    }
    
    /**
     * Rows come back in ascending sequence order, which is the chapter order in the book; the
     * declared SQLException is caught inside, so a failure surfaces as a null cursor.
     */
    public static Cursor getChapters(long id) throws SQLException {

    	Cursor cursor = null;
    	try {
        	cursor =  sDb.query(true, TABLE_NAME, new String[] {CHAPTER_ID, CHAPTER_HEADING, 
                    CHAPTER_TITLE, SEQUENCE, DURATION }, BOOK_ID + "=" + id, 
                    null, null, null, SEQUENCE + " ASC", null);
            if (cursor != null) {
                cursor.moveToFirst();
              }
        	}
        catch (Exception e) {
        	Trap.display(313, e);
        	cursor = null;
        }
        return cursor;
    }
    
    /**
     * Returns the new row id, or -1 when the insert fails or throws; a null heading is only
     * logged, in debug builds, and is still inserted.
     */
    public static long createChapter(long bookId, String chapterHeading,
            String chapterTitle, long sequence, long duration) {
    	
    	long rowId = -1;
    	
    	try {
	        if (BuildOptions.isDebugBuild()) {
	        		Log.v(TAG, "createChapter " + chapterHeading);
	        		if (chapterHeading == null) {
	        			Log.e(TAG, "Creating a chapter with a null heading");
	        		}
	        }
	
	        ContentValues initialValues = new ContentValues();
	        initialValues.put(BOOK_ID, bookId);
	        initialValues.put(CHAPTER_HEADING, chapterHeading);
	        initialValues.put(CHAPTER_TITLE, chapterTitle);
	        initialValues.put(SEQUENCE, sequence);
	        initialValues.put(DURATION, duration);
	
	        rowId = sDb.insert(TABLE_NAME, null, initialValues);
    	}
    	catch (Exception e) {
    		Trap.display(314, e);
    		rowId = -1;
    	}
        return rowId;
    }
    
	/**
	 * True only when at least one row was removed, so a book with no chapters yields false.
	 */
	public static boolean deleteChapters(long bookId) {
		boolean result = false;
    	
    	try {
			result = (sDb.delete(TABLE_NAME, BOOK_ID + "=" + bookId, null) > 0);
    	}
    	catch (Exception e) {
    		Trap.display(315, e);
    	}

		return result;
    }
    
	public static boolean updateChapter(long chapterId, 
			String chapterHeading, String chapterTitle,
			long sequence, long duration) {
		boolean result = false;

		try {
			if (BuildOptions.isDebugBuild()) {
				Log.v(TAG, "updateChapter");
			}

			ContentValues values = new ContentValues();
			values.put(CHAPTER_HEADING, chapterHeading);
			values.put(CHAPTER_TITLE, chapterTitle);
			values.put(SEQUENCE, sequence);
			values.put(DURATION, duration);

			result = (sDb.update(TABLE_NAME, values,
					CHAPTER_ID + "=" + chapterId, null)
					> 0);
		}
		catch (Exception e) {
			Trap.display(316, e);
		}
		return result;
	}

    /**
     * Finds the chapter by book and sequence and updates only its duration; zero matches or more
     * than one return false without writing anything.
     */
    public static boolean updateChapterDuration(long bookId,
                                  int sequence, int duration) {
    	boolean result = false;
    	
    	try {
	        if (BuildOptions.isDebugBuild()) {
	        	Log.v(TAG, "updateChapterDuration");
	        }
	        
	
	        // Now find the id of the chapter we are editing
	        long chapterId;
	        Cursor cursor =  sDb.query(true, TABLE_NAME, new String[] {CHAPTER_ID}, 
	        		BOOK_ID + "=" + bookId + " AND " + SEQUENCE + "=" + sequence, 
	        		null, null, null, null, null);
	
	        if (cursor != null) {
	            if (cursor.getCount() == 1) {
	                cursor.moveToFirst();
	                chapterId = cursor.getLong(0);
	                cursor.close();
	            }
	            else {
	                // Database corruption: Found zero rows or more than one.
	                cursor.close();
	                return false;
	            }
	        }
	        else {
	            return false;
	        }
	
	        ContentValues values = new ContentValues();
	        values.put(DURATION, duration);
	
	        result = (sDb.update(TABLE_NAME, values, CHAPTER_ID + "=" + chapterId, null)
	                > 0);
    	}
    	catch (Exception e) {
    		Trap.display(317, e);
    		result = false;
    	}

        return result;
    }

    /**
     * Sorting ascending and moving to the last row picks the chapter with the highest sequence;
     * for a book with no chapters isAfterLast reports true and 0 is returned.
     */
    public static int getLastChapterDuration(long bookId) {
    	
    	int duration = 0;
    	
    	try {
	        Cursor cursor =  sDb.query(true, TABLE_NAME, new String[] {DURATION}, 
	        		BOOK_ID + "=" + bookId, null, null, null, SEQUENCE + " ASC", null);
	        cursor.moveToLast();
	        if (!cursor.isAfterLast()) {
	            duration = cursor.getInt(0);
	        }
	    	cursor.close();
    	}
    	catch (Exception e) {
    		Trap.display( 696, e);
    		duration = 0;
    	}
        return duration;
    }
    
    /**
     * Moves a chapter one place earlier by swapping sequences with its predecessor: for sequence
     * 4, the chapter at 3 gets 4 and this one gets 3. The caller must pass the chapter's current
     * sequence. If no chapter sits at sequence minus one, reading its id throws and false is
     * returned before any row changes.
     */
    public static boolean updateFrontSequence(long bookId,
            long chapterId, int sequence) {
    	
    	boolean result = false;
    	
    	try {
	        if (BuildOptions.isDebugBuild()) {
	            	Log.v(TAG, "updateFrontSequence");
	        }
	
	        // Find the chapter behind it
	        Cursor cursor =  sDb.query(TABLE_NAME, new String[] {CHAPTER_ID}, SEQUENCE + "="+ 
	                (sequence-1) + " and " + BOOK_ID + "=" + bookId, null, null, 
	                null, null);
	        long otherChapterId;
	        try {
	            cursor.moveToFirst();
	            otherChapterId = cursor.getLong(0);
	        } finally {
	            cursor.close();
	        }
	
	        // Switch the sequence values
	        ContentValues otherChapterValues = new ContentValues();
	        otherChapterValues.put(SEQUENCE, sequence);
	        // The neighbour is updated first, so for a moment both chapters share one sequence;
	        // the result reflects only the second update.
	        sDb.update(TABLE_NAME, otherChapterValues, CHAPTER_ID + "=" + otherChapterId, null);
	        
	        ContentValues chapterValues = new ContentValues();
	        chapterValues.put(SEQUENCE, sequence-1);
	        result = (sDb.update(TABLE_NAME, 
	        		chapterValues, CHAPTER_ID + "=" + chapterId, null) 
	        		> 0);
    	}
    	catch (Exception e) {
    		Trap.display( 318, e);
    		result = false;
    	}

        return result;
    }
    
    /**
     * Mirror of updateFrontSequence that moves a chapter one place later: for sequence 4, the
     * chapter at 5 gets 4 and this one gets 5.
     */
    public static boolean updateBackSequence(long bookId,
            long chapterId, int sequence) {
    	
    	boolean result = false;

    	try {
	        if (BuildOptions.isDebugBuild()) {
	        	Log.v(TAG, "updateBackSequence");
	        }
	
	        // Find the chapter ahead of it
	        Cursor cursor =  sDb.query(TABLE_NAME, new String[] {CHAPTER_ID}, SEQUENCE + "="+ 
	                (sequence+1) + " and " + BOOK_ID + "=" + bookId, null, null, 
	                null, null);
	        long otherChapterId;
	        try {
	            cursor.moveToFirst();
	            otherChapterId = cursor.getLong(0);
	        } finally {
	            cursor.close();
	        }
	
	        // Give the other chapter this chapter's sequence
	        ContentValues otherChapterValues = new ContentValues();
	        otherChapterValues.put(SEQUENCE, sequence);
	        sDb.update(TABLE_NAME, otherChapterValues, CHAPTER_ID + "=" + otherChapterId, null);
	        
	        // Now move this chapter to the other chapter's sequence
	        ContentValues chapterValues = new ContentValues();
	        chapterValues.put(SEQUENCE, sequence+1);
	        
	        result = (sDb.update(TABLE_NAME, 
	                chapterValues, CHAPTER_ID + "=" + chapterId, null)
	                > 0);
    	}
    	catch (Exception e) {
    		Trap.display(319, e);
    		result = false;
    	}
        return result;
    }

    /**
     * Removes only the row; later sequences are not closed up here, which is what
     * decrementSequenceAfterRemove does.
     */
    public static boolean deleteChapter(long chapterId) {
    	
    	boolean result = false;

    	try {
    		result = (sDb.delete(TABLE_NAME, CHAPTER_ID + "=" + chapterId, null) > 0);
    	}
    	catch (Exception e) {
    		Trap.display(320, e);
    	}

    	return result;
    }
    
    /**
     * Closes the gap a removed chapter leaves by lowering every later sequence in the book by one.
     * When renumbering is requested and the removed heading ends in a number, the following
     * headings that continue the count are first renamed one lower. For example, with Part 3
     * removed, a following Part 4 becomes Part 3 and Part 5 becomes Part 4, stopping at the first
     * heading that breaks the run.
     */
    public static void decrementSequenceAfterRemove(long bookId, 
    		int sequence, boolean renumberHeadings, String heading) {
    	
    	try {
	    	if (renumberHeadings) {
				int i = heading.lastIndexOf(" ");
				if (i != -1) {
					String lastToken = heading.substring(i).trim();
					String front = heading.substring(0,i) + " ";
					int headingCounter;
					try {
						// A non-numeric last token throws here, and the inner catch skips
						// renumbering while the sequence shift below still runs.
						headingCounter = Integer.parseInt(lastToken);
						
						// Queried before the shift, so these are the removed chapter's followers
						// at their old sequence values.
						Cursor cursor = getChaptersAfterThisSequence(bookId, sequence);
						while (!cursor.isAfterLast()) {
							String nextHeading = 
								cursor.getString(cursor.getColumnIndex(ChapterDb.CHAPTER_HEADING));
							if (!nextHeading.equals(front + (headingCounter+1))) {
								break;
							}
							updateHeading(cursor.getLong(cursor.getColumnIndex(ChapterDb.CHAPTER_ID)), 
									front + headingCounter);
							headingCounter = headingCounter+1;
							cursor.moveToNext();
						}
						cursor.close();
					} catch (Exception e) {
						// Heading doesn't end with a number
					}
				}
			}
		   	
		   	// Only rows with a sequence strictly above the removed one move, so removing 3 turns
		   	// 4, 5 and 6 into 3, 4 and 5.
		   	sDb.execSQL("update " + TABLE_NAME + " set " + SEQUENCE + 
		   			"=" + SEQUENCE + "-1" + " where " + 
		   			SEQUENCE + " > " + sequence + " and " +
		   			BOOK_ID + "=" + bookId);
    	}
    	catch (Exception e) {
    		Trap.display(321, e);
    	}
    }
    
    /**
     * Inserts a chapter directly after the one at the given sequence and returns its id, or -1 on
     * failure. newHeading needs at least one slot, which receives the heading actually used. With
     * renumbering and heading Part 2, the new chapter becomes Part 3, and a following run of Part
     * 3, Part 4 is renamed Part 4, Part 5.
     */
    public static long insertNewSplitChapter(long bookId, 
    		String heading, String title, long sequence, long duration,
    		boolean renumberHeadings, String[] newHeading) {

    	long chapterId = -1;
    	
    	try {
		    // Make space for an entirely new chapter
		   	sDb.execSQL("update " + TABLE_NAME + " set " + SEQUENCE + 
		   			"=" + SEQUENCE + "+1" + " where " + 
		   			SEQUENCE + " > " + sequence + " and " +
		   			BOOK_ID + "=" + bookId);
		   	
		   	newHeading[0] = heading;
			if (renumberHeadings) {
				int i = heading.lastIndexOf(" ");
				if (i != -1) {
					String lastToken = heading.substring(i).trim();
					String front = heading.substring(0,i) + " ";
					int headingCounter;
					try {
						headingCounter = Integer.parseInt(lastToken)+1;
						
						// This is a heading that ends with a number.
						// We now need to increase our heading counter for every
						// chapter in following sequences that is one greater
						// than their prior numbers.
						newHeading[0] = front + headingCounter;
						// After the shift this returns the former followers, now starting at
						// sequence plus two, in ascending order.
						Cursor cursor = getChaptersAfterThisSequence(bookId, sequence);
						while (!cursor.isAfterLast()) {
							String nextHeading = 
								cursor.getString(cursor.getColumnIndex(ChapterDb.CHAPTER_HEADING));
							if (!nextHeading.equals(front + (headingCounter))) {
								break;
							}
							// The counter is raised before renaming, unlike on the removal path,
							// so each matching heading moves up by one.
							headingCounter = headingCounter+1;
							updateHeading(cursor.getLong(cursor.getColumnIndex(ChapterDb.CHAPTER_ID)), 
									front + headingCounter);
							cursor.moveToNext();
						}
						cursor.close();
					} catch (Exception e) {
						// Heading doesn't end with a number
					}
				}
			}
		    
		    // The chapter is created last at sequence plus one; createChapter handles its own
		    // errors and yields -1.
		    chapterId = createChapter(bookId, newHeading[0], 
		    		title, sequence+1, duration );
    	}
    	catch (Exception e) {
    		Trap.display(322, e);
    		chapterId = -1;
    	}
    	return chapterId;
    }
    
    /**
     * The comparison is strictly greater than the given sequence; an empty result is a cursor
     * already after its last row, which ends the renumbering loops at once.
     */
    public static Cursor getChaptersAfterThisSequence(long bookId, long sequence) {
    	
    	Cursor cursor = null;
    	
    	try {
	        cursor =  sDb.query(true, TABLE_NAME, new String[] {CHAPTER_ID, CHAPTER_HEADING, 
	                CHAPTER_TITLE, SEQUENCE, DURATION }, BOOK_ID + "=" + bookId + 
	                	" and " + SEQUENCE + " >" + sequence, 
	                null, null, null, SEQUENCE + " ASC", null);
	        if (cursor != null) {
	            cursor.moveToFirst();
	        }
    	}
    	catch (Exception e) {
    		Trap.display(323, e);
    		cursor = null;
    	}
    	return cursor;
    }
    
    public static boolean updateHeading(long chapterId, 
    		String chapterHeading) {
    	boolean result = false;
    	
    	try {
	        if (BuildOptions.isDebugBuild()) {
	        	Log.i(TAG, "update heading...");
	        }
	        ContentValues values = new ContentValues();
	        values.put(CHAPTER_HEADING, chapterHeading);
	        result = (sDb.update(TABLE_NAME, values, CHAPTER_ID + "=" + 
	        		chapterId, null) > 0);
    	}
    	catch (Exception e) {
    		Trap.display(324, e);
    	}
        return result;
    }
    
    /**
     * At the last chapter this yields an empty cursor rather than null.
     */
    public static Cursor getNextSequence(long bookId, int currentSequence) {
    	
    	Cursor cursor = null;
    	
    	try {
	    	if (BuildOptions.isDebugBuild()) {
	    		Log.i(TAG, "get the chapter information of the sequence+1...");
	    	}
	
	        cursor =  sDb.query(true, TABLE_NAME, new String[] {CHAPTER_ID, CHAPTER_HEADING, 
	                CHAPTER_TITLE, SEQUENCE, DURATION }, BOOK_ID + "=" + 
	                bookId + " and " + SEQUENCE + " =" + (currentSequence+1), 
	                null, null, null, null, null);
	
	        if (cursor != null) {
	            cursor.moveToFirst();
	        }
    	}
    	catch (Exception e) {
    		Trap.display(325, e);
    		cursor = null;
    	}
        return cursor;
    }
    
	/**
	 * Returns null when no row has this id, because the variable is reset to null before reading,
	 * and an empty string only when the query throws.
	 */
	public static String getChapterTitle(long chapterId) {
		String chapterTitle = "";

		try {
			if (BuildOptions.isDebugBuild()) {
				Log.v(TAG, "getChapterName");
			}

			Cursor cursor = sDb.query(true, TABLE_NAME,
					new String[] { CHAPTER_TITLE }, CHAPTER_ID + "="
							+ chapterId, null, null, null, null, null);
			chapterTitle = null;
			// can return null pointer
			cursor.moveToFirst();
			if (!cursor.isAfterLast()) {
				chapterTitle = cursor.getString(0);
			}
			cursor.close();
		} catch (Exception e) {
			Trap.display(985, e);
			chapterTitle = "";
		}
		return chapterTitle;
	}

	/**
	 * A missing row, a missing stored time or a failure all yield a fresh Time that was not parsed
	 * from any stored value.
	 */
	public static Time getFacebookStartPostTime(long chapterId) {
		String time = null;
		Time timeToRet = null;

		try {
			if (BuildOptions.isDebugBuild()) {
				Log.v(TAG, "getFacebookStartPostTime");
			}

			Cursor cursor = sDb.query(true, TABLE_NAME,
					new String[] { ChapterDb.FACEBOOK_START_POST_TIME }, CHAPTER_ID + "="
							+ chapterId, null, null, null, null, null);
			// can return null pointer
			cursor.moveToFirst();
			if (!cursor.isAfterLast()) {
				time = cursor.getString(0);
			}
			cursor.close();
			timeToRet = new Time();
			if (time != null) {
				timeToRet.parse3339(time);
			}
		} catch (Exception e) {
			Trap.display(990, e);
			timeToRet = new Time();
		}
		return timeToRet;
	}

	public static Time getFacebookEndPostTime(long chapterId) {
		String time = null;
		Time timeToRet = null;

		try {
			if (BuildOptions.isDebugBuild()) {
				Log.v(TAG, "getFacebookEndPostTime");
			}

			Cursor cursor = sDb.query(true, TABLE_NAME,
					new String[] { ChapterDb.FACEBOOK_END_POST_TIME }, CHAPTER_ID + "="
							+ chapterId, null, null, null, null, null);
			// can return null pointer
			cursor.moveToFirst();
			if (!cursor.isAfterLast()) {
				time = cursor.getString(0);
			}
			cursor.close();
			timeToRet = new Time();
			if (time != null) {
				timeToRet.parse3339(time);
			}
		} catch (Exception e) {
			Trap.display(991, e);
			timeToRet = new Time();
		}
		return timeToRet;
	}

	/**
	 * Stamps the current local date and time in RFC 3339 form; the result is true only when a row
	 * with this id exists.
	 */
	public static boolean updateFacebookBeginPostTime(long chapterId) {

		boolean result = false;

		try {
			if (BuildOptions.isDebugBuild()) {
				Log.v(TAG, "updateFacebookStartPostTime");
			}

			ContentValues values = new ContentValues();
			Time now = new Time();
			now.setToNow();
			values.put(FACEBOOK_START_POST_TIME, now.format3339(false));
			result = (sDb.update(TABLE_NAME, 
					values, CHAPTER_ID + "=" + chapterId,
					null) > 0);
		} catch (Exception e) {
			Trap.display(992, e);
		}
		return result;
	}

	public static boolean updateFacebookFinishPostTime(long chapterId) {

		boolean result = false;

		try {
			if (BuildOptions.isDebugBuild()) {
				Log.v(TAG, "updateFacebookEndPostTime");
			}

			ContentValues values = new ContentValues();
			Time now = new Time();
			now.setToNow();
			values.put(FACEBOOK_END_POST_TIME, now.format3339(false));
			result = (sDb.update(TABLE_NAME, 
					values, CHAPTER_ID + "=" + chapterId,
					null) > 0);
		} catch (Exception e) {
			Trap.display(993, e);
		}
		return result;
	}


	/**
	 * True when the stored start time is less than postPeriodMs before now; a post 30000 ms ago
	 * with a period of 60000 ms returns true.
	 */
	public static boolean recentlyPostedFacebookChapterBegin(long chapterId,
			long postPeriodMs) {
		Time lastTimePosted = getFacebookStartPostTime(chapterId);
		Time now = new Time();
		now.setToNow();

		long msPast = now.toMillis(false) - lastTimePosted.toMillis(false);
		return (msPast < postPeriodMs);
	}

	/**
	 * Same check, made against the stored finish time.
	 */
	public static boolean recentlyPostedFacebookChapterFinish(long chapterId,
			long postPeriodMs) {
		Time lastTimePosted = getFacebookEndPostTime(chapterId);
		Time now = new Time();
		now.setToNow();

		long msPast = now.toMillis(false) - lastTimePosted.toMillis(false);
		return (msPast < postPeriodMs);
	}

}
