/*
 * Receives the outcome of the Facebook login dialog shown from an activity. On success it stores
 * the access token and expiry in Preferences and starts FacebookService. On error or cancel it
 * clears the stored token, logs the outcome, reports errors to Flurry and stops the service.
 * Successful, failed and cancelled logins all end in release, which clears the
 * authentication-in-progress flag, finishes the activity and drops both references, so one
 * listener serves a single login outcome.
 */
package com.peldara.player;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.flurry.android.FlurryAgent;

class FacebookLoginDialogListener implements Facebook.DialogListener {

   private static final String TAG = "LoginDialogListener"; 
   
   private Activity mActivity = null;
   private Facebook mFacebook = null;

   public FacebookLoginDialogListener(Activity activity, Facebook facebook) {
      mActivity = activity;
      mFacebook = facebook;
   }
   
   /**
    * Release the listener after a login failure and stop the Facebook service.
    */
   public void releaseOnError() {
      release();
      FacebookService.stopFacebookService();
   }
   
   public void release() {
      FacebookService.clearFacebookAuthenticationInProgress();
      mActivity.finish();
      // The fields are nulled last because finish still needs mActivity.
      mFacebook = null;
      mActivity = null;      
   }
   
    @Override
   public void onComplete(Bundle values) {
       try {
           Preferences.setFacebookTokenAndExpires(mActivity.getApplication(),                                                 
                                                  mFacebook.getAccessToken(),
                                                  mFacebook.getAccessExpires());

           if (BuildOptions.isDebugBuild()) {
              // Logs the remaining token lifetime in milliseconds, which is the expiry time minus
              // the current time.
              Log.d(TAG, "Login successfull: expires="+(mFacebook.getAccessExpires()-System.currentTimeMillis()));
           }

           Intent fsIntent = new Intent(mActivity.getApplicationContext(), FacebookService.class);
           mActivity.getApplication().startService(fsIntent);
           
           // release must come after the service start because it nulls mActivity and mFacebook,
           // which are used above.
           release();
       } catch (Exception e) {
           Trap.display(1002, e);
       }
   }

    @Override
    public void onFacebookError(FacebookError e) {
        // A null token with expiry -1 wipes any stored login before the listener is released.
        Preferences.setFacebookTokenAndExpires(mActivity.getApplication(), null, -1);
        Log.e(TAG, "Login failed: " + e);
        FlurryAgent.onEvent("Facebook login onFacebookError " + e);
        releaseOnError();
    }

    @Override
    public void onError(DialogError e) {
        Preferences.setFacebookTokenAndExpires(mActivity.getApplication(), null, -1);
        Log.e(TAG, "Login error:" + e);
        FlurryAgent.onEvent("Facebook login onError " + e);
        releaseOnError();
    }

   @Override
   public void onCancel() {
      Preferences.setFacebookTokenAndExpires(mActivity.getApplication(), null, -1);
      Log.e(TAG, "Login cancelled");
      releaseOnError();
   }
}
