package com.peldara.player;

import android.app.ListActivity;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.peldara.bookplayerpro.R;
import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.List;

/** 
 * Sleep Timer Activity. 
 */
public class SleepTimer extends ListActivity 
{
	CheckBox mShakeExtendsTimeCheckBox = null;
	List<String> mSleepTimeList = null;
	/**
	 * Minutes offered, in list order. onListItemClick indexes this array by row position, so the
	 * labels built below must keep the same length and order.
	 */
	private int[] mSleepTimes = {1, 2, 5, 10, 15, 20, 30, 45, 60};
	
    
    // Activity Lifecycle :: onCreate
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
    	try
    	{
	    	super.onCreate(savedInstanceState);
	        
			Font.initialize(this);
			
			setContentView(R.layout.sleep_timer);
	
			TextView screenTitleTextView = (TextView)findViewById(R.id.screen_title);
			screenTitleTextView.setTypeface(Font.getSansationBoldTypeface());
			screenTitleTextView.setText(R.string.activity_sleep_timer);

			mShakeExtendsTimeCheckBox = (CheckBox)findViewById(R.id.shake_to_extend_checkbox);
			// Hard code default as true
			mShakeExtendsTimeCheckBox.setChecked(true);
			mShakeExtendsTimeCheckBox.setTypeface(Font.getSansationRegularTypeface());
			
			mSleepTimeList = new ArrayList<String>();
			
			for (int i=0; i < mSleepTimes.length; i++) 
			{
				// Only 1 takes the singular label. For example, 45 becomes "45 minutes".
				if (mSleepTimes[i] == 1)
				{
					mSleepTimeList.add("1 minute");
				}
				else 
				{
					mSleepTimeList.add(mSleepTimes[i] + " minutes");
				} // end else
			} // end for
			
			// All the work to display the list is done using ListActivity
			// We just need to implement callback (onListItemClick) for item selection
            ArrayAdapter<String> sleepTimeListAdapter = new SimpleListAdapter(this, mSleepTimeList);
			setListAdapter(sleepTimeListAdapter);
    	}
        catch (Exception e)
        {
        	Trap.display(697, e);
        }
    } // end onCreate (m)

    
	@Override
	protected void onStart()
	{
		// The Flurry session is opened here and closed in onStop, so each visible period counts as
		// one session.
		super.onStart();
		
        // Start Flurry analytics
		FlurryAgent.onStartSession(this, BuildOptions.getFlurryApiKey());
	} // end onStart (m)

	
	@Override
	protected void onStop()
	{
		super.onStop();
		
        // End Flurry analytics
	    FlurryAgent.onEndSession(this);
	} // end onStop (m)
	
	
	@Override
	protected void onDestroy()
	{
		try
		{
			super.onDestroy();

			mShakeExtendsTimeCheckBox = null;
			mSleepTimeList = null;
			mSleepTimes = null;
			
			// Pairs with Font.initialize in onCreate.
			Font.release();
        }
        catch (Exception e)
        {
        	Trap.display(698, e);
        }

	    return;
	} // end onDestroy (m)
	
	
    @Override
    protected void onListItemClick(ListView listView, View view, int position, long lnID) 
    {
	    try
	    {
	    	BookPlayer bookPlayer = BookPlayer.getBookPlayer();
	        // With no BookPlayer the choice is dropped, but the screen still closes.
	        if (bookPlayer != null)
	            bookPlayer.startSleepTimer(mSleepTimes[position], mShakeExtendsTimeCheckBox.isChecked());
	
	        this.finish();
		}
	    catch (Exception e) 
	    {
	    	Trap.display(699, e);
	    }

	    return;
    } // end onListItemClick (m)
    
} // end class
