package com.peldara.player;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.peldara.bookplayerpro.R;

/**
 * Dialog prompt asking if user is adding a book from SD card via a .ab file or individual MP3 files.
 *
 *
 */
public class AddFromSdCardDialog extends Dialog {

	/**
	 * Used to start activities and must not be used after onStop(), which clears it.
	 */
	private Context mContext = null;			// context of calling Activity
	private Button mReadBookDescriptionButton;
	private Button mAddAudioFilesButton;
	private Button mCancelButton;

	/**
	 * Constructor.
	 *
	 * @param context activity instance, remember for later
	 */
	public AddFromSdCardDialog(Context context)
	{
		super(context);

		mContext = context;
			
	}
	
	
	/**
	 * Called when dialog is starting.
	 *
	 *
	 * @param savedInstanceState if non-null, dialog is being recreated from a previous instance state.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		try
		{
			// The typefaces fetched in findViews() need Font to be initialized first.
			// Font.release() in onStop() balances this call.
			Font.initialize(mContext);
			
			super.onCreate(savedInstanceState);
			
			// need this to hide dialog title bar that otherwise would appear because of the change of Activity theme 
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			
			setContentView(R.layout.add_from_sd_card_dialog);
			
			// The listener fields are initialized when the object is constructed, so they already
			// exist when findViews() attaches them.
			findViews();
		}
		catch (Exception e)
		{
			Trap.display(724, e);
		}
	}


	/**
	 * Called when dialog is visible to user.
	 * 
	 */
	@Override
	protected void onStart()
	{
		try
		{
			super.onStart();
		}
		catch (Exception e)
		{
			Trap.display(725, e);
		}

		return;
	}


	/**
	 * Called when dialog is no longer visible to user.
	 * 
	 */
	@Override
	protected void onStop()
	{
		try
		{
			// The references are cleared here, so this instance cannot be shown again. Create a
			// new dialog for each use.
			mReadBookDescriptionButton = null;
			mReadBookDescriptionButtonListener = null;
			mAddAudioFilesButton = null;
			mAddAudioFilesButtonListener = null;
			mCancelButton = null;
			mCancelButtonListener = null;
			mContext = null;

			super.onStop();
			
			Font.release();
		}
		catch (Exception e)
		{
			Trap.display(726, e);
		}

		return;
	}

	
	/**
	 * Insert proper fonts.
	 *
	 */
	private void findViews()
	{
		try
		{
			TextView title = (TextView)findViewById(R.id.title);
			title.setTypeface(Font.getSansationBoldTypeface());
			title.setText(R.string.add_from_sd_card_dialog_title);
	
			mReadBookDescriptionButton = (Button)findViewById(R.id.read_book_description_button);
			mReadBookDescriptionButton.setTypeface(Font.getSansationRegularTypeface());
			mReadBookDescriptionButton.setOnClickListener(mReadBookDescriptionButtonListener);
			mAddAudioFilesButton = (Button)findViewById(R.id.add_audio_files_button);
			mAddAudioFilesButton.setTypeface(Font.getSansationRegularTypeface());
			mAddAudioFilesButton.setOnClickListener(mAddAudioFilesButtonListener);
			mCancelButton = (Button)findViewById(R.id.cancel_button);
			mCancelButton.setTypeface(Font.getSansationRegularTypeface());
			mCancelButton.setOnClickListener(mCancelButtonListener);
		}
		catch (Exception e)
		{
			Trap.display(730, e);
		}
		
		return;
	}
	

	/**
	 * Handle Read Book Description button.
	 * 
	 */
	View.OnClickListener mReadBookDescriptionButtonListener = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			try
			{
				Intent addFiles = new Intent(mContext, ReadLocalBookDescriptionFile.class);
				mContext.startActivity(addFiles);
				// The activity is started before dismiss() because dismissing leads to onStop(),
				// which clears mContext.
				dismiss();
			}
			catch (Exception e)
			{
				Trap.display(727, e);
			}
		}
	};


	/**
	 * Handle Add Audio Files button.
	 * 
	 */
	View.OnClickListener mAddAudioFilesButtonListener = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			try
			{
				Intent addFiles = new Intent(mContext, AddAudioFiles.class);
				mContext.startActivity(addFiles);
				dismiss();
			}
			catch (Exception e)
			{
				Trap.display(728, e);
			}
		}
	};


	/**
	 * Handle Cancel button.
	 * 
	 */
	View.OnClickListener mCancelButtonListener = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			try
			{
				dismiss();
			}
			catch (Exception e)
			{
				Trap.display(729, e);
			}
		}
	};

}
