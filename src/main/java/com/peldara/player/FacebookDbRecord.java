/*
 * Holds one row of the facebook table as built by FacebookDb.getNextRecord, with its text fields
 * adjusted in the constructor.
 */
package com.peldara.player;

public class FacebookDbRecord {

   public long mRecordId = -1;

   public int mAction = -1;
   public long mBookId = -1;
   public String mBookName = null;
   public int mChapterIndex = -1;
   public String mChapterName = null;
   public String mBookDescriptionUrl = null;
   public boolean mCreateLink = false;

   public String mSeriesName = null;
   public String mAuthorName = null;

   FacebookDbRecord(long recordId, String bookName, int chapterIndex, String chapterName, String bookDescriptionUrl, int actionType, String seriesName, String authorName, boolean createLink) {
      mRecordId = recordId;

      // Book, chapter and non-null series names are wrapped in single quotes. A null book or
      // chapter name becomes the quoted text null, while the author name is kept as given.
      mBookName = "'" + bookName + "'";

      mChapterIndex = chapterIndex;
      mChapterName = "'" + chapterName + "'";
      if (bookDescriptionUrl != null) {
         // The .xml suffix is stripped through Utility.removeExtension. mBookId is not set by this
         // constructor and stays -1.
         mBookDescriptionUrl = Utility.removeExtension(bookDescriptionUrl, ".xml");
      } else {
         mBookDescriptionUrl = null;
      }

      mAction = actionType;
      if (seriesName != null) {
         mSeriesName = "'" + seriesName + "'";
      }
      mAuthorName = authorName;

      mCreateLink = createLink;
   }

}
