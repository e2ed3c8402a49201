/*
 * Turns a list of MenuEntry items into list rows and also holds the menu's heading, subheading and
 * next and previous page URLs. getView inflates each row from menu_list_row only once. It keeps a
 * MenuEntryViewWrapper in the row's tag so a recycled row can be refilled, and it fetches images
 * through one AsyncMenuImageLoader shared by every row. Font.initialize in the constructor pairs
 * with Font.release in release(). Failures go to Trap.display with a numeric code and are
 * swallowed, so callers get 0, null or a null row instead of an exception.
 */
package com.peldara.player;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.peldara.bookplayerpro.R;

public class MenuListAdapter extends ArrayAdapter<MenuEntry> {
    static final String TAG = "MenuListAdapter";

    private Activity mContext = null;
    private String mHeading = null;
	private String mSubHeading = null;
	private String mNextUrl = null;
    private String mPreviousUrl = null;
    /**
     * One loader serves the whole list and is passed to each entry's getImageDrawable.
     */
    private AsyncMenuImageLoader mAsyncMenuImageLoader = null;

    /**
     * Fonts are initialized here because getView applies the Sansation typeface to every new row.
     */
    public MenuListAdapter(Activity context) {
        super(context, R.layout.menu_list_row);
        Font.initialize(context);
        mContext = context;
        mAsyncMenuImageLoader = new AsyncMenuImageLoader();
    }
    
    /**
     * Drops every reference and empties the item list. After this the context is null, so getView
     * with no row to recycle fails inside its catch and returns null.
     */
    public void release() {
    	try {
    		mHeading = null;
    		mSubHeading = null;
    		mNextUrl = null;
    		mPreviousUrl = null;
    		mContext = null;
    		mAsyncMenuImageLoader = null;
    		clear();
    		Font.release();
    	}
    	catch (Exception e) {
    		Trap.display(557, e);
    	}
    }

	public String getHeading() {
		return mHeading;
	}
	/**
	 * A blank or whitespace-only heading keeps the earlier value: "  " leaves mHeading unchanged,
	 * while " Top " stores "Top".
	 */
	public void setHeading(String heading) {
		String trimmedHeading = heading.trim();
		if (!trimmedHeading.equals("")) {
			mHeading = trimmedHeading;
		}
	}
	
	public String getSubHeading() {
		return mSubHeading;
	}
	public void setSubHeading(String subHeading) {
		String trimmedSubHeading = subHeading.trim();
		if (!trimmedSubHeading.equals("")) {
			mSubHeading = trimmedSubHeading;
		}
	}
	
	public String getNextUrl() {
		return mNextUrl;
	}

	/**
	 * Unlike the other setters, null or blank input clears the stored URL instead of keeping the
	 * old one: " " leaves mNextUrl null.
	 */
	public void setNextUrl(String nextUrl) {
		if (nextUrl == null) {
			mNextUrl = null;
		}
		else {
			String trimmedNextUrl = nextUrl.trim();
			if (!trimmedNextUrl.equals("")) {
				mNextUrl = trimmedNextUrl;
			}
			else {
				mNextUrl = null;
			}
		}
	}

	public String getPreviousUrl() {
		return mPreviousUrl;
	}

	/**
	 * Blank input keeps the earlier URL; only non-blank text replaces it, trimmed.
	 */
	public void setPreviousUrl(String previousUrl) {
		String trimmedPreviousUrl = previousUrl.trim();
		if (!trimmedPreviousUrl.equals("")) {
			mPreviousUrl = trimmedPreviousUrl;
		}	
	}
	
	public void addMenuItem(MenuEntry menuItem) {
		try {
			add(menuItem);
		}
		catch (Exception e) {
			Trap.display(821, e);
		}
	}
	
	/**
	 * Returns 0 when getCount throws.
	 */
	public int getMenuItemCount() {
		int count = 0;
		try {
			count = getCount();
		}
		catch (Exception e) {
			Trap.display(908, e);
		}
		return count;
	}
	
	/**
	 * ArrayAdapter.getItem throws for a position outside the list; that is caught here and null is
	 * returned.
	 */
	public MenuEntry getMenuItem(int position) {
		MenuEntry item = null;
		try {
			item = getItem(position);
		}
		catch (Exception e) {
			Trap.display(1020, e);
		}
		return item;
	}

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {		
    	View rowView = convertView;
    	try {
    		MenuEntry menuEntry = getItem(position);

    		MenuEntryViewWrapper menuEntryViewWrapper = null;

    		ImageView imageView;

    		// A fresh row gets its wrapper stored in the tag and its typefaces set once, since
    		// both stay with the view when it is recycled.
    		if (null == rowView) {
    			LayoutInflater layoutInflater = mContext.getLayoutInflater();
    			rowView = layoutInflater.inflate(R.layout.menu_list_row, parent, false);			
    			menuEntryViewWrapper = new MenuEntryViewWrapper(rowView);		

    			rowView.setTag(menuEntryViewWrapper);

    			TextView menuName = menuEntryViewWrapper.getNameView();
    			menuName.setTypeface(Font.getSansationRegularTypeface());

    			TextView menuAuthor = menuEntryViewWrapper.getAuthorView();
    			menuAuthor.setTypeface(Font.getSansationRegularTypeface());

    			imageView = menuEntryViewWrapper.getImageView();
    		}
    		else {			
    			menuEntryViewWrapper = (MenuEntryViewWrapper) rowView.getTag(); 				
    			imageView = menuEntryViewWrapper.getImageView();

    			// Detach the previous entry's image from the recycled row
    			MenuEntry oldMenuEntry = menuEntryViewWrapper.getMenuEntry();
    			oldMenuEntry.clearImageView(imageView);
    		}

    		// The wrapper records the entry now shown, so the next recycle can detach that entry's
    		// image.
    		menuEntryViewWrapper.setMenuEntry(menuEntry);

    		// A progress-marker row shows fixed placeholder text and the temporary image, and
    		// hides sequence and author.
    		if (menuEntry.getIsProgressMarker()) {
    			menuEntryViewWrapper.getNameView().setText("Loading...");
    			menuEntryViewWrapper.getSequenceView().setVisibility(View.GONE);
    			menuEntryViewWrapper.getAuthorView().setVisibility(View.GONE);
    			imageView.setImageDrawable(menuEntry.getTemporaryBookImageDrawable());
    		}
    		else {
    			// The number is shown only when positive and the entry has no series URL. Sequence
    			// 3 with seriesUrl null shows "3"; with a series URL it is forced to -1 and
    			// hidden.
    			int sequence = menuEntry.getSequence();
    			if (sequence > 0) {
    				String seriesUrl = menuEntry.getSeriesUrl();
    				if (seriesUrl != null) {
    					sequence = -1;
    				}
    			}

    			if (sequence <= 0) {
    				menuEntryViewWrapper.getSequenceView().setVisibility(View.GONE);
    			}
    			else {
    				TextView sequenceView = menuEntryViewWrapper.getSequenceView();
    				sequenceView.setText(Integer.toString(sequence));
    				sequenceView.setVisibility(View.VISIBLE);
    			}

    			// The entry gets the target view and the shared loader and returns the drawable to
    			// show now.
    			imageView.setImageDrawable(menuEntry.getImageDrawable(imageView, mAsyncMenuImageLoader));

    			menuEntryViewWrapper.getNameView().setText(menuEntry.getName());

    			// Visibility is set both ways because a recycled row may carry GONE from a
    			// progress marker or an author-less entry.
    			String authorName = menuEntry.getAuthor();
    			if (authorName == null) {
    				menuEntryViewWrapper.getAuthorView().setVisibility(View.GONE);
    			}
    			else {
    				TextView authorView = menuEntryViewWrapper.getAuthorView();
    				authorView.setText(authorName);
    				authorView.setVisibility(View.VISIBLE);
    			}
    		}
    	}
    	catch (Exception e) {
    		Trap.display(558, e);
    		// On any failure the list receives null instead of a row.
    		rowView = null;
    	}
    	return rowView;
    }
}
