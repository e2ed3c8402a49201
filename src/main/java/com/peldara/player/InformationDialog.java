/*
 * Shows a title and up to three messages as a dialog that uses the same information_dialog layout,
 * with the window title removed and the title drawn in a TextView using the Font typefaces. The
 * constructor only stores the strings; onCreate builds the views, and OK dismisses.
 * Font.initialize in onCreate is matched by Font.release in onStop.
 */
package com.peldara.player;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.peldara.bookplayerpro.R;

public class InformationDialog extends Dialog
{
	private String mTitle = null;
	private String mMessage1 = null;
	private String mMessage2 = null;
	private String mMessage3 = null;
	private Button mOkButton = null;
	private Context mContext = null;

	public InformationDialog(Context context, String title, String message1, String message2, String message3)
	{
		super(context);

		mContext = context;
		mTitle = title;
		mMessage1 = message1;
		mMessage2 = message2;
		mMessage3 = message3;
	}

	@Override
	protected void onCreate(Bundle icicle)
	{
		try
		{
			super.onCreate(icicle);
			Font.initialize(mContext);
			// Android requires window features to be requested before setContentView; doing it
			// later throws.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.information_dialog);

			TextView title = (TextView) findViewById(R.id.title);
			title.setTypeface(Font.getSansationBoldTypeface());
			title.setText(mTitle);

			TextView messageOne = (TextView) findViewById(R.id.message_one);
			messageOne.setTypeface(Font.getSansationLightTypeface());
			messageOne.setText(mMessage1);

			TextView messageTwo = (TextView) findViewById(R.id.message_two);
			// A null message hides its view entirely; message one is always shown, even when null.
			if (mMessage2 == null)
			{
				messageTwo.setVisibility(View.GONE);
			}
			else
			{
				messageTwo.setTypeface(Font.getSansationLightTypeface());
				messageTwo.setText(mMessage2);
			}

			TextView messageThree = (TextView) findViewById(R.id.message_three);
			if (mMessage3 == null)
			{
				messageThree.setVisibility(View.GONE);
			}
			else
			{
				messageThree.setTypeface(Font.getSansationLightTypeface());
				messageThree.setText(mMessage3);
			}

			mOkButton = (Button) findViewById(R.id.ok_button);
			mOkButton.setTypeface(Font.getSansationRegularTypeface());
			mOkButton.setOnClickListener(new android.view.View.OnClickListener()
			{
				public void onClick(View view)
				{
					dismiss();
				}
			});
		}
		catch (Exception exception)
		{
			Trap.display(956, exception);
		}
	}

	@Override
	protected void onStop()
	{
		try
		{
			// The strings and button are dropped when the dialog stops.
			mTitle = null;
			mMessage1 = null;
			mMessage2 = null;
			mMessage3 = null;
			mOkButton = null;

			super.onStop();
			// Releases the fonts that onCreate initialized, after the base class has stopped.
			Font.release();
		}
		catch (Exception exception)
		{
			Trap.display(957, exception);
		}
	}
}
