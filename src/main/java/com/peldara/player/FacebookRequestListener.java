/*
 * Handles the result of one asynchronous Facebook request made for a queued record. A completed
 * response is parsed as JSON: an id field means success, and otherwise the error type and message
 * decide whether the stored token is cleared and whether the full response is reported to Flurry.
 * In every case, even when parsing fails, FacebookService.scheduleProcessNextRecord is then called
 * with the record id. Network, file, URL and Facebook errors are logged and reported, and the
 * service is stopped unless FacebookService reports that it is now waiting for network
 * connectivity; these failure paths do not schedule the next record.
 */
package com.peldara.player;

import android.app.Application;
import android.util.Log;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.FacebookError;
import com.flurry.android.FlurryAgent;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

import org.json.JSONObject;

/**
 * Request Listener.
 */
class FacebookRequestListener implements AsyncFacebookRunner.RequestListener {

   private static final String TAG = "FacebookRequestListener";

   /* We need the application pointer so that we can change token information
      in preferences when we get an OAuthException
    */
   private Application mApplication;
   /**
    * Id of the record this request belongs to, handed back when the next record is scheduled.
    */
   private long mRecordId;

   FacebookRequestListener(Application application, long recordId) {
      mApplication = application;
      mRecordId = recordId;
   }

   @Override
   public void onComplete(String response) {

      if (BuildOptions.isDebugBuild()) {
         Log.d(TAG, "Facebook response: " + response);
      }

      try {
         JSONObject json = new JSONObject(response);
         try {
            // getString throws when there is no id, which moves control into the error branch
            // below.
            json.getString("id"); // If there is an id then the request was succesful. Ignore it
         } catch (Exception e) {
            try {
               JSONObject errorObj = json.getJSONObject("error");
               String errorType = errorObj.getString("type");
               String errorMessage = errorObj.getString("message");

               boolean sendReport = false;
               // An OAuthException with the token-validation message, or with a message starting
               // with (#200), clears the stored token. One starting with (#506) is dropped without
               // a report. Any other error, OAuth or not, is reported.
               if (errorType.equals("OAuthException")) {
                  if (errorMessage.equals("Error validating access token.") ||
                        errorMessage.startsWith("(#200)")) {
                     Preferences.setFacebookTokenAndExpires(mApplication, null, -1);
                     sendReport = false;
                  } else if (errorMessage.startsWith("(#506)")) {
                     sendReport = false;
                  } else {
                     sendReport = true;
                  }
               } else {
                  sendReport = true;
               }

               if (sendReport) {

                  // The whole response text becomes part of the event name.
                  FlurryAgent.onEvent("Facebook Problem: " + response, null);
               }
            } catch (Exception e1) {
               // A response with neither an id nor a readable error object ends here and is still
               // followed by scheduling.
               Trap.display(999, e1);
            }
         }
      } catch (Exception e) {
         Trap.display(998, e);
         // Continue
      }

      // Runs after success, handled errors and unparsable responses alike, so the queue keeps
      // moving after every completed request.
      FacebookService.scheduleProcessNextRecord(mApplication, mRecordId);
   }

   @Override
   public void onIOException(IOException e) {
      Log.e(TAG, "Facebook IOException: " + e.getMessage());
      FlurryAgent.onEvent("Facebook onIOException " + e, null);
      checkAndStopFacebookService();
   }

   @Override
   public void onFileNotFoundException(FileNotFoundException e) {
      Log.e(TAG, "Facebook file not found: " + e.getMessage());
      FlurryAgent.onEvent("Facebook onFileNotFoundException " + e, null);
      checkAndStopFacebookService();
   }

   @Override
   public void onMalformedURLException(MalformedURLException e) {
      Log.e(TAG, "Facebook bad url: " + e.getMessage());
      FlurryAgent.onEvent("Facebook onMalformedURLException " + e, null);
      checkAndStopFacebookService();
   }

   @Override
   public void onFacebookError(FacebookError e) {
      Log.e(TAG, "Facebook error: " + e.getErrorType());
      FlurryAgent.onEvent("Facebook onFacebookError " + e, null);
      checkAndStopFacebookService();
   }

   private void checkAndStopFacebookService() {
      // When this call returns true the service is left running; otherwise it is stopped.
      if (!FacebookService.checkAndSetWaitingForNetworkConnectivity()) {
         FacebookService.stopFacebookService();
      }
   }
}
