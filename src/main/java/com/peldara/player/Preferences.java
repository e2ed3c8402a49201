package com.peldara.player;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.text.format.Time;
import android.util.Log;
import android.widget.Toast;

import com.peldara.bookplayerpro.R;
import com.flurry.android.FlurryAgent;

/**
 * Settings screen plus a static cache of all app settings. The static fields are loaded by
 * refreshSettings and read through the static getters. Setters write to the default
 * SharedPreferences first and then to the field.
 */
public class Preferences extends PreferenceActivity {
    
    private static final String TAG = "Preferences";

    // Keys used to manage preferences
    private static final String SKIN_SELECTION = "skin_selection";
    private static final String SKIN_ORIENTATION = "skin_orientation_selection";
    private static final String FACEBOOK_TOKEN = "facebook_token";
    private static final String FACEBOOK_EXPIRES = "facebook_expires";
    private static final String FACEBOOK_INTEGRATION_PROMPT_DISPLAYED = "facebook_integration_prompt_displayed";
    private static final String FACEBOOK_ENABLE = "facebook_enable";
    private static final String FACEBOOK_DO_LOGOUT = "facebook_do_logout";
    private static final String FACEBOOK_POST_BOOK_DOWNLOAD = "facebook_post_book_download";
    private static final String FACEBOOK_POST_BOOK_BEGIN = "facebook_post_book_begin";
    private static final String FACEBOOK_POST_BOOK_FINISH = "facebook_post_book_finish";
    private static final String FACEBOOK_POST_CHAPTER_BEGIN = "facebook_post_chapter_begin";
    private static final String FACEBOOK_POST_CHAPTER_FINISH = "facebook_post_chapter_finish";
    private static final String START_NEW_BOOK_DOWNLOAD = "start_new_book_download";
    private static final String RESUME_FILE_DOWNLOADS = "resume_file_downloads";
    private static final String DOWNLOAD_ONLY_OVER_WIFI = "download_only_over_wifi";
    private static final String CREATE_NOMEDIA_FILES = "create_nomedia_files";
    private static final String BROWSE_ALL_DIRECTORIES = "browse_all_directories";
    private static final String RENAME_M4B_FILES = "rename_m4b_files";
    /**
     * These four strings are stored values of CHAPTER_NAME_ENTRY_PREFERENCE, not keys of their
     * own.
     */
    private static final String PROMPT_FOR_CHAPTER_NAMES = "prompt_for_chapter_names";
    private static final String AUTO_NUMBER_CHAPTERS = "auto_number_chapters";
    private static final String AUTO_NUMBER_CHAPTERS_WITH_FILE_NAME = "auto_number_chapters_with_file_name";
    private static final String AUTO_NUMBER_CHAPTERS_WITH_ID3_TAG_NAME = "auto_number_chapters_with_id3_tag_name";
    private static final String CHAPTER_NAME_ENTRY_PREFERENCE = "chapter_name_entry_preference";
    private static final String MEDIA_BUTTON_FORWARD_SKIP_TIME = "media_button_forward_skip_time";
    private static final String MEDIA_BUTTON_BACKWARD_SKIP_TIME = "media_button_backward_skip_time";
    private static final String MEDIA_BUTTON_SKIP_FREQUENCY = "media_button_skip_frequency";
    private static final String MEDIA_BUTTON_FORWARD_JUMPS_BACKWARD = "media_button_forward_jumps_backward";
    private static final String MAXIMUM_PLAY_HISTORY_BOOKMARKS = "maximum_play_history_bookmarks";
    private static final String MANUAL_BOOKMARK_CHIME_ENABLED = "manual_bookmark_chime_enabled";
    /**
     * Stored under "label_manual_bookmarks"; a true value means manual bookmarks are labelled.
     */
    private static final String UNLABELLED_MANUAL_BOOKMARK = "label_manual_bookmarks";
    private static final String HEADSET_BUTTON_BOOKMARK = "headset_button_bookmark";
    private static final String SORT_MANUAL_BOOKMARKS_BY_POSITION = "sort_manual_bookmarks_by_position";
    private static final String BACKUP_ON_PLAY_RESUME = "backup_on_play_resume";
    private static final String PAUSE_ON_HEADSET_UNPLUG = "pause_on_headset_unplug";
    private static final String PLAY_ON_HEADSET_CONNECT = "play_on_headset_connect";
    private static final String PAUSE_ON_POWER_DISCONNECTED = "pause_on_power_disconnected";
    private static final String PLAY_ON_POWER_CONNECTED = "play_on_power_connected";
    private static final String PLAY_NEXT_IN_SERIES = "play_next_in_series";
    private static final String MOVE_BETWEEN_BOOKS_IN_SERIES = "move_between_books_in_series";
    private static final String DISPLAY_FULL_BOOK_NAME = "display_full_book_name";
    private static final String EXIT_ON_PAUSE = "exit_on_pause";
    private static final String DPAD_BUTTONS_JUMP = "dpad_buttons_jump";
    private static final String FORWARD_SHORT_JUMP_TIME = "forward_short_jump_time";
    private static final String BACKWARD_SHORT_JUMP_TIME = "backward_short_jump_time";
    private static final String FORWARD_LONG_JUMP_TIME = "forward_long_jump_time";
    private static final String BACKWARD_LONG_JUMP_TIME = "backward_long_jump_time";
    private static final String RESUME_AFTER_PHONE_CALL = "resume_after_phone_call";
    private static final String PAUSE_SHUTS_OFF_SLEEP_TIMER = "pause_shuts_off_sleep_timer";
    private static final String SHAKE_SENSOR_TYPE = "shake_sensor_type";
    private static final String SLEEP_TIMER_CHIME_ENABLED = "sleep_timer_chime_enabled";
    private static final String SLEEP_TIMER_TICK_ENABLED = "sleep_timer_tick_enabled";
    private static final String RESET_SHOW_TIPS = "reset_show_tips";
    private static final String DISABLE_PRO_MESSAGES = "disable_pro_messages";
    private static final String PLAYING_BOOK_ID_PREFERENCE = "playing_book_id";
    private static final String LIBRARY_SORT_PREFERENCE = "library_sort_preference";
    private static final String DISPLAY_LIBRARY_BY_SERIES = "display_library_by_series";
    private static final String LAST_ADD_AUDIO_FILES_PATH = "last_add_audio_files_path";
    private static final String LAST_ADD_AUDIO_FILES_POSITION = "last_add_audio_files_position";
    private static final String USER_NAME = "user_name";
    private static final String OAUTH_TOKEN = "oauth_token";
    private static final String OAUTH_TOKEN_SECRET = "oauth_token_secret";
    private static final String LAST_SEARCH_STRING = "last_search_string";
    private static final String LAST_SEARCH_TYPE = "last_search_type";
    private static final String SHOW_LIBRARY_TIP_1 = "show_library_tip_1";
    private static final String SHOW_PLAYER_TIP_1 = "show_player_tip_1";
    private static final String SHOW_ADD_LOCAL_FILES_TIP_1 = "show_add_local_files_tip_1";
    private static final String SHOW_ADD_INTERNET_FILES_TIP_1 = "show_add_internet_files_tip_1";
    private static final String SHOW_SD_CARD_LITE_EDITION_TRIAL_TIP_1 = "show_sd_card_lite_edition_trial_tip_1";
    private static final String SHOW_RATE_US_DIALOG = "show_rate_us_dialog";
    /**
     * The key says date, but it holds a full RFC 3339 time string.
     */
    private static final String LAST_RATE_US_DISPLAY_TIME = "last_rate_us_display_date";
    private static final String LIBRARY_VIEW_COUNT = "library_view_count";
    private static final String FACEBOOK_USE_TEST_APP = "facebook_use_test_app";
    /**
     * Category keys are used only to find and remove entries in onCreate.
     */
    private static final String DEBUG_SETTINGS_CATEGORY = "debug_settings";
    private static final String OTHER_SETTINGS_CATEGORY = "other_settings";
    private static final String DEBUG_TRACE_ENABLED = "debug_trace_enabled";
    private static final String MANUAL_BOOKMARKING_CATEGORY = "manual_bookmark_settings";
    private static final String START_AT_BOOK_LIST = "start_at_book_list";
    private static final String DISABLE_LOCAL_CACHE = "disable_local_cache";
    private static final String STARTING_MENU_PREFERENCE = "starting_menu_preference";
    /**
     * These four strings are stored values of STARTING_MENU_PREFERENCE, not keys.
     */
    private static final String USE_DEFAULT_HOST_NAME = "use_ambling_books";
    private static final String USE_CUSTOM_HOST_NAME = "use_custom_site";
    private static final String USE_STAGE_SITE = "use_stage_ambling_books_site";
    private static final String USE_TEST_SITE = "use_test_ambling_books_site";
    private static final String CUSTOM_WEB_SITE_HOST_NAME = "custom_host_name";
    private static final String PLAY_HISTORY_SETTINGS_CATEGORY = "play_history_settings";
    private static final String SLEEP_TIMER_SETTINGS_CATEGORY = "sleep_timer_settings";
    private static final String PLAY_SETTINGS_CATEGORY = "play_settings";

    /**
     * Guards initializeSettings, so defaults and the network state are applied once per process.
     */
    private static boolean sPreferencesAreInitialized = false;
    
    // Default and additional settings not yet reflected in the preferences settings
    private static boolean sHasActiveNetworkConnection = false;
    private static boolean sHasActiveWiFiConnection = false;
    
    // Default and current settings 
    private static int sSkinSelection = 1;
    /**
     * Holds an ActivityInfo orientation constant, not the stored list value.
     */
    private static int sSkinOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
    private static boolean sFacebookEnable = false;
    private static boolean sFacebookPostBookDownload = false;
    private static boolean sFacebookPostBookBegin = true;
    private static boolean sFacebookPostBookFinish = true;
    private static boolean sFacebookPostChapterBegin = false;
    private static boolean sFacebookPostChapterFinish = false;
    private static boolean sStartNewBookDownload = true;
    private static boolean sResumeFileDownloads = true;
    private static boolean sDownloadOnlyOverWiFi = false;
    private static boolean sAddAbExtension = false;
    private static boolean sCreateNoMediaFiles = true;
    private static boolean sBrowseAllDirectories = false;
    private static boolean sRenameM4bFiles = false;
    private static int sChapterNameFillMode = Preferences.FILL_MODE_MANUAL;
    private static int sBluetoothMediaButtonForwardSkipTime = 15000;
    private static int sBluetoothMediaButtonBackwardSkipTime = 15000;
    private static int sBluetoothMediaButtonSkipFrequency = 800;
    private static boolean sMediaButtonForwardJumpsBackward = false;
    private static int sMaximumPlayHistoryBookmarks = 100;
    private static boolean sLabelManualBookmarks = true;
    private static boolean sHeadsetButtonBookmark = false;
    private static boolean sSortManualBookmarksByPosition = true;
    private static boolean sManualBookmarkChimeEnabled = true;
    private static boolean sBackupOnPlayResume = true;
    private static boolean sPauseOnHeadsetUnplug = true;
    private static boolean sPlayOnHeadsetConnect = true;
    private static boolean sPauseOnPowerDisconnected = false;
    private static boolean sPlayOnPowerConnected = false;
    private static boolean sPlayNextInSeries = true;
    private static boolean sMoveBetweenBooksInSeries = true;
    private static boolean sDisplayFullBookName = true;
    private static boolean sExitOnPause = false;
    private static boolean sDpadButtonsJump = true;
    private static int sForwardShortJumpTime = 15000;
    private static int sBackwardShortJumpTime = 15000;
    private static int sForwardLongJumpTime = 60000;
    private static int sBackwardLongJumpTime = 60000;
    private static int sResumeAfterPhoneCallTime = 5000;
    private static boolean sPauseShutsOffSleepTimer = true;
    private static int sShakeSensorTypeSelection = 1;
    private static boolean sUseAccelerometerSensor = true;
    private static boolean sUseOrientationSensor = true;
    private static boolean sSleepTimerChimeEnabled = true;
    private static boolean sSleepTimerTickEnabled = true;
    private static boolean sResetShowTips = false;
    private static boolean sDisableProMessages = false;

    // Additional settings not in the preferences framework
    private static long sPlayingBookId = -1;
    private static int sLibrarySortPreference = Preferences.LIBRARY_SORT_BY_TITLE;
    private static boolean sDisplayLibraryBySeries = true;
    private static String sLastAddAudioFilesPath = null;
    private static int sLastAddAudioFilesPosition = 0;
    private static String sUserName = null;
    private static String sOAuthToken = null;
    private static String sOAuthTokenSecret = null;
    private static String sLastSearchString = null;
    private static int sLastSearchType = 0;
    private static boolean sShowLibraryTip = true;
    private static boolean sShowPlayerTip = true;
    private static boolean sShowAddLocalFilesTip = true;
    private static boolean sShowAddInternetFilesTip = true;
    private static boolean sShowSdCardLiteEditionTrialTip = true;
    private static boolean sShowRateUsDialog = true;
    /**
     * One shared Time object, changed in place by both parse and setToNow.
     */
    private static Time sLastRateUsDisplayTime = new Time();
    private static int sLibraryViewCount = 0;
    private static String sFacebookToken = null;
    /**
     * -1 means no Facebook expiry is stored.
     */
    private static long sFacebookExpires = -1;
    private static boolean sFacebookIntegrationPromptDisplayed = false;
    private static boolean sDoFacebookLogout = false;
    private static boolean sStartAtBookList = false;
    private static boolean sDisableLocalCache = false;
    private static int sStartingMenuMode = Preferences.DEFAULT_WEB_SITE;
    private static String sCustomWebSiteHostName = null;
    private static boolean sFacebookUseTestApp = false;
    
    // Chapter name entry fill modes
    public static final int FILL_MODE_MANUAL = 1;
    public static final int FILL_MODE_AUTO_BLANK_TITLE = 2;
    public static final int FILL_MODE_AUTO_FILE_NAME = 3;
    public static final int FILL_MODE_AUTO_ID3_TAG = 4;
    
    // Facebook posting modes
    public static final int FACEBOOK_POST_NONE = 0;
    public static final int FACEBOOK_POST_BOOK = 1;
    public static final int FACEBOOK_POST_CHAPTER = 2;
    
    // Access mode for the normal default ambling books site
    public static final int DEFAULT_WEB_SITE = 1;
    
    // Access mode for the staging ambling books site
    public static final int STAGE_WEB_SITE = 2;
    
    // Access mode for the test ambling books site
    public static final int TEST_WEB_SITE = 3;
    
    // Access mode for a custom web site host name
    public static final int CUSTOM_WEB_SITE = 4;
    
    // Library sort preference
    public static final int LIBRARY_SORT_BY_LAST_PLAYED = 1;
    public static final int LIBRARY_SORT_BY_TITLE = 2;
    public static final int LIBRARY_SORT_BY_NEWEST = 3;
    
    // Minimum number of library views before showing the rate us dialog
    private final static int RATE_US_DIALOG_MINIMUM_LIBRARY_VIEW_COUNT = 20;
    
    // Minimum frequency interval to display the rate us dialog after it was last displayed (5 days)
    private final static int RATE_US_DIALOG_REMINDER_FREQUENCY = 5 * 24 * 60 * 60 * 1000;  // 5 days
      
    // Minimum interval between tracking playback events to avoid frequent updates for short listening periods
    // (set to 30 seconds - i.e., minimum playback time interval for an event to be tracked)
    private final static long FACEBOOK_LOG_MIN_LISTEN_INTERVAL_MS = 30000;
    
    // Minimum repeat interval for tracking chapter completion (i.e., double tap can record end and start chapter complete actions)
    // - set to 2 weeks
    private final static long FACEBOOK_LOG_CHAPTER_MIN_REPEAT_INTERVAL_MS = 1209600000;
    
    // Minimum repeat interval for tracking book completion (i.e., double tap can record end and start book complete actions)
    // - set to 30 days
    private final static long FACEBOOK_LOG_BOOK_MIN_REPEAT_INTERVAL_MS = 2592000000L;
          
    // Minimum repeat interval for posting listening book links
    // ---- set to 20 days
    private final static long FACEBOOK_LOG_BOOK_LINK_MIN_REPEAT_INTERVAL_MS = 1728000000;
    
    /**
     * The flag is set only after all three steps succeed. If any step throws, the next call
     * retries the whole sequence. setDefaultValues with readAgain false writes the XML defaults
     * only when they have not been applied before, so values the user has chosen are kept. The
     * network state is read before refreshSettings so that its resume checks see the current
     * connection.
     */
    public static void initializeSettings(Application context) {
        try {
            if (!sPreferencesAreInitialized) {
                PreferenceManager.setDefaultValues(context, R.xml.preferences, false);
                updateNetworkConnectionState(context);
                refreshSettings(context);
                sPreferencesAreInitialized = true;
            }
        }
        catch (Exception e) {
            Trap.display(260, e);
        }
    }
    
    public static boolean backupOnPlayResume() {
        return sBackupOnPlayResume;
    }

    public static boolean pauseOnHeadsetUnplug(){
        return sPauseOnHeadsetUnplug;
    }
    
    public static boolean playOnHeadsetConnect() {
        return sPlayOnHeadsetConnect;
    }
    
    public static boolean playOnPowerConnected() {
        return sPlayOnPowerConnected;
    }
    
    public static boolean pauseOnPowerDisconnected() {
        return sPauseOnPowerDisconnected;
    }
    
    public static boolean playNextInSeries() {
        return sPlayNextInSeries;
    }
    
    /**
     * Non-pro editions always return false, even if a value was stored earlier.
     */
    public static boolean moveBetweenBooksInSeries() {
        // Can only move between books in a series in the pro builds of the app
        if (BuildOptions.isProEdition()) {
            return sMoveBetweenBooksInSeries;
        }
        else {
            return false;
        }
    }

    public static boolean displayFullBookName() {
        return sDisplayFullBookName;
    }
    
    public static boolean exitOnPause() {
        return sExitOnPause;
    }
    
    public static boolean dpadButtonsJump() {
        return sDpadButtonsJump;
    }
    
    public static int getForwardShortJumpTime() {
        return sForwardShortJumpTime;
    }
    
    public static int getBackwardShortJumpTime() {
        return sBackwardShortJumpTime;
    }
    
    public static int getForwardLongJumpTime() {
        return sForwardLongJumpTime;
    }
    
    public static int getBackwardLongJumpTime() {
        return sBackwardLongJumpTime;
    }
    
    public static boolean resumeFileDownloads() {
        return sResumeFileDownloads;
    }
 
    public static void startNewBookDownload(Application context, long bookId, boolean isManualDownload, boolean reloadBook) {
        try {
            // A manual download ignores the "start new book download" setting.
            if (sStartNewBookDownload || isManualDownload) {
                // The download is scheduled even without Wi-Fi. The toast only tells the user
                // about the wait.
                if (sDownloadOnlyOverWiFi && !sHasActiveWiFiConnection) {
                    // Inform the user that the download will only start after the Wi-Fi network connection is established
                    Toast.makeText(context, "Audio file download is queued to start after Wi-Fi network connection is established", Toast.LENGTH_LONG).show();
                }
                // The reloadBook value travels to the service as the "reload_book" extra.
                scheduleBookDownload(context, bookId, reloadBook);
            }        
        }
        catch (Exception e) {
            Trap.display(262, e);
        }
    }

    /**
     * Only a change in either flag has an effect. Repeated notifications of the same state do
     * nothing, and the resume checks run only on a real change.
     */
    public static void setNetworkConnectionState(Application context, boolean hasActiveNetworkConnection, boolean hasActiveWiFiConnection) {
        try {
            // If the state of either the network connection type has changed, process the state change     
            if ((sHasActiveNetworkConnection != hasActiveNetworkConnection) || (sHasActiveWiFiConnection != hasActiveWiFiConnection)) {
                sHasActiveNetworkConnection = hasActiveNetworkConnection;
                sHasActiveWiFiConnection = hasActiveWiFiConnection;
                // Force attempting to resume downloads if a recent network connection change has been detected
                checkResumeDownloadService(context);
                checkResumeFacebookService(context);
            }
        }
        catch (Exception e) {
            Trap.display(263, e);
        }
    }

    public static boolean hasActiveNetworkConnection() {
        return sHasActiveNetworkConnection;
    }
    
    public static boolean hasActiveWiFiConnection() {
        return sHasActiveWiFiConnection;
    }
    
    public static boolean downloadOnlyOverWiFi() {
        return sDownloadOnlyOverWiFi;
    }
   
    /**
     * In Wi-Fi-only mode a mobile connection does not count. Otherwise any connected network does.
     */
    public static boolean continueDownloading() {
        if (!sDownloadOnlyOverWiFi) {
            return sHasActiveNetworkConnection;
        }
        else {
            return sHasActiveWiFiConnection;
        }
    }     
    
    public static int getSkinSelection() {
        return sSkinSelection;
    }
    
    public static int getSkinOrientation() {
        return sSkinOrientation;
    }
    
    public static int getBluetoothMediaButtonForwardSkipTime() {
        return sBluetoothMediaButtonForwardSkipTime;
    }
    
    public static int getBluetoothMediaButtonBackwardSkipTime() {
        return sBluetoothMediaButtonBackwardSkipTime;
    }

    public static int getBluetoothMediaButtonSkipFrequency() {
        return sBluetoothMediaButtonSkipFrequency;
    }
    
    public static boolean getBluetoothMediaButtonForwardJumpsBackward() {
        return sMediaButtonForwardJumpsBackward;
    }
    
    public static int getMaximumPlayHistoryBookmarks() {
        return sMaximumPlayHistoryBookmarks;
    }
    
    public static boolean labelManualBookmarks() {
        return sLabelManualBookmarks;
    }
    
    public static boolean headsetButtonBookmark() {
        return sHeadsetButtonBookmark;
    }
    
    public static boolean sortManualBookmarksByPosition() {
        return sSortManualBookmarksByPosition;
    }
    
    public static boolean getManualBookmarkChimeEnabled() {
        return sManualBookmarkChimeEnabled;
    }
    
    public static int getResumeAfterPhoneCallTime() {
        return sResumeAfterPhoneCallTime;
    }

    public static boolean pauseShutsOffSleepTimer() {
        return sPauseShutsOffSleepTimer;
    }

    public static boolean useAccelerometerSensor() {
        return sUseAccelerometerSensor;
    }
    
    public static boolean useOrientationSensor() {
        return sUseOrientationSensor;
    }
    
    public static boolean getSleepTimerChimeEnabled() {
        return sSleepTimerChimeEnabled;
    }

    public static boolean getSleepTimerTickEnabled() {
        return sSleepTimerTickEnabled;
    }
    
    public static boolean displayLibraryBySeries() {
        return sDisplayLibraryBySeries;
    }
    
    /**
     * The value is committed before the field is updated. If commit throws, the in-memory value
     * keeps its old setting.
     */
    public static void setDisplayLibraryBySeries(final Application context, boolean displayLibraryBySeries) {
        try {
            // Get the default shared preference context
            final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            final SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean(DISPLAY_LIBRARY_BY_SERIES, displayLibraryBySeries);
            editor.commit();
            sDisplayLibraryBySeries = displayLibraryBySeries;
        }
        catch (Exception e) {
            Trap.display(264, e);
        }
    }
    
    /**
     * Only debug builds honour the stored site choice. Every other build always uses the default
     * site.
     */
    public static int startingMenuMode() {
        if (BuildOptions.isDebugBuild()) {
            return sStartingMenuMode;
        }
        else {
            return DEFAULT_WEB_SITE;
        }
    }
    
    public static String getCustomWebSiteHostName() {
        return sCustomWebSiteHostName;
    }
    
    public static boolean remoteDebugEnabled() {
        // Remote debugging capability is enabled in all builds including release
        return true;
    }
    
    public static boolean continueLoadingFilesAfterAnError() {
        // Control continuing with loading remaining files if an error occurs
        return true;
    }
    
    public static boolean renameAudioFilesToHaveAudiobookExtension() {
        return sAddAbExtension;
    }

    public static boolean createNoMediaFile() {
        return sCreateNoMediaFiles;
    }
    
    public static boolean browseAllDirectories() {
        return sBrowseAllDirectories;
    }        

    public static boolean renameM4bFiles() {
        return sRenameM4bFiles;
    }
    
    public static void setRenameM4bFiles(final Application context, boolean renameM4bFiles) {
        try {
            // Get the default shared preference context
            final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            final SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean(RENAME_M4B_FILES, renameM4bFiles);
            editor.commit();
            sRenameM4bFiles = renameM4bFiles;
        }
        catch (Exception e) {
            Trap.display(1044, e);
        }
    }     
    
    public static int defaultChapterNameFillMode() {
        return sChapterNameFillMode;
    }
    

    /**
     * The reset flag is stored as false in the same commit that restores the tips, so the reset
     * happens once.
     */
    public static void resetShowTips(final Application context) {
        try {
            // Get the default shared preference context
            final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            final SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean(SHOW_LIBRARY_TIP_1, true);
            editor.putBoolean(SHOW_PLAYER_TIP_1, true);
            editor.putBoolean(SHOW_ADD_LOCAL_FILES_TIP_1, true);
            editor.putBoolean(SHOW_ADD_INTERNET_FILES_TIP_1, true);
            editor.putBoolean(SHOW_SD_CARD_LITE_EDITION_TRIAL_TIP_1, true);
            editor.putBoolean(RESET_SHOW_TIPS, false);
            editor.commit();
            sShowLibraryTip = true;
            sShowPlayerTip = true;
            sShowAddLocalFilesTip = true;
            sShowAddInternetFilesTip = true;
            sShowSdCardLiteEditionTrialTip = true;
            sResetShowTips = false;
        }
        catch (Exception e) {
            Trap.display(1038, e);
        }
    } 

    public static boolean showLibraryTip() {
        return sShowLibraryTip;
    }
    
    public static void setShowLibraryTip(final Application context, boolean showTip) {
        try {
            // Get the default shared preference context
            final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            final SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean(SHOW_LIBRARY_TIP_1, showTip);
            editor.commit();
            sShowLibraryTip = showTip;
        }
        catch (Exception e) {
            Trap.display(1038, e);
        }
    }

    public static boolean showPlayerTip() {
        return sShowPlayerTip;
    }
    
    public static void setShowPlayerTip(final Application context, boolean showTip) {
        try {
            // Get the default shared preference context
            final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            final SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean(SHOW_PLAYER_TIP_1, showTip);
            editor.commit();
            sShowPlayerTip = showTip;
        }
        catch (Exception e) {
            Trap.display(1038, e);
        }
    }
 
    public static boolean showAddLocalFilesTip() {
        return sShowAddLocalFilesTip;
    }
    
    public static void setShowAddLocalFilesTip(final Application context, boolean showTip) {
        try {
            // Get the default shared preference context
            final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            final SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean(SHOW_ADD_LOCAL_FILES_TIP_1, showTip);
            editor.commit();
            sShowAddLocalFilesTip = showTip;
        }
        catch (Exception e) {
            Trap.display(1038, e);
        }
    }
 
    public static boolean showAddInternetFilesTip() {
        return sShowAddInternetFilesTip;
    }
    
    public static void setShowAddInternetFilesTip(final Application context, boolean showTip) {
        try {
            // Get the default shared preference context
            final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            final SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean(SHOW_ADD_INTERNET_FILES_TIP_1, showTip);
            editor.commit();
            sShowAddInternetFilesTip = showTip;
        }
        catch (Exception e) {
            Trap.display(1038, e);
        }
    }
    
    public static boolean showSdCardLiteEditionTrialTip() {
        return sShowSdCardLiteEditionTrialTip;
    }
    
    public static void setShowSdCardLiteEditionTrialTip(final Application context, boolean showTip) {
        try {
            // Get the default shared preference context
            final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            final SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean(SHOW_SD_CARD_LITE_EDITION_TRIAL_TIP_1, showTip);
            editor.commit();
            sShowSdCardLiteEditionTrialTip = showTip;
        }
        catch (Exception e) {
            Trap.display(1038, e);
        }
    }
    
    /**
     * The in-memory time is updated before the string is saved. refreshSettings reads it back with
     * parse3339, so the stored format must stay RFC 3339.
     */
    public static void resetRateUsDialogDisplayTime(final Application context) {
        // Initialize the last rate us dialog display time to the current time
        sLastRateUsDisplayTime.setToNow();
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putString(LAST_RATE_US_DISPLAY_TIME, sLastRateUsDisplayTime.format3339(false));
        editor.commit();
    }
    
    public static void incrementLibraryViewCount(final Application context) {
        // Note: Stop updating the library view count once the rate us dialog minimum library view count is reached
        if (sLibraryViewCount <= RATE_US_DIALOG_MINIMUM_LIBRARY_VIEW_COUNT) {
            // Update the in-memory copy of the library view count
            sLibraryViewCount++;
            
            // Update the stored value of the library view count
            final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            final SharedPreferences.Editor editor = preferences.edit();
            editor.putInt(LIBRARY_VIEW_COUNT, sLibraryViewCount);
            editor.commit();
        }
    }
    
    public static void setShowRateUsDialog(final Application context, boolean showRateUsDailog) {
        sShowRateUsDialog = showRateUsDailog;
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(SHOW_RATE_US_DIALOG, sShowRateUsDialog);
        editor.commit();    
    }
    
    /**
     * The dialog shows only when it is still enabled, the library has been viewed at least 20
     * times, and more than five days have passed since the last recorded display.
     */
    public static boolean showRateUsDialog() {       
        boolean showRateUsDialog = false;
        final Time currentTime;
        
        if (BuildOptions.isDebugBuild()) {
            Log.d(TAG, "showRateUsDialog " + sShowRateUsDialog + " library views " + sLibraryViewCount + " last displayed " + sLastRateUsDisplayTime.format3339(false));
        }
        
        // Only show the dialog once the library has been viewed often enough
        if (sShowRateUsDialog                                       &&
            (sLibraryViewCount >= RATE_US_DIALOG_MINIMUM_LIBRARY_VIEW_COUNT)) {
            // Set a reminder frequency to avoid annoying the customer
            currentTime = new Time();
            currentTime.setToNow();
            // The reminder interval is 5 × 24 × 60 × 60 × 1000 = 432,000,000 ms, which fits in an
            // int. The gap must be strictly greater than that, and both times are local Time
            // values converted with toMillis(false).
            if ((currentTime.toMillis(false) - sLastRateUsDisplayTime.toMillis(false)) > RATE_US_DIALOG_REMINDER_FREQUENCY) {
                showRateUsDialog = true;
            }
        }
        return showRateUsDialog;
    }
    
    public static boolean disableProMessages() {
        return sDisableProMessages;
    }
    
    public static long getPlayingBookId() {
        return sPlayingBookId;
    }
    
    /**
     * -1 is the value read back when no book id has been stored.
     */
    public static void setPlayingBookId(final Application context, long playingBookId) {
        try {
            // Get the default shared preference context
            final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            final SharedPreferences.Editor editor = preferences.edit();
            editor.putLong(PLAYING_BOOK_ID_PREFERENCE, playingBookId);
            editor.commit();
            sPlayingBookId = playingBookId;
        }
        catch (Exception e) {
            Trap.display(264, e);
        }
    }
    
    public static int getLibrarySortPreference() {
        return sLibrarySortPreference;
    }
    
    public static void setLibrarySortPreference(final Application context, int librarySortPreference) {
        try {
            // Get the default shared preference context
            final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            final SharedPreferences.Editor editor = preferences.edit();
            editor.putInt(LIBRARY_SORT_PREFERENCE, librarySortPreference);
            editor.commit();
            sLibrarySortPreference = librarySortPreference;
        }
        catch (Exception e) {
            Trap.display(264, e);
        }
    }
    
    public static String getLastAddAudioFilesPath() {
        return sLastAddAudioFilesPath;
    }
    
    public static int getLastAddAudioFilesPosition() {
        return sLastAddAudioFilesPosition;
    }
    
    public static void setLastAddAudioFilesPath(final Application context, String lastAddAudioFilesPath, int lastAddAudioFilesPosition) {
        try {      
            // Get the default shared preference context
            final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            final SharedPreferences.Editor editor = preferences.edit();
            editor.putString(LAST_ADD_AUDIO_FILES_PATH, lastAddAudioFilesPath);
            editor.putInt(LAST_ADD_AUDIO_FILES_POSITION, lastAddAudioFilesPosition);
            editor.commit();
            sLastAddAudioFilesPath = lastAddAudioFilesPath;
            sLastAddAudioFilesPosition = lastAddAudioFilesPosition;
        }
        catch (Exception e) {
            Trap.display(886, e);
        }
    }
    
    public static String getUserName() {
        return sUserName;
    }
    
    public static void setUserName(final Application context, String userName) {
        try {
            // Get the default shared preference context
            final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            final SharedPreferences.Editor editor = preferences.edit();
            editor.putString(USER_NAME, userName);
            editor.commit();
            sUserName = userName;
        }
        catch (Exception e) {
            Trap.display(886, e);
        }
    }
    
    public static boolean isOAuthAuthenticated() {
        // Both token and secret must be present; one alone does not count as authenticated.
        if ((sOAuthToken != null) && (sOAuthTokenSecret != null)) {
            return true;
        }
        return false;
    }
    
    public static String getOAuthToken() {
        return sOAuthToken;
    }
    
    public static String getOAuthTokenSecret() {
        return sOAuthTokenSecret;
    }
    
    public static boolean isFacebookAuthenticated() {
        // Needs a token and an expiry other than -1. The expiry time itself is not compared with
        // the current time here.
        if ((sFacebookToken != null) && (sFacebookExpires != -1)) {
            return true;
        }
        return false;
    }
    
    public static String getFacebookToken() {
        return sFacebookToken;
    }
    
    public static long getFacebookExpires() {
        return sFacebookExpires;
    }
    
    /**
     * If either value is null or empty, both are stored as null. For example, ("abc", "") clears
     * both. This keeps isOAuthAuthenticated from seeing half a credential. Passing null to
     * putString removes the key, so a later getString returns its null default.
     */
    public static void setOAuthTokenAndSecret(final Application context, String oauthToken, String oauthTokenSecret) {
        try {
            // Clear out the stored OAuth token and token secret if either of the preferences is empty
            if ((oauthToken == null) || 
                (oauthToken.equals("")) ||
                (oauthTokenSecret == null) ||
                (oauthTokenSecret.equals(""))) {
                oauthToken = null;
                oauthTokenSecret = null;
            }
            
            // Get the default shared preference context      
            final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            final SharedPreferences.Editor editor = preferences.edit();
            editor.putString(OAUTH_TOKEN, oauthToken);
            editor.putString(OAUTH_TOKEN_SECRET, oauthTokenSecret);
            editor.commit();
            sOAuthToken = oauthToken;
            sOAuthTokenSecret = oauthTokenSecret;
        }
        catch (Exception e) {
            Trap.display(886, e);
        }
    }
    
    /**
     * A null or empty token, or an expiry of -1, clears both values together. -1 is the "no
     * expiry" value that isFacebookAuthenticated checks.
     */
    public static void setFacebookTokenAndExpires(final Application context, String facebookToken, long facebookExpires) {
        try {
            // Clear out the stored Facebook access token and expires if either of the preferences is empty
            if ((facebookToken == null) || 
                (facebookToken.equals("")) ||
                (facebookExpires == -1)) {
                facebookToken = null;
                facebookExpires = -1;
            }
            
            // Get the default shared preference context      
            final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            final SharedPreferences.Editor editor = preferences.edit();
            editor.putString(FACEBOOK_TOKEN, facebookToken);
            editor.putLong(FACEBOOK_EXPIRES, facebookExpires);
            editor.commit();
            sFacebookToken = facebookToken;
            sFacebookExpires = facebookExpires;
        }
        catch (Exception e) {
            Trap.display(886, e);
        }
    }
    
    public static String getLastSearchString() {
        return sLastSearchString;
    }
    
    public static int getLastSearchType() {
        return sLastSearchType;
    }
    
    public static void setLastSearchStringAndType(final Application context, String lastSearchString, int lastSearchType) {
        try {
            // Get the default shared preference context
            final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            final SharedPreferences.Editor editor = preferences.edit();
            editor.putString(LAST_SEARCH_STRING, lastSearchString);
            editor.putInt(LAST_SEARCH_TYPE, lastSearchType);
            editor.commit();
            sLastSearchString = lastSearchString;
            sLastSearchType = lastSearchType;
        }
        catch (Exception e) {
            Trap.display(920, e);
        }
    }
    
    /**
     * Always false outside debug builds.
     */
    public static boolean startAtBookList() {
        if (BuildOptions.isDebugBuild()) {
                return sStartAtBookList;
            }
            else {
                return false;
            }
        }
        
    /**
     * Always false outside debug builds.
     */
    public static boolean disableLocalCache() {
        if (BuildOptions.isDebugBuild()) {
                return sDisableLocalCache;
            }
            else {
                return false;
            }
        }
        

    /**
     * Only the in-memory mode changes. The next refreshSettings replaces it with the stored list
     * choice.
     */
    public static void setChapterNameFillMode(int chapterNameFillMode) {
        // Set the mode to update the chapter names for each book that is loaded
        sChapterNameFillMode = chapterNameFillMode;
    }    
    
    public static boolean getFacebookEnable() {
        return sFacebookEnable;
    }
    
    /**
     * The flag is persisted before the state is cleared. Disabling therefore always deletes
     * pending posts and the token.
     */
    public static void setFacebookEnable(final Application context, boolean facebookEnable) {
        // Store the enable in memory and as a permanent preference setting
        sFacebookEnable = facebookEnable;
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(FACEBOOK_ENABLE, facebookEnable);
        editor.commit();
        // If Facebook integration is disabled, need to clear the Facebook related state data (access token and pending Facebook db updates)
        if (!sFacebookEnable) {
            clearFacebookState(context);
        }
    }
    
    public static boolean getFacebookDoLogout() {
        return sDoFacebookLogout;
    }
    
    public static void setFacebookDoLogout(final Application context, boolean facebookDoLogout) {
        // Store the logout value in memory and as a permanent preference setting
        sDoFacebookLogout = facebookDoLogout;
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(FACEBOOK_DO_LOGOUT, facebookDoLogout);
        editor.commit();
    }
    
    public static boolean getFacebookIntegrationPromptDisplayed() {
        return sFacebookIntegrationPromptDisplayed;
    }
    
    public static void setFacebookIntegrationPromptDisplayed(final Application context, boolean facebookIntegrationPromptDisplayed) {
        // Store the prompt displayed value in memory and as a permanent preference setting
        sFacebookIntegrationPromptDisplayed = facebookIntegrationPromptDisplayed;
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(FACEBOOK_INTEGRATION_PROMPT_DISPLAYED, facebookIntegrationPromptDisplayed);
        editor.commit();
    }
    
    public static int getFacebookPostBeginType() {
        int postType = FACEBOOK_POST_NONE;
        
        if (sFacebookEnable) {
            // Chapter posting takes precedence: when both chapter and book options are on, only
            // chapter events are posted.
            if (sFacebookPostChapterBegin) {
                postType = FACEBOOK_POST_CHAPTER;
            }
            else if (sFacebookPostBookBegin) {
                postType = FACEBOOK_POST_BOOK;
            }
        }
        return postType;
    }
    
    public static int getFacebookPostFinishType() {
        int postType = FACEBOOK_POST_NONE;
        
        if (sFacebookEnable) {
            // Chapter posting takes precedence over book posting for finish events, as it does for
            // begin events.
            if (sFacebookPostChapterFinish) {
                postType = FACEBOOK_POST_CHAPTER;
            }
            else if (sFacebookPostBookFinish) {
                postType = FACEBOOK_POST_BOOK;
            }
        }
        return postType;
    }
    
    public static boolean getFacebookPostBookDownload() {
        // Returns false whenever Facebook integration is off, whatever the download option holds.
        return (sFacebookEnable && sFacebookPostBookDownload);
    }
    
    /**
     * 30,000 ms = 30 seconds of playback before an event is tracked.
     */
    public static long getFaceboookLogMinListenInterval() {
        return FACEBOOK_LOG_MIN_LISTEN_INTERVAL_MS;
    }
    
    /**
     * 1,209,600,000 ms = 14 days × 86,400,000 ms per day.
     */
    public static long getFacebookLogChapterMinRepeatInterval() {
        return FACEBOOK_LOG_CHAPTER_MIN_REPEAT_INTERVAL_MS;
    }
    
    /**
     * 2,592,000,000 ms = 30 days × 86,400,000 ms per day. This exceeds the int range, which is why
     * the constant is a long literal.
     */
    public static long getFacebookLogBookMinRepeatInterval() {
        return FACEBOOK_LOG_BOOK_MIN_REPEAT_INTERVAL_MS;
    }
    
    /**
     * 1,728,000,000 ms = 20 days × 86,400,000 ms per day.
     */
    public static long getFacebookLogBookLinkMinRepeatInterval() {
        return FACEBOOK_LOG_BOOK_LINK_MIN_REPEAT_INTERVAL_MS;
    }
    
    /**
     * Release and other non-debug builds always use the normal Facebook app.
     */
    public static boolean getFacebookUseTestApp() {
        if (BuildOptions.isDebugBuild()) {
            return sFacebookUseTestApp;
        }
        else {
            // Only allow the facebook test app settings to be used in debug builds
            return false;
        }
    }
    
    /**
     * The state is cleared before the new flag is stored, so a token obtained for one Facebook app
     * is never kept after switching to the other.
     */
    public static void setFacebookUseTestApp(final Application context, boolean facebookUseTestApp) {      
        // Clear the stored facebook access token if it is currently set to be used for a different facebook test app
        if (sFacebookUseTestApp != facebookUseTestApp) {
            clearFacebookState(context);
        }
        
        // Store the test app value in memory and as a permanent preference setting
        sFacebookUseTestApp = facebookUseTestApp;
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(FACEBOOK_USE_TEST_APP, facebookUseTestApp);
        editor.commit();
    }
    
    /**
     * Only the stored value changes. Tracing starts on a later refreshSettings, and only when the
     * build enables trace.
     */
    public static void setDebugTraceEnabled(final Application context, boolean debugTraceEnabled) {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(DEBUG_TRACE_ENABLED, debugTraceEnabled);
        editor.commit();
    }
    
    /**
     * addPreferencesFromResource must run before any findPreference call. Each category and entry
     * key removed below must exist in R.xml.preferences, or the cast or the removal fails into the
     * catch. That would skip the remaining removals.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.preferences);
          
            // Remove debug section of the preferences from release builds of the app
            if (BuildOptions.isReleaseBuild()) {
                PreferenceCategory otherSettingsCategory = (PreferenceCategory)findPreference(OTHER_SETTINGS_CATEGORY);
                PreferenceScreen debugSettings = (PreferenceScreen)findPreference(DEBUG_SETTINGS_CATEGORY);
                otherSettingsCategory.removePreference(debugSettings);
            }
            
            // Remove the maximum play history bookmarks setting for the lite edition of the app
            if (BuildOptions.isLiteEdition()) {
                PreferenceCategory playHistorySettingsCategory = (PreferenceCategory)findPreference(PLAY_HISTORY_SETTINGS_CATEGORY);
                ListPreference maximumAutomaticBookmarkSettings = (ListPreference)findPreference(MAXIMUM_PLAY_HISTORY_BOOKMARKS);
                playHistorySettingsCategory.removePreference(maximumAutomaticBookmarkSettings);
            }
            
            // Remove the pro-upgrade message option for all editions except the personal edition
            if (!BuildOptions.isPersonalEdition()) {
                PreferenceCategory otherCategory = (PreferenceCategory)findPreference(OTHER_SETTINGS_CATEGORY);
                CheckBoxPreference disableProMessages = (CheckBoxPreference)findPreference(DISABLE_PRO_MESSAGES);             
                otherCategory.removePreference(disableProMessages);
            }
            
            // Remove entries specific to the pro edition of the app (manual bookmarking, series and sleep timer options)
            if (!BuildOptions.isProEdition()) {
                PreferenceCategory playHistorySettingsCategory = (PreferenceCategory)findPreference(MANUAL_BOOKMARKING_CATEGORY);
                CheckBoxPreference unLabelledManualBookmarkCheckbox = (CheckBoxPreference)findPreference(UNLABELLED_MANUAL_BOOKMARK);
                playHistorySettingsCategory.removePreference(unLabelledManualBookmarkCheckbox);
                CheckBoxPreference headsetButtonBookmarkCheckbox = (CheckBoxPreference)findPreference(HEADSET_BUTTON_BOOKMARK);
                playHistorySettingsCategory.removePreference(headsetButtonBookmarkCheckbox);
                CheckBoxPreference sortManualBookmarksByPositionCheckbox = (CheckBoxPreference)findPreference(SORT_MANUAL_BOOKMARKS_BY_POSITION);
                playHistorySettingsCategory.removePreference(sortManualBookmarksByPositionCheckbox);
                
                PreferenceCategory playSettingsCategory = (PreferenceCategory)findPreference(PLAY_SETTINGS_CATEGORY);
                CheckBoxPreference moveBetweenBooksInSeriesCheckbox = (CheckBoxPreference)findPreference(MOVE_BETWEEN_BOOKS_IN_SERIES);
                playSettingsCategory.removePreference(moveBetweenBooksInSeriesCheckbox);
                
                PreferenceCategory sleepTimerSettingsCategory = (PreferenceCategory)findPreference(SLEEP_TIMER_SETTINGS_CATEGORY);
                CheckBoxPreference pauseShutsOffSleepTimerCheckbox = (CheckBoxPreference)findPreference(PAUSE_SHUTS_OFF_SLEEP_TIMER);
                sleepTimerSettingsCategory.removePreference(pauseShutsOffSleepTimerCheckbox);
                ListPreference shakeSensorTypeSettings = (ListPreference)findPreference(SHAKE_SENSOR_TYPE);
                sleepTimerSettingsCategory.removePreference(shakeSensorTypeSettings);
                CheckBoxPreference sleepTimerChimeEnabledCheckbox = (CheckBoxPreference)findPreference(SLEEP_TIMER_CHIME_ENABLED);
                sleepTimerSettingsCategory.removePreference(sleepTimerChimeEnabledCheckbox);
                CheckBoxPreference sleepTimerTickEnabledCheckbox = (CheckBoxPreference)findPreference(SLEEP_TIMER_TICK_ENABLED);
                sleepTimerSettingsCategory.removePreference(sleepTimerTickEnabledCheckbox);
            }           
        }
        catch (Exception e) {
            Trap.display(265, e);
        }
    }
    
    @Override
    protected void onStart() {
        // The analytics session is opened here and closed in onStop.
        super.onStart();
        FlurryAgent.onStartSession(this, BuildOptions.getFlurryApiKey());
    }
    
    /**
     * The settings are reloaded before the screen goes away, so changes take effect as soon as the
     * user leaves it.
     */
    @Override
    protected void onPause() {
        try {
            // Update the preferences if any have been changed
            refreshSettings(getApplication());
            
            super.onPause();
        }
        catch (Exception e) {
            Trap.display(266, e);
        }
    }
    
    @Override
    protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
    
    /**
     * Copies every stored value into the static fields that the getters return. It runs once from
     * initializeSettings and again each time the settings screen pauses. An Integer.parseInt on a
     * non-numeric stored string throws into the catch below, and every setting after that point
     * keeps its previous in-memory value.
     */
    private static void refreshSettings(Application context) {
        try {
            final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
  
            if (preferences != null) {
                String preferenceValue;
                int preferenceValueInt;

                // Update the skin selection specified by the user
                preferenceValue = preferences.getString(SKIN_SELECTION, "1");
                sSkinSelection = Integer.parseInt(preferenceValue);
                
                // Update the skin orientation if it changes     
                preferenceValue = preferences.getString(SKIN_ORIENTATION, "1");
                preferenceValueInt = Integer.parseInt(preferenceValue);
                // The stored list values "1", "2" and "3" map to ActivityInfo constants. Any other
                // value falls back to unspecified. The field holds the ActivityInfo constant, not
                // the stored string.
                switch (preferenceValueInt) {
                    case 1:
                        preferenceValueInt = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
                        break;
                    case 2:
                        preferenceValueInt = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                        break;
                    case 3:
                        preferenceValueInt = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                        break;
                    default:
                        preferenceValueInt = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
                        break;
                }
                // A running PlayControl activity is told about the orientation only when it
                // changes, so an unchanged setting never re-requests it.
                if (preferenceValueInt != sSkinOrientation) {
                    sSkinOrientation = preferenceValueInt;
                    // Have the PlayControl activity update its orientation if the activity is currently running
                    Activity playControlActivity = PlayControl.getPlayControlActivity();
                    if (playControlActivity != null) {
                        playControlActivity.setRequestedOrientation(sSkinOrientation);
                    }
                }
                
                // Update the preference value for the facebook access token used when Facebook integration is enabled
                sFacebookToken = preferences.getString(FACEBOOK_TOKEN, null);
                sFacebookExpires = preferences.getLong(FACEBOOK_EXPIRES, -1);
                sDoFacebookLogout = preferences.getBoolean(FACEBOOK_DO_LOGOUT, false);
                // Capture the previous in-memory values before they are overwritten, so the checks
                // below can tell a change from a value that was already set.
                final boolean originalFacebookIntegrationPromptDisplayedValue = sFacebookIntegrationPromptDisplayed;
                sFacebookIntegrationPromptDisplayed = preferences.getBoolean(FACEBOOK_INTEGRATION_PROMPT_DISPLAYED, false);
                
                // Update the preference value indicating whether the customer has elected to enable Facebook integration
                final boolean originalFacebookEnableValue = sFacebookEnable;
                sFacebookEnable = preferences.getBoolean(FACEBOOK_ENABLE, false);
                if (sFacebookEnable) {
                    // True only when the stored flag is false and the in-memory flag was already
                    // false before this refresh. The flag is then persisted as true once, so later
                    // refreshes skip this step.
                    if (!sFacebookIntegrationPromptDisplayed && 
                        sFacebookIntegrationPromptDisplayed == originalFacebookIntegrationPromptDisplayedValue) {
                        // Need to update the Facebook integration prompt displayed flag if it hasn't been done already
                        setFacebookIntegrationPromptDisplayed(context, true);
                    }
                    // Starts the service only on the change from disabled to enabled, and only
                    // when no Facebook token with an expiry is held. Refreshes that find Facebook
                    // already enabled do not start it again.
                    if (!originalFacebookEnableValue && !isFacebookAuthenticated()) {
                        // Since Facebook integration has just been enabled, make sure that the Facebook service is running to handle the authentication
                        FacebookService.startService(context);
                    }
                }
                else {
                    // Note: when Facebook integration is disabled, need to clear the Facebook related state data
                    // (access token and pending Facebook db updates)
                    clearFacebookState(context);
                }
                
                // Update the preference values controlling which events are posted to Facebook
                sFacebookPostBookDownload = preferences.getBoolean(FACEBOOK_POST_BOOK_DOWNLOAD, false);
                sFacebookPostBookBegin = preferences.getBoolean(FACEBOOK_POST_BOOK_BEGIN, true);
                sFacebookPostBookFinish = preferences.getBoolean(FACEBOOK_POST_BOOK_FINISH, true);
                sFacebookPostChapterBegin = preferences.getBoolean(FACEBOOK_POST_CHAPTER_BEGIN, false);
                sFacebookPostChapterFinish = preferences.getBoolean(FACEBOOK_POST_CHAPTER_FINISH, false);
                
                // Update the preference value indicating whether downloads are started for new books
                sStartNewBookDownload = preferences.getBoolean(START_NEW_BOOK_DOWNLOAD, true);
                
                // Update the preference value controlling whether partially completed downloads will be resumed
                sResumeFileDownloads = preferences.getBoolean(RESUME_FILE_DOWNLOADS, true);
               
                // Update the preference controlling whether any downloads are to be allowed if there is no WiFi network cconnection  
                sDownloadOnlyOverWiFi = preferences.getBoolean(DOWNLOAD_ONLY_OVER_WIFI, false);

                // Update the preference controlling whether a no media file will be created in the directory used to store all downloaded
                // Ambling books audio books
                sCreateNoMediaFiles = preferences.getBoolean(CREATE_NOMEDIA_FILES, true);
               
                // Update the preference controlling whether all audio directories will be browsed when loading audio files into the player
                sBrowseAllDirectories = preferences.getBoolean(BROWSE_ALL_DIRECTORIES, true);

                // Update the preference controlling whether M4B audio files will be renamed
                sRenameM4bFiles = preferences.getBoolean(RENAME_M4B_FILES, true);
                
                // Update the preference controlling the default to be used for entering chapter names
                preferenceValue = preferences.getString(CHAPTER_NAME_ENTRY_PREFERENCE, AUTO_NUMBER_CHAPTERS_WITH_ID3_TAG_NAME);
                // A stored string that matches none of the four values leaves the previous fill
                // mode in place.
                if (preferenceValue.equals(PROMPT_FOR_CHAPTER_NAMES)) {
                    sChapterNameFillMode = FILL_MODE_MANUAL;
                }
                else if (preferenceValue.equals(AUTO_NUMBER_CHAPTERS)) {
                    sChapterNameFillMode = FILL_MODE_AUTO_BLANK_TITLE;
                }
                else if (preferenceValue.equals(AUTO_NUMBER_CHAPTERS_WITH_FILE_NAME)) {
                    sChapterNameFillMode = FILL_MODE_AUTO_FILE_NAME;
                }
                else if (preferenceValue.equals(AUTO_NUMBER_CHAPTERS_WITH_ID3_TAG_NAME)) {
                    sChapterNameFillMode = FILL_MODE_AUTO_ID3_TAG;
                }
                
                // Update the preference controlling the duration for skipping forward when the skip button is pressed on the Bluetooth remote
                preferenceValue = preferences.getString(MEDIA_BUTTON_FORWARD_SKIP_TIME, "15000");
                sBluetoothMediaButtonForwardSkipTime = Integer.parseInt(preferenceValue);
                
                // Update the preference controlling the duration for skipping backward when the back button is pressed on the Bluetooth remote
                preferenceValue = preferences.getString(MEDIA_BUTTON_BACKWARD_SKIP_TIME, "15000");
                sBluetoothMediaButtonBackwardSkipTime = Integer.parseInt(preferenceValue);
            
                // Update the preference controlling the skip frequency when the skip button is held on the Bluetooth remote
                preferenceValue = preferences.getString(MEDIA_BUTTON_SKIP_FREQUENCY, "1000");
                sBluetoothMediaButtonSkipFrequency = Integer.parseInt(preferenceValue);
                
                // Update the preference controlling whether the forward media button jumps backward
                sMediaButtonForwardJumpsBackward = preferences.getBoolean(MEDIA_BUTTON_FORWARD_JUMPS_BACKWARD, false);
                
                // The lite edition always uses 5 history bookmarks and ignores any stored value.
                // Its settings screen also removes that entry in onCreate.
                if (BuildOptions.isLiteEdition()) {
                    // Limit the number of automatic bookmarks saved to 5 for the lite edition
                    sMaximumPlayHistoryBookmarks = 5;
                }
                else {
                    // Update the preference controlling the maximum number of auto backup bookmarks to use
                    preferenceValue = preferences.getString(MAXIMUM_PLAY_HISTORY_BOOKMARKS, "100");
                    sMaximumPlayHistoryBookmarks = Integer.parseInt(preferenceValue);
               
                    // Need to refresh the number of auto history bookmarks that will be retained in the dataset being displayed
                    BookPlayer bookPlayer = BookPlayer.getBookPlayer();
                    if (bookPlayer != null) {
                        bookPlayer.getHistory().refreshHistoryCursor();
                    }
                }
                
                // Update the whether the unlabeled manual bookmark will be visible and whether pressing the headset hook button will cause a bookmark to be saved
                if (!BuildOptions.isProEdition()) {
                    sLabelManualBookmarks = true;
                    sHeadsetButtonBookmark = false;
                    sSortManualBookmarksByPosition = true;
                }
                else {
                    sLabelManualBookmarks = preferences.getBoolean(UNLABELLED_MANUAL_BOOKMARK, true);
                    // The key for the manual bookmark label option is "label_manual_bookmarks",
                    // held in the constant UNLABELLED_MANUAL_BOOKMARK. A true value means
                    // bookmarks are labelled.
                    sHeadsetButtonBookmark = preferences.getBoolean(HEADSET_BUTTON_BOOKMARK, false);
                    sSortManualBookmarksByPosition = preferences.getBoolean(SORT_MANUAL_BOOKMARKS_BY_POSITION, true);
                }
           
                // Update the preference controlling whether a chime is played when a new manual bookmark is saved 
                sManualBookmarkChimeEnabled = preferences.getBoolean(MANUAL_BOOKMARK_CHIME_ENABLED, true);
                
                // Update the preference controlling whether bookmark backups are created when resuming audio playback 
                sBackupOnPlayResume = preferences.getBoolean(BACKUP_ON_PLAY_RESUME, true);
                
                // Update the preference controlling whether audio playback is paused when the headset is unplugged
                sPauseOnHeadsetUnplug = preferences.getBoolean(PAUSE_ON_HEADSET_UNPLUG, true);
                
                // Update the preference controlling whether audio playback is resumed when the headset is plugged in  
                sPlayOnHeadsetConnect = preferences.getBoolean(PLAY_ON_HEADSET_CONNECT, true);

                // Update the preference controlling whether audio playback is paused when power is disconnected
                sPauseOnPowerDisconnected = preferences.getBoolean(PAUSE_ON_POWER_DISCONNECTED, false);
                
                // Update the preference controlling whether audio playback is restarted when power is connected
                sPlayOnPowerConnected = preferences.getBoolean(PLAY_ON_POWER_CONNECTED, false);
                
                // Update the preference controlling whether the next book will be played when the current play through of a book in a series has finished
                sPlayNextInSeries = preferences.getBoolean(PLAY_NEXT_IN_SERIES, true);
                
                // Update the preference controlling whether the user can move between books in a series (pro edition only)
                if (BuildOptions.isProEdition()) {
                    sMoveBetweenBooksInSeries = preferences.getBoolean(MOVE_BETWEEN_BOOKS_IN_SERIES, true);
                }
                else {
                    sMoveBetweenBooksInSeries = false;
                }
                
                // Update the preference controlling whether the full book name or the truncated book name is displayed in the audio player
                sDisplayFullBookName = preferences.getBoolean(DISPLAY_FULL_BOOK_NAME, true);
                
                // Update the preference controlling whether the application will exit on pause
                sExitOnPause = preferences.getBoolean(EXIT_ON_PAUSE, false);
                
                // Update the play page preference controlling whether the dpad keys will jump forward or backward or navigate to other buttons on the play controls
                sDpadButtonsJump = preferences.getBoolean(DPAD_BUTTONS_JUMP, false);
                
                // Update the preference controlling duration for the forward short jump operation on the main audio player page
                preferenceValue = preferences.getString(FORWARD_SHORT_JUMP_TIME, "15000");
                sForwardShortJumpTime = Integer.parseInt(preferenceValue);
                
                // Update the preference controlling duration for the backward short jump operation on the main audio player page
                preferenceValue = preferences.getString(BACKWARD_SHORT_JUMP_TIME, "15000");
                sBackwardShortJumpTime = Integer.parseInt(preferenceValue);
                
                // Update the preference controlling duration for the forward long jump operation on the main audio player page
                preferenceValue = preferences.getString(FORWARD_LONG_JUMP_TIME, "60000");
                sForwardLongJumpTime = Integer.parseInt(preferenceValue);
                
                // Update the preference controlling duration for the backward long jump operation on the main audio player page
                preferenceValue = preferences.getString(BACKWARD_LONG_JUMP_TIME, "60000");
                sBackwardLongJumpTime = Integer.parseInt(preferenceValue);

                // Update the preference controlling the time used when resuming playback after a phone call ends
                preferenceValue = preferences.getString(RESUME_AFTER_PHONE_CALL, "5000");
                sResumeAfterPhoneCallTime = Integer.parseInt(preferenceValue);
                
                // Update the preference controlling whether the sleep timer is shut off when the user pauses playback
                sPauseShutsOffSleepTimer = preferences.getBoolean(PAUSE_SHUTS_OFF_SLEEP_TIMER, true);
                     
                // Update the preference controlling the sensors used to detect shaking for the sleep timer
                preferenceValue = preferences.getString(SHAKE_SENSOR_TYPE, "1");
                sShakeSensorTypeSelection = Integer.parseInt(preferenceValue);
                // A value outside 1 to 3 leaves both sensor flags as they were. At start-up that
                // means both sensors are in use.
                switch (sShakeSensorTypeSelection) {
                    case 1:
                        sUseAccelerometerSensor = true;
                        sUseOrientationSensor = true;
                        break;
                    case 2:
                        sUseAccelerometerSensor = true;
                        sUseOrientationSensor = false;
                        break;
                    case 3:
                        sUseAccelerometerSensor = false;
                        sUseOrientationSensor = true;
                        break;
                    default:
                        break;
                }
                
                // Update the preference controlling whether sleep timer chimes are enabled
                sSleepTimerChimeEnabled = preferences.getBoolean(SLEEP_TIMER_CHIME_ENABLED, true);
                
                // Update the preference controlling whether sleep timer ticks are enabled during sleep timer countdown
                sSleepTimerTickEnabled = preferences.getBoolean(SLEEP_TIMER_TICK_ENABLED, true);

                // Update the preference controlling whether the tips will be reset to be displayed again
                sResetShowTips = preferences.getBoolean(RESET_SHOW_TIPS, false);
                
                // Update the preference controlling whether pro messages are disabled (personal edition only)
                if (BuildOptions.isPersonalEdition()) {
                    sDisableProMessages = preferences.getBoolean(DISABLE_PRO_MESSAGES, false);
                }
                else {
                    sDisableProMessages = false;
                }
                
                // Update the preference value specifying the playing book
                sPlayingBookId = preferences.getLong(PLAYING_BOOK_ID_PREFERENCE, -1);
                
                // Update the sort order selected by the user for displaying the library 
                sLibrarySortPreference = preferences.getInt(LIBRARY_SORT_PREFERENCE, LIBRARY_SORT_BY_TITLE);
                
                // Update the preference controlling whether the library list is displayed by series
                // Note: displaying library by series is only supported for the Pro editions
                if (BuildOptions.isProEdition()) {
                    sDisplayLibraryBySeries = preferences.getBoolean(DISPLAY_LIBRARY_BY_SERIES, true);
                }
                else {
                    sDisplayLibraryBySeries = false;
                }                
                
                // Update the last file path used to select audio files to load into the audio player
                sLastAddAudioFilesPath = preferences.getString(LAST_ADD_AUDIO_FILES_PATH, "/sdcard");
                sLastAddAudioFilesPosition = preferences.getInt(LAST_ADD_AUDIO_FILES_POSITION, 0);
                
                // Update the ambling books user name if one is available
                sUserName = preferences.getString(USER_NAME, null);
                
                // Update the OAuth token if available
                sOAuthToken = preferences.getString(OAUTH_TOKEN, null);
                
                // Update the OAuth token secret if available
                sOAuthTokenSecret = preferences.getString(OAUTH_TOKEN_SECRET, null);
                
                // Update the last search string used when searching the web for stories
                sLastSearchString = preferences.getString(LAST_SEARCH_STRING, null);
                
                // Update the last search type used
                sLastSearchType = preferences.getInt(LAST_SEARCH_TYPE, 0);
                
                // Update display tips to be displayed when the library or player pages are accessed
                sShowLibraryTip = preferences.getBoolean(SHOW_LIBRARY_TIP_1, true);
                sShowPlayerTip = preferences.getBoolean(SHOW_PLAYER_TIP_1, true);
                sShowAddLocalFilesTip = preferences.getBoolean(SHOW_ADD_LOCAL_FILES_TIP_1, true);
                sShowAddInternetFilesTip = preferences.getBoolean(SHOW_ADD_INTERNET_FILES_TIP_1, true);
                sShowSdCardLiteEditionTrialTip = preferences.getBoolean(SHOW_SD_CARD_LITE_EDITION_TRIAL_TIP_1, true);
               
                // Update the show rate us dialog option and the last rate us dialog display date
                sShowRateUsDialog = preferences.getBoolean(SHOW_RATE_US_DIALOG, true);
                // When no date is stored, now is stored, so the five-day wait starts once and
                // carries over into later processes.
                final String lastRateUsDisplayDate = preferences.getString(LAST_RATE_US_DISPLAY_TIME, null);
                if (lastRateUsDisplayDate != null) {
                    sLastRateUsDisplayTime.parse3339(lastRateUsDisplayDate);
                }
                else {
                    resetRateUsDialogDisplayTime(context);
                }
                
                // Update the library view count for use in checking whether to display the rate us dialog
                sLibraryViewCount = preferences.getInt(LIBRARY_VIEW_COUNT, 0);                                             
               
                // Update the Facebook test app mode
                boolean facebookUseTestApp = preferences.getBoolean(FACEBOOK_USE_TEST_APP, true);
                // Only debug builds clear state on a change here, because getFacebookUseTestApp
                // always reports false in other builds. The in-memory flag is then updated in
                // every build.
                if (BuildOptions.isDebugBuild() && (facebookUseTestApp != sFacebookUseTestApp)) {
                    // Clear the stored facebook access token if it is currently set to be used for a different facebook test app
                    clearFacebookState(context);
                }
                sFacebookUseTestApp = facebookUseTestApp;
                
                // Update the disable local cache mode 
                sDisableLocalCache = preferences.getBoolean(DISABLE_LOCAL_CACHE, false);
               
                // Update the start at book list mode 
                sStartAtBookList = preferences.getBoolean(START_AT_BOOK_LIST, false);

                // Update the Ambling Books menu mode setting selected by the user
                preferenceValue = preferences.getString(STARTING_MENU_PREFERENCE, USE_DEFAULT_HOST_NAME);
                // A stored value that matches none of the four choices leaves the previous mode.
                // Release builds ignore this mode anyway through startingMenuMode.
                if (preferenceValue.equals(USE_DEFAULT_HOST_NAME)) {  
                    sStartingMenuMode = DEFAULT_WEB_SITE;
                }
                else if (preferenceValue.equals(USE_CUSTOM_HOST_NAME)) {
                    sStartingMenuMode = CUSTOM_WEB_SITE;
                }
                else if (preferenceValue.equals(USE_STAGE_SITE)) {
                    sStartingMenuMode = STAGE_WEB_SITE;
                }
                else if (preferenceValue.equals(USE_TEST_SITE)) {
                    sStartingMenuMode = TEST_WEB_SITE;
                }
                // Defaults to an empty string, not null, so getCustomWebSiteHostName never returns
                // null after a refresh.
                sCustomWebSiteHostName = preferences.getString(CUSTOM_WEB_SITE_HOST_NAME, "");
                
                // Update the debug status for the trace capability if enabled for the current build of the application
                if (BuildOptions.debugTraceEnabled()) {
                    boolean debugTraceEnabled = preferences.getBoolean(DEBUG_TRACE_ENABLED, false);
                    if (debugTraceEnabled && !Trace.isEnabled()) {
                        Trace.initialize(context);
                    }
                }
               
                // Check if the control to reset the show tips values has been selected
                if (sResetShowTips) {
                    resetShowTips(context);
                }
                
                // Attempt to resume downloads if the user has changed the download over Wi-Fi only mode setting
                checkResumeDownloadService(context);
                
                // Attempt to resume Facebook processing now that a Facebook application token maybe be available
                checkResumeFacebookService(context);
               
            }
        }
        catch (Exception e) {
            Trap.display(261, e);
        }
    }
    
    /**
     * The parameter named startNewBook is sent as the "reload_book" extra.
     */
    private static void scheduleBookDownload(Application context, long bookId, boolean startNewBook) {
        try {
            final Intent downloadServiceIntent = new Intent(context, DownloadService.class);
            downloadServiceIntent.putExtra("book_id", bookId);
            downloadServiceIntent.putExtra("reload_book", startNewBook);
            context.startService(downloadServiceIntent);
        }
        catch (Exception e) {
            Trap.display(267, e);
        }
    }
    
    /**
     * Only a connected network of TYPE_WIFI counts as Wi-Fi. Any other connected type counts as a
     * network only. A null active network means no connection.
     */
    private static void updateNetworkConnectionState(Application context) {    
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
            boolean newIsNetworkConnected = false;
            boolean newIsWiFiConnected = false;
            if (activeNetwork != null) {
                if (activeNetwork.isConnected()) {
                    newIsNetworkConnected = true;
                    if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
                        newIsWiFiConnected = true;
                    }
                }
            }
            if (BuildOptions.isDebugBuild()) {
                Log.d(TAG, "Wi-Fi connected state set to " + newIsWiFiConnected); 
            }
            setNetworkConnectionState(context, newIsNetworkConnected, newIsWiFiConnected);
        }
        catch (Exception e) {
            Trap.display(268, e);
            // If the connection state cannot be read, it is reported as no connection at all.
            setNetworkConnectionState(context, false, false);
        }
    }

    /**
     * Resumes only when downloading is now allowed and a running service reports that it is
     * paused. The intent carries no book id, so the service only picks up work that is already
     * pending.
     */
    private static void checkResumeDownloadService(Application context) {
        try {       
            // Check if the download service is currently paused and continuing the download is now permitted
            if (continueDownloading()) {
                DownloadService bookDownloadService = DownloadService.getBookDownloadService();
                if (bookDownloadService != null) {
                    if (bookDownloadService.isPaused()) {
                        // Indicate that the downloads should be resumed
                        if (BuildOptions.isDebugBuild()) {
                            Log.i(TAG, "Resuming pending downloads");
                            Log.i("DownloadService", "preferences is calling startService to resume downloads");
                        }
                        
                        // Call start service on the download service to do any processing that is now pending 
                        Intent downloadServiceIntent = new Intent(context, DownloadService.class);
                        context.startService(downloadServiceIntent);
                    }
                }
            }
        }        
        catch (Exception e) {
            Trap.display(269, e);
        }
    }
    
    /**
     * The Facebook service is restarted only when a network is available and the service says it
     * is waiting for one.
     */
    private static void checkResumeFacebookService(Application context) {
        try {      
            // Check if the Facebook service is paused waiting on network connectivity
            if (sHasActiveNetworkConnection && FacebookService.getIsWaitingForNetworkConnectivity()) {
                // Call start service on the facebook service to do any processing that is now pending 
                final Intent facebookServiceIntent = new Intent(context, FacebookService.class);
                context.startService(facebookServiceIntent);
            }
        }
        catch (Exception e) { 
            Trap.display(1013, e);
        }
    }
   
    /**
     * Order matters: the pending records are deleted, then the token is cleared, then logout is
     * flagged. This method has no catch of its own, so a database exception reaches the caller. In
     * setFacebookEnable and setFacebookUseTestApp that exception is not caught.
     */
    private static void clearFacebookState(Application context) {
        // Clear any pending Facebook database updates
        Db.openDatabase(context);
        FacebookDb.deleteAllRecords();
        Db.closeDatabase();
        
        // Clear the currently saved Facebook access token and expires information
        setFacebookTokenAndExpires(context, null, -1);
        
        // Indicate that the facebook log out has pending processing that needs to be performed
        setFacebookDoLogout(context, true);
    }
    
}
