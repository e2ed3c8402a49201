/*
 * Lets the user browse the device's directories, pick audio files and hand their paths to
 * AddAudioFilesService for the book given by the "book_id" extra. buildDirectoryAndFileLists is
 * the hub: it reads one directory, splits its entries into sorted directory and file lists,
 * installs the adapters, picks which list is visible and then checks every file. Navigation
 * listeners push and pop scroll positions so going back up restores where the user was, and
 * file-row clicks keep mCheckedFileCount in step, which drives the add button and the menu's
 * enabled items. On add, unchecked paths are dropped, the rest are published through the static
 * sFilePathList for getFilePathList to take once, and the service is started. The current path and
 * directory scroll position are saved to Preferences on pause and restored in onCreate before
 * onResume rebuilds the lists.
 */
package com.peldara.player;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.peldara.player.MediaTagReader.MediaTagReaderResult;
import com.peldara.bookplayerpro.R;
import com.flurry.android.FlurryAgent;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * Keeps two pairs of parallel lists, display names and full paths, built at the same indexes, so
 * one list position indexes both; the file pair's order also matches the rows of the file
 * ListView, whose checked positions select the paths.
 */
public class AddAudioFiles extends Activity {
   /**
    * Consecutive ids starting at Menu.FIRST; the first four only make sense while the file list is
    * showing, and the last two are always enabled.
    */
   public final static int               ADD_SELECTED_FILES_MENU_ID = Menu.FIRST;
   public final static int               SELECT_ALL_MENU_ID = Menu.FIRST + 1;
   public final static int               SORT_BY_TRACK_MENU_ID = Menu.FIRST + 2;
   public final static int               INVERT_ALL_MENU_ID = Menu.FIRST + 3;

   public final static int               ABOUT_OPTIONS_MENU_ID = Menu.FIRST + 4;
   public final static int               EDIT_PREFERENCES_OPTIONS_MENU_ID = Menu.FIRST + 5;

   private final static String           TAG = "AddAudioFiles";

   private final static String           ROOT_PATH = "/";
   private final static String           SD_CARD_PATH = "/sdcard";
   /**
    * Static, so the last browsed path outlives this activity instance; it is also persisted in
    * onPause and reloaded in onCreate.
    */
   private static String                 sLastPath = SD_CARD_PATH;

   /**
    * Holds the selected paths from addFilesToBook until getFilePathList takes them.
    */
   private static List<String>           sFilePathList = null;

   /**
    * Returns the pending selection and clears the field, so the hand-off works once: a second call
    * returns null until another selection is published.
    */
   public static List<String> getFilePathList() {
      List<String> filePathList;

      filePathList = sFilePathList;
      sFilePathList = null;
      return filePathList;
   }

   /**
    * -1 means the intent carried no "book_id"; the service intent then gets no book_id extra
    * either.
    */
   private long                          mBookId = -1;
   /**
    * Number of checked rows in the file list; changed by row clicks and Invert All, set by
    * selectAll, and reset to 0 at each rebuild before every file is checked again.
    */
   private int                           mCheckedFileCount = 0;
   private Button                        mViewDirectoriesButton = null;
   private Button                        mViewFilesButton = null;
   private ImageButton                   mAddFilesToBookButton = null;
   private ImageButton                   mUpALevelButton = null;
   private TextView                      mCurrentDirectoryPath = null;
   private List<String>                  mDirectoryNameList = null;
   private List<String>                  mDirectoryPathList = null;
   private List<String>                  mFileNameList = null;
   private List<String>                  mFilePathList = null;
   private ListView                      mDirectoryListView = null;
   private ListView                      mFileListView = null;
   /**
    * Null at the top of the browsable area (root when all directories may be browsed, /sdcard
    * otherwise), which hides the up button.
    */
   private String                        mParentDirectory = null;
   private boolean                       mFileListIsShowing = false;
   private boolean                       mSortByTrack = false;
   /**
    * Tag data for the current directory's files, filled by the Sort by Track scan and read by
    * addDiscAndTrackToName only while mSortByTrack is set.
    */
   private MediaTagReaderResult          mMediaTagReaderResult = null;
   private MediaTagReader                mMediaTagReader = null;
   /**
    * Stack of first-visible directory rows: one entry is pushed on entering a subdirectory and
    * popped on going up, so returning to a parent scrolls back to where the user left it.
    */
   private ArrayList<Integer>            mParentDirectoryPosition = new ArrayList<Integer>();
   /**
    * Row the next rebuild scrolls the directory list to; set before each navigation and zeroed
    * when the path had to be walked up to an existing ancestor.
    */
   private int                           mRestoreDirectoryPosition = 0;
   private int                           mCurrentDirectoryPosition = 0;
   private int                           mCurrentFilePosition = 0;

   private OnClickListener               mAddFilesToBookListener = new OnClickListener() {
      public void onClick(View v) {
         try {
            addFilesToBook();
         }
         catch (Exception e) {
            Trap.display(1078, e);
         }
      }
   };

   /**
    * Going up clears the track sort, since tags were read only for the directory being left.
    */
   private OnClickListener mUpALevelListener = new OnClickListener() {
      public void onClick(View v) {
         try {
            if (mParentDirectory != null) {
               mSortByTrack = false;
               // The stack can be empty when the activity opened deep inside a saved path; the
               // parent then starts scrolled to the top.
               if (mParentDirectoryPosition.size() > 0) {
                  mRestoreDirectoryPosition = mParentDirectoryPosition.remove(mParentDirectoryPosition.size() - 1);
               }
               else {
                  mRestoreDirectoryPosition = 0;
               }
               buildDirectoryAndFileLists(mParentDirectory);
            }
            else {
               // A null parent means the top is already reached, so the button is only hidden.
               mUpALevelButton.setVisibility(View.GONE);
            }
         }
         catch (Exception e) {
            Trap.display(909, e);
         }
      }
   };

   /**
    * Switches to the directory list, doing nothing when the current directory has no
    * subdirectories.
    */
   private OnClickListener               mViewDirectoriesListener = new OnClickListener() {
      public void onClick(View v) {
         try {
            if (mDirectoryNameList.size() > 0) {
               mDirectoryListView.setVisibility(View.VISIBLE);
               mFileListView.setVisibility(View.GONE);
               mViewDirectoriesButton.setVisibility(View.GONE);
               mViewFilesButton.setVisibility(View.VISIBLE);
               mFileListIsShowing = false;
            }
         }
         catch (Exception e) {
            Trap.display(355, e);
         }
      }
   };

   /**
    * Switches to the file list, doing nothing when the current directory holds no files.
    */
   private OnClickListener               mViewFilesListener = new OnClickListener() {
      public void onClick(View v) {
         try {
            if (mFileNameList.size() > 0) {
               mFileListView.setVisibility(View.VISIBLE);
               mDirectoryListView.setVisibility(View.GONE);
               mViewFilesButton.setVisibility(View.GONE);
               mViewDirectoriesButton.setVisibility(View.VISIBLE);
               mFileListIsShowing = true;
            }
         }
         catch (Exception e) {
            Trap.display(356, e);
         }
      }
   };

   /**
    * Pushes the parent's scroll position before descending so the up button can restore it; the
    * new directory opens at its top row.
    */
   private OnItemClickListener mDirectoryClickListener = new OnItemClickListener() {
      public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
         try {
            String   selectedDirectory;

            selectedDirectory = mDirectoryPathList.get(position);
            mSortByTrack = false;
            mParentDirectoryPosition.add(mCurrentDirectoryPosition);
            mRestoreDirectoryPosition = 0;
            buildDirectoryAndFileLists(selectedDirectory);
         }
         catch (Exception e) {
            Trap.display(357, e);
         }
      }
   };

   /**
    * In multiple-choice mode the list toggles the row's checked state before this listener runs,
    * so isItemChecked reports the new state and the count moves by one either way.
    */
   private OnItemClickListener mFileSelectedListener = new OnItemClickListener() {
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
         try {
            if (mFileListView.isItemChecked(position)) {
               ++mCheckedFileCount;
               if (BuildOptions.isDebugBuild()) {
                  Log.d(TAG, "Increment checked file count to " + mCheckedFileCount);
               }
            }
            else {
               --mCheckedFileCount;
               if (BuildOptions.isDebugBuild()) {
                  Log.d(TAG, "Decrement checked file count to " + mCheckedFileCount);
               }
            }

            updateAddFilesToBookButtonVisibility();
         }
         catch (Exception e) {
            Trap.display(1079, e);
         }
      }
   };

   /**
    * Tracks the first visible directory row; that value is pushed when descending and saved to
    * Preferences on pause.
    */
   private OnScrollListener mDirectoryScrollListener = new OnScrollListener() {
      public void onScrollStateChanged(AbsListView view, int scrollState) {}

      public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,  int totalItemCount) {
         try {
            mCurrentDirectoryPosition = firstVisibleItem;
         }
         catch (Exception e) {
            Trap.display(1062, e);
         }
      }
   };

   /**
    * Tracks the first visible file row; each rebuild resets it to 0.
    */
   private OnScrollListener mFileScrollListener = new OnScrollListener() {
      public void onScrollStateChanged(AbsListView view, int scrollState) {}

      public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,  int totalItemCount) {
         try {
            mCurrentFilePosition = firstVisibleItem;
         }
         catch (Exception e) {
            Trap.display(1062, e);
         }
      }
   };

   /**
    * Titles are fixed here; whether each item is enabled is decided in onPrepareOptionsMenu each
    * time the menu is shown.
    */
   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      boolean  success = false;

      try {
         menu.add(Menu.NONE, ADD_SELECTED_FILES_MENU_ID, Menu.NONE, "Add Selected Files");
         menu.add(Menu.NONE, SELECT_ALL_MENU_ID, Menu.NONE, "Select All");
         menu.add(Menu.NONE, SORT_BY_TRACK_MENU_ID, Menu.NONE, "Sort by Track");
         menu.add(Menu.NONE, INVERT_ALL_MENU_ID, Menu.NONE, "Invert All");
         menu.add(Menu.NONE, ABOUT_OPTIONS_MENU_ID, Menu.NONE, getString(R.string.menu_about));
         menu.add(Menu.NONE, EDIT_PREFERENCES_OPTIONS_MENU_ID, Menu.NONE, getString(R.string.menu_edit_preferences));

         success = super.onCreateOptionsMenu(menu);
      }
      catch (Exception e) {
         Trap.display(348, e);
      }

      return success;
   }

   /**
    * Example: file list showing with no rows checked enables Select All, Sort by Track and Invert
    * All but not Add Selected Files; once sorted by track, Sort by Track stays disabled until
    * navigation clears the flag.
    */
   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {
      MenuItem    menuItem;

      menuItem = menu.findItem(ADD_SELECTED_FILES_MENU_ID);
      menuItem.setEnabled(mFileListIsShowing && (mCheckedFileCount > 0));

      menuItem = menu.findItem(SELECT_ALL_MENU_ID);
      menuItem.setEnabled(mFileListIsShowing);

      menuItem = menu.findItem(SORT_BY_TRACK_MENU_ID);
      menuItem.setEnabled(mFileListIsShowing && !mSortByTrack);

      menuItem = menu.findItem(INVERT_ALL_MENU_ID);
      menuItem.setEnabled(mFileListIsShowing);
      return true;
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      boolean        handled = false;

      try {
         int   total;
         int   checkedFileCount = 0;

         // The row count is read up front and used by Invert All.
         total = mFileListView.getCount();
         switch(item.getItemId()) {
         case ADD_SELECTED_FILES_MENU_ID:
            if (BuildOptions.isDebugBuild()) {
               Log.d(TAG, "onOptionsItemSelected ADD_SELECTED_FILES");
            }
            addFilesToBook();
            handled = true;
            break;
         case SELECT_ALL_MENU_ID:
            selectAll(true);
            handled = true;
            break;
         // Collects only the regular files directly in sLastPath, hands them to a MediaTagReader,
         // and rebuilds the lists from its callback so names get disc and track prefixes.
         case SORT_BY_TRACK_MENU_ID:
            File        currentDirectory;
            Vector      files;

            mSortByTrack = true;
            if (BuildOptions.isDebugBuild()) {
               Log.d(TAG, "sortByTrackMenu");
            }

            // Collect the files of the current directory so their tags can be read

            currentDirectory = new File(sLastPath);
            files = null;
            for (File file : currentDirectory.listFiles()) {
               if (file.isFile()) {
                  if (files == null) {
                     files = new Vector();
                  }
                  files.add(file.getPath());
               }
            }

            // Cleared first so that when no tags are read the rebuild leaves names unprefixed
            // instead of reusing tags from an earlier directory.
            mMediaTagReaderResult = null;
            if (files != null) {
               mMediaTagReader = new MediaTagReader(this, new MediaTagReader.CallbackInterface() {
                  public void mediaTagReaderCallback(MediaTagReaderResult mediaTagReaderResult) {
                     mMediaTagReaderResult = mediaTagReaderResult;
                     // Rebuilds whatever sLastPath holds when the callback arrives, then releases
                     // the reader and drops the reference.
                     buildDirectoryAndFileLists(sLastPath);
                     mMediaTagReader.release();
                     mMediaTagReader = null;
                  }
               }, null);
               // When scanFiles returns false the reader is released straight away.
               if (!mMediaTagReader.scanFiles((String[])files.toArray(new String[0]), true)) {
                  mMediaTagReader.release();
                  mMediaTagReader = null;
               }
            }
            else {
               // A directory with no files still needs the rebuild so the sorted state and
               // visibility are refreshed.
               buildDirectoryAndFileLists(sLastPath);
            }
            handled = true;
            break;
         case INVERT_ALL_MENU_ID:
            // Flips every row and recounts from scratch rather than adjusting the old count;
            // example: 5 rows with 2 checked ends with 3 checked and mCheckedFileCount 3.
            for (int index = 0; index < total; ++index) {
               boolean checked;

               checked = !mFileListView.isItemChecked(index);
               mFileListView.setItemChecked(index, checked);

               if (checked) {
                  ++checkedFileCount;
               }
            }
            mCheckedFileCount = checkedFileCount;

            updateAddFilesToBookButtonVisibility();
            handled = true;
            break;
         case ABOUT_OPTIONS_MENU_ID:
            AboutDialog     about;

            about = new AboutDialog(this);
            about.show();
            handled = true;
            break;
         case EDIT_PREFERENCES_OPTIONS_MENU_ID:
            startActivity(new Intent(this, Preferences.class));
            handled = true;
            break;
         default:
            handled = super.onOptionsItemSelected(item);
            break;
         }
      }
      catch (Exception e) {
         Trap.display(349, e);
      }

      return handled;
   }

   /**
    * Sets up views and listeners and restores the saved path but builds no lists; onResume does
    * that, after sLastPath has been set here.
    */
   @Override
   protected void onCreate(Bundle savedInstanceState) {
      try {
         super.onCreate(savedInstanceState);

         Font.initialize(this);
         setContentView(R.layout.add_local_audio_file);

         Preferences.initializeSettings(getApplication());

         Db.openDatabase(getApplication());

         // The book to add files to, or -1 when the extra is absent.
         mBookId = getIntent().getLongExtra("book_id", -1);
         if (BuildOptions.isDebugBuild()) {
            Log.d(TAG, "onCreate book id " + mBookId);
         }

         mDirectoryNameList = new ArrayList<String>();
         mDirectoryPathList = new ArrayList<String>();

         mFileNameList = new ArrayList<String>();
         mFilePathList = new ArrayList<String>();

         mAddFilesToBookButton = (ImageButton)findViewById(R.id.add_files_to_book_button);
         mAddFilesToBookButton.setOnClickListener(mAddFilesToBookListener);

         mUpALevelButton = (ImageButton)findViewById(R.id.up_a_level_button);
         mUpALevelButton.setOnClickListener(mUpALevelListener);

         TextView screenTitle = (TextView)findViewById(R.id.screen_title);
         screenTitle.setTypeface(Font.getSansationBoldTypeface());

         mCurrentDirectoryPath = (TextView)findViewById(R.id.current_directory_path);

         mDirectoryListView = (ListView)findViewById(R.id.directory_list);
         mDirectoryListView.setOnItemClickListener(mDirectoryClickListener);

         mFileListView = (ListView)findViewById(R.id.file_list);
         // Multiple-choice mode lets each file row toggle its checked state on its own.
         mFileListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
         mFileListView.setOnItemClickListener(mFileSelectedListener);

         mViewDirectoriesButton = (Button)findViewById(R.id.view_directories_button);
         mViewDirectoriesButton.setOnClickListener(mViewDirectoriesListener);

         mViewFilesButton = (Button)findViewById(R.id.view_files_button);
         mViewFilesButton.setOnClickListener(mViewFilesListener);

         // Restores the last browsed directory and its scroll row; a missing path falls back to
         // /sdcard.
         sLastPath = Preferences.getLastAddAudioFilesPath();
         mRestoreDirectoryPosition = Preferences.getLastAddAudioFilesPosition();

         if (sLastPath == null) {
            sLastPath = "/sdcard";
         }

         // The navigation tip is shown once, then its preference flag is turned off.
         if (Preferences.showAddLocalFilesTip()) {
            InformationDialog    tip;

            tip = new InformationDialog(this, getString(R.string.navigation_tip_heading), 
                                                getString(R.string.add_local_files_tip_message_1),
                                                getString(R.string.add_local_files_tip_message_2),
                                                getString(R.string.add_local_files_tip_message_3));
            tip.show();
            Preferences.setShowAddLocalFilesTip(getApplication(), false);
         }
      }
      catch (Exception e) {
         Trap.display(352, e);
      }
   }

   @Override
   protected void onStart() {
      super.onStart();
      FlurryAgent.onStartSession(this, BuildOptions.getFlurryApiKey());
   }

   /**
    * Rebuilding on every resume picks up preference changes made elsewhere, such as the
    * browse-all-directories setting, and re-checks all files.
    */
   @Override
   protected void onResume() {
      super.onResume();
      buildDirectoryAndFileLists(sLastPath);
   }

   @Override
   protected void onPause() {
      super.onPause();
      // Saves the directory and its first visible row so the next onCreate can reopen at the same
      // place.
      Preferences.setLastAddAudioFilesPath(getApplication(), sLastPath, mCurrentDirectoryPosition);
   }

   @Override
   protected void onStop() {
      super.onStop();
      FlurryAgent.onEndSession(this);
   }

   /**
    * Closes the database opened in onCreate, empties the lists and releases the fonts initialized
    * in onCreate.
    */
   @Override
   protected void onDestroy() {
      try {
         super.onDestroy();
         if (BuildOptions.isDebugBuild()) {
            Log.d(TAG, "onDestroy");
         }
         Db.closeDatabase();
         if (mDirectoryNameList != null) {
            mDirectoryNameList.clear();
            mDirectoryNameList = null;
         }
         if (mDirectoryPathList != null) {
            mDirectoryPathList.clear();
            mDirectoryPathList = null;
         }
         if (mFileNameList != null) {
            mFileNameList.clear();
            mFileNameList = null;
         }
         mFilePathList = null;
         mUpALevelButton = null;
         mCurrentDirectoryPath = null;
         mDirectoryListView = null;
         mFileListView = null;
         mParentDirectory = null;
         mDirectoryClickListener = null;
         mViewDirectoriesListener = null;
         mViewFilesListener = null;
         mViewDirectoriesButton = null;
         mViewFilesButton = null;
         Font.release();
      }
      catch (Exception e) {
         Trap.display(353, e);
      }
   }

   /**
    * The add button is visible only while at least one file is checked.
    */
   private void updateAddFilesToBookButtonVisibility() {
      if (mCheckedFileCount > 0) {
         mAddFilesToBookButton.setVisibility(View.VISIBLE);
      }
      else {
         mAddFilesToBookButton.setVisibility(View.GONE);
      }
   }

   /**
    * Walks rows from last to first so removing an unchecked path never shifts the indexes still to
    * be visited; example: rows 0 to 3 with 1 and 3 unchecked removes 3, then 1, leaving paths 0
    * and 2. This relies on mFilePathList being in the same order as the rows.
    */
   private void addFilesToBook() {
      int   total;

      if (mCheckedFileCount != 0) {
         total = mFileListView.getCount();
         for (int index = total - 1; index >= 0; --index) {
            if (!mFileListView.isItemChecked(index)) {
               mFilePathList.remove(index);
            }
         }
         // The list object itself is published, so the m4b renaming that follows edits the
         // published paths in place.
         sFilePathList = mFilePathList;
         renameM4bFiles();

         // Starting the service also finishes this activity.
         startAddAudioFilesService();
      }
      else {
         Toast.makeText(this, "No files are selected", Toast.LENGTH_LONG).show();
      }
   }

   /**
    * The book id is passed on only when one was supplied; the selected paths travel through
    * sFilePathList rather than the intent.
    */
   private void startAddAudioFilesService() {
      Intent     intent;

      intent = new Intent(this, AddAudioFilesService.class);
      if (mBookId != -1) {
         intent.putExtra("book_id", mBookId);
      }

      startService(intent);
      // Finishing here returns the user to the previous screen while the service runs.
      finish();
   }

   /**
    * Only when the preference is on: each path whose extension is m4b is renamed on disk and
    * replaced in the list, so the published paths match the renamed files.
    */
   private void renameM4bFiles() {
      if (Preferences.renameM4bFiles()) {
         int      size;

         size = sFilePathList.size();
         for (int index = 0; index < size; ++index) {
            String      path;
            String      newPath;

            path = sFilePathList.get(index);
            if (Utility.getFileExtension(path).equals("m4b")) {
               // The new path is built by stripping the m4b extension with Utility.removeExtension
               // and appending m4a.
               newPath = Utility.removeExtension(path, "m4b")+ "m4a";
               if (BuildOptions.isDebugBuild()) {
                  Log.i("AddAudioFiles", "Renaming " + path + " to " + newPath);
               }
               Utility.renameFile(path, newPath);
               sFilePathList.set(index, newPath);
            }
         }
      }
   }

   /**
    * Returns the name unchanged when no tag result exists or reading the numbers throws.
    */
   private String addDiscAndTrackToName(String fileName, File file) {

      // Prefix the name with zero-padded disc and track numbers so that sorting the
      // names orders the files by disc and track.

      try {
         if (mMediaTagReaderResult != null) {
            DecimalFormat     threeDigitFormat = new DecimalFormat("000");
            int               discNumber;
            int               trackNumber;

            discNumber = mMediaTagReaderResult.getDiscNumber(file.getPath());
            trackNumber = mMediaTagReaderResult.getTrackNumber(file.getPath());

            // Examples for "ch.mp3": disc 1 track 7 gives "001-007 ch.mp3", disc 2 with no track
            // gives "002-0 ch.mp3", only track 12 gives "012 ch.mp3", and neither leaves it
            // unchanged; three-digit padding keeps text order equal to number order up to 999.
            if (discNumber > 0) {
               if (trackNumber > 0) {
                  fileName = threeDigitFormat.format(discNumber) + "-" + threeDigitFormat.format(trackNumber) + " " + fileName;
               }
               else {
                  fileName = threeDigitFormat.format(discNumber) + "-0 " + fileName;
               }
            }
            else if (trackNumber > 0) {
               fileName = threeDigitFormat.format(trackNumber) + " " + fileName;
            }
         }
      }
      catch (Exception e) {
         Trap.display(977, e);
      }

      return fileName;
   }

   /**
    * Sets every row to the given state; the count is only updated when selecting.
    */
   private void selectAll(boolean selected) {
      int   total;
      int   checkedFileCount = 0;

      total = mFileListView.getCount();
      for (int index = 0; index < total; ++index) {
         mFileListView.setItemChecked(index, selected);
         if (selected) {
            ++checkedFileCount;
         }
      }
      if (selected) {
         mCheckedFileCount = checkedFileCount;
      }

      updateAddFilesToBookButtonVisibility();
   }

   /**
    * Resets all list state for one directory, so every navigation, resume and sort goes through
    * here.
    */
   private void buildDirectoryAndFileLists(String startingPath) {
      try {
         int      directoryCount;
         int      fileCount;
         File     selectedDirectory;

         if (BuildOptions.isDebugBuild()) {
            Log.d(TAG, "buildDirectoryAndFileLists");
         }

         // With browsing confined, any path outside /sdcard is reset to /sdcard.
         sLastPath = startingPath;
         if (!Preferences.browseAllDirectories() && !sLastPath.startsWith(SD_CARD_PATH)) {
            sLastPath = SD_CARD_PATH;
         }

         // Without a mounted SD card a confined browser has nowhere to go and finishes; otherwise
         // browsing falls back to the root.
         if (sLastPath.startsWith(SD_CARD_PATH) && !Utility.isSdCardMounted()) {
            Toast.makeText(this, "Cannot access SD card", Toast.LENGTH_LONG).show();
            if (!Preferences.browseAllDirectories()) {
               finish();
               return;
            }
            sLastPath = ROOT_PATH;
         }

         selectedDirectory = new File(sLastPath);

         // Walks up to the nearest existing ancestor, e.g. a deleted /sdcard/books/old becomes
         // /sdcard/books, and drops the saved scroll row, which belonged to the missing directory.
         while (!selectedDirectory.exists()) {
            selectedDirectory = selectedDirectory.getParentFile();
            sLastPath = selectedDirectory.getAbsolutePath();
            mRestoreDirectoryPosition = 0;
         }

         mCurrentDirectoryPath.setText(sLastPath);

         // All four lists and the checked count are cleared before refilling, since the adapters
         // are rebuilt from these lists below.
         mDirectoryNameList.clear();
         mDirectoryPathList.clear();

         mFileNameList.clear();
         mFilePathList.clear();

         mCheckedFileCount = 0;

         File[] fileList = selectedDirectory.listFiles();

         // The top boundary is the root when all directories may be browsed and /sdcard otherwise;
         // at the boundary there is no parent and the up button is hidden.
         if (Preferences.browseAllDirectories()) {
            if (sLastPath.equals(ROOT_PATH)) {
               mParentDirectory = null;
            }
            else {
               mParentDirectory = selectedDirectory.getParent();
            }
         }
         else {
            if (sLastPath.equals(SD_CARD_PATH)) {
               mParentDirectory = null;
            }
            else {
               mParentDirectory = selectedDirectory.getParent();
            }
         }

         if (mParentDirectory == null) {
            mUpALevelButton.setVisibility(View.GONE);
         }
         else {
            mUpALevelButton.setVisibility(View.VISIBLE);
         }

         directoryCount = 0;
         fileCount = 0;

         if (fileList != null) {
            // Insertion sort: each entry goes before the first name that compares greater,
            // ignoring case with a case-sensitive tie-break; example: "b", "A", "a" ends as "A",
            // "a", "b". The path is inserted at the same index to keep the pairs parallel.
            for (File file : fileList) {
               int      index = 0;
               int      result;

               String name = file.getName();

               if (file.isDirectory()) {
                  for (index = 0; index < directoryCount; ++index) {
                     String tempName;
                     tempName = mDirectoryNameList.get(index);
                     result = name.compareToIgnoreCase(tempName);
                     if (result == 0) {
                        result = name.compareTo(tempName);
                     }
                     if (result < 0) {
                        break;
                     }
                  }
                  mDirectoryNameList.add(index, name);
                  mDirectoryPathList.add(index, file.getPath());
                  ++directoryCount;
               }
               else {
                  // With track sorting, the prefixed name is both the sort key and the text shown.
                  if (mSortByTrack) {
                     name = addDiscAndTrackToName(name, file);
                  }
                  for (index = 0; index < fileCount; ++index) {
                     String tempName;
                     tempName = mFileNameList.get(index);
                     result = name.compareToIgnoreCase(tempName);
                     if (result == 0) {
                        result = name.compareTo(tempName);
                     }
                     if (result < 0) {
                        break;
                     }
                  }
                  mFileNameList.add(index, name);
                  mFilePathList.add(index, file.getPath());
                  ++fileCount;
               }
            }
         }

         // An empty adapter is installed when there is nothing to show, so rows from the previous
         // directory do not linger.
         if (directoryCount > 0) {
            ArrayAdapter<String> directoryListAdapter;
      
            directoryListAdapter = new ArrayAdapter<String>(this, R.layout.add_local_audio_directory_row, mDirectoryNameList);
            mDirectoryListView.setAdapter(directoryListAdapter); 
         }
         else {
            ArrayAdapter<String> directoryListAdapter;

            directoryListAdapter = new ArrayAdapter<String>(this, R.layout.add_local_audio_directory_row);
            mDirectoryListView.setAdapter(directoryListAdapter); 
         }

         if (fileCount > 0) {
            ArrayAdapter<String> fileListAdapter;
      
            fileListAdapter = new ArrayAdapter<String>(this, R.layout.add_local_audio_file_row, mFileNameList);
            mFileListView.setAdapter(fileListAdapter);   
         }
         else {
            ArrayAdapter<String> fileListAdapter;

            fileListAdapter = new ArrayAdapter<String>(this, R.layout.add_local_audio_file_row);
            mFileListView.setAdapter(fileListAdapter);
         }

         // Scrolls the directory list to the restored row and records it as current, since a
         // scroll callback may not fire before the next save.
         mDirectoryListView.setOnScrollListener(mDirectoryScrollListener);
         mDirectoryListView.setSelection(mRestoreDirectoryPosition);
         mCurrentDirectoryPosition = mRestoreDirectoryPosition;

         mFileListView.setOnScrollListener(mFileScrollListener);
         mCurrentFilePosition = 0;

         // The file list shows first when sorting by track or when there are no subdirectories;
         // otherwise the directory list shows with a button to switch. Example: 3 subdirectories
         // and 5 files, unsorted, show the directories and the View Files button.
         if (mSortByTrack || (directoryCount == 0)) {
            if (fileCount > 0) {
               mFileListView.setVisibility(View.VISIBLE);
               mFileListIsShowing = true;
            }
            else {
               mFileListView.setVisibility(View.GONE);
               mFileListIsShowing = false;
            }
            mViewFilesButton.setVisibility(View.GONE);
            mDirectoryListView.setVisibility(View.GONE);
            if (directoryCount > 0) {
               mViewDirectoriesButton.setVisibility(View.VISIBLE);
            }
            else {
               mViewDirectoriesButton.setVisibility(View.GONE);
            }
         }
         else {
            mDirectoryListView.setVisibility(View.VISIBLE);
            mViewDirectoriesButton.setVisibility(View.GONE);
            mFileListView.setVisibility(View.GONE);
            if (fileCount > 0) {
               mViewFilesButton.setVisibility(View.VISIBLE);
            }
            else {
               mViewFilesButton.setVisibility(View.GONE);
            }
            mFileListIsShowing = false;
         }

         // Every rebuild ends with all files checked, so mCheckedFileCount equals the file count
         // and the add button appears whenever there is at least one file.
         selectAll(true);
      }
      catch (Exception e) {
         Trap.display(363, e);
      }
   }
}
