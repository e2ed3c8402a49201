/*
 * Shows a dialog over the Library activity that asks the user to rate the app. onCreate loads
 * fonts, removes the title bar, inflates the layout and calls setupViews, which sets the typefaces
 * and attaches the three button listeners. The market button opens the store page for the current
 * edition. Remind-me-later resets the stored display time, and done turns the dialog preference
 * off; both then dismiss. onStop drops every reference and calls Font.release, which pairs with
 * the Font.initialize call in onCreate.
 */
package com.peldara.player;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.peldara.bookplayerpro.R;

public class RateUsDialog extends Dialog 
{
	/**
	 * Owning activity. It is the context for fonts, it starts the store intent and it supplies the
	 * Application for preferences; onStop clears it.
	 */
	private Library mLibraryActivity = null;
	
	private Button mTakeMeToTheMarketButton = null;
	private Button mRemindMeLaterButton = null;
	private Button mDoneButton = null;
	
	public RateUsDialog(
		Library libraryActivity)
	{
		super(libraryActivity);
		
		mLibraryActivity = libraryActivity;
	}
	
	@Override
	protected void onCreate(
		Bundle savedInstanceState)
	{
		try
		{
			super.onCreate(savedInstanceState);
			
			// Fonts must be loaded before setupViews asks Font for typefaces.
			Font.initialize(mLibraryActivity);
			
			// Android requires window features to be requested before setContentView adds content,
			// so this order must stay.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			
			setContentView(R.layout.rate_us_dialog);

			setupViews();
		}
		catch (Exception ex)
		{
			Trap.display(519, ex);
		}
	}

	@Override
	protected void onStart()
	{
		try
		{
			super.onStart();
		}
		catch (Exception ex)
		{
			Trap.display(520, ex);
		}
	}

	@Override
	protected void onStop()
	{
		try
		{
			// Drops the activity, the views and the listeners so the stopped dialog keeps none of
			// them reachable.
			mLibraryActivity = null;
			
			mTakeMeToTheMarketButton = null;
			mRemindMeLaterButton = null;
			mDoneButton = null;
			
			mTakeMeToTheMarketButtonListener = null;
			mRemindMeLaterButtonListener = null;
			mDoneButtonListener = null;
			
			super.onStop();
			Font.release();
		}
		catch (Exception ex)
		{
			Trap.display(521, ex);
		}
	}

	/**
	 * Builds an ACTION_VIEW intent with a market: URI. If no app handles that URI, startActivity
	 * throws and the catch below reports it.
	 */
	private View.OnClickListener mTakeMeToTheMarketButtonListener = new View.OnClickListener() 
	{
		@Override
		public void onClick(
			View view)
	 	{
			try
			{
				Intent intent = new Intent(Intent.ACTION_VIEW);
				
				// Editions are checked in order Pro, then Personal, and any other build falls
				// through to the Lite listing.
				if (BuildOptions.isProEdition() == true)
				{
					intent.setData(Uri.parse("market://details?id=com.peldara.bookplayerpro"));
				}
				else if (BuildOptions.isPersonalEdition() == true)
				{
					intent.setData(Uri.parse("market://details?id=com.peldara.bookplayerpersonal"));
				}
				else
				{
					// Lite edition.
					
					intent.setData(Uri.parse("market://details?id=com.peldara.bookplayerlite"));
				}
				
				// The dialog stays open after the store opens; only the other two buttons dismiss
				// it.
				mLibraryActivity.startActivity(intent);
			}
			catch (Exception ex)
			{
				Trap.display(522, ex);
			}
	 	}
	};
	
	private View.OnClickListener mRemindMeLaterButtonListener = new View.OnClickListener() 
	{
		@Override
		public void onClick(
			View view)
	 	{
			try
			{
				// Buttons are disabled before the preference write so a second tap during
				// dismissal cannot repeat it.
				disableUserInterface();

				// Resetting the display time lets the dialog appear again later, unlike done.
				Preferences.resetRateUsDialogDisplayTime(mLibraryActivity.getApplication());
				
				dismiss();
			}
			catch (Exception ex)
			{
				Trap.display(522, ex);
			}
	 	}
	};
	
	private View.OnClickListener mDoneButtonListener = new View.OnClickListener() 
	{
		@Override
		public void onClick(
			View view)
	 	{
			try
			{
				disableUserInterface();
				
				// Turns the show flag off in preferences, unlike remind-me-later, which only
				// resets the timer.
				Preferences.setShowRateUsDialog(mLibraryActivity.getApplication(), false);

				dismiss();
			}
			catch (Exception ex)
			{
				Trap.display(523, ex);
			}
	 	}
	};
	
	/**
	 * Disables the remind me later and done buttons so they cannot be pressed
	 * again while the dialog is being dismissed.
	 */
	private void disableUserInterface()
	{
		try
		{
			// The market button is left enabled because its listener does not dismiss the dialog.
			mRemindMeLaterButton.setEnabled(false);
			mDoneButton.setEnabled(false);
		}
		catch (Exception ex)
		{
			Trap.display(813, ex);
		}
	}
	
	private void setupViews()
	{
		try
		{
			TextView title = (TextView)findViewById(R.id.title);
			title.setTypeface(Font.getSansationBoldTypeface());
			
			TextView message1 = (TextView)findViewById(R.id.message1);
			message1.setTypeface(Font.getSansationLightTypeface());
			
			TextView message2 = (TextView)findViewById(R.id.message2);
			message2.setTypeface(Font.getSansationLightTypeface());
			
			TextView message3 = (TextView)findViewById(R.id.message3);
			message3.setTypeface(Font.getSansationRegularTypeface());
			
			TextView otherStoresMessage = (TextView)findViewById(R.id.other_stores_message);
			otherStoresMessage.setTypeface(Font.getSansationLightTypeface());
			
			mTakeMeToTheMarketButton = (Button)findViewById(R.id.take_me_to_the_market_button);
			mTakeMeToTheMarketButton.setTypeface(Font.getSansationRegularTypeface());
			mTakeMeToTheMarketButton.setOnClickListener(mTakeMeToTheMarketButtonListener);
			
			mRemindMeLaterButton = (Button)findViewById(R.id.remind_me_later_button);
			mRemindMeLaterButton.setTypeface(Font.getSansationRegularTypeface());
			mRemindMeLaterButton.setOnClickListener(mRemindMeLaterButtonListener);
			
			mDoneButton = (Button)findViewById(R.id.done_button);
			mDoneButton.setTypeface(Font.getSansationRegularTypeface());
			mDoneButton.setOnClickListener(mDoneButtonListener);
		}
		catch (Exception ex)
		{
			Trap.display(524, ex);
		}
	}
}
