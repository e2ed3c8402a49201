package com.peldara.player;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.peldara.bookplayerpro.R;
import com.flurry.android.FlurryAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Choose a book cover image file, jpeg, png, etc.
 *
 *
 */
public class AddBookCoverImage extends Activity
{
	/**
	 * Tag for debug-build log output only.
	 */
	private static final String TAG = "AddBookCoverImage";

	private static final String ROOT_PATH = "/";
	private static final String SD_CARD_PATH = "/sdcard";

	private ImageButton mUpALevelButton = null;			// moves up one directory level for selecting files
	private TextView mCurrentDirectoryPath = null;		// name of current directory path being browsed
	private List<String> mDirectoryNameList = null;		// list of directory names in a directory path being browsed
	private List<String> mDirectoryPathList = null;		// list of full paths to directories in current directory being browsed
	private List<String> mFileNameList = null;			// list of non-directory file names in a directory path being browsed
	private List<String> mFilePathList = null;			// list of full paths to files in current directory being browsed
	private ListView mDirectoryListView = null;			// list directories in directory being browsed
	private ListView mFileListView = null;				// list files in directory being browsed
	private Button mViewDirectoriesButton = null;		// lets user view the listed directories again
	private Button mViewFilesButton = null;				// lets user view the listed files again
	private String mParentDirectory = null;				// directory at next higher level than last directory browsed
	private File mFile = null;							// current file or directory being read
	/**
	 * Stays -1 when the starting Intent has no "book_id" extra, and that value is passed unchanged
	 * to BookDb.updateBookCoverImageFileName().
	 */
	private long mBookId = -1;							// m_id in AudioBooksTable, or -1 if none
	/**
	 * Static so it outlives a single instance. onCreate still overwrites it with the last path
	 * saved from the Add Audio Files screen, so both screens share one remembered directory.
	 */
	private static String sLastPath = SD_CARD_PATH;		// remember last dir we browsed between activity instances
	
	private static final int ABOUT_OPTIONS_MENU_ID = Menu.FIRST;	// menu item id for About in the options menu
	private static final int EDIT_PREFERENCES_OPTIONS_MENU_ID = Menu.FIRST + 1;	// menu item id for Edit Preferences in the options menu


	/**
	 * Insert menu items in Options Menu.
	 *
	 *
	 * @param menu the Options Menu that gets created
	 *
	 * @return result of super class onCreateOptionsMenu(menu), or false if we get an error trying to modify the menu.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		boolean result = false;

		try
		{
			// the order of adding items determines the order displayed on screen, top to bottom
			menu.add(0, ABOUT_OPTIONS_MENU_ID, 0, getString(R.string.menu_about));
			menu.add(0, EDIT_PREFERENCES_OPTIONS_MENU_ID, 0, getString(R.string.menu_edit_preferences));

			result = super.onCreateOptionsMenu(menu);
		}
		catch (Exception e)
		{
			Trap.display(916, e);
		}

		return result;
	}
	

	/**
	 * Respond to an Options menu item choice.
	 *
	 *
	 * @param item menu item object, obtain item id with getItemId()
	 *
	 * @return true if this method handled event, or false if it should be handled more by other parts of app
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result = true;

		try
		{
			switch (item.getItemId())
			{
				case ABOUT_OPTIONS_MENU_ID:
					AboutDialog dialog = new AboutDialog(this);
					dialog.show();
					break;

				case EDIT_PREFERENCES_OPTIONS_MENU_ID:
					// go to preferences screen
					Intent intent = new Intent(this, Preferences.class);
					startActivity(intent);
					break;

				default:
					result = super.onOptionsItemSelected(item);
					break;
			}
		}
		catch (Exception e)
		{
			Trap.display(917, e);
			result = false;
		}

		return result;
	}


	/**
	 * Creates the screen, called from system when activity is instantiated or restarted.
	 *
	 * @param savedInstanceState if not null, then activity is being re-initialized from previous frozen state
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		try
		{
			super.onCreate(savedInstanceState);
			
			Font.initialize(this);
			
			// The caller passes the target book in the "book_id" extra.
			mBookId = getIntent().getLongExtra("book_id", -1);
			
			setContentView(R.layout.add_local_audio_file);	// the UI, as defined in res/layout/add_local_audio_file.xml
			
			Db.openDatabase(getApplication());

			mUpALevelButton = (ImageButton)findViewById(R.id.up_a_level_button);
			mUpALevelButton.setOnClickListener(mUpALevelListener);
			
			/** Title bar fonts */
			TextView view = (TextView) findViewById(R.id.screen_title);
			view.setTypeface(Font.getSansationBoldTypeface());
			view.setText(getString(R.string.activity_add_book_cover_image));
			
			mCurrentDirectoryPath = (TextView)findViewById(R.id.current_directory_path);
			
			mDirectoryListView = (ListView)findViewById(R.id.directory_list);
			mDirectoryListView.setOnItemClickListener(mDirectoryClickListener);
			mFileListView = (ListView)findViewById(R.id.file_list);
			mFileListView.setOnItemClickListener(mFileClickListener);
			
			mViewDirectoriesButton = (Button)findViewById(R.id.view_directories_button);
			mViewDirectoriesButton.setOnClickListener(mViewDirectoriesListener);
			mViewFilesButton = (Button)findViewById(R.id.view_files_button);
			mViewFilesButton.setOnClickListener(mViewFilesListener);

			mDirectoryNameList = new ArrayList<String>();
			mDirectoryPathList = new ArrayList<String>();
			mFileNameList = new ArrayList<String>();
			mFilePathList = new ArrayList<String>();
			
			// Only stored here. The lists are built in onResume(), which always runs after
			// onCreate().
			sLastPath = Preferences.getLastAddAudioFilesPath();
		}
		catch (Exception e)
		{
			Trap.display(771, e);
		}

		return;
	}
	
	
	/**
	 * Called when application is visible.
	 *
	 */
	@Override
	protected void onStart()
	{
		super.onStart();
		
		// Paired with onEndSession() in onStop(), so each visible period is one analytics session.
		FlurryAgent.onStartSession(this, BuildOptions.getFlurryApiKey());
		
		return;
	}

	
	/**
	 * Gets activity focus after activity selected from Recent Activities list,
	 * or after another activity pops in front of this activity and then completes.
	 *
	 */
	@Override
	protected void onResume()
	{
		super.onResume();
		
		// Rebuilding on every resume picks up a browseAllDirectories change made in the
		// Preferences screen or a change in SD card state, before anything is shown.
		buildDirectoryAndFileLists(sLastPath);
		
		return;
	}
	
	
	/**
	 * Loses activity focus when a new activity launches, or when this activity is being recycled.
	 *
	 */
	@Override
	protected void onPause()
	{
		try
		{
			super.onPause();
			
			// Saved on every pause, so the directory survives even if the process is killed
			// without onDestroy().
			Preferences.setLastAddAudioFilesPath(getApplication(), sLastPath, 0);
		}
		catch (Exception e)
		{
			Trap.display(889, e);
		}
		
		return;
	}
	
	
	/**
	 * Called when app can't be visible anymore, either because another activity has entered the foreground, or it is being destroyed.
	 *
	 */
	@Override
	protected void onStop()
	{
		super.onStop();
		
		FlurryAgent.onEndSession(this);
		
		return;
	}
	
	
	/**
	 * Correctly closes the database and frees all heap-allocated members.
	 *
	 * Called after onStop() is guaranteed to have been called.
	 *
	 * Don't assign primitive members to null, to make it clear at runtime that this method was called.
	 *
	 */
    @Override
    protected void onDestroy()
    {
		try
		{
			super.onDestroy();
			
			// clean up members, order doesn't matter
			Db.closeDatabase();
			
			mUpALevelButton = null;
			mCurrentDirectoryPath = null;
			mDirectoryNameList = null;
			mDirectoryPathList = null;
			mFileNameList = null;
			mFilePathList = null;
			mDirectoryListView = null;
			mFileListView = null;
			mFile = null;
			mParentDirectory = null;
			
			Font.release();
		}
		catch (Exception e)
		{
			Trap.display(772, e);
		}
	}


	/**
	 * Go up one file directory level on the current screen view.
	 * 
	 */
	private View.OnClickListener mUpALevelListener = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			try
			{
				// mParentDirectory is null at the top of the browsable tree: "/" when all
				// directories may be browsed, otherwise "/sdcard".
				if (mParentDirectory != null)
				{
					buildDirectoryAndFileLists(mParentDirectory);
				}
				else
				{
					// hide the button when no parent
					mUpALevelButton.setVisibility(View.GONE);
				}
			}
			catch (Exception e)
			{
				Trap.display(909, e);
			}
		}
	};


	/**
	 * Show directory name list.
	 * 
	 */
	private View.OnClickListener mViewDirectoriesListener = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			try
			{
				mDirectoryListView.setVisibility(View.VISIBLE);
				mFileListView.setVisibility(View.GONE);
				mViewDirectoriesButton.setVisibility(View.GONE);
				mViewFilesButton.setVisibility(View.VISIBLE);
			}
			catch (Exception e)
			{
				Trap.display(890, e);
			}
		}
	};


	/**
	 * Show file name list.
	 * 
	 */
	private View.OnClickListener mViewFilesListener = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			try
			{
				mFileListView.setVisibility(View.VISIBLE);
				mDirectoryListView.setVisibility(View.GONE);
				mViewFilesButton.setVisibility(View.GONE);
				mViewDirectoriesButton.setVisibility(View.VISIBLE);
			}
			catch (Exception e)
			{
				Trap.display(891, e);
			}
		}
	};


	/**
	 * Change current directory to the one clicked.
	 * 
	 */
	private AdapterView.OnItemClickListener mDirectoryClickListener = new AdapterView.OnItemClickListener()
	{
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			try
			{
				// The position matches the path because names and paths are always inserted at the
				// same index.
				String filePath = (String) mDirectoryPathList.get(position);
				mFile = new File(filePath);
				if (mFile.isDirectory())
				{
					buildDirectoryAndFileLists(filePath);
				}
			}
			catch (Exception e)
			{
				Trap.display(892, e);
			}
		}
	};

	
	/**
	 * Select book cover image file by name.
	 * 
	 */
	private AdapterView.OnItemClickListener mFileClickListener = new AdapterView.OnItemClickListener()
	{
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			try
			{
				String filePath = (String) mFilePathList.get(position);
				mFile = new File(filePath);
				// Directories and entries that vanished since listing are ignored without a
				// message.
				if (!mFile.isDirectory() && mFile.exists())
				{
					// set cover image only if decodeable as bitmap
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inJustDecodeBounds = true;
					BitmapFactory.decodeFile(filePath, options);
					if (options.outWidth > 0 && options.outHeight > 0)
					{
						// The screen closes only when the database update succeeds. Otherwise the
						// user stays to pick another file.
						if (BookDb.updateBookCoverImageFileName(mBookId, filePath))
						{
							finish();
						}
						else
						{
							Toast.makeText(AddBookCoverImage.this, "Not an image file!", Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(AddBookCoverImage.this, "Cannot read file!", Toast.LENGTH_LONG).show();
					}
				}
			}
			catch (Exception e)
			{
				Trap.display(893, e);
			}
		}
	};

	
	/**
	 * Locate all directories and files in a specified directory.
	 *
	 * Updates mCurrentDirectoryPath, mDirectoryNameList, mDirectoryPathList, mFileNameList and mFilePathList.
	 *
	 *
	 * @param directoryPath name of directory to process
	 */
	private void buildDirectoryAndFileLists(String directoryPath)
	{
		try
		{
			if (BuildOptions.isDebugBuild())
			{
				Log.d(TAG, "buildDirectoryAndFileLists");
			}
			
			// remember this path next time we open the screen, even if permission is denied to this path
			sLastPath = directoryPath;
			
			// With browsing restricted, any path outside "/sdcard" is clamped back to "/sdcard".
			if (!Preferences.browseAllDirectories() && !sLastPath.startsWith(SD_CARD_PATH))
			{
				sLastPath = SD_CARD_PATH;
			}
			
			// get rid of permission denial if user changes Preferences setting and comes back here
			if (sLastPath.startsWith(SD_CARD_PATH) && !Utility.isSdCardMounted())
			{
				Toast.makeText(this, "Cannot access SD card", Toast.LENGTH_LONG).show();
				// we can't continue unless this is a full file system browser
				if (!Preferences.browseAllDirectories())
				{
					finish();
					return;
				}
				else
				{
					sLastPath = ROOT_PATH;
				}
			}
			
			mCurrentDirectoryPath.setText(sLastPath);
			
			mDirectoryNameList.clear();
			mDirectoryPathList.clear();
			mFileNameList.clear();
			mFilePathList.clear();

			File directory = new File(sLastPath);
			// listFiles() returns null when the path is not a readable directory. Both lists then
			// stay empty and every list view is hidden below.
			File[] fileList = directory.listFiles();
			
			// The up button is hidden at the top of whichever tree is allowed, so the user cannot
			// climb above it.
			if (Preferences.browseAllDirectories())
			{
				if (sLastPath.equals(ROOT_PATH))
				{
					mParentDirectory = null;
				}
				else
				{
					mParentDirectory = directory.getParent();
				}
			}
			else
			{
				if (sLastPath.equals(SD_CARD_PATH))
				{
					mParentDirectory = null;
				}
				else
				{
					mParentDirectory = directory.getParent();
				}
			}
			if (mParentDirectory == null)
			{
				mUpALevelButton.setVisibility(View.GONE);
			}
			else
			{
				mUpALevelButton.setVisibility(View.VISIBLE);
			}

			int directoryCount = 0;
			int fileCount = 0;

			if (fileList != null)
			{
				for (File file : fileList)
				{
					String newName;
					String oldName;
					int compareValue;
					// Insertion sort: addPosition ends just after the last entry that sorts at or
					// before the new name. For example, with ["apple", "Zoo"], "banana" passes
					// "apple", stops at "Zoo", and is inserted at 1. Names differing only in case
					// are ordered case-sensitively, so "Zoo" lands before "zoo".
					int addPosition = 0;

					newName = file.getName();		// e.g. "pdf_doc_3.pdf"
					
					if (file.isDirectory())
					{
						for (int j = 0; j < directoryCount; ++j)
						{
							oldName = (String)mDirectoryNameList.get(j);
							// check case-insensitive first, to get alphabetical sort
							compareValue = newName.compareToIgnoreCase(oldName);
							if (compareValue == 0)
							{
								// resort case-sensitive e.g. "Z" before "a", to match other file browsers from other companies
								compareValue = newName.compareTo(oldName);
							}
							if (compareValue < 0)
							{
								break;
							}
							addPosition = j + 1;
						}
						mDirectoryNameList.add(addPosition, newName);
						// Kept in step with mDirectoryNameList so a click position indexes the
						// right path.
						mDirectoryPathList.add(addPosition, file.getPath());
						++directoryCount;
					}
					else
					{
						for (int j = 0; j < fileCount; ++j)
						{
							oldName = (String)mFileNameList.get(j);
							// first check case-insensitive to get alphabetical sort
							compareValue = newName.compareToIgnoreCase(oldName);
							if (compareValue == 0)
							{
								// resort case-sensitive e.g. "Z" before "a", to match other file browsers from other companies
								compareValue = newName.compareTo(oldName);
							}
							if (compareValue < 0)
							{
								break;
							}
							addPosition = j + 1;
						}
						mFileNameList.add(addPosition, newName);
						// Kept in step with mFileNameList for the same reason as the directory
						// paths.
						mFilePathList.add(addPosition, file.getPath());
						++fileCount;
					}
				}
			}

			// An adapter is set only when there is something to show. An empty list leaves the old
			// adapter in place, and its view is hidden below.
			if (directoryCount > 0)
			{
				ArrayAdapter<String> directoryListAdapter = new ArrayAdapter<String>(this,
						R.layout.add_local_audio_directory_row,
						mDirectoryNameList);
	            mDirectoryListView.setAdapter(directoryListAdapter);
			}
			if (fileCount > 0)
			{
				ArrayAdapter<String> fileListAdapter = new ArrayAdapter<String>(this,
						R.layout.add_local_image_file_row,
						mFileNameList);
	            mFileListView.setAdapter(fileListAdapter);
			}

			// Directories are shown first whenever any exist. The button for the other list
			// appears only if that list is non-empty.
			if (directoryCount > 0)
			{
				// show directories when first time list is built
				mDirectoryListView.setVisibility(View.VISIBLE);
				mViewDirectoriesButton.setVisibility(View.GONE);
				mFileListView.setVisibility(View.GONE);
				if (fileCount > 0)
				{
					mViewFilesButton.setVisibility(View.VISIBLE);
				}
				else
				{
					mViewFilesButton.setVisibility(View.GONE);
				}
			}
			else
			{
				// show files when there are no directories
				if (fileCount > 0)
				{
					mFileListView.setVisibility(View.VISIBLE);
				}
				else
				{
					mFileListView.setVisibility(View.GONE);
				}
				mViewFilesButton.setVisibility(View.GONE);
				mDirectoryListView.setVisibility(View.GONE);
				mViewDirectoriesButton.setVisibility(View.GONE);
			}
		}
		catch (Exception e)
		{
			Trap.display(894, e);
		}
		
		return;
	}

}
