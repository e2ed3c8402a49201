/*
 * Binds rows of a saved-bookmark cursor to row views that show a label, a book position and a save
 * time in custom fonts. The constructor looks up the four column indices once. newView inflates a
 * row and attaches a SavedBookmarkViewWrapper as its tag, and bindView reads that tag to fill the
 * cached text views. The Font.initialize call in the constructor is paired with Font.release in
 * release.
 */
package com.peldara.player;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.peldara.bookplayerpro.R;

public class SavedBookmarkAdapter extends BookmarkAdapter {

	/**
	 * Each index starts at -1 and keeps that value if an earlier getColumnIndexOrThrow call fails,
	 * because the catch skips the remaining lookups.
	 */
	private int mBookmarkLabelColumnIndex = -1;
	private int mBookmarkPositionColumnIndex = -1;
	private int mBookmarkDateTimeColumnIndex = -1;
	private int mBookmarkAudioFileNameColumnIndex = -1;
	
	public SavedBookmarkAdapter(Activity savedBookmarkSelection, Cursor c) {
		super(savedBookmarkSelection, c);
		
		try {	
			Font.initialize(savedBookmarkSelection);
		
			// The cursor must contain these four columns, which SavedBookmarkDb.getBookmarks
			// selects; a missing column throws and is reported under code 620.
			mBookmarkLabelColumnIndex = c.getColumnIndexOrThrow(SavedBookmarkDb.LABEL);
			mBookmarkPositionColumnIndex = c.getColumnIndexOrThrow(SavedBookmarkDb.POSITION);		
			mBookmarkDateTimeColumnIndex = c.getColumnIndexOrThrow(SavedBookmarkDb.DATETIME);
			mBookmarkAudioFileNameColumnIndex = c.getColumnIndexOrThrow(SavedBookmarkDb.AUDIO_FILE_NAME);
		}
		catch (Exception e) {
			Trap.display(620, e);
		}
	}
	
	@Override
	public void release() {
		try {
					
			//Release font used by this adapter
			Font.release();
						
			//Release super class
			super.release();
		}
		catch (Exception e) {
			Trap.display(1067, e);
		}
	}
	
	//Bind the row contents to a cursor row
	@Override
	public void bindView(View row, Context context, Cursor cursor) {
		try {
			//Get the text views for the row
			SavedBookmarkViewWrapper savedBookmarkViewWrapper = (SavedBookmarkViewWrapper)row.getTag();
			TextView bookmarkLabelTextView = savedBookmarkViewWrapper.getBookmarkLabelTextView();
			TextView bookmarkPositionTextView = savedBookmarkViewWrapper.getBookmarkPositionTextView();
			TextView bookmarkDateTimeTextView = savedBookmarkViewWrapper.getBookmarkDateTimeTextView();
			
			//Get the current cursor values
			String label = cursor.getString(mBookmarkLabelColumnIndex);
			// A bookmark with no label but with an audio file gets a placeholder label. With
			// neither, label stays null and the label view is hidden below.
			String audioFileName = null;
			if (label == null) {
				audioFileName = cursor.getString(mBookmarkAudioFileNameColumnIndex);
				if (audioFileName != null)
					label = ">>>Audio Bookmark<<<";
			}
			
			int position = cursor.getInt(mBookmarkPositionColumnIndex);
			String datetime = cursor.getString(mBookmarkDateTimeColumnIndex);
			Time time = new Time();
			
			// Values are written by Time.format3339 in SavedBookmarkDb.createBookmark, so
			// parse3339 reads them back. A null value leaves the Time as it was constructed.
			if (datetime != null) {
				time.parse3339(datetime);
			}
						
			//Set values in the row
			if (label != null) {
				bookmarkLabelTextView.setText(label);
				bookmarkLabelTextView.setVisibility(View.VISIBLE);
			}
			else {
				// GONE rather than INVISIBLE, so an empty label takes no space. Rows are reused,
				// so visibility is set in both branches.
				bookmarkLabelTextView.setVisibility(View.GONE);
			}
			bookmarkPositionTextView.setText(formatBookPositionString(position));
			bookmarkDateTimeTextView.setText("Saved " + formatDateAndTimeString(time));
		}
		catch (Exception e) {
			Trap.display(623, e);
		}
	}
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		View row = null;
				
		try {
			LayoutInflater inflater = mActivity.getLayoutInflater();
			// The row is inflated without a parent. bindView casts the wrapper tag set next, so
			// every row must be created by this method.
			row = inflater.inflate(R.layout.saved_bookmark_row, null);
				
			SavedBookmarkViewWrapper savedBookmarkViewWrapper = new SavedBookmarkViewWrapper(row);
			row.setTag(savedBookmarkViewWrapper);
												
			//Use different font for labels
			TextView bookmarkLabelTextView = savedBookmarkViewWrapper.getBookmarkLabelTextView(); 
			bookmarkLabelTextView.setTypeface(Font.getSansationBoldTypeface());
			TextView bookmarkPositionTextView = savedBookmarkViewWrapper.getBookmarkPositionTextView();
			bookmarkPositionTextView.setTypeface(Font.getSansationRegularTypeface());
			TextView bookmarkDateTimeTextView = savedBookmarkViewWrapper.getBookmarkDateTimeTextView();
			bookmarkDateTimeTextView.setTypeface(Font.getSansationRegularTypeface());
		}
		catch (Exception e) {
			Trap.display(622, e);
			// A failure returns null instead of a half-built row.
			row = null;
		}
				
		return row;
	}
}
