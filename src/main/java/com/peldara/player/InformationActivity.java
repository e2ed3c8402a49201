/*
 * Shows a title and up to three messages passed in the launching Intent's extras under info_title
 * and info_message_1 to info_message_3; the OK button finishes the activity. Message one is always
 * shown, while messages two and three are hidden when their extras are absent. onDestroy clears
 * the stored strings and button.
 */
package com.peldara.player;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.peldara.bookplayerpro.R;
import com.flurry.android.FlurryAgent;

public class InformationActivity extends Activity
{
	public static final String TAG = "InformationActivity";
	private String mTitle = null;
	private String mMessage1 = null;
	private String mMessage2 = null;
	private String mMessage3 = null;
	private Button mOkButton = null;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		try
		{
			super.onCreate(savedInstanceState);

			if (BuildOptions.isDebugBuild())
				Log.d(TAG, "onCreate");

			Intent startIntent = getIntent();
			Bundle extras = startIntent.getExtras();
			// These extra keys are what a launching caller must set; a missing key gives null.
			mTitle = extras.getString("info_title");
			mMessage1 = extras.getString("info_message_1");
			mMessage2 = extras.getString("info_message_2");
			mMessage3 = extras.getString("info_message_3");

			setupView();
		}
		catch (Exception exception)
		{
			Trap.display(437, exception);
		}
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		FlurryAgent.onStartSession(this, BuildOptions.getFlurryApiKey());
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	@Override
	protected void onDestroy()
	{
		try
		{
			super.onDestroy();

			if (BuildOptions.isDebugBuild())
				Log.d(TAG, "onDestroy");

			mTitle = null;
			mMessage1 = null;
			mMessage2 = null;
			mMessage3 = null;
			mOkButton = null;
		}
		catch (Exception exception)
		{
			Trap.display(438, exception);
		}
	}

	private void setupView()
	{
		try
		{
			setContentView(R.layout.information_dialog);

			// The title goes to the activity's window title, not to a TextView in the layout.
			setTitle(mTitle);

			TextView messageOne = (TextView) findViewById(R.id.message_one);
			messageOne.setText(mMessage1);

			TextView messageTwo = (TextView) findViewById(R.id.message_two);
			// GONE removes the empty view from the layout, so no blank space is left.
			if (mMessage2 == null)
			{
				messageTwo.setVisibility(View.GONE);
			}
			else
			{
				messageTwo.setText(mMessage2);
			}

			TextView messageThree = (TextView) findViewById(R.id.message_three);
			if (mMessage3 == null)
			{
				messageThree.setVisibility(View.GONE);
			}
			else
			{
				messageThree.setText(mMessage3);
			}

			mOkButton = (Button) findViewById(R.id.ok_button);
			// Pressing OK ends the activity, which returns to the screen that launched it.
			mOkButton.setOnClickListener(new android.view.View.OnClickListener()
			{
				public void onClick(View view)
				{
					finish();
				}
			});
		}
		catch (Exception exception)
		{
			Trap.display(448, exception);
		}
	}
}
