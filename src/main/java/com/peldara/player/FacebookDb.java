/*
 * Keeps a small queue of pending Facebook activity entries in the facebook table, using the
 * database handle sDb inherited from Db. createRecord first calls shouldCreateNewRecord, which
 * trims the table through deleteExtraRecord and deleteRecord until it is below
 * FACEBOOK_LOG_MAX_PENDING_RECORDS. It then inserts a row whose create_link flag depends on the
 * time since the book's last link post, as kept by BookDb. getNextRecord reads the row with the
 * lowest _ID as a FacebookDbRecord, and deleteRecord removes a row by id. Failures inside the
 * queries are caught, passed to Trap.display with a numeric code, and turned into a fallback
 * return value instead of an exception.
 */
package com.peldara.player;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.text.format.Time;
import android.util.Log;

/**
 * Facebook table management.
 */

public class FacebookDb extends Db {

   private static final String TAG = "FacebookDb";

   /**
    * Upper bound for the table: shouldCreateNewRecord deletes rows until fewer than 5 remain, so
    * an insert through createRecord leaves at most 5 rows.
    */
   private static final int FACEBOOK_LOG_MAX_PENDING_RECORDS = 5;

   public static final String TABLE_NAME = "facebook";

   public static final String FACEBOOK_ID = "_ID";

   public static final String ACTION = "action";
   public static final String BOOK_NAME = "book_name";
   public static final String CHAPTER_NAME = "chapter_name";
   public static final String SERIES_NAME = "series_name";
   public static final String AUTHOR_NAME = "author_name";
   public static final String CREATE_LINK = "create_link";
   public static final String BOOK_DESCRIPTION_URL = "book_description_id";
   public static final String BOOK_ID = "book_id";

   public static final String CHAPTER_INDEX = "chapter_index";

   /**
    * Codes stored in the action column to tell which event a row describes; book-level events use
    * 1 to 3, chapter-level events 4 and 5.
    */
   public static final int ACTION_BOOK_DOWNLOAD = 1;
   public static final int ACTION_BOOK_START = 2;
   public static final int ACTION_BOOK_FINISH = 3;

   public static final int ACTION_CHAPTER_START = 4;
   public static final int ACTION_CHAPTER_FINISH = 5;


   public static FacebookDbRecord getNextRecord() throws SQLException {

      FacebookDbRecord fdbRecord = null;

      try {
         String[] columns = null;
         String selection = null;
         String[] selectionArgs = null;
         String groupby = null;
         String having = null;
         // Ascending _ID puts the row with the lowest id first, and only that first row is turned
         // into a record.
         String sortBy = FACEBOOK_ID + " ASC";
         Cursor c = null;
         c = sDb.query(true, TABLE_NAME, columns, selection, selectionArgs, groupby, having, sortBy, null);
         if (c != null) {
            try {
            c.moveToFirst();
            int num = c.getCount();
            // An empty table gives a count of 0, so the method returns null.
            if (num > 0) {
               // Columns are looked up by name, and create_link becomes true only when its stored
               // value is 1.
               fdbRecord = new FacebookDbRecord(
                     c.getLong(c.getColumnIndex(FACEBOOK_ID)),
                     c.getString(c.getColumnIndex(BOOK_NAME)),
                     c.getInt(c.getColumnIndex(CHAPTER_INDEX)),
                     c.getString(c.getColumnIndex(CHAPTER_NAME)),
                     c.getString(c.getColumnIndex(BOOK_DESCRIPTION_URL)),
                     c.getInt(c.getColumnIndex(ACTION)),
                     c.getString(c.getColumnIndex(SERIES_NAME)),
                     c.getString(c.getColumnIndex(AUTHOR_NAME)),
                     c.getShort(c.getColumnIndex(CREATE_LINK)) == 1 ? true : false);
            }
            } finally {
               // Closing in finally releases the cursor even when reading a column throws.
               c.close();
            }
            c = null;
         }
      } catch (Exception e) {
         // Failures, including the query itself, end here with a null result, so null does not
         // tell an empty table from an error.
         Trap.display(980, e);
      }
      return fdbRecord;
   }


   /**
    * Delete extra facebook log record in to keep Facebook db small
    */
   public static boolean deleteExtraRecord(Cursor c) {

      if (BuildOptions.isDebugBuild()) {
         Log.v(TAG, "deleteExtraRecord");
      }

      boolean deleted = false;

      long fRecordId = -1;

      // Give preference to records with status create link
      // Delete the record that occurs first after this
      try {
         // Expects a cursor over the whole table and returns false without deleting when it is
         // empty. The first pass deletes the first row in cursor order whose create_link is 0, so
         // rows flagged for a link post are kept while others exist.
         if (c.moveToFirst()) {
            do {
               fRecordId = c.getLong(c.getColumnIndexOrThrow(FACEBOOK_ID));
               short bCreateLink = c.getShort(c.getColumnIndex(CREATE_LINK));
               if (bCreateLink == 0) {
                  if (deleteRecord(fRecordId)) {
                     deleted = true;
                     break;
                  }
               }
               if (BuildOptions.isDebugBuild()) {
                  Log.v(TAG, "not deleting record: " + fRecordId);
               }
            } while (c.moveToNext());

            // The second pass runs only when no unflagged row could be deleted, and it removes the
            // first row it can, whatever its flag. Example: rows 3, 4 and 5 all flagged 1, sorted
            // by ascending _ID, lose row 3.
            if (!deleted && c.moveToFirst()) {
               do {
                  // Delete the record that occurs first in this set
                  fRecordId = c.getLong(c.getColumnIndexOrThrow(FACEBOOK_ID));
                  if (deleteRecord(fRecordId)) {
                     deleted = true;
                     break;
                  }

                  if (BuildOptions.isDebugBuild()) {
                     Log.v(TAG, "not deleting record 2: " + fRecordId);
                  }

               } while (c.moveToNext());
            }
         }
      } catch (Exception e) {
         Trap.display(1021, e);
      }
      // false means no row was removed, which shouldCreateNewRecord treats as a reason to skip the
      // insert.
      return deleted;
   }

   public static boolean shouldCreateNewRecord() {

      try {

         String[] columns = null;
         String selection = null;
         String[] selectionArgs = null;
         String groupby = null;
         String having = null;
         String sortBy = FACEBOOK_ID + " ASC";
         Cursor c = null;

         c = sDb.query(true,
                       TABLE_NAME,
                       columns,
                       selection,
                       selectionArgs,
                       groupby,
                       having,
                       sortBy,
                       null);

         if (c != null) {
            try {

            // Example with 6 rows: the inner loop deletes one row, counts down to 5, deletes again
            // and reaches 4. The outer loop then recounts from the database and repeats only if
            // the real count is still 5 or more.
            int nTotalRows = c.getCount();
            do {
               while (nTotalRows >= FACEBOOK_LOG_MAX_PENDING_RECORDS) {

                  // Check to see if we can delete one of the records
                  if (!deleteExtraRecord(c)) {
                     // When no row could be removed the table stays full and the caller skips its
                     // insert; the finally block still closes the cursor.
                     return false;
                  }
                  // Requerying refreshes the same cursor, so the next deleteExtraRecord call walks
                  // the remaining rows and not the deleted one.
                  c.deactivate();
                  c.requery();
                  nTotalRows--;
               }
               // Recount the rows after requerying
               c.deactivate();
               c.requery();
               nTotalRows = c.getCount();
            } while (nTotalRows >= FACEBOOK_LOG_MAX_PENDING_RECORDS);
            } finally {
               c.close();
            }
            c = null;
         }
         // Also true when the query returned no cursor at all.
         return true;

      } catch (Exception e) {
         // An exception here makes createRecord skip the insert.
         Trap.display(1022, e);
         return false;
      }
   }

   public static long createRecord(long cBookId,
                                   String bookName,
                                   int nChapterIndex,
                                   String chapterName,
                                   int nActionType,
                                   String seriesName,
                                   String authorName) {

      // Stays -1 when the table could not be trimmed or an exception occurred.
      long cRecordId = -1;
      try {
         if (shouldCreateNewRecord()) {
            if (BuildOptions.isDebugBuild()) {
               Log.v(TAG, "createRecord");
            }

            long cFacebookTimeDiffell = 0;

            // Check whether enough time has elapsed since the last link post for this book

            Time lastPostTime = BookDb.getFacebookLinkPostTime(cBookId);
            Time timeNow = new Time();
            timeNow.setToNow();
            // Milliseconds since the book's last link post. The preference below is compared with
            // this value directly, so it is taken in milliseconds. Example: a post 2 hours ago
            // gives 7,200,000, which passes a 1-hour interval of 3,600,000.
            cFacebookTimeDiffell = timeNow.toMillis(false) - lastPostTime.toMillis(false);

            ContentValues initialValues = new ContentValues();
            initialValues.put(BOOK_NAME, bookName);
            initialValues.put(BOOK_DESCRIPTION_URL, BookDb.getBookDescriptionUrl(cBookId));
            initialValues.put(CHAPTER_NAME, chapterName);
            initialValues.put(CHAPTER_INDEX, nChapterIndex);
            initialValues.put(ACTION, nActionType);

            // Only when the interval has passed is the row flagged to create a link. The book's
            // post time is reset right away, so later records for the same book within the
            // interval get create_link 0.
            if (cFacebookTimeDiffell >= Preferences.getFacebookLogBookLinkMinRepeatInterval()) {
               initialValues.put(CREATE_LINK, 1);
               BookDb.updateFacebookLinkPostTime(cBookId);
            } else {
               initialValues.put(CREATE_LINK, 0);
            }

            initialValues.put(SERIES_NAME, seriesName);
            initialValues.put(AUTHOR_NAME, authorName);
            cRecordId = sDb.insert(TABLE_NAME, null, initialValues);
         } else {
            if (BuildOptions.isDebugBuild()) {
               Log.v(TAG, "could not free old record");
            }
         }
      } catch (Exception e) {
         Trap.display(981, e);
         // Continue
      }
      return cRecordId;
   }

   public static boolean deleteRecord(long cRecordId) {

      boolean deleted = false;
      try {

         if (BuildOptions.isDebugBuild()) {
            Log.v(TAG, "deleteRecord: " + cRecordId);
         }

         // The long id is concatenated into the where clause; the result is true when at least one
         // row matched.
         int nResult = sDb.delete(TABLE_NAME, FACEBOOK_ID + "=" + cRecordId, null);
         if (nResult > 0) {
            deleted = true;
         }
      } catch (Exception e) {
         Trap.display(982, e);
      }

      return deleted;
   }


   public static boolean deleteAllRecords() {

      boolean deleted = false;
      try {

         if (BuildOptions.isDebugBuild()) {
            Log.v(TAG, "deleteAllRecords");
         }

         // A null where clause removes every row; false is returned both for an already empty
         // table and on error.
         int nResult = sDb.delete(TABLE_NAME, null, null);
         if (nResult > 0) {
            deleted = true;
         }
      } catch (Exception e) {
         Trap.display(983, e);
      }

      return deleted;
   }

}
