/*
 * Caches the three text views of one saved-bookmark row. Each getter calls findViewById on the
 * wrapped row only while its field is null, then returns the stored view, so later binds of a
 * reused row skip the lookup. A lookup that throws is reported and the getter returns null.
 */
package com.peldara.player;

import android.view.View;
import android.widget.TextView;

import com.peldara.bookplayerpro.R;

public class SavedBookmarkViewWrapper {
	View mViewBase = null;
	TextView mBookmarkLabelTextView = null;
	TextView mBookmarkPositionTextView = null;
	TextView mBookmarkDateTimeTextView = null;
	
	public SavedBookmarkViewWrapper(View viewBase) {
		mViewBase = viewBase;
	}
	
	public TextView getBookmarkLabelTextView() {
		TextView bookmarkLabelTextView = null;
		
		try {		
			// If findViewById returns null, the field stays null and the lookup repeats on the
			// next call.
			if (mBookmarkLabelTextView == null)
				mBookmarkLabelTextView = (TextView) mViewBase.findViewById(R.id.bookmark_label);
			
			bookmarkLabelTextView = mBookmarkLabelTextView;
		}
		catch (Exception e) {
			Trap.display(617, e);
		}
		return bookmarkLabelTextView;
	}
	
	public TextView getBookmarkPositionTextView() {
		TextView bookmarkPositionTextView = null;
		
		try {
			if (mBookmarkPositionTextView == null)
				mBookmarkPositionTextView = (TextView)mViewBase.findViewById(R.id.bookmark_position);
			
			bookmarkPositionTextView = mBookmarkPositionTextView;
		}
		catch (Exception e) {
			Trap.display(618, e);
		}
		return bookmarkPositionTextView;
	}
	
	public TextView getBookmarkDateTimeTextView() {
		TextView bookmarkDateTimeTextView = null;
		
		try{
			if (mBookmarkDateTimeTextView == null)
				mBookmarkDateTimeTextView = (TextView)mViewBase.findViewById(R.id.bookmark_datetime);
			
			bookmarkDateTimeTextView = mBookmarkDateTimeTextView;
		}
		catch (Exception e) {
			Trap.display(619, e);
		}
		return bookmarkDateTimeTextView;
	}
}
