package com.peldara.player;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.Time;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.peldara.bookplayerpro.R;
import com.flurry.android.FlurryAgent;

import java.text.NumberFormat;

/**
 * Displays the list of audiobooks that have been added to the application
 * database.
 */
public class Library extends ListActivity
{
	private static final String TAG = "Library";

	private static final int ADD_FROM_AMBLING_BOOKS_OPTIONS_MENU_ID = 1;
	private static final int ADD_FROM_SDCARD_OPTIONS_MENU_ID = 2;
	private static final int IMPORT_BOOK_DESCRIPTION_MENU_ID = 3;
	private static final int ABOUT_OPTIONS_MENU_ID = 5;
	private static final int EDIT_PREFERENCES_OPTIONS_MENU_ID = 6;
    private static final int START_TRACE_MENU_ID = 7;
	private static final int EMAIL_TRACE_MENU_ID = 8;
	
	private static final int PLAY_BOOK_CONTEXT_MENU_ID = 11;
	private static final int BOOK_SUMMARY_CONTEXT_MENU_ID = 12;
	private static final int RELOAD_BOOK_CONTEXT_MENU_ID = 13;
	private static final int EDIT_BOOK_CONTEXT_MENU_ID = 14;
	private static final int SAVE_BOOK_DESCRIPTION_CONTEXT_MENU_ID = 15;
	private static final int DELETE_BOOK_CONTEXT_MENU_ID = 16;
	private static final int EDIT_SERIES_CONTEXT_MENU_ID = 18;
	private static final int EDIT_BOOK_SERIES_CONTEXT_MENU_ID = 20;

	private static Library sLibrary = null;

	private ProgressDialog mProgressDialog = null;

	private ImageButton mBookStoreButton = null;

	private RadioButton mSortByLastPlayedRadioButton = null;
	private RadioButton mSortByTitleRadioButton = null;
	private RadioButton mSortByNewestRadioButton = null;

	private CheckBox mGroupBySeriesCheckBox = null;
	
	private TextView mScreenTitleTextView = null;
	private TextView mSeriesNameTextView = null;
	private ImageButton mSeriesParentButton = null;

	private LibraryAdapter mSeriesAdapter = null;
	private LibraryItemComparator mLibraryItemComparator = null;

	// message from the handler to indicate that a book has been reloaded
	protected static final int FINISH_RELOADING_BOOK = 1;

	// series id if the library is currently showing series content,
	// -1 if not showing series
	private long mSeriesId = -1;

	// starting series id to navigate back to the original series
	// or -1 if not currently at the starting series
	private long mStartingSeriesId = -1;

	// true if the list contains sequence numbers, false if it
	// does not
	private boolean mHasSequenceNumbers = false;
	
	private int mCurrentMenuPosition = 0;

	// data preserved across a screen rotation
	private LibraryRotationData mLibraryRotationData = null;

	//--------------------------------------------------------------

	// A static variable that holds the series id so that a new or updated
	// series can be found from the previous library instance
	private static final long NO_SERIES = -2l;
	/**
	 * NO_SERIES is -2, not -1, because -1 is a real request meaning the top level. Only -2 means
	 * that nothing is pending.
	 */
	private static long sLastDownloadSeriesId = NO_SERIES; 
	
	/*****************************************************************************
	 * Set the series id for the library to display the next time the library
	 * list is updated.
	 */
    public static void setCurrentSeriesId(long seriesId)
    {
    	// The id is applied and cleared by the next updateLibraryList.
    	sLastDownloadSeriesId = seriesId;
    }
    
	//--------------------------------------------------------------

	/*****************************************************************************
	 * Display the audiobook library. This routine is called by other activities
	 * that need to navigate to this one.
	 * @param context Parent context class instance
	 * @param newTask Start this activity as a new task
	 */
    public static void displayAudiobookLibrary(Context context, long seriesId, boolean newTask)
    {
        try {
        	Intent libraryIntent = new Intent(context, Library.class);
            // A series id of -1 opens the top level, matching the default read in onCreate.
            libraryIntent.putExtra("series_id", seriesId);
            if (newTask) {
				libraryIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
        	context.startActivity(libraryIntent);
        } catch (Exception e) {
    		Trap.display(660, e);
        }
    }

    /*****************************************************************************
     * Exit the Library activity if it exists. This static routine allows the
     * application to be exited from other activities.
     */
    public static void exitLibrary()
    {
    	// sLibrary is set in onCreate and cleared in onDestroy. This does nothing when no library
    	// instance is alive.
    	if (null != sLibrary) {
    		sLibrary.finish();
    	}
    }

	//--------------------------------------------------------------

	/*****************************************************************************
	 * Create the initial options menu containing the following:
	 * 	Add Book
	 * 	About
	 * 	Edit Preferences
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		boolean rc = false;

		try {
			menu.add(Menu.NONE, ADD_FROM_AMBLING_BOOKS_OPTIONS_MENU_ID, Menu.NONE,
				"Add Book From PeldaRa.com");
			
			menu.add(Menu.NONE, ADD_FROM_SDCARD_OPTIONS_MENU_ID, Menu.NONE,
					"Add Book From SD Card");

			if (BuildOptions.isProEdition()) {
				menu.add(Menu.NONE, IMPORT_BOOK_DESCRIPTION_MENU_ID, Menu.NONE,
					"Import Book Description");
			}

			menu.add (Menu.NONE, ABOUT_OPTIONS_MENU_ID, Menu.NONE, getString(R.string.menu_about)); 
			menu.add (Menu.NONE, EDIT_PREFERENCES_OPTIONS_MENU_ID, Menu.NONE, getString(R.string.menu_edit_preferences)); 

			if (BuildOptions.debugTraceEnabled()) {
				menu.add (Menu.NONE, START_TRACE_MENU_ID, Menu.NONE, getString(R.string.menu_start_trace)); 
				menu.add (Menu.NONE, EMAIL_TRACE_MENU_ID, Menu.NONE, getString(R.string.menu_email_trace)); 
			}

			rc = super.onCreateOptionsMenu(menu);
		} catch (Exception e) {
    		Trap.display(149, e);
			rc = false;
		}

		return rc;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		if (BuildOptions.debugTraceEnabled()) {
			// At most one trace item is visible: start while tracing is off, email while it is on.
			menu.findItem(START_TRACE_MENU_ID).setVisible(Trace.isEnabled() == false);
			menu.findItem(EMAIL_TRACE_MENU_ID).setVisible(Trace.isEnabled());
		}

		// Always true, so the menu is shown even when the trace items are not built in.
		return true;
	}

	/*****************************************************************************
	 * Determine if one of the options menu items has been selected and
	 * perform its actions.
	 *
	 * @param item The menu item selected
	 * @return True if an item has been selected, false otherwise
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean rc = true;

        try {
			switch (item.getItemId()) {
			case ADD_FROM_AMBLING_BOOKS_OPTIONS_MENU_ID:
				// Users who have not signed in are sent to Login instead of the store menu.
				if (Preferences.isOAuthAuthenticated()) {
					startActivity(new Intent(this, MenuList.class));
				} else {
					startActivity(new Intent(this, Login.class));
				}
				break;

			case ADD_FROM_SDCARD_OPTIONS_MENU_ID:
				// The SD card tip is shown only once in the lite edition. The file picker opens in
				// both branches.
				if (BuildOptions.isLiteEdition() && Preferences.showSdCardLiteEditionTrialTip()) {
					Preferences.setShowSdCardLiteEditionTrialTip(getApplication(), false);
					LiteEditionDialog liteEditionDialog = 
						new LiteEditionDialog(this, getString(R.string.lite_edition_sd_card_features), false);
					liteEditionDialog.show();
					startActivity(new Intent(this, AddAudioFiles.class));
				} else {
					startActivity(new Intent(this, AddAudioFiles.class));
				}
				break;

			case IMPORT_BOOK_DESCRIPTION_MENU_ID:
				startActivity(new Intent(this, ReadLocalBookDescriptionFile.class));
				break;

			case ABOUT_OPTIONS_MENU_ID:
				{
					AboutDialog aboutDialog = new AboutDialog(this);
					aboutDialog.show();
				}
				break;

			case START_TRACE_MENU_ID:
				// Initializing only while tracing is off avoids starting a trace that is already
				// running.
				if (Trace.isEnabled() == false) {
					Trace.initialize(getApplication());
				}
				break;

			case EMAIL_TRACE_MENU_ID:
				// The trace is emailed before it is released.
				if (Trace.isEnabled()) {
					Trace.sendEmail(this);
					Trace.release(getApplication());
				}
				break;

			case EDIT_PREFERENCES_OPTIONS_MENU_ID:
				startActivity(new Intent(this, Preferences.class));
				break;

			default:
				rc = super.onOptionsItemSelected(item);
				break;
			}
        } catch (Exception e) {
    		Trap.display(150, e);
			rc = false;
		}

		return rc;
	}

	//--------------------------------------------------------------
	
	/*****************************************************************************
	 * Create the audiobook context menu containing either the following:
	 * 	Play Book
	 * 	View Book Summary
	 * 	Reload Book
	 * 	Edit Book
     * 	Delete Book
	 */

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
        try {
    		super.onCreateContextMenu(menu, v, menuInfo);
    		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;

    		// Series rows get only the edit-series item. Books get the play, summary and edit
    		// items.
    		if (isAudiobookItem(info)) {
    			long bookId = getSeriesOrBookId(info);

    			boolean reloadBook = false;
    			boolean editBook = false;

    			Cursor bookCursor = BookDb.getBook(bookId);
    			// The row is read without moving the cursor first, so this relies on getBook
    			// returning a cursor already on its row. A missing book leaves both flags false.
    			if (bookCursor.getCount() > 0) {
    				String xmlFileName = bookCursor.getString(bookCursor.getColumnIndex("xml_url"));
    				if (xmlFileName == null  ||  xmlFileName.equals("")) {
    					// enable editing of books that were created locally
    					reloadBook = false;
    					editBook = true;
    				} else {
    					// set a flag if the book is in peldara.com file
    					if (xmlFileName.startsWith("http://")) {
    						editBook = false;
    					} else {
    						editBook = true;
    					}
    					reloadBook = true;
    				}
    			}
    			bookCursor.close();

    			menu.add(Menu.NONE, PLAY_BOOK_CONTEXT_MENU_ID, Menu.NONE, "Play Book");
    			menu.add(Menu.NONE, BOOK_SUMMARY_CONTEXT_MENU_ID, Menu.NONE, "View Book Summary");
    			menu.add(Menu.NONE, EDIT_BOOK_SERIES_CONTEXT_MENU_ID, Menu.NONE, "Edit Series Information");
   				if (reloadBook) {
   					menu.add(Menu.NONE, RELOAD_BOOK_CONTEXT_MENU_ID, Menu.NONE, "Reload Book");
   				}
   				if (editBook) {
   					menu.add(Menu.NONE, EDIT_BOOK_CONTEXT_MENU_ID, Menu.NONE, "Edit Book");

   					if (BuildOptions.isProEdition()) {
   						menu.add(Menu.NONE, SAVE_BOOK_DESCRIPTION_CONTEXT_MENU_ID, Menu.NONE, "Save Book Description");
   					}
   				}
    			menu.add(Menu.NONE, DELETE_BOOK_CONTEXT_MENU_ID, Menu.NONE, "Delete Book");

    		} else {
    			menu.add(Menu.NONE, EDIT_SERIES_CONTEXT_MENU_ID, Menu.NONE, "Edit Series Information");
    		}
        } catch (Exception e) {
    		Trap.display(151, e);
        }
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
        boolean rc = false;

        try {
     		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();

     		rc = true;

			switch (item.getItemId()) {
			case PLAY_BOOK_CONTEXT_MENU_ID:
				playBook(getSeriesOrBookId(info));
				break;
			case BOOK_SUMMARY_CONTEXT_MENU_ID:
				BookSummary.displayBookSummary(this, getSeriesOrBookId(info));
				break;
			case RELOAD_BOOK_CONTEXT_MENU_ID:
				reloadBook(getSeriesOrBookId(info));
				break;
			case EDIT_BOOK_CONTEXT_MENU_ID:
				{
					Intent editBook = new Intent(this, EditLocalBook.class);
					editBook.putExtra("book_id", getSeriesOrBookId(info));
					startActivity(editBook);
				}
				break;
			case SAVE_BOOK_DESCRIPTION_CONTEXT_MENU_ID:
				{
					WriteLocalBookDescriptionFile bookDescriptionWriter = new WriteLocalBookDescriptionFile(getApplication());
					bookDescriptionWriter.writeBookDescriptionFile(getSeriesOrBookId(info));
				}
				break;
			case DELETE_BOOK_CONTEXT_MENU_ID:
				{
					DeleteBookDialog deleteDialog = new DeleteBookDialog(this, getSeriesOrBookId(info));
					deleteDialog.show();
				}
				break;
			case EDIT_SERIES_CONTEXT_MENU_ID:
				{
					Intent editSeries = new Intent(this, EditSeriesInfo.class);
					editSeries.putExtra("series_id", getSeriesOrBookId(info));
					startActivity(editSeries);
				}
				break;
			case EDIT_BOOK_SERIES_CONTEXT_MENU_ID:
				{
					Intent editSeries = new Intent(this, EditBookSeriesInfo.class);
					editSeries.putExtra("book_id", getSeriesOrBookId(info));
					startActivity(editSeries);
				}
				break;
			default:
				rc = super.onContextItemSelected(item);
				break;
			}
        } catch (Exception e) {
    		Trap.display(152, e);
        	rc = false;
        }

		return rc;
	}
		
	//--------------------------------------------------------------

	/*****************************************************************************
	 * Update the library list view preserving the current list position 
	 */
	public void updateLibraryList()
	{
		try {
			Trace.log5(TAG, "updateLibraryList called");
	  		// A series id left by setCurrentSeriesId is used once and then cleared. If it differs
	  		// from the series this activity started in, the starting id is dropped so the parent
	  		// button stops treating that series as the start.
	  		if (sLastDownloadSeriesId != NO_SERIES) {
	  			mSeriesId = sLastDownloadSeriesId;
	  			if (sLastDownloadSeriesId != mStartingSeriesId)
	  			{
	  				mStartingSeriesId = -1;
	  			}
	  		  	sLastDownloadSeriesId = NO_SERIES;
	  		}
	  	 	boolean validList = generateNewLibraryList();
			// A grouped series list can come back empty, for example after its last book was
			// deleted. In that case the view moves up to the nearest ancestor that still has
			// entries.
			if (BuildOptions.isProEdition()  &&  Preferences.displayLibraryBySeries()  &&  validList == false) {
				changeToParentSeries();
			}
			Trace.log5(TAG, "updateLibraryList done");
		} catch (Exception e) {
    		Trap.display(596, e);
		}
	}

	//--------------------------------------------------------------
	
	/*****************************************************************************
	 * This data preserves the view during a rotation.
	 *
	 */
	private class LibraryRotationData
	{
		private LibraryAdapter mSavedSeriesAdapter;
		private long mSavedSeriesId;
		private long mSavedStartingSeriesId;
		private boolean mSavedHasSequenceNumbers;
		private String mSavedSeriesNameText;
		private int mSavedCurrentMenuPosition;

		/*****************************************************************************
		 * Set the preserved data in the constructor
		 * @param seriesAdapter The series adapter
		 * @param seriesId The current series id
		 * @param startingSeriesId The starting series id
		 * @param hasSequenceNumbers The hasSequenceNumbers flag
		 * @param seriesNameText The series name text
		 * @param currentMenuPosition The current manu position
		 */
		public LibraryRotationData(LibraryAdapter seriesAdapter, long seriesId, long startingSeriesId, boolean hasSequenceNumbers, String seriesNameText, int currentMenuPosition)
		{
			mSavedSeriesAdapter = seriesAdapter;
			mSavedSeriesId = seriesId;
			mSavedStartingSeriesId = startingSeriesId;
			mSavedHasSequenceNumbers = hasSequenceNumbers;
			mSavedSeriesNameText = seriesNameText;
			mSavedCurrentMenuPosition = currentMenuPosition;
		}
		
		/*****************************************************************************
		 * Release object references.
		 *
		 */
		public void release()
		{
			// Drops the adapter and the name once they have been restored, so this object no
			// longer holds them.
			mSavedSeriesAdapter = null;
			mSavedSeriesNameText = null;
		}
		
		/*****************************************************************************
		 * Return the stored series adapter
		 * @return The stored series adapter
		 */
		public LibraryAdapter getSeriesAdapter()
		{
			return mSavedSeriesAdapter;
		}
		
		/*****************************************************************************
		 * Return the stored series id
		 * @return The stored series id
		 */
		public long getSeriesId()
		{
			return mSavedSeriesId;
		}
		
		/*****************************************************************************
		 * Return the stored starting series id
		 * @return The stored starting series id
		 */
		public long getStartingSeriesId()
		{
			return mSavedStartingSeriesId;
		}
		
		/*****************************************************************************
		 * Return the stored has sequence numbers flag
		 * @return The stored has sequence numbers flag
		 */
		public boolean getHasSequenceNumbers()
		{
			return mSavedHasSequenceNumbers;
		}

		/*****************************************************************************
		 * Return the stored series name text
		 * @return The stored series name text
		 */
		public String getSeriesNameText()
		{
			return mSavedSeriesNameText;
		}

		/*****************************************************************************
		 * Return the current menu position
		 * @return The current menu position
		 */
		public int getCurrentMenuPosition()
		{
			return mSavedCurrentMenuPosition;
		}
	}

	/*****************************************************************************
	 * Save the series adapter data when the screen rotates as it restarts  
	 * the activity 
	 */
	@Override
    public Object onRetainNonConfigurationInstance()
	{
       	LibraryRotationData libraryRotationData = null;

        try {
	        // The adapter is handed over to the retained data and the field is cleared. From then
	        // on only the retained object refers to it.
	        if (mSeriesAdapter == null) {
		        libraryRotationData = null;
	        } else {
	        	String seriesNameText = null;
	        	// The series name is kept only while it is shown. A null name tells
	        	// restoreRotationData to hide the name and the parent button.
	        	if (mSeriesNameTextView.getVisibility() != View.GONE) {
	        		seriesNameText = mSeriesNameTextView.getText().toString();
	        	}
	        	libraryRotationData = new LibraryRotationData(
	        			mSeriesAdapter, mSeriesId, mStartingSeriesId, mHasSequenceNumbers, 
	        			seriesNameText, mCurrentMenuPosition);
		        mSeriesAdapter = null;
	        }
        } catch (Exception e) {
    		Trap.display(1061, e);
        	libraryRotationData = null;
		}

		return libraryRotationData;
    }

	//--------------------------------------------------------------

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		try {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.library_list);

			// initialize the database and the application settings
			Preferences.initializeSettings(getApplication());
			Db.openDatabase(getApplication());
			
			// initialize font typefaces for the activity
			Font.initialize(this);
			
			// setup to capture long clicks for the context menu
			registerForContextMenu(getListView());

			// set the book store button to open the book store
			mBookStoreButton = (ImageButton)findViewById (R.id.book_store_button);
			mBookStoreButton.setOnClickListener (mBookStoreButtonListener);

			// set the by last listened to button
			mSortByLastPlayedRadioButton = (RadioButton)findViewById(R.id.sort_by_last_played);
			mSortByLastPlayedRadioButton.setOnClickListener(mSortByLastPlayedListener);
			mSortByLastPlayedRadioButton.setTypeface(Font.getSansationRegularTypeface());

			// set the by title/sequence button
			mSortByTitleRadioButton = (RadioButton)findViewById(R.id.sort_by_title);
			mSortByTitleRadioButton.setOnClickListener(mSortByTitleListener);
			mSortByTitleRadioButton.setTypeface(Font.getSansationRegularTypeface());

			// set the sort by newest button
			mSortByNewestRadioButton = (RadioButton)findViewById(R.id.sort_by_newest);
			mSortByNewestRadioButton.setOnClickListener(mSortByNewestListener);
			mSortByNewestRadioButton.setTypeface(Font.getSansationRegularTypeface());

			// set the group by series checkbox
			mGroupBySeriesCheckBox = (CheckBox)findViewById(R.id.group_by_series);
			mGroupBySeriesCheckBox.setOnClickListener(mGroupBySeriesListener);
			// The checkbox is disabled when pro messages are turned off.
			mGroupBySeriesCheckBox.setEnabled(Preferences.disableProMessages() == false);
			mGroupBySeriesCheckBox.setTypeface(Font.getSansationRegularTypeface());

			// set the defaut radio button or check box based on the settings
			switch (Preferences.getLibrarySortPreference()) {
			case 1:
				mSortByLastPlayedRadioButton.setChecked(true);
				break;
			case 2:
				mSortByTitleRadioButton.setChecked(true);
				break;
			case 3:
				mSortByNewestRadioButton.setChecked(true);
				break;
			default:
				break;
			}
			mGroupBySeriesCheckBox.setChecked(Preferences.displayLibraryBySeries());
			
			mScreenTitleTextView = (TextView)findViewById(R.id.screen_title);
			mScreenTitleTextView.setTypeface(Font.getSansationBoldTypeface());

			mSeriesNameTextView = (TextView)findViewById(R.id.series_name);
			mSeriesNameTextView.setTypeface(Font.getSansationBoldTypeface());

			mSeriesParentButton = (ImageButton)findViewById(R.id.series_parent_button);
			mSeriesParentButton.setOnClickListener(mSeriesButtonListener);

			// get the series id from the bundle---if it doesn't exist then this is a 
			// top-level series
			mSeriesId = getIntent().getLongExtra("series_id", -1);
			// A saved id from a recreated instance takes priority over the id the intent was
			// started with.
			if (savedInstanceState != null) {
				mSeriesId = savedInstanceState.getLong("series_id", mSeriesId);
			}

			// add a scroll listener to track the current list position
			getListView().setOnScrollListener(mScrollListener);

			// create a comparator
			mLibraryItemComparator = new LibraryItemComparator();
			
			// initialize the library item icons
			LibraryItem.initialize(this);

			// store the starting series id to correctly restore series changes
			mStartingSeriesId = mSeriesId;
			
			// clear the selected series id after setting the starting series id
			sLastDownloadSeriesId = NO_SERIES;
			
			// get data from the onRetainNonConfigurationInstance call
			mLibraryRotationData = (LibraryRotationData)getLastNonConfigurationInstance();
			
			// save the library reference
			sLibrary = this;
			
			/*
			 * Increment the number of times that the user has displayed the library view
			 * and display the rate us dialog when the preferences call for it.
			 */
	    	Preferences.incrementLibraryViewCount(getApplication());		
			if (Preferences.showRateUsDialog()) {
				displayRateUsDialog();
			}

			Trace.log5(TAG, "onCreate done");
		} catch (Exception e) {
    		Trap.display(181, e);
		}
	}

	//--------------------------------------------------------------

	/*****************************************************************************
	 * Start a Flurry session when the activity starts
	 *
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		// Start the Flurry session to measure usage.
		FlurryAgent.onStartSession(this, BuildOptions.getFlurryApiKey());
	}

	//--------------------------------------------------------------

	@Override
	protected void onSaveInstanceState(Bundle saveState)
	{
		try {
			super.onSaveInstanceState(saveState);
			saveState.putLong("series_id", mSeriesId);
		} catch (Exception e) {
    		Trap.display(966, e);
		}
	}

	//--------------------------------------------------------------
	
	/*****************************************************************************
	 * Create or recreate the library list view after the application comes back
	 * to top of the activity list
	 */
	@Override
	protected void onResume()
	{
		try {
			super.onResume();
			Trace.log5(TAG, "onResume called");
			// After a rotation the saved adapter is reused without querying the database again.
			// The tip dialog and the receiver restart are skipped. Clearing the field makes later
			// resumes rebuild the list.
			if (mLibraryRotationData != null) {
				restoreRotationData(mLibraryRotationData);
				mLibraryRotationData = null;
			} else {
				// create a new list to display
				updateLibraryList();
				Trace.log5(TAG, "onResume updateLibraryList complete");
			    
			    // re-initialize the information display if it there is a book in the player
			    BookPlayer bookPlayer = BookPlayer.getBookPlayer();
			    if (bookPlayer != null) {
			        bookPlayer.restartMediaBroadcastReceiver();
				    Trace.log5(TAG, "onResume restartMediaBroadcastReceiver complete");
			    }
			    
			    // display the library tip
			    if (Preferences.showLibraryTip()) {
					InformationDialog navigationTipDialog = 
						new InformationDialog(this, getString(R.string.navigation_tip_heading),
								getString(R.string.library_tip_message_1),
								getString(R.string.library_tip_message_2),
								getString(R.string.library_tip_message_3));
					navigationTipDialog.show();
			    	
					Preferences.setShowLibraryTip(getApplication(), false);
			    }
			}
			Trace.log5(TAG, "onResume complete");
		} catch (Exception e) {
    		Trap.display(645, e);
		}
	}

	//--------------------------------------------------------------

	/*****************************************************************************
	 * End the Flurry session when the activity stops
	 *
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		// End the Flurry session to measure usage.
		FlurryAgent.onEndSession(this);
	}

	//--------------------------------------------------------------
	
	@Override
	protected void onDestroy()
	{
		try {
			super.onDestroy();
			
			// clear the activity instance
			sLibrary = null;

			// Pending reload results are dropped before the handler is cleared, so none is
			// delivered to a destroyed activity.
			mHandler.removeMessages(FINISH_RELOADING_BOOK);
			mHandler = null;
	
			mProgressDialog = null;
	
			mBookStoreButtonListener = null;
	
			mSortByLastPlayedRadioButton = null;	
			mSortByTitleRadioButton = null;
			mSortByNewestRadioButton = null;
			mSeriesNameTextView = null;
			mSeriesParentButton = null;
	
			mSeriesAdapter = null;
			mLibraryItemComparator = null;
			mSortByLastPlayedListener = null;
	
			mSortByTitleListener = null;
			mSortByNewestListener = null;
			mSeriesButtonListener = null;
			
			Font.release();

			Db.closeDatabase();
        } catch (Exception e) {
    		Trap.display(661, e);
        }
	}
		
	//--------------------------------------------------------------
	
	@Override
	protected void onListItemClick(ListView parent, View v, int position, long id)
	{
        try {
    		LibraryItem seriesItem = mSeriesAdapter.getItem(position);
    		if (seriesItem.isAudiobook()) {
    			bookHasBeenSelected(seriesItem.getSeriesOrBookId());
    		} else if (seriesItem.isSeries()) {
    			changeSeriesList(seriesItem.getSeriesOrBookId());
    		}
        } catch (Exception e) {
    		Trap.display(595, e);
        }
	}

	//--------------------------------------------------------------
	
	private Handler mHandler = new Handler()
	{
	    @Override
		public void handleMessage(Message message)
	    {
	        try {
		        switch (message.what) {
	 	        case FINISH_RELOADING_BOOK:
		            Bundle bundle = message.getData();
		            
		            //	get the reloaded book id from the message
		            long bookId = bundle.getLong("book_id");
		            boolean reloadBook = bundle.getBoolean("reload_book");
		            
		            // start downloading the book as soon as the book is parsed
		            if (bookId == -1) {
		    			Toast.makeText(Library.this, "Failed to download book information!", Toast.LENGTH_LONG).show();
		            } else {
		            	// start the download service to process book downloads
		            	if (BookDb.getAllFilesDownloaded(bookId) == false) {
		            		Preferences.startNewBookDownload(getApplication(), bookId, true, reloadBook);
		            	}
		            }
		            updateLibraryList();
		            break;
		            
		        default:
		        	break;
		        }
		        
	    		// Runs for every message, including unknown ones. It closes the dialog created in
	    		// reloadBook.
	    		mProgressDialog.dismiss();
	    		mProgressDialog = null;
	        } catch (Exception e) {
	    		Trap.display(156, e);
	        }
	    }
	};
	
	//--------------------------------------------------------------

	private View.OnClickListener mBookStoreButtonListener = new View.OnClickListener()
	{
		@Override
		public void onClick (View v)
		{
            try {
				//	If an OAuth user is not logged in then force a login by displaying
				//	the Login activity.
				if (Preferences.isOAuthAuthenticated() == true) {
                    startActivity(new Intent(Library.this, MenuList.class));
				} else {
                    startActivity(new Intent(Library.this, Login.class));
				}
            } catch (Exception e) {
        		Trap.display(1065, e);
            }
		}
	};

	//--------------------------------------------------------------
	
	View.OnClickListener mSortByLastPlayedListener = new View.OnClickListener()
	{
		@Override
		public void onClick (View v) {
			// All three sort buttons share one comparator. Only the stored preference differs
			// between them, so it is written before the sort runs.
			Preferences.setLibrarySortPreference(getApplication(), 1);
			mSeriesAdapter.sort(mLibraryItemComparator);
		}
	};
	
	//--------------------------------------------------------------
	
	View.OnClickListener mSortByTitleListener = new View.OnClickListener()
	{
		@Override
		public void onClick (View v) {
			Preferences.setLibrarySortPreference(getApplication(), 2);
			mSeriesAdapter.sort(mLibraryItemComparator);
		}
	};
	
	//--------------------------------------------------------------
	
	View.OnClickListener mSortByNewestListener = new View.OnClickListener()
	{
		@Override
		public void onClick (View v) {
			Preferences.setLibrarySortPreference(getApplication(), 3);
			mSeriesAdapter.sort(mLibraryItemComparator);
		}
	};

	//--------------------------------------------------------------
	
	View.OnClickListener mGroupBySeriesListener = new View.OnClickListener()
	{
		@Override
		public void onClick (View v) {
			// Outside the pro edition the upgrade dialog is shown and the checkbox is unchecked
			// again, so the preference is never changed.
			if (BuildOptions.isProEdition()) {
				Preferences.setDisplayLibraryBySeries(getApplication(), mGroupBySeriesCheckBox.isChecked());
				generateNewLibraryList();
			} else {
				LiteEditionDialog dialog = new LiteEditionDialog(Library.this, getString(R.string.group_by_series_upgrade_message), true);
				dialog.show();
				mGroupBySeriesCheckBox.setChecked(false);
			}
		}
	};

	//--------------------------------------------------------------

	private View.OnClickListener mSeriesButtonListener = new View.OnClickListener()
	{
		@Override
		public void onClick (View v) {
			try {
				//	If this is the starting series then reset the mStartingSeriesId
				//	to prevent further series traversals.
				if (mSeriesId == mStartingSeriesId) {
					mStartingSeriesId = -1;
				}
				changeToParentSeries();
			} catch (Exception e) {
        		Trap.display(700, e);
			}
		}
	};

	//--------------------------------------------------------------
	
	private AbsListView.OnScrollListener mScrollListener = new AbsListView.OnScrollListener()
	{
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState)
		{
		}
		
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
        	int visibleItemCount, int totalItemCount)
		{
    		try {
				// The first visible row is recorded so that a rotation can scroll back to it.
				mCurrentMenuPosition = firstVisibleItem;
    		} catch (Exception e) {
        		Trap.display(1062, e);
    		}
		}
	};

	//--------------------------------------------------------------

	/*****************************************************************************
	 * Restore various settings to display the library
	 * @param libraryRotationData The library data to restore
	 */
	private void restoreRotationData(LibraryRotationData libraryRotationData)
	{
		mSeriesAdapter = libraryRotationData.getSeriesAdapter();
		mSeriesId = libraryRotationData.getSeriesId();
		mStartingSeriesId = libraryRotationData.getStartingSeriesId();
		mHasSequenceNumbers = libraryRotationData.getHasSequenceNumbers();
		String seriesNameText = libraryRotationData.getSeriesNameText();
		if (seriesNameText != null) {
			mSeriesNameTextView.setText(seriesNameText);
			mSeriesNameTextView.setVisibility(View.VISIBLE);
			mSeriesParentButton.setVisibility(View.VISIBLE);
		} else {
			mSeriesNameTextView.setVisibility(View.GONE);
			mSeriesParentButton.setVisibility(View.GONE);
		}
		mCurrentMenuPosition = libraryRotationData.getCurrentMenuPosition();
		setListAdapter(mSeriesAdapter);
		// Scrolls back to the row that was at the top before the rotation.
		getListView().setSelection(mCurrentMenuPosition);
		// release rotation data references
		libraryRotationData.release();
	}

	//--------------------------------------------------------------
	
	/*****************************************************************************
	 * Create a new adapter and populate the library list. A series list is
	 * generated when Pro is enabled and the library is grouped by series,
	 * otherwise a list of all books is generated.
	 */

	private boolean generateNewLibraryList()
	{
		boolean listHasItems = false;
		
        try {
    		// A series list is built only in the pro edition with grouping on. Otherwise every
    		// book is listed flat.
    		if (BuildOptions.isProEdition()  &&  Preferences.displayLibraryBySeries()) {
    			listHasItems = generateNewSeriesList();
    		} else {
    			listHasItems = generateNewBookList();
    		}
        } catch (Exception e) {
    		Trap.display(788, e);
    		listHasItems = false;
        }
        
		return listHasItems;
	}
	
	//--------------------------------------------------------------
	
	/*****************************************************************************
	 * Create a new adapter and populate the list with all books.
	 */

	private boolean generateNewBookList()
	{
		boolean listHasItems = false;
		
        try {
            // A flat book list never has sequence numbers. Every item gets sequence 0, and the
            // button keeps its title label.
            mHasSequenceNumbers = false;
    		mSeriesParentButton.setVisibility(View.GONE);
    		mSeriesNameTextView.setVisibility(View.GONE);
    
    		Utility.initializeTimeFormatting();
    		
    		// clear the previos list---why isn't this automatic?
    		mSeriesAdapter = new LibraryAdapter(this);
    
    		// Obtain the information from the Books db for the list.
    		Cursor cursor = BookDb.getBookList();
    		
    		// get column positions in the list
    		int idColumnIndex = cursor.getColumnIndex("_id");
    		int bookNameColumnIndex = cursor.getColumnIndex("book_name");
    		int authorNameColumnIndex = cursor.getColumnIndex("author_name");
    		int narratorNameColumnIndex = cursor.getColumnIndex("narrator_name");
    		int durationColumnIndex = cursor.getColumnIndex("duration");
    		int lastPlayPositionColumnIndex = cursor.getColumnIndex("last_play_position");
    		int lastPlayTimeColumnIndex = cursor.getColumnIndex("last_play_datetime");
    		int bookAddedTimeColumnIndex = cursor.getColumnIndex("book_added_datetime");
    		int imageFileNameColumnIndex = cursor.getColumnIndex("image_local_file_name");
    		int allFilesDownloadedColumnIndex = cursor.getColumnIndex("all_files_downloaded");
    		
    		int numberOfBooks = cursor.getCount();
    		
    		// convert the book information to library items and add them to the list
    		NumberFormat percentageFormat = NumberFormat.getPercentInstance();
    		percentageFormat.setMaximumFractionDigits(0);
    		// Each row is read before moveToNext. This loop therefore relies on the cursor already
    		// sitting on its first row when it is returned.
    		for (int i = 0; i < numberOfBooks; i++) {
    			LibraryItem seriesItem = new LibraryItem();
    			
    			seriesItem.setIsAudiobookItem();
    			seriesItem.setSeriesOrBookId(cursor.getLong(idColumnIndex));
    			seriesItem.setName(cursor.getString(bookNameColumnIndex));
    			seriesItem.setAuthor(cursor.getString(authorNameColumnIndex));
    			seriesItem.setNarrator(cursor.getString(narratorNameColumnIndex));
    			int bookDuration = cursor.getInt(durationColumnIndex);
    			seriesItem.setBookDurationTime(Utility.convertToTimeStringWithoutSeconds(bookDuration));
    			int lastPlayPosition = cursor.getInt(lastPlayPositionColumnIndex);
    			// Example: a position of 1800 in a duration of 3600 gives 0.5, formatted as "50%".
    			// With no fraction digits, 0.333 shows as "33%".
    			float percentPlayed = (float)lastPlayPosition/(float)bookDuration;
    			seriesItem.setPercentComplete(percentageFormat.format(percentPlayed));
    			seriesItem.setSequence(0);
    
    			seriesItem.setImageFileName(cursor.getString(imageFileNameColumnIndex));
    
    			// get the last play time and convert it to a localized time and a readable string
    			String timeString = cursor.getString(lastPlayTimeColumnIndex);
    			Time playTime = new Time();
    			// An unset Time marks a book that has never been played. The label is set to
    			// "Never".
    			if (timeString == null) {
    				// indicate that the book has never been played---ListItem adjusts using the Time marker
   					seriesItem.setLastPlayTime(playTime);
    				seriesItem.setLastPlayTimeString("Never");
    			} else {
    				playTime.parse3339(timeString);
    				seriesItem.setLastPlayTime(playTime);
    				seriesItem.setLastPlayTimeString(Utility.formatDateAndTimeString(playTime));
    			}
    
    			// get the book's added date and convert it to a readable string
    			timeString = cursor.getString(bookAddedTimeColumnIndex);
    			Time bookAddedTime = new Time();
    			// A missing added time leaves an unset Time and an empty label.
    			if (timeString == null) {
    				// no added time is recorded for the book
    				seriesItem.setBookAddedTime(bookAddedTime);
    				seriesItem.setBookAddedTimeString("");
    			} else {
    				bookAddedTime.parse3339(timeString);
    				seriesItem.setBookAddedTime(bookAddedTime);
    				seriesItem.setBookAddedTimeString(Utility.formatDateAndTimeString(bookAddedTime));
    			}
    			
    			boolean allFilesDownloaded = cursor.getInt(allFilesDownloadedColumnIndex) != 0;
    			seriesItem.setAllFilesDownloaded(allFilesDownloaded);
    
    			mSeriesAdapter.add(seriesItem);
    			
    			cursor.moveToNext();
    		}
    		
    		cursor.close();

    		// The list is sorted with the current preference before it is attached.
    		mSeriesAdapter.sort(mLibraryItemComparator);
    		setListAdapter(mSeriesAdapter);
    
    		Utility.releaseTimeFormatting();

    		// get the title for the sort by title button
    		mSortByTitleRadioButton.setText(getString(R.string.sort_by_title));

    		listHasItems = numberOfBooks > 0;
        } catch (Exception e) {
    		Trap.display(676, e);
    		listHasItems = false;
        }
        
		return listHasItems;
	}
	
	//--------------------------------------------------------------
	
	/*****************************************************************************
	 * Create a new adapter and populate the list with the books and the child
	 * series of the current series.
	 */

	private boolean generateNewSeriesList()
	{
		boolean listHasItems = false;
		
        try {
        	mHasSequenceNumbers = false;
			// get the series name information
			if (mSeriesId == -1) {
	    		// -1 is the top level, which has no name and no parent to go back to.
	    		mSeriesNameTextView.setVisibility(View.GONE);
	    		mSeriesParentButton.setVisibility(View.GONE);
			} else {
				mSeriesNameTextView.setText(SeriesDb.getSeriesHierarchyName(mSeriesId));
				mSeriesNameTextView.setVisibility(View.VISIBLE);
		   		mSeriesParentButton.setVisibility(View.VISIBLE);
			}
	
			Utility.initializeTimeFormatting();
			
			NumberFormat percentageFormat = NumberFormat.getPercentInstance();
			percentageFormat.setMaximumFractionDigits(0);
	
			// The list counts as having items when it holds books or child series. An empty series
			// still counts if it has children.
			int numberOfListItems = 0;
			
			// clear the previos list---why isn't this automatic?
			mSeriesAdapter = new LibraryAdapter(this);

			// Place the information from the Books db for the current series.
			Cursor cursor = BookDb.getBookListBySeries(mSeriesId);
			Trace.log5(TAG, "generateNewSeriesList BookDb.getBookListBySeries completed for series " + mSeriesId);
			
			// get the column positions in the list
			int idColumnIndex = cursor.getColumnIndex("_id");
			int bookNameColumnIndex = cursor.getColumnIndex("book_name");
			int authorNameColumnIndex = cursor.getColumnIndex("author_name");
			int narratorNameColumnIndex = cursor.getColumnIndex("narrator_name");
			int durationColumnIndex = cursor.getColumnIndex("duration");
			int lastPlayPositionColumnIndex = cursor.getColumnIndex("last_play_position");
			int sequenceColumnIndex = cursor.getColumnIndex("series_sequence");
			int lastPlayTimeColumnIndex = cursor.getColumnIndex("last_play_datetime");
			int bookAddedTimeColumnIndex = cursor.getColumnIndex("book_added_datetime");
			int imageFileNameColumnIndex = cursor.getColumnIndex("image_local_file_name");
			int allFilesDownloadedColumnIndex = cursor.getColumnIndex("all_files_downloaded");
			
			int numberOfBooks = cursor.getCount();
			numberOfListItems += numberOfBooks;
	
			// convert the book information to library items and add them to the list
			for (int i = 0; i < numberOfBooks; i++) {
				LibraryItem seriesItem = new LibraryItem();
				
				seriesItem.setIsAudiobookItem();
				seriesItem.setSeriesOrBookId(cursor.getLong(idColumnIndex));
				seriesItem.setName(cursor.getString(bookNameColumnIndex));
				seriesItem.setAuthor(cursor.getString(authorNameColumnIndex));
				seriesItem.setNarrator(cursor.getString(narratorNameColumnIndex));
				int bookDuration = cursor.getInt(durationColumnIndex);
				seriesItem.setBookDurationTime(Utility.convertToTimeStringWithoutSeconds(bookDuration));
				int lastPlayPosition = cursor.getInt(lastPlayPositionColumnIndex);
				// Same ratio as in the book list: position divided by duration, formatted with no
				// fraction digits.
				float percentPlayed = (float)lastPlayPosition/(float)bookDuration;
				seriesItem.setPercentComplete(percentageFormat.format(percentPlayed));
				seriesItem.setSequence(cursor.getInt(sequenceColumnIndex));
				// One positive sequence number is enough to relabel the title button as sort by
				// sequence.
				if (seriesItem.getSequence() > 0) {
					mHasSequenceNumbers = true;
				}
	
				seriesItem.setImageFileName(cursor.getString(imageFileNameColumnIndex));
	
				// get the last play time and convert it to a localized time and a readable string
				String timeString = cursor.getString(lastPlayTimeColumnIndex);
				Time playTime = new Time();
				// An unset Time marks a book that has never been played.
				if (timeString == null) {
					// indicate that the book has never been played---ListItem adjusts using the Time marker
					seriesItem.setLastPlayTime(playTime);
					seriesItem.setLastPlayTimeString("Never");
				} else {
					playTime.parse3339(timeString);
					seriesItem.setLastPlayTime(playTime);
					seriesItem.setLastPlayTimeString(Utility.formatDateAndTimeString(playTime));
				}
	
				// get the book's added date and convert it to a readable string
				timeString = cursor.getString(bookAddedTimeColumnIndex);
				Time bookAddedTime = new Time();
				if (timeString == null) {
					// no added time is recorded for the book
					seriesItem.setBookAddedTime(bookAddedTime);
					seriesItem.setBookAddedTimeString("");
				} else {
					bookAddedTime.parse3339(timeString);
					seriesItem.setBookAddedTime(bookAddedTime);
					seriesItem.setBookAddedTimeString(Utility.formatDateAndTimeString(bookAddedTime));
				}
				
    			boolean allFilesDownloaded = cursor.getInt(allFilesDownloadedColumnIndex) != 0;
    			seriesItem.setAllFilesDownloaded(allFilesDownloaded);
	
				mSeriesAdapter.add(seriesItem);
				
				cursor.moveToNext();
			}
			cursor.close();
	
			// place the childern series entries in the list
			cursor = SeriesDb.getSeriesListByParentSeries(mSeriesId);
			
			// get the column positions in the list
			idColumnIndex = cursor.getColumnIndex("_id");
			int numberOfBooksColumnIndex = cursor.getColumnIndex("number_of_books");
			int seriesNameColumnIndex = cursor.getColumnIndex("series_name");
			authorNameColumnIndex = cursor.getColumnIndex("author_name");
			int parentSeriesSequenceColumnIndex = cursor.getColumnIndex("parent_series_sequence");
	
			int numberOfSeries = cursor.getCount();
			numberOfListItems += numberOfSeries;
	
			for (int i = 0; i < numberOfSeries; i++) {
				LibraryItem seriesItem = new LibraryItem();
				
				seriesItem.setIsSeriesItem();
				long seriesId = cursor.getLong(idColumnIndex);
				seriesItem.setSeriesOrBookId(seriesId);
				// store the number of books in the series in the series name
				int numberOfSeriesBooks = cursor.getInt(numberOfBooksColumnIndex);
				// A series named "X" holding 3 books is shown as "X (3)".
				seriesItem.setName(cursor.getString(seriesNameColumnIndex) + " (" + numberOfSeriesBooks + ")");
				seriesItem.setAuthor(cursor.getString(authorNameColumnIndex));
				seriesItem.setNarrator(null);
				seriesItem.setBookDurationTime(null);
				seriesItem.setSequence(cursor.getInt(parentSeriesSequenceColumnIndex));
	
				// get the most recent last play time of the series books and 
				// convert it to a localized time and a readable string
				String timeString = SeriesDb.getSeriesMostRecentPlayTime(seriesId);
				Time playTime = new Time();
				// An unset Time means no book in the series has been played.
				if (timeString == null) {
					// indicate that the series has never been played---ListItem adjusts using the Time marker
					seriesItem.setLastPlayTime(playTime);
					seriesItem.setLastPlayTimeString("Never");
				} else {
					playTime.parse3339(timeString);
					seriesItem.setLastPlayTime(playTime);
					seriesItem.setLastPlayTimeString(Utility.formatDateAndTimeString(playTime));
				}
	
				// get the most recent added time of the series books and 
				// convert it to a readable string
				timeString = SeriesDb.getSeriesMostRecentBookAddedTime(seriesId);
				Time bookAddedTime = new Time();
				if (timeString == null) {
					// no added time is recorded for the series books
					seriesItem.setBookAddedTime(bookAddedTime);
					seriesItem.setBookAddedTimeString("");
				} else {
					bookAddedTime.parse3339(timeString);
					seriesItem.setBookAddedTime(bookAddedTime);
					seriesItem.setBookAddedTimeString(Utility.formatDateAndTimeString(bookAddedTime));
				}
				
				// series are always marked as having all files downloaded
				seriesItem.setAllFilesDownloaded(true);
	
				mSeriesAdapter.add(seriesItem);
				
				cursor.moveToNext();
			}
	
			cursor.close();
	
			mSeriesAdapter.sort(mLibraryItemComparator);
			setListAdapter(mSeriesAdapter);
	
			Utility.releaseTimeFormatting();
	
			// get the title for the sort by title button
			if (mHasSequenceNumbers == true) {
				mSortByTitleRadioButton.setText(getString(R.string.sort_by_sequence));
			} else {
				mSortByTitleRadioButton.setText(getString(R.string.sort_by_title));
			}

			listHasItems = numberOfListItems > 0;
        } catch (Exception e) {
    		Trap.display(904, e);
    		listHasItems = false;
        }
        
		return listHasItems;
	}
	
	//--------------------------------------------------------------
	
	/*********************************************************************************
	 * Finds the parent of the currently displayed series and regenerates the view
	 * 
	 */
	private void changeToParentSeries()
	{
		try {
       // repeatedly move to the parent series until a non-empty series list is encountered
       while (true) {
        // don't change the list if already at the top of the hierarchy
       if (mSeriesId == -1) {
        return;
       }
       
         // delete the current list---why isn't this automatic?
       mSeriesAdapter.release();
       mSeriesAdapter = null;
       
       mSeriesId = SeriesDb.getParentSeriesId(mSeriesId);
        
        // generate a new library list
        if (generateNewLibraryList() == true) {
        		return;
        }
       }
		} catch (Exception e) {
    		Trap.display(677, e);
		}
	}
	
	//--------------------------------------------------------------
	
	/*********************************************************************************
	 * Change the displayed series
	 * @param The series id to display
	 * 
	 */
	private void changeSeriesList(long seriesId)
	{
		try {
        	mSeriesId = seriesId;
		  	// mSeriesId must be set before generating, because the list is built from it.
		  	generateNewLibraryList();
			setListAdapter(mSeriesAdapter);
		} catch (Exception e) {
    		Trap.display(642, e);
		}
	}
	
	//--------------------------------------------------------------
	
	/*****************************************************************************
	 * Play the selected book or show its summary if not all files are downloaded
	 */

	private void bookHasBeenSelected(long bookId)
	{
        try {
        	// books with all files downloaded are sent to the player for playback
        	if (BookDb.getAllFilesDownloaded(bookId) == true) {
    			BookPlayer.setPlayingBook(this, bookId, false);

        		// the player is not started for bookes that do not have all files downloaded
        	} else {
    			// start the book summary for the selected book
    			BookSummary.displayBookSummary(this, bookId);
			}
        } catch (Exception e) {
    		Trap.display(662, e);
        }
	}
		
	//--------------------------------------------------------------

	private boolean isAudiobookItem(AdapterView.AdapterContextMenuInfo info)
	{
		// Rows that are neither books nor series, and any failure, count as not an audiobook.
		boolean rc = false;

        try {
    		LibraryItem seriesItem = mSeriesAdapter.getItem(info.position);
    		if (seriesItem.isAudiobook()) {
    			rc = true;

    		} else if (seriesItem.isSeries()) {
    			rc = false;
    		}
        } catch (Exception e) {
    		Trap.display(643, e);
			rc = false;
        }
        
		return rc;
	}
		
	//--------------------------------------------------------------

	private long getSeriesOrBookId(AdapterView.AdapterContextMenuInfo info)
	{
		// -1 is returned when the row cannot be read.
		long seriesOrBookId = -1;

        try {
    		LibraryItem seriesItem = mSeriesAdapter.getItem(info.position);
    		seriesOrBookId = seriesItem.getSeriesOrBookId();
        } catch (Exception e) {
    		Trap.display(644, e);
			seriesOrBookId = -1;
        }
        
		return seriesOrBookId;
	}
		
	//--------------------------------------------------------------

	private void playBook(long bookId)
	{
        try {
        	// initiate playing the book if not already playing the book
			BookPlayer.setPlayingBook(this, bookId, false);
		} catch (Exception e) {
    		Trap.display(157, e);
		}
	}
		
	//--------------------------------------------------------------

	private void reloadBook(long bookId)
	{
        try {
			String url = null;
			
			Cursor bookCursor = BookDb.getBook(bookId);
			if (bookCursor.getCount() > 0) {
				url = bookCursor.getString(bookCursor.getColumnIndex("xml_url"));
				// An empty url is treated the same as a missing one.
				if (url != null  &&  url.equals("")) {
					url = null;
				}
			}

			bookCursor.close();

			// display a message if there is no book description url
			if (url == null) {
				Toast.makeText(Library.this, "No Book Description URL for reload", Toast.LENGTH_LONG).show();
				
			} else {
				// A web url cancels downloads of this book. A path starting with "/" needs the SD
				// card mounted. Any other url is reloaded with neither check.
				if (url.startsWith("http://")) {
					// cancel all downloads if the book is being downloaded by the download service
					DownloadService bookDownloadService = DownloadService.getBookDownloadService();
					// Downloads are cancelled only when the service is active on this same book.
					if (bookDownloadService != null  &&  bookDownloadService.isActive()  &&  bookDownloadService.getBookId() == bookId) {
										bookDownloadService.cancelDownloads();
					}
					
				} else if (url.startsWith("/")) {
					// make sure that the sd card is mounted before starting the book load
					if (Utility.isSdCardMounted() == false) {
						Toast.makeText(this, "Unable to access SD card", Toast.LENGTH_LONG).show();
						return;
					}
				}
				
				BookPlayer bookPlayer = BookPlayer.getBookPlayer();
				if (bookPlayer != null) {
					// The book is unloaded from the player before its rows are deleted.
					bookPlayer.unloadThisBook(bookId, true);
				}

				// save the last play position before the book is deleted
				Time lastPlayTime = new Time();
				// The play position has to be read before deleteBook removes the row. It is
				// written back under the new id that the parse returns.
				final int lastPlayPosition = BookDb.getLastPlayPosition(bookId, lastPlayTime);
				
				// delete the book information in the db ready for reloading
				BookDb.deleteBook(bookId);
				
				// The dialog stays up until the handler receives the result message.
				mProgressDialog = new ProgressDialog(this);
				mProgressDialog.setIndeterminate(true);
				mProgressDialog.setMessage(getString(R.string.progress_dialog_book_description) + "\n" + 
					getString(R.string.progress_dialog_loading) + "...");
				mProgressDialog.show();
				
				final String bookDescriptionUrl = url;
				// Parsing runs off the UI thread. The result goes back through mHandler because
				// the Toast and the dialog dismissal must run on the UI thread.
				Thread thread = new Thread(new Runnable ()
				{
					@Override
					public void run ()
					{
						// mHandler is set to null in onDestroy. A thread that starts after the
						// activity is gone does no parsing.
						if (mHandler != null) {
				        	long newBookId = -1;
							// parse the book description file
							ReadBookDescriptionFile bookXmlParser = new ReadBookDescriptionFile(getApplication());
				        	newBookId = bookXmlParser.parseBookDescriptionXml(bookDescriptionUrl);

							// restore the last play position for the reloaded book
							if (newBookId != -1) {
								if (BuildOptions.isDebugBuild()) {
									Log.d(TAG, "Restoring the last play position " + lastPlayPosition + "after reload");
								}
								BookDb.updateLastPlayPosition(newBookId, lastPlayPosition);
							}

	                        Message m = Message.obtain();
	                        m.what = FINISH_RELOADING_BOOK;
	                        Bundle bundle = new Bundle();
	                        // The book id is -1 when parsing failed. The handler shows the failure
	                        // Toast for that value.
	                        bundle.putLong("book_id", newBookId);
	                        bundle.putBoolean("reload_book", true);
	                        m.setData(bundle);
	
	                        Handler handler = mHandler;
	                        if (handler != null) {
	                        	handler.sendMessage(m);
	                        }
						}
					}
				});
				
				thread.start();
			}
        } catch (Exception e) {
    		Trap.display(158, e);
        }
	}
		
	//--------------------------------------------------------------

	/*****************************************************************************
	 * Display the Rate Us Dialog
	 */
	private void displayRateUsDialog()
	{
	    RateUsDialog rateUsDialog = new RateUsDialog(this);
	    rateUsDialog.show();
	}
}
