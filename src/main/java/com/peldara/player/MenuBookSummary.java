package com.peldara.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieSyncManager;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.Toast;

import com.peldara.bookplayerpro.R;
import com.flurry.android.FlurryAgent;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import oauth.signpost.OAuthConsumer;

/**
 * Displays an HTML summary of an individual book, with buttons to download
 * the book, view its series and listen to a sample.
 * 
 * <p>If the purchase check succeeds, the activity returns with the
 * download result.</p>
 */
public class MenuBookSummary extends Activity
{
	/** Tag used to filter log messages */
	public static final String TAG = "MenuBookSummary";
	
	/** Result code - download this book */
	public static final int RESULT_DOWNLOAD_BOOK = 1;
	
	/** Result code - view a series of books */
	public static final int RESULT_VIEW_SERIES = 2;
	
	/** Result code - login */
	public static final int RESULT_LOGIN = 3;
	
	/** Result code - logout */
	public static final int RESULT_LOGOUT = 4;
	
	/** Result code - search */
	public static final int RESULT_SEARCH = 5;
	
	/** Menu id used for the search button */
	private static final int SEARCH_MENU_ID = Menu.FIRST;
	
	/** Menu id used for the login button */
	private static final int LOGIN_MENU_ID = Menu.FIRST + 1;
	
	/** Menu id used for the logout button */
	private static final int LOGOUT_MENU_ID = Menu.FIRST + 2;
	
	/** Menu id used for the about button */
	private static final int ABOUT_OPTIONS_MENU_ID = Menu.FIRST + 3;
	
	/** Menu id used for the edit preferences button */
	private static final int EDIT_PREFERENCES_OPTIONS_MENU_ID = Menu.FIRST + 4;
	
	/** Button used to download the book. */
	private Button mDownloadBookButton = null;
	
	/** Button used to allow the user to view the other books in the series. */
	private Button mViewSeriesButton = null;
	
	/** Button used to play the sample audio file */
	private Button mListenToSampleButton = null;
	
	/** Series URL - will be null if this book is not a part of a series */
	private String mSeriesUrl = null;
	
	/** URL that will be checked to validate whether the user has permissions to play this book */
	private String mCheckPurchaseUrl = null;
	
	/** URL for the sample audio file */
	private String mSampleUrl = null;
	
	/** Audio file player */
	private PlaySampleAudioFile mPlaySampleAudioFile = null;
	
	/** Set to true when a play button has been pressed but the playback status callback
	 * hasn't yet been called. On a slower phone, this is a way to ensure that buttons aren't pressed again
	 * too quickly, before the callback has been successfully invoked.
	 */
	private boolean mWaitingForPlayCallback = false;
	
	/**
	 * Invoked when the "Download book" button has been pressed.
	 */
	private View.OnClickListener mDownloadBookButtonListener = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			try
			{
				downloadBookDescription();
			}
			catch (Exception ex)
			{
				Trap.display(780, ex);
			}
		}
	};
			
	/**
	 * Invoked when the "view series" button has been pressed. This button is
	 * only shown if the book is part of a series.
	 */
	private View.OnClickListener mViewSeriesButtonListener = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			try
			{
				viewSeries();
			}
			catch (Exception ex)
			{
				Trap.display(939, ex);
			}
		}
	};
	
	/**
	 * Invoked when the "listen to sample" button has been pressed. This button is
	 * only shown if there is a sample audio file
	 */
	private View.OnClickListener mListenToSampleButtonListener = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			try
			{					
				// Further presses are ignored until the status callback clears the flag. This
				// stops a quick second press from toggling again or creating a second player.
				if (mWaitingForPlayCallback == false)
				{
					mWaitingForPlayCallback = true;
				
					// The first press creates the player and shows the pause label at once. Later
					// presses toggle the existing player.
					if (mPlaySampleAudioFile == null)
					{
						mPlaySampleAudioFile = new PlaySampleAudioFile(mSampleUrl, mPlaybackStatusCallback);
						mListenToSampleButton.setText(getString(R.string.pause_sample));
					}
					else mPlaySampleAudioFile.togglePlay();	
				}
			}
			catch (Exception ex)
			{
				Trap.display(940, ex);
			}
		}
	};	
	
	/**
	 * Checks to see whether the user has permissions to download this book
	 */
	private Runnable mCheckPurchaseRunnable = new Runnable()
	{
		public void run()
		{
			try
			{
				// Runs on the worker thread started by downloadBookDescription, so the request
				// does not block the UI thread.
				URL url = new URL(mCheckPurchaseUrl);
				HttpURLConnection urlConnection = Utility.connectWithRetry(url, false);
				int responseCode = urlConnection.getResponseCode();
				
				// For debugging purposes, read the entire server response
				if (BuildOptions.isDebugBuild())
				{
					int logResponseBody = 0;
					if (logResponseBody > 0)
					{
						InputStream inputStream = urlConnection.getInputStream();
						Utility.logResponseBody(inputStream);
						inputStream.close();
					}
				}				
				
				// Only the response code is used, so the connection is closed before acting on it.
				urlConnection.disconnect();
				
				if (BuildOptions.isDebugBuild())
				{
					Log.i(TAG, "Check Purchase at URL " + mCheckPurchaseUrl + "received response code " + responseCode);
				}
				
				// Only HTTP 200 grants the download. Every other response code shows the purchase
				// dialog instead.
				if (responseCode == HttpURLConnection.HTTP_OK)
				{
					setResult(RESULT_DOWNLOAD_BOOK);
					finish();
				}
				else
				{
					// The dialog is shown by the UI thread.
					runOnUiThread(new Runnable()
					{
						public void run()
						{
							displayPurchaseDialog();
						}
					});
				}								
			}
			catch (final Exception ex)
			{
				// Connection failures and a malformed URL end here as a toast, shown by the UI
				// thread. The activity stays open with no result set.
				runOnUiThread(new Runnable()
				{
					public void run()
					{
						Toast toast = Toast.makeText(MenuBookSummary.this, "Error connecting to the internet - " + ex.getMessage(), Toast.LENGTH_LONG);
						toast.show();
					}
				});
			}
		}
	};
	
	/**
	 * Callback for PlaySampleAudioFile
	 */
	private PlaySampleAudioFile.PlaybackStatusCallback mPlaybackStatusCallback = new PlaySampleAudioFile.PlaybackStatusCallback()
	{
		public void statusChanged(int statusCode)
		{	
			// Every status clears the press guard so the sample button responds again.
			mWaitingForPlayCallback = false;
			
			switch(statusCode)
			{
				// Playing and paused choose the button label. An error hides the button and shows
				// a toast; other codes only clear the guard.
				case PlaySampleAudioFile.STATUS_PLAYING:
					mListenToSampleButton.setText(getString(R.string.pause_sample));			
					break;
	
				case PlaySampleAudioFile.STATUS_PAUSED:					
					mListenToSampleButton.setText(getString(R.string.listen_to_sample));
					break;
					
				case PlaySampleAudioFile.STATUS_ERROR:
					mListenToSampleButton.setVisibility(View.GONE);
					Toast toast = Toast.makeText(MenuBookSummary.this, getString(R.string.sample_not_available), Toast.LENGTH_LONG);
					toast.show();
					break;
			}								
		}
	};
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
    	// If building the menu throws, false is returned and no menu is shown.
    	boolean flag = false;
    	    	
    	try
    	{
	    	menu.add(0, SEARCH_MENU_ID, 0, "Search");
	    	
	    	// Login and logout are exclusive, chosen from the login state when the menu is built.
	    	if (Preferences.isOAuthAuthenticated())
	    	{
	    		menu.add(0, LOGOUT_MENU_ID, 0, "Logout " + Preferences.getUserName());
	    	}
	    	else menu.add(0, LOGIN_MENU_ID, 0, "Login");
	    	
	    	menu.add(0, ABOUT_OPTIONS_MENU_ID, 0, getString(R.string.menu_about));
	    	menu.add(0, EDIT_PREFERENCES_OPTIONS_MENU_ID, 0, getString(R.string.menu_edit_preferences));
	    	
	    	flag = super.onCreateOptionsMenu(menu);
    	}
    	catch (Exception ex)
    	{
    		Trap.display(953, ex);
    	}
    	
    	return flag;
    }
   
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
    	boolean flag = false;
    	
    	try
    	{
	    	switch (item.getItemId())
	    	{
	    		// Search, login and logout return a result code and close this screen, leaving the
	    		// work to the caller.
	    		case SEARCH_MENU_ID:
	    			setResult(RESULT_SEARCH);
	    			finish();
	    			flag = true;
	    			break;
	    		
	    		case ABOUT_OPTIONS_MENU_ID:
	    		{
	    			AboutDialog inputDialog = new AboutDialog(this);
	    			inputDialog.show();
	    			flag = true;
	    			break;
	    		}
	    		
	    		case LOGIN_MENU_ID:
	    			setResult(RESULT_LOGIN);
	    			finish();
	    			flag = true;
	    			break;
	    			
	    		case LOGOUT_MENU_ID:
	    			setResult(RESULT_LOGOUT);
	    			finish();
	    			flag = true;
	    			break;
	    			
	    		// Preferences opens on top of this screen, which stays open.
	    		case EDIT_PREFERENCES_OPTIONS_MENU_ID:
		    		flag = true;  		
		    		Intent editPreferencesMenu = new Intent(this, Preferences.class);
		    		startActivity(editPreferencesMenu);
		    		break;
	    		
	    		default:
	    			flag = super.onOptionsItemSelected(item);
	    			break;
	    	}
    	}
    	catch (Exception ex)
    	{
    		Trap.display(954, ex);
    		flag = false;
    	}
    	
    	return flag;
    } 
		
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{		
		 
		 try
		 {		
			super.onCreate(savedInstanceState);
			
			setContentView(R.layout.menu_book_summary);	
        	
        	//  Initialize the web view
        	WebView webView = (WebView) findViewById(R.id.book_summary);       	
        	
        	// Cookies are synced after each finished page so those set by the summary page are
        	// written to storage.
        	webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url)
                {
                	Log.e(TAG, "Synchronizing cookies now");
                	  CookieSyncManager.getInstance().sync();
                }
            });	 
        	
			Intent i = getIntent();			
			
  			String url = i.getStringExtra("summary_url");
  			
  			//  These are the elements that we will need to store
  			//  for later use, if the user presses the buttons
  			//  Note that since there could be many rotations while MenuBookSummary is
  			//  active, we only want to save things that will never change
  			mSampleUrl = i.getStringExtra("sample_url");
  			mCheckPurchaseUrl = i.getStringExtra("check_purchase_url");
  			
  			String seriesDisplayName = i.getStringExtra("series_name");
  			mSeriesUrl = i.getStringExtra("series_url");
  			// The sequence defaults to 0 when absent; only a positive value selects the "See all
  			// books in" wording.
  			int sequence = i.getIntExtra("sequence", 0);

  			// The "Download" button
  			mDownloadBookButton = (Button) findViewById(R.id.download_book_button);
  			mDownloadBookButton.setOnClickListener(mDownloadBookButtonListener);

  			//  Determine whether we need to display the "view series" button, which is tied
  			//  to the URL that was passed in
  			if (seriesDisplayName != null && mSeriesUrl != null)
  			{
  				// The series button is wired only when both the series name and the URL were
  				// passed.
  				mViewSeriesButton = (Button) findViewById(R.id.view_series_button);
  				mViewSeriesButton.setOnClickListener(mViewSeriesButtonListener);
  				mViewSeriesButton.setVisibility(View.VISIBLE);
  				
	  			if (sequence > 0)
	  			{
	  				mViewSeriesButton.setText("See all books in " + seriesDisplayName);
	  			}
  				else mViewSeriesButton.setText(seriesDisplayName + " series");
  			}
  			
  			if (mSampleUrl != null)
  			{
  				// mListenToSampleButton stays null when no sample URL was passed.
  				mListenToSampleButton = (Button) findViewById(R.id.listen_to_sample_button);
  				mListenToSampleButton.setOnClickListener(mListenToSampleButtonListener);
	  			mListenToSampleButton.setVisibility(View.VISIBLE);
  			}
        	
        	if (URLUtil.isNetworkUrl(url))
        	{
        		// The summary URL is signed when an OAuth consumer is available and loaded
        		// unsigned otherwise.
        		OAuthConsumer oAuthConsumer = OAuthSupport.getOAuthConsumer();
        		if (oAuthConsumer != null)
        		{
        			String urlString = oAuthConsumer.sign(url); 
        			webView.loadUrl(urlString);
        		}
        		else webView.loadUrl(url);
        		
        		//  If we've had a rotation event, need to set the text displayed
        		//  for the sample audio button
      			mPlaySampleAudioFile = (PlaySampleAudioFile) getLastNonConfigurationInstance();
      			// A retained player exists only if the previous instance had created one. That
      			// required the sample button, so a sample URL was passed and mListenToSampleButton
      			// is set here.
      			if (mPlaySampleAudioFile != null)
      			{
      				mListenToSampleButton.setText(getString(R.string.pause_sample));
      				mPlaySampleAudioFile.setPlaybackStatusCallback(mPlaybackStatusCallback);
      			}
        	}
        	else
        	{
        		// A summary URL that is not a network URL skips the page and goes straight to the
        		// purchase check or the download result.
        		downloadBookDescription();
        	}
		 }
    	 catch (Exception ex)
    	 {
    		 Trap.display(778, ex);
    	 }
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
		
		// Paired with onEndSession in onStop.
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
			
			// After a configuration change, onRetainNonConfigurationInstance has already nulled
			// this field. The player handed to the new activity is therefore not released here.
			if (mPlaySampleAudioFile != null)
			{
				mPlaySampleAudioFile.release();
				mPlaySampleAudioFile = null;
			}
			
			mDownloadBookButton = null;
			mViewSeriesButton = null;
			mListenToSampleButton = null;
			mSeriesUrl = null;
			mSampleUrl = null;
			mCheckPurchaseUrl = null;
			mDownloadBookButtonListener = null;
			mViewSeriesButtonListener = null;
			mListenToSampleButtonListener = null;
			mCheckPurchaseRunnable = null;
			mPlaybackStatusCallback = null;
		}
		catch (Exception ex)
		{
			Trap.display(779, ex);
		}
	}
	
	/**
	 * Hands the sample audio player over to the activity that replaces this
	 * one after a configuration change, so playback keeps going.
	 */
	@Override
	public Object onRetainNonConfigurationInstance()
	{
		PlaySampleAudioFile audioFile = null;
		
		try
		{	
			audioFile = mPlaySampleAudioFile;
			if (audioFile != null)
			{
				// The callback is detached so the player cannot call into this activity as it goes
				// away. The new instance installs its own callback in onCreate.
				audioFile.clearPlaybackStatusCallback();
			}
			// Nulling the field keeps onDestroy from releasing the player that is being handed
			// over.
			mPlaySampleAudioFile = null;
		}
		catch (Exception ex)
		{
			Trap.display(1058, ex);
			audioFile = null;
		}
		
		return audioFile;
	}
	
	/** 
	 * Starts the purchase check on a separate thread, or returns the download
	 * result right away when there is no purchase URL to check.
	 */
	private void downloadBookDescription()
	{		
		try
		{
			// Without a purchase URL, the download result is returned at once with no check.
			if (mCheckPurchaseUrl != null)
			{
			  	Thread thread = new Thread(mCheckPurchaseRunnable);
			  	thread.start();					
			}
			else
			{
				setResult(RESULT_DOWNLOAD_BOOK);
				finish();
			}
		}
		catch (Exception ex)
		{
			Trap.display(781, ex);
		}
	}
	
	/**
	 * View the series associated with this book
	 */
	private void viewSeries()
	{
		try
		{
			Intent i = new Intent();			
			// This button is shown only when a series URL was passed, so the returned URL is not
			// null.
			i.putExtra("series_url", mSeriesUrl);
			setResult(RESULT_VIEW_SERIES, i);
			finish();
		}
		catch (Exception ex)
		{
			Trap.display(924, ex);
		}
	}
	
	/**
	 * Display a dialog telling the user that this book needs to be purchased.
	 */
	private void displayPurchaseDialog()
	{
		try
		{			
			AlertDialog purchaseDialog = new AlertDialog.Builder(this).create();
			 
			purchaseDialog.setButton("OK", new DialogInterface.OnClickListener()
	        { 
		          // OK only dismisses the dialog; no result is set and the summary stays open.
		          public void onClick(DialogInterface dialog, int which)
		          {
		        	//  The user has pressed the OK button
		          }
	        }); 
			
			purchaseDialog.setTitle(getString(R.string.purchase_dialog_title));
			purchaseDialog.setMessage(getString(R.string.purchase_dialog_message));
			purchaseDialog.show();
		}
		catch (Exception ex)
		{
			// Errors while showing the dialog are ignored
		}
	}	
}
