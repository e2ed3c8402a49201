/*
 * Asks the user whether to turn on Facebook integration and, on yes, starts authorization through
 * the Facebook SDK and opens a privacy information screen. onCreate chooses the path: with
 * Facebook already enabled, authenticated and the prompt shown before, it skips the layout and
 * sets a one-shot flag so onResume starts authorization at once; otherwise it records the prompt
 * as shown and displays the yes and no buttons. launchFacebookAuthenticationDialogIfNeeded
 * consumes that flag, creates the SDK object and login listener on first use, calls authorize and
 * starts InformationActivity. onActivityResult hands the login result back to the SDK, and
 * onDestroy clears the in-progress marker and releases the fonts set up in onCreate.
 */
package com.peldara.player;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.facebook.android.Facebook;
import com.peldara.bookplayerpro.R;
import com.flurry.android.FlurryAgent;

/*
 * Activity to show a user the Facebook integration dialog screen
 */
public class FacebookActivity extends Activity {


  static private final String TAG = "FacebookActivity";
  /**
   * Id given to the single menu item so onOptionsItemSelected can match it.
   */
  static private final int EDIT_PREFERENCES_MENU_ID = Menu.FIRST;

  private Button mYesButton = null;
  private Button mNoButton = null;

  private Facebook mFacebook = null;
  private FacebookLoginDialogListener mFacebookLoginDialogListener = null;
  /**
   * One-shot request flag, set by onCreate or the yes button and cleared when consumed, so a later
   * onResume does not launch authorization again.
   */
  private boolean mStartFacebookAuthentication = false;


  /**
   * Handle menu creation
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    boolean handled = false;
    try {
      menu.add(Menu.NONE, EDIT_PREFERENCES_MENU_ID, Menu.NONE, getString(R.string.menu_edit_preferences));
      handled = super.onCreateOptionsMenu(menu);
    } catch (Exception e) {
      Trap.display(1006, e);
    }
    return handled;
  }


  /**
   * Handle menu item selection
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem menuItem) {
    boolean handled = false;
    try {
      switch (menuItem.getItemId()) {
        case EDIT_PREFERENCES_MENU_ID:
          Intent preferencesIntent = new Intent(this, Preferences.class);
          startActivity(preferencesIntent);
          handled = true;
          break;
        default:
          handled = super.onOptionsItemSelected(menuItem);
          break;
      }
    } catch (Exception e) {
      Trap.display(1007, e);
    }
    return handled;
  }


  @Override
  protected void onCreate(Bundle bundle) {
    super.onCreate(bundle);

    if (BuildOptions.isDebugBuild()) Log.d(TAG, "create");
    // Must run before findViews, which applies its typefaces; balanced by Font.release in
    // onDestroy.
    Font.initialize(this);

    // If Facebook is already enabled and authenticated and the prompt was
    // displayed before then authenticate again instead of showing the prompt.
    if (Preferences.getFacebookEnable() &&
        Preferences.isFacebookAuthenticated() &&
        Preferences.getFacebookIntegrationPromptDisplayed()) {
      // No content view is set on this path; the screen only hosts the authorization started from
      // onResume.
      mStartFacebookAuthentication = true;

    } else {
      // Recorded before the layout is shown, so a later visit that is also enabled and
      // authenticated skips the prompt.
      Preferences.setFacebookIntegrationPromptDisplayed(getApplication(), true);
      setContentView(R.layout.facebook_activity);
      findViews();
    }
  }


  @Override
  protected void onStart() {
    super.onStart();
    if (BuildOptions.isDebugBuild()) Log.d(TAG, "start");

    FlurryAgent.onStartSession(this, BuildOptions.getFlurryApiKey());
  }


  @Override
  protected void onResume() {
    super.onResume();
    if (BuildOptions.isDebugBuild()) Log.d(TAG, "resume");

    // Runs after onCreate and again after returning from any started activity; the flag limits the
    // launch to one per request.
    launchFacebookAuthenticationDialogIfNeeded();
  }


  @Override
  protected void onPause() {
    super.onPause();
    if (BuildOptions.isDebugBuild()) Log.d(TAG, "onPause");
  }


  @Override
  protected void onStop() {
    super.onStop();

    FlurryAgent.onEndSession(this);
    if (BuildOptions.isDebugBuild()) Log.d(TAG, "onStop");
  }


  @Override
  protected void onDestroy() {
    super.onDestroy();
    if (BuildOptions.isDebugBuild()) Log.d(TAG, "destroy");

    // Runs on every destroy, including when the user leaves without answering, so no
    // authentication stays marked as in progress.
    FacebookService.clearFacebookAuthenticationInProgress();

    mYesButton = null;
    mNoButton = null;
    mFacebook = null;
    mFacebookLoginDialogListener = null;

    Font.release();
  }


  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Passes the login result to the Facebook SDK so that authorize can complete. mFacebook is set
    // only when authorization was started in this instance, so a result arriving without it is skipped.
    if (mFacebook != null) {
      mFacebook.authorizeCallback(requestCode, resultCode, data);
    }
    if (BuildOptions.isDebugBuild()) Log.d(TAG, "onActivityResult(): requestCode=" + requestCode + " resultCode=" + resultCode + " intent=" + data);
  }


  private void findViews() {
    try {
      TextView facebookIntegrationHeading = (TextView) findViewById(R.id.facebook_integration_heading);
      // Only called on the prompt path, since these views exist only in that layout.
      facebookIntegrationHeading.setTypeface(Font.getSansationBoldTypeface());

      TextView facebookIntegrationDescription = (TextView) findViewById(R.id.facebook_integration_description);
      facebookIntegrationDescription.setTypeface(Font.getSansationRegularTypeface());

      TextView facebookIntegrationQuestion = (TextView) findViewById(R.id.facebook_integration_question);
      facebookIntegrationQuestion.setTypeface(Font.getSansationRegularTypeface());

      mYesButton = (Button) findViewById(R.id.facebook_yes_button);
      mYesButton.setTypeface(Font.getSansationRegularTypeface());
      mYesButton.setOnClickListener(mYesButtonListener);

      mNoButton = (Button) findViewById(R.id.facebook_no_button);
      mNoButton.setTypeface(Font.getSansationRegularTypeface());
      mNoButton.setOnClickListener(mNoButtonListener);

      TextView facebookIntegrationInstructions = (TextView) findViewById(R.id.facebook_integration_instructions);
      facebookIntegrationInstructions.setTypeface(Font.getSansationRegularTypeface());

    } catch (Exception e) {
      Trap.display(1003, e);
    }
  }


  private View.OnClickListener mYesButtonListener = new View.OnClickListener() {
    public void onClick(View view) {
      try {

        // Launches straight away instead of waiting for onResume; on failure the in-progress
        // marker is cleared and the service stopped.
        mStartFacebookAuthentication = true;
        launchFacebookAuthenticationDialogIfNeeded();

      } catch (Exception e) {
        Trap.display(1004, e);
        FacebookService.clearFacebookAuthenticationInProgress();
        FacebookService.stopFacebookService();
      }
    } 
  };


  private View.OnClickListener mNoButtonListener = new View.OnClickListener() {
    public void onClick(View view) {
      try {

        FacebookService.clearFacebookAuthenticationInProgress();
        FacebookService.stopFacebookService();
        // Declining turns the Facebook preference off after stopping the service, then closes the
        // screen.
        Preferences.setFacebookEnable(FacebookActivity.this.getApplication(), false);

        finish();

      } catch (Exception e) {
        Trap.display(1005, e);
      }
    } 
  };


  private void launchFacebookAuthenticationDialogIfNeeded() {
    if (BuildOptions.isDebugBuild()) Log.d(TAG, "launchFacebookAuthentication");

    if (mStartFacebookAuthentication) {
      mStartFacebookAuthentication = false;

      if (mFacebook == null) {
        // Kept on the instance because onActivityResult needs the same object to complete
        // authorization.
        mFacebook = new Facebook(FacebookService.getAppId());
      }

      if (mFacebookLoginDialogListener == null) {
        mFacebookLoginDialogListener = new FacebookLoginDialogListener(this, mFacebook);
      }

      // Permissions requested from the user in the login dialog.
      String[] permissions = {"publish_stream", "offline_access"};
      mFacebook.authorize(this, permissions, mFacebookLoginDialogListener);

      // Show the Facebook privacy information
      try {
        Intent intent = new Intent(this, InformationActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString(Extra.INFO_TITLE, getString(R.string.facebook_privacy_information_heading, false));
        bundle.putString(Extra.INFO_MESSAGE_1, getString(R.string.facebook_privacy_information_body, false));
        intent.putExtras(bundle);
        startActivity(intent);
      } catch (Exception e) {
        Trap.display(1023, e);
      }
    }
  }


}
