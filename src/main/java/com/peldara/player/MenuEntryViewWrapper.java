package com.peldara.player;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.peldara.bookplayerpro.R;

/**
 * Model class used for specifying View to display on screen
 * as part of a ListView
 */
public class MenuEntryViewWrapper
{
	/**
	 * The row view whose child views are looked up and cached by this wrapper
	 */
	View mViewBase;
	
	/**
	 * Wrapped image View, containing the book's icon
	 */
	ImageView mImageView = null;
	
	/**
	 * Wrapped TextView, containing the sequence
	 */
	TextView mSequenceView = null;
	
	/**
	 * Wrapped TextView, containing the name
	 */
	TextView mNameView = null;
	
	/**
	 * Wrapped TextView, containing the author
	 */
	TextView mAuthorView = null;
 
	/**
	 * Reference to the MenuEntry being displayed on screen.
	 */
	MenuEntry mMenuEntry = null;
	
	/**
	 * Wraps the given row view
	 * 
	 * @param viewBase the row view to wrap
	 */
	public MenuEntryViewWrapper(View viewBase)
	{
		// Child views are looked up on the first getter call and then cached, so each row calls
		// findViewById once per view.
		mViewBase = viewBase;
	}
	
	/** Frees up resources allocated by this ViewWrapper, allowing this object to be recycled */
	public void release()
	{
		try
		{
			// mViewBase is kept, so after release the getters look the views up again in the same
			// row.
			mImageView = null;
			mSequenceView = null;
			mNameView = null;
			mAuthorView = null;
			mMenuEntry = null;
		}
		catch (Exception ex)
		{
			Trap.display(1046, ex);
		}
	}
	
	/**
	 * Builds the binding for the sequence TextView
	 * 
	 * @return the sequence TextView
	 */
	public TextView getSequenceView()
	{
		// A failed lookup returns null and leaves the cache empty, so the next call tries again.
		if (mSequenceView == null)
		{
			try
			{
				mSequenceView = (TextView) (mViewBase.findViewById(R.id.menu_sequence));
			}
			catch (Exception ex)
			{
				Trap.display(561, ex);
				return null;
			}
		}

		return (mSequenceView);
	}
	
	/**
	 * Builds the binding for the ImageView
	 * 
	 * @return the ImageView
	 */
	public ImageView getImageView()
	{
		if (mImageView == null)
		{
			try
			{
				mImageView = (ImageView) (mViewBase.findViewById(R.id.image_view));
			}
			catch (Exception ex)
			{
				Trap.display(562, ex);
				return null;
			}
		}

		return (mImageView);
	}

	/**
	 * Builds the binding for the name TextView
	 * 
	 * @return the name TextView
	 */
	public TextView getNameView()
	{
		if (mNameView == null)
		{
			try
			{
				mNameView = (TextView) (mViewBase.findViewById(R.id.menu_name));
			}
			catch (Exception ex)
			{
				Trap.display(563, ex);
				return null;
			}
		}

		return (mNameView);
	}

	/**
	 * Builds the binding for the author TextView
	 * 
	 * @return the author TextView
	 */
	public TextView getAuthorView()
	{
		if (mAuthorView == null)
		{
			try
			{
				mAuthorView = (TextView) (mViewBase
						.findViewById(R.id.menu_author));
			}
			catch (Exception ex)
			{
				Trap.display(564, ex);
				return null;
			}
		}

		return (mAuthorView);
	}
	
	/** Returns the entry being displayed via this view */
	public MenuEntry getMenuEntry() {	return mMenuEntry;	}
	
	public void setMenuEntry(MenuEntry entry) {		mMenuEntry = entry;	}
}
