package com.peldara.player;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.util.Log;

/**
 * Static access to the series table. Series form a tree. PARENT_SERIES_ID links a series to the
 * series containing it, with NO_SERIES_ID at the top, and PARENT_SERIES_SEQUENCE orders siblings.
 * The recursive methods here assume the parent links end at NO_SERIES_ID without looping back.
 */
public class SeriesDb extends Db
{
   private static final String TAG = "SeriesDb";

   public  static final String TABLE_NAME = "series";
   public  static final String SERIES_ID = "_id";
   public  static final String SERIES_NAME = "series_name";
   public  static final String AUTHOR_NAME = "author_name";
   public  static final String NUMBER_OF_BOOKS = "number_of_books";
   public  static final String PARENT_SERIES_ID = "parent_series_id";
   public  static final String PARENT_SERIES_SEQUENCE = "parent_series_sequence";

   /*
    * The index used to find a series by name.
    */
   static final String INDEX_SERIES_NAME = TABLE_NAME + "_idx_" + SERIES_NAME;
   public  static final String INDEX_PARENT_SERIES_ID_AND_SEQUENCE = "series_idx_series_id_and_sequence";

   // The id that is used when you want to indicate that a book has no series, the book is not contained in a series.
   public static final long NO_SERIES_ID = -1;

   /**
    * Returns the id of the existing series with this name. Otherwise it inserts a top-level series
    * with 1 book and sequence 0. An existing series keeps its author and count. A failed insert or
    * an exception yields -1, equal to NO_SERIES_ID.
    */
   public static long createSeries(String seriesName, String authorName)
   {
      long seriesId = NO_SERIES_ID;

      try
      {
         if (BuildOptions.isDebugBuild()) Log.v(TAG, "createSeries");

         // First, see if we already have a series saved with this name.
         Cursor cursor = sDb.query(TABLE_NAME, new String[] {SERIES_ID, NUMBER_OF_BOOKS}, SERIES_NAME + "=" + DatabaseUtils.sqlEscapeString(seriesName), null, null, null, null);
         int count = cursor.getCount();

         // If we don't have a series with this name already, create it.
         if (count <= 0)
         {
            cursor.close();

            // The series name doesn't exist, this is the first time its being used.
            ContentValues values = new ContentValues();
            values.put(SERIES_NAME, seriesName);
            values.put(AUTHOR_NAME, authorName);
            values.put(NUMBER_OF_BOOKS, 1);
            // -1 is NO_SERIES_ID, which places the new series at the top level.
            values.put(PARENT_SERIES_ID, -1);
            values.put(PARENT_SERIES_SEQUENCE, 0);

            // Insert the new series data.
            seriesId = sDb.insert(TABLE_NAME, null, values);
         }
         else
         {
            // This entry exists, return its id.
            cursor.moveToFirst();
            // Column 0 is SERIES_ID from the projection. With duplicate names, the first row wins.
            seriesId = cursor.getLong(0);

            cursor.close();
         }
      }
      catch (Exception ex) { Trap.display(328, ex); }

      return seriesId;
   }

   /**
    * Moves a series under parentSeriesId at the given sequence, then recounts the new parent. The
    * recount runs even when no row matched.
    */
   public static boolean updateParentSeries(long seriesId, long parentSeriesId, int parentSeriesSequence)
   {
      boolean success = false;
      try
      {
         if (BuildOptions.isDebugBuild()) Log.v(TAG, "updateParentSeries");

         // Build the new values for this series entry, modifying the hierarchy information.
         ContentValues values = new ContentValues();
         values.put(PARENT_SERIES_ID, parentSeriesId);
         values.put(PARENT_SERIES_SEQUENCE, parentSeriesSequence);

         // Updated the related series entry.
         final int numberOfRowsUpdated = sDb.update(TABLE_NAME, values, SERIES_ID + "=" + seriesId, null);
         success = numberOfRowsUpdated > 0;

         updateSeriesBookCount(parentSeriesId);
      }
      catch (Exception ex)
      {
         Trap.display(329, ex);
      }

      return success;
   }

   /**
    * Returns NO_SERIES_ID when the row is missing or the query fails, which callers read as having
    * no parent.
    */
   public static long getParentSeriesId(long seriesId)
   {
      long parentSeriesId = SeriesDb.NO_SERIES_ID;

      try
      {
         final Cursor cursor = sDb.query(TABLE_NAME, new String[] {PARENT_SERIES_ID}, SERIES_ID + "=" + seriesId, null, null, null, null);
         cursor.moveToFirst();
         if (! cursor.isAfterLast()) parentSeriesId = cursor.getLong(0);
         cursor.close();
      }
      catch (Exception ex) { Trap.display(693, ex); }

      return parentSeriesId;
   }

   /**
    * Returns 0 when the row is missing or the query fails.
    */
   public static int getParentSeriesSequence(long seriesId)
   {
      int parentSeriesSequence = 0;
      try
      {
         final Cursor cursor = sDb.query(TABLE_NAME, new String[] {PARENT_SERIES_SEQUENCE}, SERIES_ID + "=" + seriesId, null, null, null, null);
         cursor.moveToFirst();
         if (! cursor.isAfterLast()) parentSeriesSequence = cursor.getInt(0);
         cursor.close();
      }
      catch (Exception ex) { Trap.display(682, ex); }

      return parentSeriesSequence;
   }

   /**
    * Returns the first book of the series that follows this one among its siblings. When this is
    * the last sibling, it climbs to the parent and repeats. It returns -1 at the top or when the
    * sequence is 0. Example: under parent 3, siblings have sequences 1, 2 and 4. From sequence 2
    * the next is the sequence-4 series, and from sequence 4 the search repeats for series 3.
    */
   public static long getNextSeriesFirstBookId(long seriesId)
   {
      long nextSeriesFirstBookId = -1;

      try
      {
         if (BuildOptions.isDebugBuild()) Log.i(TAG, "getNextSeriesFirstBookId called for seriesId " + seriesId);

         // First lets see if this series has a parent series. If it doesn't, there is no next series to play.
         final long parentSeriesId = getParentSeriesId(seriesId);
         if (parentSeriesId == SeriesDb.NO_SERIES_ID)
            return -1;

         if (BuildOptions.isDebugBuild()) Log.i(TAG, "getNextSeriesFirstBookId parentSeriesId " + parentSeriesId);

         // This series has a parent.
         final int parentSeriesSequence = getParentSeriesSequence(seriesId);
         // Sequence 0 is the value createSeries stores, so a series never placed in order has no
         // next series.
         if (parentSeriesSequence == 0)
            return -1;

         if (BuildOptions.isDebugBuild()) Log.i(TAG, "getNextSeriesFirstBookId parentSeriesSequence " + parentSeriesSequence);

         //
         // We know what our series parent id is and our particular sequence within that series.
         // Now lets see if we can progress to the next series in that series.
         //
         // select * from series where parent_series_id = <nn> and parent_series_sequence > <mm>
         //
         long nextSeriesId = SeriesDb.NO_SERIES_ID;
         // Ascending order puts the smallest greater sequence first. Siblings sharing our sequence
         // are skipped by the strict comparison.
         Cursor cursor = sDb.query(TABLE_NAME, new String[] {SeriesDb.SERIES_ID},
                                   SeriesDb.PARENT_SERIES_ID + "=" + parentSeriesId + " and " +
                                   PARENT_SERIES_SEQUENCE + " > " + parentSeriesSequence,
                                   null, null, null, PARENT_SERIES_SEQUENCE + " ASC");

         if (BuildOptions.isDebugBuild()) Log.i(TAG, "getNextSeriesFirstBookId cursor count " + cursor.getCount());

         cursor.moveToFirst();
         if (! cursor.isAfterLast())
         {
            nextSeriesId = cursor.getLong(0);

            if (BuildOptions.isDebugBuild()) Log.i(TAG, "getNextSeriesFirstBookId nextSeriesId " + nextSeriesId);
         }
         cursor.close();

         // If there is no next series in this series lets find if our parent has a next series we can go to.
         if (nextSeriesId == SeriesDb.NO_SERIES_ID)
         {
            ///
            // Our parent series does not have any more series. Lets see if the parent series has a next series...
            ///
            nextSeriesFirstBookId = getNextSeriesFirstBookId(parentSeriesId);
         }
         else
         {
            ///
            // We have a series we can go to, lets select the first book in it.
            ///
            nextSeriesFirstBookId = getFirstBookInSeries(nextSeriesId);
         }
      }
      catch (Exception ex) { Trap.display(683, ex); }

      return nextSeriesFirstBookId;
   }

   public static long getPreviousSeriesLastBookId(long seriesId)
   {
      long previousSeriesLastBookId = -1;

      try
      {
         if (BuildOptions.isDebugBuild()) Log.i(TAG, "getPreviousSeriesLastBookId called for seriesId " + seriesId);

         // First lets see if this series has a parent series. If it doesn't, there is no previous series to play.
         final long parentSeriesId = getParentSeriesId(seriesId);
         if (parentSeriesId == SeriesDb.NO_SERIES_ID)
            return -1;

         if (BuildOptions.isDebugBuild()) Log.i(TAG, "getPreviousSeriesLastBookId parentSeriesId " + parentSeriesId);

         // This series has a parent.
         final int parentSeriesSequence = getParentSeriesSequence(seriesId);
         if (parentSeriesSequence == 0)
            return -1;

         if (BuildOptions.isDebugBuild()) Log.i(TAG, "getPreviousSeriesLastBookId parentSeriesSequence " + parentSeriesSequence);

         //
         // We know what our series parent id is and our particular sequence within that series.
         // Now lets see if we can go back to the previous series in that series.
         //
         // select * from series where parent_series_id = <nn> and parent_series_sequence < <mm>
         //
         long previousSeriesId = SeriesDb.NO_SERIES_ID;
         Cursor cursor = sDb.query(TABLE_NAME, new String[] {SeriesDb.SERIES_ID},
                                   SeriesDb.PARENT_SERIES_ID + "=" + parentSeriesId + " and " +
                                   PARENT_SERIES_SEQUENCE + " < " + parentSeriesSequence,
                                   null, null, null, PARENT_SERIES_SEQUENCE + " ASC");

         if (BuildOptions.isDebugBuild()) Log.i(TAG, "getPreviousSeriesLastBookId cursor count " + cursor.getCount());

         // The last row of the ascending result has the greatest sequence below ours. On an empty
         // cursor isAfterLast is true, so previousSeriesId stays NO_SERIES_ID.
         cursor.moveToLast();
         if (! cursor.isAfterLast())
         {
            previousSeriesId = cursor.getLong(0);

            if (BuildOptions.isDebugBuild()) Log.i(TAG, "getPreviousSeriesLastBookId previous series Id " + previousSeriesId);
         }
         cursor.close();

         // If there is no previous series in this series lets find if our parent has a previous series we can go to.
         if (previousSeriesId == SeriesDb.NO_SERIES_ID)
         {
            ///
            // Our parent series does not have any earlier series. Lets see if the parent series has a previous series...
            ///
            previousSeriesLastBookId = getPreviousSeriesLastBookId(parentSeriesId);
         }
         else
         {
            ///
            // We have a series we can go to, lets select the last book in it.
            ///
            previousSeriesLastBookId = getLastBookInSeries(previousSeriesId);
         }
      }
      catch (Exception ex) { Trap.display(690, ex); }

      return previousSeriesLastBookId;
   }

   /**
    * Descends through the lowest-sequence sub-series until it reaches a series with none, then
    * takes that series' first book from BookDb. Books held directly by a series that also has
    * sub-series are not reached.
    */
   public static long getFirstBookInSeries(long seriesId)
   {
      long firstBookId = -1;

      try
      {
         if (BuildOptions.isDebugBuild()) Log.v(TAG, "getFirstBookInSeries called for seriesId " + seriesId);

         // select * from series where parent_series_id = <nn> order by parent_series_sequence asc
         long nextSeriesId = -1;
         Cursor cursor = sDb.query(true, TABLE_NAME, new String[] {SeriesDb.SERIES_ID}, SeriesDb.PARENT_SERIES_ID + "=" + seriesId, null, null, null, PARENT_SERIES_SEQUENCE + " ASC", null);

         if (BuildOptions.isDebugBuild()) Log.v(TAG, "getFirstBookInSeries cursor count " + cursor.getCount());

         cursor.moveToFirst();
         if (! cursor.isAfterLast())
         {
            nextSeriesId = cursor.getLong(0);

            if (BuildOptions.isDebugBuild()) Log.v(TAG, "getFirstBookInSeries first child seriesId " + nextSeriesId);
         }
         cursor.close();

         // If we have a sub-series to this series, select that series...
         if (nextSeriesId != -1)
         {
            ///
            // Descend into the first sub-series and get its first book.
            ///
            firstBookId = getFirstBookInSeries(nextSeriesId);
         }
         else
         {
            // We have reached the end of the sub-series. Get the first book in this series.
            firstBookId = BookDb.getFirstBookInSeries(seriesId);
         }
      }
      catch (Exception ex) { Trap.display(684, ex); }

      return firstBookId;
   }

   /**
    * Mirror of getFirstBookInSeries that follows the highest-sequence sub-series and takes the
    * last book.
    */
   public static long getLastBookInSeries(long seriesId)
   {
      long lastBookId = -1;

      try
      {
         if (BuildOptions.isDebugBuild()) Log.v(TAG, "getLastBookInSeries called for seriesId " + seriesId);

         // select * from series where parent_series_id = <nn> order by parent_series_sequence asc
         long nextSeriesId = -1;
         Cursor cursor = sDb.query(true, TABLE_NAME, new String[] {SeriesDb.SERIES_ID}, SeriesDb.PARENT_SERIES_ID + "=" + seriesId, null, null, null, PARENT_SERIES_SEQUENCE + " ASC", null);

         if (BuildOptions.isDebugBuild()) Log.v(TAG, "getLastBookInSeries cursor count " + cursor.getCount());

         cursor.moveToLast();
         if (! cursor.isAfterLast())
         {
            nextSeriesId = cursor.getLong(0);

            if (BuildOptions.isDebugBuild()) Log.v(TAG, "getLastBookInSeries last child seriesId " + nextSeriesId);
         }
         cursor.close();

         // If we have a sub-series to this series, select that series...
         if (nextSeriesId != -1)
         {
            ///
            // Descend into the last sub-series and get its last book.
            ///
            lastBookId = getLastBookInSeries(nextSeriesId);
         }
         else
         {
            // We have reached the end of the sub-series. Get the last book in this series.
            lastBookId = BookDb.getLastBookInSeries(seriesId);
         }
      }
      catch (Exception ex) { Trap.display(694, ex); }

      return lastBookId;
   }

   /**
    * Returns the greatest added time over this series and all of its sub-series, ignoring nulls,
    * or null when none exists. Times are compared as text ignoring case, so they must use a
    * fixed-width, most-significant-first format; for example, "09:59" sorts before "10:05".
    */
   public static String getSeriesMostRecentBookAddedTime(long seriesId)
   {
      try
      {
         if (BuildOptions.isDebugBuild()) Log.v(TAG, "getSeriesMostRecentBookAddedTime");

         // Start with our own series books...
         String mostRecentAddedTime = BookDb.getSeriesMostRecentBookAddedTime(seriesId);

         //
         // Now select all of the sub-series to this series...
         //
         Cursor cursor = sDb.query(true, TABLE_NAME, new String[] {SeriesDb.SERIES_ID}, SeriesDb.PARENT_SERIES_ID + "=" + seriesId, null, null, null, null, null);

         cursor.moveToFirst();
         while (! cursor.isAfterLast())
         {
            final String seriesMostRecentAddedTime = getSeriesMostRecentBookAddedTime(cursor.getLong(0));

            if (mostRecentAddedTime == null)
               mostRecentAddedTime = seriesMostRecentAddedTime;
            else if (seriesMostRecentAddedTime != null && mostRecentAddedTime.compareToIgnoreCase(seriesMostRecentAddedTime) < 0)
               mostRecentAddedTime = seriesMostRecentAddedTime;

            cursor.moveToNext();
         }
         cursor.close();

         return mostRecentAddedTime;
      }
      catch (Exception ex) { Trap.display(658, ex); }
      return null;
   }

   /**
    * Same walk as getSeriesMostRecentBookAddedTime, using play times.
    */
   public static String getSeriesMostRecentPlayTime(long seriesId)
   {
      try
      {
         if (BuildOptions.isDebugBuild()) Log.v(TAG, "getSeriesMostRecentPlayTime");

         // Start with our own series books...
         String mostRecentAddedTime = BookDb.getSeriesMostRecentPlayTime(seriesId);

         //
         // Now select all of the sub-series to this series...
         //
         Cursor cursor = sDb.query(true, TABLE_NAME, new String[] {SeriesDb.SERIES_ID}, SeriesDb.PARENT_SERIES_ID + "=" + seriesId, null, null, null, null, null);

         cursor.moveToFirst();
         while (! cursor.isAfterLast())
         {
            final String seriesMostRecentAddedTime = getSeriesMostRecentPlayTime(cursor.getLong(0));

            if (mostRecentAddedTime == null)
               mostRecentAddedTime = seriesMostRecentAddedTime;
            else if (seriesMostRecentAddedTime != null && mostRecentAddedTime.compareToIgnoreCase(seriesMostRecentAddedTime) < 0)
               mostRecentAddedTime = seriesMostRecentAddedTime;

            cursor.moveToNext();
         }
         cursor.close();

         return mostRecentAddedTime;
      }
      catch (Exception ex) { Trap.display(658, ex); }
      return null;
   }

   /**
    * The returned cursor is already on its first row and must be closed by the caller. Returns
    * null on error.
    */
   public static Cursor getSeriesListByParentSeries(long seriesId)
   {
      Cursor cursor = null;

      try
      {
         if (BuildOptions.isDebugBuild()) Log.v(TAG, "getSeriesListBySeries");

         cursor = sDb.query(true, TABLE_NAME, new String[] {SERIES_ID, SERIES_NAME, AUTHOR_NAME, NUMBER_OF_BOOKS, PARENT_SERIES_SEQUENCE}, PARENT_SERIES_ID + "=" + seriesId, null, null, null, null, null);
         cursor.moveToFirst();
      }
      catch (Exception ex)
      {
         Trap.display(330, ex);
         cursor = null;
      }

      return cursor;
   }

   /**
    * Returns distinct names in ascending order; the caller closes the cursor.
    */
   public static Cursor getAllSeriesNames()
   {
      Cursor cursor = null;

      try
      {
         if (BuildOptions.isDebugBuild()) Log.v(TAG, "getAllSeriesNames");

         cursor = sDb.query(true, TABLE_NAME, new String[] {SERIES_NAME}, null, null, null, null, SERIES_NAME + " ASC", null);
         cursor.moveToFirst();
      }
      catch (Exception ex)
      {
         Trap.display(703, ex);
         cursor = null;
      }

      return cursor;
   }

   /**
    * Null means no such series; an empty string means the query failed.
    */
   public static String getSeriesName(long seriesId)
   {
      String seriesName = null;

      try
      {
         final Cursor cursor = sDb.query(TABLE_NAME, new String[] {SERIES_NAME}, SERIES_ID + "=" + seriesId, null, null, null, null);
         cursor.moveToFirst();
         if (! cursor.isAfterLast()) seriesName = cursor.getString(0);
         cursor.close();
      }
      catch (Exception ex)
      {
         Trap.display(331, ex);
         seriesName = "";
      }

      return seriesName;
   }

   /**
    * The cursor is positioned on its first row; the caller closes it.
    */
   public static Cursor getSeries(long seriesId)
   {
      Cursor cursor = null;

      try
      {
         cursor = sDb.query(TABLE_NAME, new String[] {SERIES_NAME, AUTHOR_NAME, NUMBER_OF_BOOKS, PARENT_SERIES_ID, PARENT_SERIES_SEQUENCE}, SERIES_ID + "=" + seriesId, null, null, null, null);
         cursor.moveToFirst();
      }
      catch (Exception ex)
      {
         Trap.display(711, ex);
         cursor = null;
      }

      return cursor;
   }

   /**
    * Builds the names from the top series down; for example, a series Saga inside World gives
    * "World <- Saga".
    */
   public static String getSeriesHierarchyName(long seriesId)
   {
      try
      {
         final Cursor cursor = sDb.query(TABLE_NAME, new String[] {SERIES_NAME, PARENT_SERIES_ID}, SERIES_ID + "=" + seriesId, null, null, null, null);
         cursor.moveToFirst();

         String hierarchyName = null;

         if (! cursor.isAfterLast())
         {
            long parentSeriesId = cursor.getLong(1);
            if (parentSeriesId != SeriesDb.NO_SERIES_ID)
               hierarchyName = getSeriesHierarchyName(parentSeriesId) + " <- " + cursor.getString(0);
            else
               hierarchyName = cursor.getString(0);
         }

         cursor.close();

         return hierarchyName;
      }
      catch (Exception ex) { Trap.display(695, ex); }

      return "";
   }

   /**
    * True when checkForParentSeriesId is any ancestor, not just the direct parent. False once the
    * top is reached without a match.
    */
   public static boolean seriesIsMyParent(long seriesId, long checkForParentSeriesId)
   {
      boolean checkForParent = true;

      try
      {
         long parentSeriesId = getParentSeriesId(seriesId);
         if (parentSeriesId == SeriesDb.NO_SERIES_ID)
            checkForParent = false;
         else
         {
            if (parentSeriesId != checkForParentSeriesId)
               checkForParent = seriesIsMyParent(parentSeriesId, checkForParentSeriesId);
         }
      }
      catch (Exception ex)
      {
         Trap.display(723, ex);
      }
      return checkForParent;
   }

   /**
    * Counts direct child series only; books are counted by BookDb.
    */
   public static int getSeriesCount(long seriesId)
   {
      int numberOfSeries = 0;

      try
      {
         final Cursor cursor = sDb.rawQuery("SELECT * FROM series WHERE parent_series_id=" + seriesId, null);
         numberOfSeries = cursor.getCount();
         cursor.close();
      }
      catch (Exception ex)
      {
         Trap.display(332, ex);
         numberOfSeries = 0;
      }

      return numberOfSeries;
   }

   /**
    * Returns false when no row has this id.
    */
   public static boolean setNumberOfBooks(long seriesId, int numberOfBooks)
   {
      boolean success = false;

      try
      {
         ContentValues values = new ContentValues();
         values.put(NUMBER_OF_BOOKS, numberOfBooks);
         int numberOfRowsUpdated = sDb.update(TABLE_NAME, values, SERIES_ID + "=" + seriesId, null);

         if (numberOfRowsUpdated > 0)
            success = true;
      }
      catch (Exception ex)
      {
         Trap.display(333, ex);
      }

      return success;
   }

   /**
    * Reads the parent before deleting because the row, and with it the link, is gone afterwards.
    * Sub-series and books that point at this id are left untouched. A missing series returns true.
    */
   public static boolean deleteSeries(long seriesId)
   {
      boolean success = true;

      try
      {
         long parentSeriesId = SeriesDb.NO_SERIES_ID;

         // Before deleting this series, get the parent series Id, if there is one.
         Cursor cursor = sDb.query(TABLE_NAME, new String[] {PARENT_SERIES_ID}, SERIES_ID + "=" + seriesId, null, null, null, null);
         if (cursor.getCount() > 0)
         {
            cursor.moveToFirst();
            parentSeriesId = cursor.getLong(0);
            cursor.close();

            // Perform the delete that will remove the series entry.
            int rowsAffected = sDb.delete(TABLE_NAME, SERIES_ID + "=" + seriesId, null);
            if (rowsAffected <= 0)
               success = false;

            // The recount deletes the parent when it has become empty, which recounts that
            // parent's parent in turn. One delete can therefore remove a chain of emptied
            // ancestors.
            if (parentSeriesId != SeriesDb.NO_SERIES_ID)
               updateSeriesBookCount(parentSeriesId);
         }
         else
            cursor.close();
      }
      catch (Exception ex)
      {
         Trap.display(334, ex);
         success = false;
      }

      return success;
   }

   /*
    * Recounts the books and sub-series contained in a series and stores the count, deleting the
    * series when it no longer contains anything.
    */
   private static boolean updateSeriesBookCount(long seriesId)
   {
      boolean success = false;

      try
      {
         // Get the number of books and series contained in this series by looking at the parent series Id value of all book/series.
         int count = getSeriesCount(seriesId) + BookDb.getSeriesCount(seriesId);

         // Example: 2 sub-series and 3 books store 5 in NUMBER_OF_BOOKS, so the column counts
         // sub-series as well as books.
         if (count < 1)
            success = deleteSeries(seriesId); // Update to zero means everything has been removed/moved and we should delete this series.
         else // Update the book count to the updated value.
            success = setNumberOfBooks(seriesId, count);
      }
      catch (Exception ex) { Trap.display(335, ex); }

      return success;
   }
}
