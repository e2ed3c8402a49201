package com.peldara.player;

import android.app.Activity;
import android.database.Cursor;
import android.text.format.Time;
import android.widget.CursorAdapter;

/**
 * This abstract class holds the cursor binding helpers shared by bookmark lists:
 * formatting a BOOK POSITION and a BOOKMARKED DATE for each bookmark element.
 *
 * Since it sets up time formatting at construction, users of this class
 * are expected to call BookmarkAdapter.release() when done with it.
 */
public abstract class BookmarkAdapter extends CursorAdapter {
	
	protected Activity mActivity = null;
	protected BookInfo mBookInfo = null;
	
	
	public BookmarkAdapter(Activity activity, Cursor cursor) {
		super(activity, cursor);
		try {
			mActivity = activity;
			
			BookPlayer bookplayer = BookPlayer.getBookPlayer();
			mBookInfo = bookplayer.getBookInfo();
			
			// Time formatting set up here is undone in release, so each adapter should be released
			// once.
			Utility.initializeTimeFormatting();
		} catch (Exception e) {
			Trap.display(626, e);
    	}
	}
	
	public void release() {
		try {
			mActivity = null;
			mBookInfo = null;
			
			Utility.releaseTimeFormatting();
		} catch (Exception e) {
			Trap.display(627, e);
    	}
	}
	
	
	protected String formatDateAndTimeString(Time bookmarkTime) {
		try {
			return Utility.formatDateAndTimeString(bookmarkTime);
		} catch (Exception e) {
			Trap.display(624, e);
			// An empty string is shown if formatting fails.
			return "";
		}
	}
	
	
	protected String formatBookPositionString(int bookPosition) {
		String bookPositionString;
		try {
			// Gives book time, then the chapter heading, then time within the chapter. Position
			// 5000 in a chapter starting at 3000 shows the time for 5000, the heading, then the
			// time for 2000.
			int chapterIndex = mBookInfo.getChapterIndexFromBookPosition(bookPosition);
			int chapterPosition = mBookInfo.getChapterPositionFromBookPosition(bookPosition, 
					chapterIndex);
			bookPositionString = Utility.convertToTimeString(bookPosition)
				+ " - " + mBookInfo.getChapterHeading(chapterIndex)
				+ "  " + Utility.convertToTimeString(chapterPosition);
		} catch (Exception e) {
			Trap.display(625, e);
			// Any failure, such as no book loaded, shows an empty string instead.
			bookPositionString = "";
		}
		return bookPositionString;
	}
}
