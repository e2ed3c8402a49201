/*
 * Runs the login screen: it fills the user name from Preferences or saved instance state,
 * validates the entered credentials and requests an access token in the background while a
 * progress dialog shows. A successful request opens MenuList and finishes this activity; an error
 * string from the callback is shown as a toast instead. The skip button opens MenuList directly.
 * mAccessTokenReadCallback is non-null only while a request is outstanding, which onDestroy uses
 * to decide whether to dismiss the dialog; the callback in turn checks mProgressDialog so it does
 * nothing once onDestroy has cleared it.
 */
package com.peldara.player;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.peldara.bookplayerpro.R;
import com.flurry.android.FlurryAgent;

public class Login extends Activity
{
	private static final String TAG = "Login";

	private Button mLoginButton = null;
	private Button mSkipButton = null;

	private EditText mUserNameEditText = null;
	private EditText mPasswordEditText = null;

	private AsyncGetAccessToken mAsyncGetAccessToken = null;
	private AsyncGetAccessToken.AccessTokenReadCallback mAccessTokenReadCallback = null;
	private ProgressDialog mProgressDialog = null;

	
	@Override
	protected void onCreate (Bundle savedInstanceState)
	{
		try
		{
			super.onCreate (savedInstanceState);
			if (BuildOptions.isDebugBuild())
			{
				Log.d (TAG, "onCreate");
			}


			// Initialize Sansation font family
			Font.initialize (this);


			// Set the content view
			setContentView (R.layout.login);


	    // Find sub views
	    findViews ();
			

	    // Set the initial data from the preferences or the last saved instance
			setInitialData (savedInstanceState);


      // Initialize
			mAsyncGetAccessToken	= new AsyncGetAccessToken ();
			// The progress dialog is created once here and reused for each login attempt; it is
			// indeterminate because the token request reports no progress.
			mProgressDialog			= new ProgressDialog (this);
			mProgressDialog.setIndeterminate (true);
			mProgressDialog.setMessage (getString (R.string.progress_dialog_access_token) + "...");
		}
		catch (Exception e)
		{
			Trap.display (896, e);
		}
	}


  @Override
  protected void onStart ()
  {
    // The Flurry session starts here and ends in onStop, so each started period of this screen is
    // one session.
    super.onStart ();


    /* Start Flurry FlurryAgent */
    FlurryAgent.onStartSession (Login.this, BuildOptions.getFlurryApiKey());
  }


	@Override
	protected void onSaveInstanceState (Bundle saveState)
	{
		try
		{
			super.onSaveInstanceState (saveState);


			// Record the user name and password
			saveState.putString ("user_name", mUserNameEditText.getText().toString().trim());
			// Both fields are stored trimmed, so after a recreation setInitialData restores the
			// text without surrounding spaces.
			saveState.putString ("password", mPasswordEditText.getText().toString().trim());
		}
		catch (Exception e)
		{
			Trap.display (897, e);
		}
	}


  @Override
  protected void onStop ()
  {
    super.onStop ();


    /* Stop Flurry FlurryAgent */
    FlurryAgent.onEndSession (Login.this);
  }


	@Override
	protected void onDestroy ()
	{
		try
		{
			super.onDestroy ();
			if (BuildOptions.isDebugBuild())
			{
				Log.d (TAG, "onDestroy");
			}


			mLoginButton			= null;
			mSkipButton				= null;
			mUserNameEditText		= null;
			mPasswordEditText		= null;
			mLoginButtonListener	= null;
			mSkipButtonListener		= null;
			mAsyncGetAccessToken	= null;
			// A non-null callback means a token request is still running with the progress dialog
			// shown, so the dialog is dismissed before the reference is dropped.
			if (mAccessTokenReadCallback != null)
			{
				mProgressDialog.dismiss ();
			}
			mProgressDialog			= null;
			Font.release ();
		}
		catch (Exception e)
		{
			Trap.display (898, e);
		}
	}


	private void findViews ()
	{
		try
		{
	    TextView screenTitleTextView;
	    TextView userNameLabel;
	    TextView passwordLabel;
	    TextView loginInstructions;
	    TextView skipInstructions;

	    screenTitleTextView	= (TextView) this.findViewById (R.id.screen_title);
	    screenTitleTextView.setTypeface (Font.getSansationBoldTypeface ());
	    screenTitleTextView.setText (R.string.activity_login);

	    userNameLabel	= (TextView) this.findViewById (R.id.user_name_label);
      userNameLabel.setTypeface (Font.getSansationRegularTypeface ());
      
      passwordLabel	= (TextView) this.findViewById (R.id.password_label);
      passwordLabel.setTypeface (Font.getSansationRegularTypeface ());
      
      loginInstructions	= (TextView) this.findViewById (R.id.login_instructions);
      loginInstructions.setTypeface (Font.getSansationRegularTypeface ());
      
      skipInstructions	= (TextView) this.findViewById (R.id.skip_instructions);
      skipInstructions.setTypeface (Font.getSansationRegularTypeface ());
	    
      mLoginButton	= (Button) findViewById (R.id.login_button);
    	mLoginButton.setTypeface(Font.getSansationBoldTypeface());
			// The listener fields are initialized with the instance, before onCreate runs, so they
			// are already non-null when attached here.
			mLoginButton.setOnClickListener(mLoginButtonListener);

			mSkipButton	= (Button) findViewById (R.id.skip_button);
    	mSkipButton.setTypeface(Font.getSansationBoldTypeface());
			mSkipButton.setOnClickListener (mSkipButtonListener);
      
			mUserNameEditText	= (EditText) findViewById (R.id.user_name_edit_text);
			mUserNameEditText.setTypeface (Font.getSansationBoldTypeface ());
			mPasswordEditText	= (EditText) findViewById (R.id.password_edit_text);
			mPasswordEditText.setTypeface (Font.getSansationBoldTypeface ());
		}
		catch (Exception e)
		{
			Trap.display (901, e);
		}
	}


	private void setInitialData (Bundle savedInstanceState)
	{
	  String	userName;
	  String	password;

	  
		try
		{
		  // Preferences supply the default user name, and the password always starts empty; a
		  // missing preference becomes an empty string.
		  userName	= Preferences.getUserName();
		  if (userName == null)
		  {
		    userName	= "";
		  }
		  password	= "";


		  // Use the persisted state if it exists
		  if (savedInstanceState != null)
		  {
		    // Saved state replaces both defaults: if the preference holds "reader1" but the bundle
		    // holds "reader2", the field shows "reader2".
		    userName	= savedInstanceState.getString ("user_name");
		    password	= savedInstanceState.getString ("password");
		  }


		  // Set the user name and password
		  mUserNameEditText.setText (userName);
		  mPasswordEditText.setText (password);
		}
		catch (Exception e)
		{
			Trap.display (902, e);
		}
	}


	private View.OnClickListener mLoginButtonListener = new View.OnClickListener ()
	{
		public void onClick (View view)
		{
			String	userName;
			String	password;

	
			try
			{
				// Get the user name and password
				userName	= mUserNameEditText.getText().toString().trim();
				// Blank entries, including ones made only of spaces since the text is trimmed
				// first, become null so the checks below treat them alike.
				if (userName.equals(""))
				{
					userName	= null;
				}
				password	= mPasswordEditText.getText().toString().trim();
				if (password.equals(""))
				{
					password	= null;
				}


        // Check that they entered a user name
        if (userName == null)
        {
          // The user name is checked first, so with both fields blank only this toast appears.
          Toast.makeText (Login.this, getString (R.string.user_name_cannot_be_blank), Toast.LENGTH_LONG).show ();
        }

        // What about a password?
        else if (password == null)
        {
          Toast.makeText (Login.this, getString (R.string.password_cannot_be_blank), Toast.LENGTH_LONG).show ();
        }

        // Both were entered
        else
        {
          // Remember the user name
          Preferences.setUserName (getApplication(), userName);


          // Define the callback
					mAccessTokenReadCallback    = new AsyncGetAccessToken.AccessTokenReadCallback()
					{
						// Clearing the field first marks the request as finished, so onDestroy no
						// longer dismisses the dialog on the request's behalf.
						@Override
						public void accessTokenLoaded (String error)
						{
							// The request has finished
							mAccessTokenReadCallback	= null;
							// mProgressDialog is null once onDestroy has run, so a result arriving
							// after the activity is gone neither shows a toast nor starts
							// MenuList.
							if (mProgressDialog != null)
							{
								// Remove the progress bar
								mProgressDialog.dismiss ();
								
								// Was it an error, or okay?
								if (error != null)
								{
									// Error
									Toast.makeText (Login.this, error, Toast.LENGTH_LONG).show ();
								}
								else
								{
									// OK
                  startActivity (new Intent (Login.this, MenuList.class));

									// Prevent the login screen (i.e., this activity)
									// from running when the 'back' button is pressed,
									// now that we're logged in.
                  Login.this.finish ();
								}
							}
						}
					};
		

	        // Try logging in
					mProgressDialog.show ();
	        // The dialog is shown before the request starts, so it is already visible when the
	        // callback dismisses it; the user name was saved to Preferences above even if this
	        // login then fails.
	        mAsyncGetAccessToken.getAccessToken (getApplication(), userName, password, mAccessTokenReadCallback);
	      }
			}
			catch (Exception e)
			{
				Trap.display (955, e);
			}
		}
	};


	private View.OnClickListener mSkipButtonListener = new View.OnClickListener ()
	{
		public void onClick (View view)
		{
			try
			{
				if (BuildOptions.isDebugBuild())
				{
					Log.d (TAG, "mSkipButtonListener");
				}
				// Skipping opens the menu without a token and finishes this activity, so back does
				// not return to the login screen.
				startActivity (new Intent (Login.this, MenuList.class));
	      Login.this.finish ();
      }
			catch (Exception e)
			{
				Trap.display (900, e);
			}
		}
	};
}
