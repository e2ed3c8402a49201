package com.peldara.player;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.peldara.bookplayerpro.R;

import java.util.List;

/**
 * Adapter that shows each string in a simple_list_item_1 row with the Sansation regular typeface.
 * Each row keeps its TextView in a SimpleListViewWrapper tag.
 */
public class SimpleListAdapter extends ArrayAdapter<String>
{
	protected Activity mActivity = null;
	
	
	public SimpleListAdapter(Activity activity, List<String> listStrings)
	{
		// The 'resource' parameter should be a layout resource defining a view 
		// where the single TextView is available.
        super(activity, android.R.layout.simple_list_item_1, listStrings);

        try
        {
			Font.initialize(activity);

	        // getView inflates new rows through this activity, so it must be set before the list
	        // asks for any row.
	        mActivity = activity;
        }
        catch (Exception e) 
        {
        	Trap.display(1073, e);
        }
	} // end constructor (m)
	
	
	public SimpleListAdapter(Activity activity, String[] rows)
	{
		// The 'resource' parameter should be a layout resource defining a view 
		// where the single TextView is available.
        super(activity, android.R.layout.simple_list_item_1, rows);

        try
        {
			Font.initialize(activity);

	        mActivity = activity;
        }
        catch (Exception e) 
        {
        	Trap.display(1073, e);
        }
	} // end constructor
	
	
	/**
	 * Pairs with the Font.initialize call in the constructor. Call it only once the list no longer
	 * asks for rows, because getView needs mActivity.
	 */
	public void release()
	{
		try
		{
			mActivity = null;
			
			Font.release();
		}
	    catch (Exception e) 
	    {
	    	Trap.display(1074, e);
	    }
	} // end release (m)
	
	
	@Override
	public View getView(int position, View rowConvertView, ViewGroup parentViewGroup)
	{
		View viewBase = null;
		
		try
		{
			viewBase = rowConvertView;
			
		    String listItem = getItem(position);
		    TextView textView = null;
		    
        	// A null convert view means there is no row to recycle. Every recycled row came from
        	// this branch, which is why the tag cast below holds.
        	if (null == viewBase) 
        	{
    			LayoutInflater layoutInflater = mActivity.getLayoutInflater();

    			// With no parent, the root layout parameters from the XML are not applied, and the
    			// ListView supplies its own.
    			viewBase = layoutInflater.inflate(android.R.layout.simple_list_item_1, null);
    			SimpleListViewWrapper swrapper = new SimpleListViewWrapper(viewBase);
    			viewBase.setTag(swrapper);
    			
        		textView = swrapper.getText1TextView();
        		// The typeface is set once, when the row is created. Recycled rows keep it, so
        		// only the text changes for each position.
        		textView.setTypeface(Font.getSansationRegularTypeface());
        	} // end if
        	else 
        	{
        		SimpleListViewWrapper swrapper = (SimpleListViewWrapper) viewBase.getTag();
        		textView = swrapper.getText1TextView();
        	} // end else

    	    textView.setText(listItem);
		}
	    catch (Exception e) 
	    {
	    	Trap.display(1075, e);
	    	viewBase = null;
	    }

	    // Return the completed view to render on screen
	    return viewBase;
	} // end getView (m)

} // end class
