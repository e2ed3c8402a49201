/*
 * Holds one list row's view and finds its text1 TextView once, caching it so later calls, such as
 * the adapter's when a row view is reused, skip findViewById; release clears only that cached
 * reference.
 */
package com.peldara.player;

import android.view.View;
import android.widget.TextView;

import com.peldara.bookplayerpro.R;

public class SimpleListViewWrapper
{
	View mViewBase = null;
	TextView mText1TextView = null;
	
	public SimpleListViewWrapper(View base)
	{
		mViewBase = base;
	} // end constructor
	

	public void release()
	{
		try
		{
			mText1TextView = null;
		}
	    catch (Exception e) 
	    {
	    	Trap.display(1076, e);
	    }
	} // end release (m)
	
	
	public TextView getText1TextView()
	{
		TextView text1TextView = null;
		
		try
		{
			// The lookup runs on the first call and runs again only if the result was null or
			// release has cleared the cache.
			if (null == mText1TextView) 
			{
				mText1TextView = (TextView) mViewBase.findViewById(android.R.id.text1);
			} // end if
			text1TextView = mText1TextView;
		}
	    catch (Exception e) 
	    {
	    	Trap.display(1077, e);
	    }

	    return text1TextView;
	} // end getText1TextView (m)

} // end class
