/*
 * Queues book and chapter listening events in a database and posts them one at a time to the
 * user's Facebook wall as a started service. The static event methods store a record and start the
 * service. Each onStart then either begins a post, launches FacebookActivity to authenticate,
 * waits for network connectivity, or stops. Three static flags and the static sInstance are shared
 * between these static entry points and the running instance, and they decide what each new start
 * request does. While a post runs, the service shows an ongoing foreground notification and holds
 * a partial CPU wake lock, and it drops both when it waits or stops.
 */
package com.peldara.player;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.Facebook;
import com.peldara.bookplayerpro.R;
import com.flurry.android.FlurryAgent;

import java.lang.reflect.Method;

public class FacebookService extends Service {
    /**
     * The same id is used when showing the notification (startForeground or notify) and when
     * removing it (cancel), so both paths act on the same notification.
     */
    private static final int      FACEBOOK_NOTIFICATION_ID = 6336;  //Arbitrary but unique on this service
    private static final String   TEST_APP_ID              = "YOUR_FACEBOOK_TEST_APP_ID";
    private static final String   APP_ID                   = "YOUR_FACEBOOK_APP_ID";

    /**
     * Set in onStart just before processNextRecord runs. It is cleared by
     * scheduleProcessNextRecord, stopFacebookService, setWaitingForNetworkConnectivity and
     * onDestroy. While it is true, onStart ignores both new start requests and stop requests, so
     * only one post is ever in flight.
     */
    private static boolean        sFacebookPostInProgress          = false;
    /**
     * Set when FacebookActivity is launched for login. It decides whether tapping the notification
     * reopens FacebookActivity, and it is cleared from outside through
     * clearFacebookAuthenticationInProgress.
     */
    private static boolean        sFacebookAuthenticationInProgress = false;
    /**
     * Only set by setWaitingForNetworkConnectivity, and read by outside code through
     * getIsWaitingForNetworkConnectivity; onStart itself does not check it.
     */
    private static boolean        sFacebookWaitingForConnectivity   = false;

    /**
     * Set in onCreate and cleared in onDestroy. It lets static methods reach the running service,
     * and processNextRecord does nothing while it is null.
     */
    private static FacebookService sInstance               = null;
    private static final String   TAG                      = "FacebookService";
    private Facebook              mFacebook                = null;
    private AsyncFacebookRunner   mAsyncRunner             = null;
    private PowerManager.WakeLock mCpuWakeLock             = null;
    /**
     * Guards against acquiring or releasing the wake lock twice, and pairs each acquire with a
     * single release.
     */
    private boolean               mHoldingCpuWakeLock      = false;
    
    /**
     * Parameter types used to look up Service.setForeground(boolean) by reflection.
     */
    @SuppressWarnings("rawtypes")
	private static final Class[] mSetForegroundSignature = new Class[] {
        boolean.class};
    /**
     * Parameter types used to look up Service.startForeground(int, Notification) by reflection.
     */
    @SuppressWarnings("rawtypes")
	private static final Class[] mStartForegroundSignature = new Class[] {
        int.class, Notification.class};
    /**
     * Parameter types used to look up Service.stopForeground(boolean) by reflection.
     */
    @SuppressWarnings("rawtypes")
	private static final Class[] mStopForegroundSignature = new Class[] {
        boolean.class};
    
    NotificationManager  mNotificationManager              = null;
    Notification         mNotification                     = null;
    /**
     * onCreate fills these so that either startForeground and stopForeground are set, or only
     * setForeground is; turnOnForeground and turnOffForeground branch on which is non-null.
     */
    private Method       mSetForeground                    = null;
    private Method       mStartForeground                  = null;
    private Method       mStopForeground                   = null;
    
    /**
     * True once turnOnForeground has succeeded. On the setForeground path it stops
     * setForeground(true) from being invoked again on later updates, and turnOffForeground only
     * acts when it is true.
     */
    private boolean      mNotificationIsActive             = false;
    
    /**
     * The service is driven only by start intents and does not support binding.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
    
    /**
     * Returns the test app id when the test-app preference is set, and the normal app id
     * otherwise.
     */
    public static String getAppId() {
        String appID = null;
        if (Preferences.getFacebookUseTestApp()) {
            appID = TEST_APP_ID;
        }
        else {
            appID = APP_ID;
        }
        
        return appID;
    }
    
    /**
     * Stores a record with action code 1, chapter index -1 and no chapter name. The service is
     * started only if the insert returned an id other than -1.
     */
    public static void bookDownloaded(Context context, long bookId, String bookName, String seriesName, String authorName) {
        if (BuildOptions.isDebugBuild()) {
            Log.d(TAG, "Book download: " + bookId);
        }
        
        long recordId = FacebookDb.createRecord(bookId, bookName, -1, null, 1, seriesName, authorName);
        if (-1L != recordId) {
            FacebookService.startService(context);
        }
    }

    /**
     * Same as bookDownloaded, but with action code 2.
     */
    public static void bookBegin(Context context, long bookId, String bookName, String seriesName, String authorName) {
        if (BuildOptions.isDebugBuild()) {
            Log.d(TAG, "Book started: " + bookId);
        }
        
        long recordId = FacebookDb.createRecord(bookId, bookName, -1, null, 2, seriesName, authorName);
        if (-1L != recordId) {
            FacebookService.startService(context);
        }
    }

    /**
     * Same as bookDownloaded, but with action code 3.
     */
    public static void bookFinished(Context context, long bookId, String bookName, String seriesName, String authorName) {
        if (BuildOptions.isDebugBuild()) {
            Log.d(TAG, "Book finished: " + bookId);
        }
        
        long recordId = FacebookDb.createRecord(bookId, bookName, -1, null, 3, seriesName, authorName);
        if (-1L != recordId) {
            FacebookService.startService(context);
        }
    }
    
    /**
     * Stores the chapter index and name with action code 4, and starts the service only if the
     * record was created.
     */
    public static void chapterBegin(Context context, long bookId, String bookName, int chapterIndex, String chapterName, String seriesName, String authorName) {
        if (BuildOptions.isDebugBuild()) {
            Log.d(TAG, "chapter started: " + bookId);
        }
        
        long recordId = FacebookDb.createRecord(bookId, bookName, chapterIndex, chapterName, 4, seriesName, authorName);
        if (-1L != recordId) {
            FacebookService.startService(context);
        }
    }

    /**
     * Same as chapterBegin, but with action code 5.
     */
    public static void chapterFinished(Context context, long bookId, String bookName, int chapterIndex, String chapterName, String seriesName, String authorName) {
        if (BuildOptions.isDebugBuild()) {
            Log.d(TAG, "chapter finished: " + bookId);
        }
        
        long recordId = FacebookDb.createRecord(bookId, bookName, chapterIndex, chapterName, 5, seriesName, authorName);
        if (-1L != recordId) {
            FacebookService.startService(context);
        }
    }
    
    /**
     * Sends a start intent with no extras, so onStart skips the stop_service check and goes
     * straight to processing.
     */
    public static void startService(Context context) {
        Intent serviceIntent = new Intent(context, FacebookService.class);
        context.startService(serviceIntent);
    }
    
    /**
     * Deletes the handled record (an id of -1 means there is nothing to delete) and clears the
     * post flag. It then sends a fresh start intent instead of calling processNextRecord directly,
     * so the next record goes through onStart's token and connectivity checks again. Without
     * clearing the flag, that onStart would ignore the request.
     */
    public static void scheduleProcessNextRecord(Context context, long recordId) {
        if (recordId != -1L) {
            FacebookDb.deleteRecord(recordId);
        }
        
        sFacebookPostInProgress = false;
        
        Intent serviceIntent = new Intent(context, FacebookService.class);
        context.startService(serviceIntent);
    }
    
    /**
     * Clears all three flags even when no instance is running, so the next start begins from a
     * clean state.
     */
    public static void stopFacebookService() {
        sFacebookPostInProgress           = false;
        sFacebookAuthenticationInProgress = false;
        sFacebookWaitingForConnectivity   = false;
        
        if (sInstance != null) {
            //We are in an instance
            sInstance.stopSelf();
        }
    }
    
    public static void clearFacebookAuthenticationInProgress() {
        sFacebookAuthenticationInProgress = false;
    }
    
    /**
     * Runs on a new thread in this order: SDK logout, stop the service, then clear the saved token
     * with an expiry of -1. Any exception is swallowed, so a failed logout leaves the saved token
     * in place.
     */
    public void logout() {
        Runnable runLogout = new Runnable() {
            @Override
            public void run() {
                try {
                	mFacebook.logout(FacebookService.this);

                	FacebookService.stopFacebookService();
                	
                    Preferences.setFacebookTokenAndExpires(getApplication(), null, -1L);
                } catch (Exception ignore) {
                }
            }
        };

        (new Thread(runLogout)).start();
    }
    
    /**
     * Uses the deprecated onStart callback, which is called for every start request. Intents from
     * startService carry no extras. The notification's delete intent carries stop_service=true.
     */
    @Override
    public void onStart(Intent intent, int StartId) {
        Log.d(TAG, "Received start id " + StartId + ": " + intent);
        
        //See if the caller has requested the service be stopped.
        Bundle bundle = (intent != null) ? intent.getExtras() : null;
        if (bundle != null) {
            boolean bundleStop = bundle.getBoolean("stop_service", false);
            if (bundleStop == true) {
                // A stop request is honoured only when no post is in flight; otherwise it is
                // ignored and processing carries on.
                if (sFacebookPostInProgress == false) {
                    //We are not doing a post so we can stop the service. If we are doing a post we stop after the post finishes.
                    FacebookService.stopFacebookService();
                    return;
                }
            }
        }
        
        // While a post is in progress, any further start request falls through and does nothing.
        if (sFacebookPostInProgress == false) {
            //Process any records on the list
            boolean       needsAuthenticationForPost = true;
            
            if (Preferences.isFacebookAuthenticated()) {
                //We have a saved token but it may not be valid any more. Check it.
                 mFacebook.setAccessToken(Preferences.getFacebookToken());
                 mFacebook.setAccessExpires(Preferences.getFacebookExpires());
                
                //We are authenticated for posting
                if (mFacebook.isSessionValid()) {
                    needsAuthenticationForPost           = false;
                }
            }
            else {
                //We have no token so our expiration date is invalid or maybe one was never saved. Authentication is required.
            }
            
            // The post flag must be set before updateFacebookNotification. With it set, the
            // notification becomes ongoing and non-clearable, and the CPU wake lock is taken for
            // the post.
            if (needsAuthenticationForPost == false) {
                if (BuildOptions.isDebugBuild()) {
                    Log.d(TAG, "Already authenticated");
                }
                
                //Start a post
                sFacebookPostInProgress = true;
                updateFacebookNotification("Posting book event message to the Facebook wall.");
                processNextRecord();
            }
            else if (Preferences.getFacebookEnable()) {
                //We need authentication before we can post any messages.
                if (BuildOptions.isDebugBuild()) {
                    Log.d(TAG, "Need to authenticate");
                }
                
                // When there is no connection, checkAndSetWaitingForNetworkConnectivity has
                // already switched to the waiting state and updated the notification, so nothing
                // more is done here.
                if (checkAndSetWaitingForNetworkConnectivity() == false) {
                    //Make authentication happen
                    sFacebookAuthenticationInProgress = true;
                    updateFacebookNotification("Authenticating to Facebook.");
                    
                    // A pending logout is done before login. The preference is cleared only after
                    // it succeeds, so it runs once. If it fails, the service switches to waiting
                    // and returns without launching the login activity.
                    if (Preferences.getFacebookDoLogout()) {
                        try {
                        	mFacebook.logout(FacebookService.this);
                        	
                            Preferences.setFacebookDoLogout(getApplication(), false);
                        }
                        catch (Exception ignore) { 
                            //The logout failed, so wait until we are connected and try again.
                            setWaitingForNetworkConnectivity();
                            return;
                        }
                    }

                    Intent authenticateIntent = new Intent(this, FacebookActivity.class);
                    // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a service
                    // context.
                    authenticateIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    this.startActivity(authenticateIntent);
                }
            }
            else {
                //Post integration is disabled
                FacebookService.stopFacebookService();
            }
        }
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        
        // Published first so that the static methods and processNextRecord can reach this
        // instance.
        sInstance = this;
        
        if (BuildOptions.isDebugBuild()) {
            Log.d(TAG, "created");
        }
        
        // The SDK is built with APP_ID and not getAppId(), so the test-app preference does not
        // affect the id used here.
        mFacebook = new Facebook(FacebookService.APP_ID);
        mAsyncRunner = new AsyncFacebookRunner(mFacebook);
        
        //Get the DB ready to use
        Db.openDatabase(getApplication());
        
        // Try and get the foreground non-foreground methods
        try {
            // Prefers startForeground and stopForeground. If they are not found, both handles are
            // set to null and the older setForeground path is used.
            mStartForeground = getClass().getMethod("startForeground", mStartForegroundSignature);
            mStopForeground  = getClass().getMethod("stopForeground", mStopForegroundSignature);
        } catch (NoSuchMethodException e) {
            // Running on an older platform.
            mStartForeground = mStopForeground = null;
        }
        
        // setForeground is looked up only when startForeground is missing. If neither exists, the
        // service cannot run in the foreground and onCreate throws.
        try {
            if (mStartForeground == null) {
                mSetForeground = getClass().getMethod("setForeground", mSetForegroundSignature);
            }
            else {
                mSetForeground = null;
            }
        } catch (NoSuchMethodException e) {
            throw new IllegalStateException("OS doesn't have Service.startForeground OR Service.setForeground!");
        }

        mNotificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        mNotification        = new Notification();
        mNotification.when   = System.currentTimeMillis();
        mNotification.defaults &= Notification.DEFAULT_SOUND;

        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // The partial wake lock is only created here; getCpuWakeLock acquires it only while a post
        // is in progress.
        mCpuWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Ambling BookPlayer Facebook Service");
            
        // Registered here and unregistered in onDestroy, so it lives as long as the service.
        ConnectivityBroadcastReceiver.startBroadcastReceiver(getApplication());
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        
        if (BuildOptions.isDebugBuild()) {
            Log.d(TAG, "destroy");
        }
        
        // Cleared first so that static methods stop calling into this dying instance.
        sInstance = null;
        
        //Close the DB connection
        Db.closeDatabase();
        
        //Get rid of the connectivity broadcast receiver
        ConnectivityBroadcastReceiver.stopBroadcastReceiver();

        //Get rid of anything around the foreground
        releaseCpuWakeLock();
        // Must run before the notification manager and method handles are set to null below,
        // because turnOffForeground uses them. The wake lock is released for the same reason
        // before mCpuWakeLock is dropped.
        turnOffForeground();
        
        //Toss the objects that we used to make the notification
        mNotificationManager = null;
        mNotification        = null;
        mSetForeground       = null;
        mStartForeground     = null;
        mStopForeground      = null;
        mCpuWakeLock         = null;
        
        // Resets the shared flags so that a later onCreate and onStart see an idle state.
        sFacebookPostInProgress           = false;
        sFacebookAuthenticationInProgress = false;
        sFacebookWaitingForConnectivity   = false;
    }
    
    /**
     * Returns true and switches to the waiting state when there is no active connection. Otherwise
     * it returns false and leaves all flags as they are, so it never clears an earlier waiting
     * state itself.
     */
    public static boolean checkAndSetWaitingForNetworkConnectivity() {
        boolean isWaitingForConnectivity = false;
        
        if (Preferences.hasActiveNetworkConnection() == false) {
            isWaitingForConnectivity = true;
            
            setWaitingForNetworkConnectivity();
        }
        
        return isWaitingForConnectivity;
    }
    
    public static boolean getIsWaitingForNetworkConnectivity() {
        return sFacebookWaitingForConnectivity;
    }
    
    /**
     * Called from onStart after the post flag is set. It takes the next queued record, builds a
     * wall message from it and posts it asynchronously. Records it cannot use are deleted through
     * scheduleProcessNextRecord, and the service stops when the queue is empty.
     */
    private void processNextRecord() {
        if (sInstance != null) {
            if (Preferences.getFacebookEnable()) {
                //See if there is anything to process
                if (checkAndSetWaitingForNetworkConnectivity() == false) {
                    FacebookDbRecord facebookRecord;
                    
                    facebookRecord = FacebookDb.getNextRecord();
                    
                    if (facebookRecord != null) {
                        // Records with a null or empty book name are deleted and skipped through
                        // the else branches below.
                        if (facebookRecord.mBookName != null) {
                            if (facebookRecord.mBookName.equals("") == false) {
                                if (BuildOptions.isDebugBuild()) {
                                    Log.d(TAG, "Facebook post: " +  facebookRecord.mBookName);
                                }
                
                                String bookDescription;
                                // With linking on and an author present, the description reads,
                                // for example, "Title by Author"; otherwise it is just the book
                                // name.
                                if (facebookRecord.mCreateLink) {
                                    bookDescription = facebookRecord.mBookName;
                                    
                                    if (facebookRecord.mAuthorName != null) {
                                        bookDescription = bookDescription + " by " + facebookRecord.mAuthorName;
                                    }
                                }
                                else {
                                    bookDescription = facebookRecord.mBookName;
                                }
                                
                                String message;
                                // Each known action picks its wall message and records a matching
                                // analytics event with no parameters.
                                switch(facebookRecord.mAction) {
                                case FacebookDb.ACTION_BOOK_DOWNLOAD:
                                    //Book downloaded
                                    message = "Downloaded the audio book " + bookDescription;
                                    FlurryAgent.onEvent("Facebook Book Download", null);
                                    break;
                        
                                case FacebookDb.ACTION_BOOK_START:
                                    //Book started
                                    message = "Started listening to the audio book " + bookDescription;
                                    FlurryAgent.onEvent("Facebook Book Start", null);
                                    break;
                            
                                case FacebookDb.ACTION_BOOK_FINISH:
                                    //Book finished
                                    message = "Finished listening to the audio book " + bookDescription;
                                    FlurryAgent.onEvent("Facebook Book Finish", null);
                                    break;
                    
                                case FacebookDb.ACTION_CHAPTER_START:
                                    //Chapter started
                                    message = "Started listening to the audio book " + bookDescription + " - " + facebookRecord.mChapterName;
                                    FlurryAgent.onEvent("Facebook Chapter Start", null);
                                    break;
                        
                                case FacebookDb.ACTION_CHAPTER_FINISH:
                                    //Chapter finished
                                    message = "Finished listening to the audio book " + bookDescription + " - " + facebookRecord.mChapterName;
                                    FlurryAgent.onEvent("Facebook Chapter Finish", null);
                                    break;
                
                                // An unknown action code is deleted and skipped, and the code is
                                // included in the analytics event name.
                                default:
                                    //Unknown action, skip this record
                                    FacebookService.scheduleProcessNextRecord(FacebookService.this, facebookRecord.mRecordId);
                                    FlurryAgent.onEvent("Facebook Unknown Action " + facebookRecord.mAction, null);
                                    return;
                                }

                                Bundle params = new Bundle();
                                
                                // A link is attached only when the record has a description URL
                                // and linking is enabled for it.
                                if ((facebookRecord.mBookDescriptionUrl != null) && (facebookRecord.mCreateLink)) {
                                    params.putString("link", facebookRecord.mBookDescriptionUrl);
                                }
                                
                                params.putString("message", message);
                                // The app id is sent as the bytes of APP_ID in the platform's
                                // default charset.
                                params.putByteArray("app_id", APP_ID.getBytes());
                                // The request runs asynchronously, and the listener is given the
                                // record id. The post flag stays true after this returns, so start
                                // requests are ignored until something clears it, such as
                                // scheduleProcessNextRecord or stopFacebookService.
                                mAsyncRunner.request("feed", params, "POST", new FacebookRequestListener(getApplication(), facebookRecord.mRecordId));
                            }
                            else {
                                //No book, we didn't record the event. Schedule another one and stop this one.
                                FacebookService.scheduleProcessNextRecord(FacebookService.this, facebookRecord.mRecordId);
                            }
                        }
                        else {
                            //No book, we didn't record the event. Schedule another one and stop this one.
                            FacebookService.scheduleProcessNextRecord(FacebookService.this, facebookRecord.mRecordId);
                        }
                    }
                    else {
                        //facebookRecord is null
                        Log.d(TAG, "No more records");
                        // The queue is empty, so the service stops, and onDestroy removes the
                        // notification and wake lock.
                        FacebookService.stopFacebookService();
                    }
                }
                else {
                    //We are waiting -- Don't do anything
                }
            }
            else {
                //Integration was just turned off
                FacebookDb.deleteAllRecords();
                FacebookService.stopFacebookService();
            }
        }
        else {
            //We are not in an instance
        }
    }

    private void getCpuWakeLock() {
        try {
            if (!mHoldingCpuWakeLock) {
                if (BuildOptions.isDebugBuild()) {
                    Log.i(TAG, "getCpuWakeLock");
                }
        
                // Each wake lock hold is paired with an analytics session, which
                // releaseCpuWakeLock ends.
                mHoldingCpuWakeLock = true;
                mCpuWakeLock.acquire();
                FlurryAgent.onStartSession(this, BuildOptions.getFlurryApiKey());  
            }
        }
        catch (Exception exception) {
            //On Android 1.5 this fails as a permission problem
            if (Utility.isAndroid_1_5()) {
                // On Android 1.5 a failure here is reported as a permission problem; on other
                // versions it is passed to Trap.
                PermissionProblem.display(this);
            }
            else {
                Trap.display(1000, exception);
            }
        }
    }
    
    private void releaseCpuWakeLock() {
        try {
            if (mHoldingCpuWakeLock) {
                if (BuildOptions.isDebugBuild()) {
                    Log.i(TAG, "releaseCpuWakeLock");
                }
                
                // The flag is cleared before release so that a second call does not release again.
                mHoldingCpuWakeLock = false;
                mCpuWakeLock.release();
                FlurryAgent.onEndSession(this);  
            }
        }
        catch (Exception exception) {
            Trap.display(1001, exception);
        }
    }
    
    /**
     * Rebuilds and reposts the foreground notification from the current flags. If authentication
     * is in progress, a tap opens FacebookActivity; otherwise it opens InformationActivity with
     * text that depends on the post flag. The post flag also decides whether the notification is
     * sticky and whether the CPU wake lock is held.
     */
    private void updateFacebookNotification(String description) {
        try {
            PendingIntent contentIntent;
            
            if (BuildOptions.isDebugBuild()) {
                Log.d(TAG, "updateFacebookNotification auth=" + sFacebookAuthenticationInProgress + " post=" + sFacebookPostInProgress + " wait=" + sFacebookWaitingForConnectivity);
            }

            if (sFacebookAuthenticationInProgress) {
                Intent intent = new Intent(this, FacebookActivity.class);

                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                contentIntent = PendingIntent.getActivity(this, 1, intent, 0);
            }
            else {                
                Intent intent = new Intent(this, InformationActivity.class);

                intent.putExtra("info_title", "Facebook Integration");
                intent.putExtra("info_message_1", (sFacebookPostInProgress) ? "Posting message to Facebook wall." : "Waiting for Internet connectivity in order to post most recent Facebook message");
            
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                // FLAG_UPDATE_CURRENT replaces the extras of an existing pending intent, so the
                // information text follows the current state.
                contentIntent = PendingIntent.getActivity(this, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            }
            
            // Dismissing the notification sends stop_service=true to this service. onStart honours
            // it only when no post is in progress.
            Intent deleteIntent            = new Intent(this, FacebookService.class);
            deleteIntent.putExtra("stop_service", true);
            PendingIntent deleteIntentInfo = PendingIntent.getService(this, 1, deleteIntent, 0);
              
            mNotification.icon         = R.drawable.status_facebook_color;
            mNotification.setLatestEventInfo(this, "Ambling Books Facebook Integration", description, contentIntent);
            mNotification.deleteIntent = deleteIntentInfo;
            
            // A notification that is not ongoing can be dismissed by the user, which sends the
            // delete intent above and stops the service.
            if (sFacebookPostInProgress == false) {
                //Get rid of the sticky flags
                mNotification.flags &= ~(Notification.FLAG_NO_CLEAR  | Notification.FLAG_ONGOING_EVENT);
            }
            else {
                //Keep it in the notification area while posting.
                mNotification.flags |= Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR | Notification.FLAG_FOREGROUND_SERVICE;
            }
            
            //Make a foreground service. This protects the service from being killed (not totally, see
            //android service documentation) when we are in the background-idle state. At minimum we
            //get the notification icon in the title bar and the scrolling ticker text when it first
            //starts.
            turnOnForeground();
            
            // The wake lock follows the post flag. For example, on entering the waiting state the
            // post flag is false, so the lock is released.
            if (sFacebookPostInProgress) {
                //Keep the CPU running while posting
                getCpuWakeLock();
            }
            else {
                //Not posting, let the CPU sleep
                releaseCpuWakeLock();
            }
        }
        catch (Exception exception) {
            Trap.display(1010, exception);
        }
    }

    /**
     * This is a wrapper around the new startForeground method, using the older
     * APIs if it is not available.
     */
    private void turnOnForeground() {
        try {
            // startForeground reposts the notification on every call. On the fallback path,
            // setForeground(true) is invoked only the first time, and notify refreshes the
            // notification each time.
            if (mStartForeground != null) {
                mStartForeground.invoke(this, FACEBOOK_NOTIFICATION_ID, mNotification);
            }
            else {
                // Fall back on the old API.
                if (mNotificationIsActive == false) {
                    mSetForeground.invoke(this, true);
                }
    
                mNotificationManager.notify(FACEBOOK_NOTIFICATION_ID, mNotification);
            } 
            
            mNotificationIsActive = true;
        }
        catch (Exception exception) {
            Trap.display(1011, exception);
        }
    }
    
    /**
     * This is a wrapper around the new stopForeground method, using the older
     * APIs if it is not available.
     */
    private void turnOffForeground() {
        try {
            // Does nothing unless turnOnForeground succeeded earlier, so extra calls, such as the
            // one from onDestroy, are harmless.
            if (mNotificationIsActive == true) {
                if (mStopForeground != null) {
                    // Passing true also removes the notification.
                    mStopForeground.invoke(this, true);
                }
                else {
                    // Fall back on the old API.  Note to cancel BEFORE changing the
                    // foreground state, since we could be killed at that point.
                    mNotificationManager.cancel(FACEBOOK_NOTIFICATION_ID);
                    mSetForeground.invoke(this, false);
                }
                
                mNotificationIsActive = false;
            }
        }
        catch (Exception exception) {
            Trap.display(1012, exception);
        }
    }
    
    /**
     * Clears the authentication and post flags and sets only the waiting flag. Because the post
     * flag is now false, the notification update makes the notification dismissible and releases
     * the wake lock. The notification is updated only if the service instance exists.
     */
    private static void setWaitingForNetworkConnectivity() {
        sFacebookAuthenticationInProgress = false;
        sFacebookPostInProgress           = false;
        sFacebookWaitingForConnectivity   = true;
        
        if (sInstance != null) {
            sInstance.updateFacebookNotification("Waiting for network connectivity to post a message to the Facebook wall.");
        }
    }
}
