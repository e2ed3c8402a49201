/*
 * Turns one local audio file into a new book record, letting the user pick or type the book name,
 * author, narrator and chapter fields before saving. Launch extras supply the file's name, path,
 * parent directory, size, duration and tag-derived names. setInitialData builds deduplicated
 * suggestion lists from those extras and any saved instance state, binds each list to a spinner
 * whose selection is copied into the matching text box, and then setId3TagData reorders the lists
 * around the tag values. A shared AddAudioFilesState from AddAudioFilesService, refreshed from
 * Preferences in onResume, decides which chapter fields are shown and how the chapter title is
 * chosen. Done validates the fields, checks for a matching existing book, writes the book, audio
 * and chapter rows and hands the book id to AddAudioFilesService, while Cancel marks the shared
 * state cancelled and starts that service again.
 */
package com.peldara.player;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.peldara.bookplayerpro.R;
import com.flurry.android.FlurryAgent;

import java.io.File;
import java.util.ArrayList;

public class AddNewLocalBook extends Activity
{
    private static final String TAG = "AddNewLocalBook";
    
	private Button mDoneButton = null;
	private Button mCancelButton = null;
	private EditText mBookNameEditText = null;
	private EditText mAuthorNameEditText = null;
	private EditText mNarratorNameEditText = null;
	private EditText mChapterHeadingEditText = null;
	private EditText mChapterTitleEditText = null;
	private Spinner mBookNameSpinner = null;
	private Spinner mAuthorNameSpinner = null;
	private Spinner mNarratorNameSpinner = null;
	private Spinner mChapterHeadingSpinner = null;
	private Spinner mChapterTitleSpinner = null;
	private TextView mChapterHeadingLabel = null;
	private TextView mChapterTitleLabel = null;
	private TextView mChapterEntryMode = null;
	/**
	 * Absolute path from the launch extras; Done may replace it with the renamed path before the
	 * audio row is written.
	 */
	private String mFilePath = null;
	/**
	 * Also offered as a suggestion in every list, used as the chapter title in file-name fill
	 * mode, and compared against by addUserEditedName.
	 */
	private String mFileName = null; // file name without the path
	private String mParentDirectoryName = null;
	/**
	 * Kept so Done can use it as the chapter title in ID3 fill mode.
	 */
	private String mId3TagSongTitle = null;	
	/**
	 * Size and duration go unchanged into createBook, createAudio and createChapter; duration
	 * arrives as a long extra and is narrowed to int.
	 */
	private long mFileSize = 0;
	private int mAudioFileDuration = 0;
	
	private static final int ABOUT_MENU_ID = 5;
    private static final int EDIT_PREFERENCES_MENU_ID = 6;
    
	/**
	 * Suggestion lists backing the five spinners. Each ArrayAdapter wraps the list object itself,
	 * so the lists are cleared and refilled in place rather than replaced, and
	 * notifyDataSetChanged then shows the new contents.
	 */
	ArrayList<String> mBookNameList = new ArrayList<String>();
	ArrayList<String> mAuthorNameList = new ArrayList<String>();
	ArrayList<String> mNarratorNameList = new ArrayList<String>();
	ArrayList<String> mChapterHeadingList = new ArrayList<String>();
	ArrayList<String> mChapterTitleList = new ArrayList<String>();
	
	/**
	 * Done handler: trims the inputs, treats blank as missing, requires a book name and a chapter
	 * heading, and writes only when getExistingBookId returns -1. Each failed check shows a toast
	 * and leaves the screen open so the input can be corrected.
	 */
	private OnClickListener mDoneButtonListener = new OnClickListener()
	{
		public void onClick(View v)
		{
			try
			{
				String bookName = null;
				String authorName = null;
				String narratorName = null;
				String chapterHeading = null;
				String chapterTitle = null;
				
				// Read the entered strings, treating blank ones as missing
				bookName = mBookNameEditText.getText().toString().trim();
				if (bookName.equals(""))
				{
					bookName = null;
				}
				authorName = mAuthorNameEditText.getText().toString().trim();
				if (authorName.equals(""))
				{
					authorName = null;
				}
				narratorName = mNarratorNameEditText.getText().toString().trim();
				if (narratorName.equals(""))
				{
					narratorName = null;
				}
				chapterHeading = mChapterHeadingEditText.getText().toString().trim();
				if (chapterHeading.equals(""))
				{
					chapterHeading = null;
				}
				// Manual mode takes the typed title, blank titles leave it null, and the file name
				// and ID3 modes use those. Any other mode also leaves it null. Without a
				// shared state the typed title is used.
				AddAudioFilesState state = AddAudioFilesService.getState();
				if (state != null)
				{
					if (state.getFillMode() == Preferences.FILL_MODE_MANUAL)
					{
						chapterTitle = mChapterTitleEditText.getText().toString().trim();
					}
					else if (state.getFillMode() == Preferences.FILL_MODE_AUTO_BLANK_TITLE)
					{
					}
					else if (state.getFillMode() == Preferences.FILL_MODE_AUTO_FILE_NAME)
					{
						chapterTitle = mFileName;
					}
					else if (state.getFillMode() == Preferences.FILL_MODE_AUTO_ID3_TAG)
					{
						chapterTitle = mId3TagSongTitle;
					}
				}
				else
				{
					chapterTitle = mChapterTitleEditText.getText().toString().trim();
				}
				// Turns an empty title from any branch into null, so the chapter row gets null
				// rather than "", for example in manual mode with the title box left blank.
				if (chapterTitle != null)
				{
					if (chapterTitle.equals(""))
					{
						chapterTitle = null;
					}
				}
				
				// Checks run in order (book name, then heading, then duplicate), so only the first
				// problem is reported.
				if (bookName == null)
				{
					Toast.makeText(AddNewLocalBook.this, "Book name cannot be blank", 
							Toast.LENGTH_LONG).show();
				}
				else if (chapterHeading == null)
				{
					Toast.makeText(AddNewLocalBook.this, "Chapter heading cannot be blank", 
							Toast.LENGTH_LONG).show();
				}
				else if (getExistingBookId(bookName, authorName, narratorName) == -1)
				{
					if (BuildOptions.isDebugBuild())
					Log.d(TAG, "mDoneButtonListener done");

					// Without a shared state nothing is written, but the screen still finishes
					// below.
					if (state != null)
					{
						// The book row comes first because its id keys the audio row, the chapter
						// row and the service request.
						long bookId = BookDb.createBook(bookName, authorName, narratorName, null, null, null, 
								null, null, 1, 
								1, 
								mAudioFileDuration, mFileSize, null, null, null);
						// Signal that all audio files have been downloaded
						BookDb.updateAllFilesDownloaded(bookId, true);
	
						// The rename happens before createAudio so the audio row stores the file's
						// final path and name.
						if (BuildOptions.supportAbFileExtension())
						{
							// -- If the user has elected to put the audiobook extension on the audio files then do so here.
							if (Preferences.renameAudioFilesToHaveAudiobookExtension())
							{
								File origFile = new File(mFilePath);
								File newFile = Utility.addAudioBookFileNameExtension(origFile);
								mFilePath = newFile.getAbsolutePath();
								mFileName = newFile.getName();
							}
						}
						else
						{
							// -- The audiobook extension is not supported, so remove it if the file has it.
							String fileExtension = Utility.getFileExtension(mFilePath);
							// Compared case-insensitively, so a file ending in ".AB" is renamed
							// too.
							if (fileExtension.equalsIgnoreCase("ab"))
							{
								File origFile = new File(mFilePath);
								File newFile = Utility.removeAudioBookFileNameExtension(origFile);
								mFilePath = newFile.getAbsolutePath();
								mFileName = newFile.getName();
							}
						}
						
						// The audio row and its single chapter take the same duration that was
						// given to the book.
						AudioFileDb.createAudio(bookId, "", mFilePath, mFileSize, 
								1L, mAudioFileDuration);
						ChapterDb.createChapter(bookId, chapterHeading, chapterTitle, 
								1L, mAudioFileDuration);
						
						// The service gets the new book id and the duration, plus the heading
						// outside manual mode, and is started only after all three rows are
						// written.
						Intent queAudioFileUpdateString = new Intent(AddNewLocalBook.this, 
								AddAudioFilesService.class);
						queAudioFileUpdateString.putExtra("book_id", bookId);
						// In manual mode the heading is not forwarded. Other modes pass it
						// along with the book id and duration.
						if (state.getFillMode() != Preferences.FILL_MODE_MANUAL)
						{
							queAudioFileUpdateString.putExtra("chapter_heading", chapterHeading);
						}
						queAudioFileUpdateString.putExtra("duration", mAudioFileDuration);
						startService(queAudioFileUpdateString);
					}
					finish();
				}
				else
				{
					Toast.makeText(AddNewLocalBook.this, "Book already exists", 
							Toast.LENGTH_LONG).show();
				}
			}
			catch (Exception e)
			{
				// An exception raised before finish is reported through Trap.display and leaves
				// the screen open.
				Trap.display(407, e);
			}
		}
	};
	
	/**
	 * Cancel handler: flags the shared add-files state as cancelled and starts
	 * AddAudioFilesService with a plain intent; the screen closes whether or not a state exists.
	 */
	private OnClickListener mCancelButtonListener = new OnClickListener()
	{
		public void onClick(View v)
		{
			try
			{			
				if (BuildOptions.isDebugBuild())
				Log.d(TAG, "mCancelButtonListener");

				AddAudioFilesState state = AddAudioFilesService.getState();
				if (state != null)
				{
					state.setCancelled();
					Intent intent = new Intent(AddNewLocalBook.this, 
							AddAudioFilesService.class);
					startService(intent);
				}
				finish();
			}
			catch (Exception e)
			{
				Trap.display(408, e);
			}
		}
	};
	
	/**
	 * Copies the chosen suggestion into the paired text box and moves focus there. The box, not
	 * the spinner, is what Done and onSaveInstanceState read.
	 */
	private OnItemSelectedListener mBookNameListener = 
		new OnItemSelectedListener() 
	{
	    public void onItemSelected(AdapterView<?> parent, View view, 
	    		int pos, long id) 
	    {
			try
			{
 			    String bookName = mBookNameSpinner.getSelectedItem().toString();
 			    mBookNameEditText.setText(bookName);
 			    mBookNameEditText.requestFocus();
			}	    
			catch (Exception e)
			{
				Trap.display(409, e);
			}
	    }
	    public void onNothingSelected(AdapterView<?> parent) 
	    {
	    	// Do nothing.
	    }
	};
	
	/**
	 * Same behaviour as the book-name listener, for the author spinner and box.
	 */
	private OnItemSelectedListener mAuthorNameListener = 
		new OnItemSelectedListener() 
	{
	    public void onItemSelected(AdapterView<?> parent, View view, 
	    		int pos, long id) 
	    {
			try
			{
 			    String authorName = mAuthorNameSpinner.getSelectedItem().toString();
 			    mAuthorNameEditText.setText(authorName);
 			    mAuthorNameEditText.requestFocus();
			}	    
			catch (Exception e)
			{
				Trap.display(410, e);
			}
	    }
	    public void onNothingSelected(AdapterView<?> parent) 
	    {
	    	// Do nothing.
	    }
	};
	
	/**
	 * Same behaviour as the book-name listener, for the narrator spinner and box.
	 */
	private OnItemSelectedListener mNarratorNameListener = 
		new OnItemSelectedListener() 
	{
	    public void onItemSelected(AdapterView<?> parent, View view, 
	    		int pos, long id) 
	    {
			try
			{
 			    String narratorName = mNarratorNameSpinner.getSelectedItem().toString();
 			    mNarratorNameEditText.setText(narratorName);
 			    mNarratorNameEditText.requestFocus();
			}	    
			catch (Exception e)
			{
				Trap.display(411, e);
			}
	    }
	    public void onNothingSelected(AdapterView<?> parent) 
	    {
	    	// Do nothing.
	    }
	};
	
	/**
	 * Same behaviour as the book-name listener, for the chapter heading spinner and box.
	 */
	private OnItemSelectedListener mChapterHeadingListener = 
		new OnItemSelectedListener() 
	{
	    public void onItemSelected(AdapterView<?> parent, View view, 
	    		int pos, long id) 
	    {
			try
			{
 			    String chapterHeading = mChapterHeadingSpinner.getSelectedItem().toString();
 			    mChapterHeadingEditText.setText(chapterHeading);
 			    mChapterHeadingEditText.requestFocus();
			}	    
			catch (Exception e)
			{
				Trap.display(412, e);
			}
	    }
	    public void onNothingSelected(AdapterView<?> parent) 
	    {
	    	// Do nothing.
	    }
	};
	
	/**
	 * Same behaviour as the book-name listener, for the chapter title spinner and box.
	 */
	private OnItemSelectedListener mChapterTitleListener = 
		new OnItemSelectedListener() 
	{
	    public void onItemSelected(AdapterView<?> parent, View view, 
	    		int pos, long id) 
	    {
			try
			{
 			    String chapterTitle = mChapterTitleSpinner.getSelectedItem().toString();
 			    mChapterTitleEditText.setText(chapterTitle);
 			    mChapterTitleEditText.requestFocus();
			}	    
			catch (Exception e)
			{
				Trap.display(413, e);
			}
	    }
	    public void onNothingSelected(AdapterView<?> parent) 
	    {
	    	// Do nothing.
	    }
	};

	/**
	 * Rebuilds the suggestion lists around tag values and refreshes all five spinners. It relies
	 * on initializeAndDisplaySpinner having set each adapter first, because
	 * updateAndDisplaySpinner casts getAdapter. Book names are ordered album, song title, current
	 * box text if it differs from the file name, parent directory, file name, then blank. Example:
	 * album "Dune", song "Track 01", box "Books", file "d1.mp3" gives Dune, Track 01, Books,
	 * d1.mp3, "", and the box shows Dune. A null album puts Track 01 first.
	 */
	public void setId3TagData(String album, String songTitle, String authorName, int audioFileDuration)
	{
		try
		{
			mId3TagSongTitle = songTitle;
			
			mBookNameList.clear();
			addToList(mBookNameList, album, false);
			addToList(mBookNameList, songTitle, false);
			addUserEditedName(mBookNameList, mBookNameEditText, mFileName);
			addDefaultBookNameSpinnerItems();

			mAuthorNameList.clear();
			// Use artist as author name
			addToList(mAuthorNameList, authorName, false);
			// The current author box text becomes the second choice, after the tag artist.
			addToList(mAuthorNameList, mAuthorNameEditText.getText().toString(), false);
			addDefaultAuthorNameSpinnerItems();

			// Use artist as narrator name
			addToList(mNarratorNameList, authorName, false);

			mChapterHeadingList.clear();
			// The fixed headings go in first here, so the heading box defaults to "Part 1", with
			// the song title and album after them.
			addDefaultChapterHeadingSpinnerItems();
			// Use song title as chapter heading
			addToList(mChapterHeadingList, songTitle, false);
			addToList(mChapterHeadingList, album, false);

			addToList(mChapterHeadingList, mChapterHeadingEditText.getText().toString(), false);
			
			// Use song title as chapter title
			mChapterTitleList.clear();
			int userTitlesCount = 0;
			// The title list puts the song title first, then the box text if it differs from the
			// file name, then blank and the file name, then artist and album.
			addToList(mChapterTitleList, songTitle, false);
			userTitlesCount = mChapterTitleList.size();
			if (addUserEditedName(mChapterTitleList, mChapterTitleEditText, mFileName))
			{
				userTitlesCount++;
			}
			addDefaultChapterTitleSpinnerItems();

			// Put the artist and album name at the end of the list
			addToList(mChapterTitleList, authorName, false);
			addToList(mChapterTitleList, album, false);
			
			updateAndDisplaySpinner(mBookNameSpinner, mBookNameEditText, mBookNameList);
			updateAndDisplaySpinner(mAuthorNameSpinner, mAuthorNameEditText, mAuthorNameList);
			updateAndDisplaySpinner(mNarratorNameSpinner, mNarratorNameEditText, mNarratorNameList);
			updateAndDisplaySpinner(mChapterHeadingSpinner, mChapterHeadingEditText, mChapterHeadingList);
			updateAndDisplaySpinner(mChapterTitleSpinner, mChapterTitleEditText, mChapterTitleList);

			AddAudioFilesState state = AddAudioFilesService.getState();
			if (state != null)
			{
				// Outside manual mode the chapter fields are hidden. onResume sets their
				// visibility again afterwards.
				if (state.getFillMode() != Preferences.FILL_MODE_MANUAL)
				{
					mChapterHeadingSpinner.setVisibility(View.GONE);
					mChapterHeadingEditText.setVisibility(View.GONE);
					mChapterHeadingLabel.setVisibility(View.GONE);
					mChapterTitleSpinner.setVisibility(View.GONE);
					mChapterTitleEditText.setVisibility(View.GONE);
					mChapterTitleLabel.setVisibility(View.GONE);
				}
			}			
			
			// The argument replaces the launch value; setInitialData passes the same "duration"
			// extra.
			mAudioFileDuration = audioFileDuration;
		}
		catch (Exception e)
		{
			Trap.display(414, e);
		}
	}
	
    // These are the main menu items found when the menu button is pressed 
    public boolean onCreateOptionsMenu(Menu menu) 
    {
        // Adds the About and Preferences items. The superclass result decides whether the menu
        // shows, and false is returned if anything throws.
        boolean result = false;
        
    	try
    	{
	        menu.add(0, ABOUT_MENU_ID, 0, getString(R.string.menu_about));
	        menu.add(0, EDIT_PREFERENCES_MENU_ID, 0, getString(R.string.menu_edit_preferences));
	
	        result = super.onCreateOptionsMenu(menu);
    	}
        catch (Exception e)
        {
        	Trap.display(967, e);
        }
        return result;
    }
    
    public boolean onOptionsItemSelected(MenuItem item) 
    {
    	boolean result = true;
    	
    	try
    	{
	        // About opens a dialog and Preferences opens the preferences screen; a fill mode
	        // changed there is picked up by onResume on return. Other ids go to the superclass.
	        switch (item.getItemId()) 
	        {
		        case ABOUT_MENU_ID:
		        {
		            AboutDialog aboutDialog = new AboutDialog(AddNewLocalBook.this);
		            aboutDialog.show();
		            break;
		        }
		        case EDIT_PREFERENCES_MENU_ID:
				{							
		            Intent intent = new Intent(this, Preferences.class);
		            startActivity(intent);
					break;
				}
	            default:
	            {
	        		result = super.onOptionsItemSelected(item);
	            }
	        }
    	}
        catch (Exception e)
        {
        	Trap.display(972, e);
        	result = false;
        }
        return result;
    }
	@Override
	protected void onCreate(Bundle bundle) 
	{
		try
		{
    		// Order matters here. The layout must be set before findViews looks up views, and
    		// findViews must run before setInitialData fills and binds them. The database opened
    		// here is closed in onDestroy.
    		super.onCreate(bundle);
	    	if (BuildOptions.isDebugBuild())
    		Log.d(TAG, "onCreate");
    		
	    	Db.openDatabase(this.getApplication());
            
	    	setContentView(R.layout.add_new_local_book);

	    	findViews();
	    	
	    	setInitialData(bundle);
		}
		catch (Exception e)
		{
			Trap.display(404, e);
		}			
	}
    
    protected void onStart()
    {
    	super.onStart();
    	// Starts an analytics session for this screen, which onStop ends.
    	FlurryAgent.onStartSession(this, BuildOptions.getFlurryApiKey());
    }
    
    protected void onResume() 
	{
    	try
    	{
    		super.onResume();
	    	
			// Re-reads the default fill mode from Preferences on every resume, so a change made in
			// the preferences screen applies when returning. Chapter fields are shown only in
			// manual mode and the label follows the mode; without a shared state nothing changes.
			AddAudioFilesState state = AddAudioFilesService.getState();
			if (state != null)
			{
				state.setFillMode(Preferences.defaultChapterNameFillMode());

				if (state.getFillMode() != Preferences.FILL_MODE_MANUAL)
				{
					mChapterHeadingSpinner.setVisibility(View.GONE);
					mChapterHeadingEditText.setVisibility(View.GONE);
					mChapterHeadingLabel.setVisibility(View.GONE);
					mChapterTitleSpinner.setVisibility(View.GONE);
					mChapterTitleEditText.setVisibility(View.GONE);
					mChapterTitleLabel.setVisibility(View.GONE);
				}
				else
				{
					mChapterHeadingSpinner.setVisibility(View.VISIBLE);
					mChapterHeadingEditText.setVisibility(View.VISIBLE);
					mChapterHeadingLabel.setVisibility(View.VISIBLE);
					mChapterTitleSpinner.setVisibility(View.VISIBLE);
					mChapterTitleEditText.setVisibility(View.VISIBLE);
					mChapterTitleLabel.setVisibility(View.VISIBLE);
				}
				switch(state.getFillMode())
				{
					case Preferences.FILL_MODE_MANUAL:
						{
							mChapterEntryMode.setText("Mode: Manually enter chapter names");
							break;
						}
					case Preferences.FILL_MODE_AUTO_BLANK_TITLE:
						{
							mChapterEntryMode.setText("Mode: Auto number chapters");
							break;
						}
					case Preferences.FILL_MODE_AUTO_FILE_NAME:
						{
							mChapterEntryMode.setText("Mode: Auto number chapters and use file name");
							break;
						}
					case Preferences.FILL_MODE_AUTO_ID3_TAG:
						{
							mChapterEntryMode.setText("Mode: Auto number chapters and use ID3 tag names");
							break;
						}
					// An unrecognised mode leaves the label text as it was.
					default:
						{
							break;
						}
				}
			}
    	}
        catch (Exception e)
        {
        	Trap.display(973, e);
        }
	}
	
    protected void onSaveInstanceState(Bundle bundle) 
	{
		try
		{
	    	super.onSaveInstanceState(bundle);
	    	
	    	if (BuildOptions.isDebugBuild())
			{
	    		Log.d(TAG, "onSaveInstanceState saving book name " + mBookNameEditText.getText().toString().trim());
	    		Log.d(TAG, "onSaveInstanceState saving author name " + mAuthorNameEditText.getText().toString().trim());
	    		Log.d(TAG, "onSaveInstanceState saving narrator name " + mNarratorNameEditText.getText().toString().trim());
	    		Log.d(TAG, "onSaveInstanceState saving chapter heading " + mChapterHeadingEditText.getText().toString().trim());
	    		Log.d(TAG, "onSaveInstanceState saving chapter title " + mChapterTitleEditText.getText().toString().trim());
			}
			
	    	// Stores the trimmed box texts under keys that setInitialData reads back, where each
	    	// restored value goes first in its list and so becomes the default.
	    	bundle.putString("book_title", mBookNameEditText.getText().toString().trim());
	    	bundle.putString("author_name", mAuthorNameEditText.getText().toString().trim());
	    	bundle.putString("narrator_name", mNarratorNameEditText.getText().toString().trim());
	    	bundle.putString("chapter_heading", mChapterHeadingEditText.getText().toString().trim());
	    	bundle.putString("chapter_title", mChapterTitleEditText.getText().toString().trim());
		}
		catch (Exception e)
		{
			Trap.display(869, e);
		}
    }

    protected void onStop()
    {
    	super.onStop();
    	FlurryAgent.onEndSession(this);
    }
    
    protected void onDestroy()
    {
    	try
    	{
        	super.onDestroy();
        	if (BuildOptions.isDebugBuild())
    		Log.d(TAG, "onDestroy");

        	// Closes the database opened in onCreate, then releases view, list and listener
        	// references; each list is cleared before it is dropped.
        	Db.closeDatabase();
        	
    		mDoneButton = null;
    		mCancelButton = null;
    		mBookNameEditText = null;
    		mAuthorNameEditText = null;
    		mNarratorNameEditText = null;
    		mChapterHeadingEditText = null;
    		mChapterTitleEditText = null;
    		mBookNameSpinner = null;
    		mAuthorNameSpinner = null;
    		mNarratorNameSpinner = null;
    		mChapterHeadingSpinner = null;
    		mChapterTitleSpinner = null;
    		mFileName = null;
    		mFilePath = null;
    		mBookNameList.clear();
    		mBookNameList = null;
    		mAuthorNameList.clear();
    		mAuthorNameList = null;
    		mNarratorNameList.clear();
    		mNarratorNameList = null;
    		mChapterHeadingList.clear();
    		mChapterHeadingList = null;
    		mChapterTitleList.clear();
    		mChapterTitleList = null;
	    	mDoneButtonListener = null;		
			mBookNameListener = null;
			mAuthorNameListener = null;
			mNarratorNameListener = null;
			mChapterHeadingListener = null;
			mChapterTitleListener = null;
			mCancelButtonListener = null;
    	}
    	catch (Exception e)
    	{
			Trap.display(405, e);
    	}
    }

    private void addDefaultBookNameSpinnerItems()
	{
		try
		{
			// Appended after anything already in the list, so restored or tag values keep priority
			// over the parent directory and file name.
			addToList(mBookNameList, mParentDirectoryName, false);
			addToList(mBookNameList, mFileName, false);
		}
		catch (Exception e)
		{
			Trap.display(415, e);
		}
	}
	
	private void addDefaultAuthorNameSpinnerItems()
	{
		try
		{
			// A blank entry goes ahead of the file name and "Various", so the author box starts
			// empty unless an earlier value is in the list.
			addToList(mAuthorNameList, "", true);
			addToList(mAuthorNameList, mFileName, false);
			addToList(mAuthorNameList, "Various", false);
		}
		catch (Exception e)
		{
			Trap.display(416, e);
		}
	}
	
	private void addDefaultNarratorNameSpinnerItems()
	{
		try
		{
			// Same rule as the author defaults: blank first, then file name, then "Various".
			addToList(mNarratorNameList, "", true);
			addToList(mNarratorNameList, mFileName, false);
			addToList(mNarratorNameList, "Various", false);
		}
		catch (Exception e)
		{
			Trap.display(417, e);
		}
	}
	
	private void addDefaultChapterHeadingSpinnerItems()
	{
		try
		{
			// Each fixed heading is offered once; addToList skips any already present, such as a
			// restored heading equal to "Chapter 1".
			addToList(mChapterHeadingList, "Part 1", false);
			addToList(mChapterHeadingList, "Chapter 1", false);
			addToList(mChapterHeadingList, "Section 1", false);
			addToList(mChapterHeadingList, "Prologue", false);
			addToList(mChapterHeadingList, "Preface", false);
			addToList(mChapterHeadingList, "Forward", false);
			addToList(mChapterHeadingList, "Introduction", false);
			addToList(mChapterHeadingList, "Dedication", false);
			addToList(mChapterHeadingList, "Epilogue", false);
			addToList(mChapterHeadingList, "Appendix", false);
			addToList(mChapterHeadingList, "Index", false);
			addToList(mChapterHeadingList, "Conclusion", false);
			addToList(mChapterHeadingList, "Credits", false);
			addToList(mChapterHeadingList, "Acknowledgements", false);
			addToList(mChapterHeadingList, "File 1", false);
			addToList(mChapterHeadingList, "Talk 1", false);
			addToList(mChapterHeadingList, "Song 1", false);
			addToList(mChapterHeadingList, mFileName, false);
		}
		catch (Exception e)
		{
			Trap.display(418, e);
		}
	}
	
	private void addDefaultChapterTitleSpinnerItems()
	{
		try
		{
			// Blank first, so the title box starts empty unless a restored value precedes it.
			addToList(mChapterTitleList, "", true);	
			addToList(mChapterTitleList, mFileName, false);
		}
		catch (Exception e)
		{
			Trap.display(419, e);
		}
	}

	private void setInitialData(Bundle bundle)
	{
		try
		{
			// Reads the launch extras. If there are none, the first getString throws and the error
			// goes to Trap.display.
			Intent intent = this.getIntent();
			Bundle initArgs = intent.getExtras();

			mFileName = initArgs.getString("file_name");
	    	mFilePath = initArgs.getString("file_path");
	    	mParentDirectoryName = initArgs.getString("parent_directory_name");
			mFileSize = initArgs.getLong("file_size");
			mAudioFileDuration = (int)initArgs.getLong("duration");
			
			if (bundle != null)
			{
				// recovering the instance state
				String bookTitle = bundle.getString("book_title");
				String authorName = bundle.getString("author_name");
				String narratorName = bundle.getString("narrator_name");
				String publisherName = bundle.getString("publisher_name");
				String copyright = bundle.getString("copyright");
				String chapterHeading = bundle.getString("chapter_heading");
				String chapterTitle = bundle.getString("chapter_title");
				if (BuildOptions.isDebugBuild())
				{
					Log.d(TAG, "setInitialData restoring book title " + bookTitle);
					Log.d(TAG, "setInitialData restoring author name " + authorName);
					Log.d(TAG, "setInitialData restoring narrator name " + narratorName);
					Log.d(TAG, "setInitialData restoring publisher name " + publisherName);
					Log.d(TAG, "setInitialData restoring copyright " + copyright);
					Log.d(TAG, "setInitialData restoring chapter heading " + chapterHeading);
					Log.d(TAG, "setInitialData restoring chapter title " + chapterTitle);
				}
				
				addToList(mBookNameList, bookTitle, false);
				addToList(mAuthorNameList, authorName, false);
				addToList(mNarratorNameList, narratorName, false);
				addToList(mChapterHeadingList, chapterHeading, false);
				addToList(mChapterTitleList, chapterTitle, false);
			}
			
			addDefaultBookNameSpinnerItems();
			addDefaultAuthorNameSpinnerItems();
			addDefaultNarratorNameSpinnerItems();
			addDefaultChapterHeadingSpinnerItems();
			addDefaultChapterTitleSpinnerItems();
			
			initializeAndDisplaySpinner(mBookNameSpinner, mBookNameEditText, mBookNameList,
					mBookNameListener);
			initializeAndDisplaySpinner(mAuthorNameSpinner, mAuthorNameEditText, mAuthorNameList,
					mAuthorNameListener);
			initializeAndDisplaySpinner(mNarratorNameSpinner, mNarratorNameEditText, mNarratorNameList,
					mNarratorNameListener);
			initializeAndDisplaySpinner(mChapterHeadingSpinner, mChapterHeadingEditText, mChapterHeadingList,
					mChapterHeadingListener);
			initializeAndDisplaySpinner(mChapterTitleSpinner, mChapterTitleEditText, mChapterTitleList,
					mChapterTitleListener);
			// Tag data is applied only on a fresh start; setInitialData skips it after recreation
			// because setId3TagData clears and reorders the lists.
			if (bundle == null)
			{
				setId3TagData(initArgs.getString("book_title"), initArgs.getString("chapter_title"), 
					initArgs.getString("author_name"), (int)initArgs.getLong("duration"));
			}
		}
		catch (Exception e)
		{
			Trap.display(420, e);
		}
	}
	
	/**
	 * Adds the box's current, untrimmed text unless it equals value exactly. Returns true whenever
	 * it tried to add, even if addToList then skipped a duplicate. Example: box "d1.mp3" with
	 * value "d1.mp3" returns false and adds nothing.
	 */
	private boolean addUserEditedName(ArrayList<String> list, EditText editText, String value)
	{
		boolean added = false;
		try
		{
			String name = editText.getText().toString();
			if (!name.equals(value))
			{
				added = true;
				addToList(list, name, false);
			}
		}
		catch (Exception e)
		{
			Trap.display(422, e);
		}
		return (added);
	}
	
	/**
	 * Appends a blank entry if none exists and binds a new adapter over the list itself. If the
	 * blank is the only entry, the spinner is hidden and the box cleared; otherwise the spinner
	 * shows and the box takes the first entry. Example: [Books, d1.mp3] becomes [Books, d1.mp3,
	 * ""] and the box shows Books; an empty list becomes [""] and the spinner is hidden.
	 */
	private void initializeAndDisplaySpinner(Spinner spinner, EditText editText, ArrayList<String> list,
			OnItemSelectedListener listener)
	{
		try
		{
    		if (BuildOptions.isDebugBuild())
			Log.d(TAG, "displaySpinner list size is " + list.size());
			// Always add an empty string as the default starting point
			addToList(list, "", true);	
			
			ArrayAdapter<String> adapter= new ArrayAdapter<String>(this, 
			  		android.R.layout.simple_spinner_item, list);
			  		// Dropdown rows use the app's own layout, while the closed spinner uses the
			  		// platform simple item.
			  		adapter.setDropDownViewResource(R.layout.my_spinner_dropdown_item);
			spinner.setAdapter(adapter);
			if (list.size() <= 1)
			{
				spinner.setVisibility(View.GONE);
				editText.setText("");
			}
			else
			{
				spinner.setVisibility(View.VISIBLE);
	    		if (BuildOptions.isDebugBuild())
				Log.d(TAG, "displaySpinner defaulting to " + list.get(0));
				editText.setText(list.get(0));
			}
			
			spinner.setOnItemSelectedListener(listener);
		}
		catch (Exception e)
		{
			Trap.display(421, e);
		}
	}
	
	/**
	 * Applies the same visibility and default-text rules as initializeAndDisplaySpinner but reuses
	 * the existing adapter, which wraps this same list, and notifies it of the change.
	 */
	private void updateAndDisplaySpinner(Spinner spinner, EditText editText, ArrayList<String> list)
	{
		try
		{
    		if (BuildOptions.isDebugBuild())
			Log.d(TAG, "displaySpinner list size is " + list.size());
			// Always add an empty string as the default starting point
			addToList(list, "", true);	
			
			if (list.size() <= 1)
			{
				spinner.setVisibility(View.GONE);
				editText.setText("");
			}
			else
			{
				spinner.setVisibility(View.VISIBLE);
	    		if (BuildOptions.isDebugBuild())
				Log.d(TAG, "displaySpinner defaulting to " + list.get(0));
				editText.setText(list.get(0));
			}
			((ArrayAdapter<?>)spinner.getAdapter()).notifyDataSetChanged();
		}
		catch (Exception e)
		{
			Trap.display(423, e);
		}
	}
	
	/**
	 * Appends value unless it is null, empty without allowBlank, or already present by equals.
	 * First-insertion order is kept, which is what makes earlier additions the defaults. Example:
	 * adding "Various" twice leaves one copy, and adding "" with allowBlank false does nothing.
	 * Matching is exact, so "Dune" and "dune " are both kept.
	 */
	private void addToList(ArrayList<String> list, String value, boolean allowBlank)
	{
		try
		{
			if (value != null)
			{
				if (!value.equals("") || allowBlank)
				{
					int count = list.size();
					boolean needToAdd = true;
					for (int i = 0; i < count; i++)
					{
						String element = list.get(i);
						if (element.equals(value))
						{
							needToAdd = false;
							break;
						}
					}
					if (needToAdd)
					{
						list.add(value);
					}
				}
			}
		}
		catch (Exception e)
		{
			Trap.display(424, e);
		}
	}
	
	private void findViews()
	{
		try
		{
	    	// Button listeners already exist as field initialisers, so they can be attached here;
	    	// spinner listeners are attached later in initializeAndDisplaySpinner.
	    	mDoneButton = (Button)this.findViewById(R.id.edit_done_button);
	    	mDoneButton.setOnClickListener(mDoneButtonListener);
	    	mCancelButton = (Button)this.findViewById(R.id.edit_cancel_button);
	    	mCancelButton.setOnClickListener(mCancelButtonListener);
	    	mBookNameEditText = (EditText)this.findViewById(R.id.book_name_edit_text);
	    	mAuthorNameEditText = (EditText)this.findViewById(R.id.author_name_edit_text);
	    	mNarratorNameEditText = (EditText)this.findViewById(R.id.narrator_edit_text);
	    	mChapterHeadingEditText = (EditText)this.findViewById(R.id.chapter_heading_edit_text);
	    	mChapterTitleEditText = (EditText)this.findViewById(R.id.chapter_title_edit_text);
	    	mBookNameSpinner = (Spinner)this.findViewById(R.id.book_name_spinner);
	    	mAuthorNameSpinner = (Spinner)this.findViewById(R.id.author_name_spinner);
	    	mNarratorNameSpinner = (Spinner)this.findViewById(R.id.narrator_spinner);
	    	mChapterHeadingSpinner = (Spinner)this.findViewById(R.id.chapter_heading_spinner);
	    	mChapterTitleSpinner = (Spinner)this.findViewById(R.id.chapter_title_spinner);
	    	mChapterHeadingLabel = (TextView)this.findViewById(R.id.chapter_heading_label);
	    	mChapterTitleLabel = (TextView)this.findViewById(R.id.chapter_title_label);
	    	mChapterEntryMode = (TextView)this.findViewById(R.id.chapter_entry_mode);
		}
		catch (Exception e)
		{
			Trap.display(425, e);
		}
	}
	
	private long getExistingBookId(String newBookName, String newAuthor, 
			String newNarrator)
	{
		// Returns the stored id of a same-named book unless its author or narrator data marks it
		// as different; returns -1 otherwise.
		long bookId = -1;
		try
		{
			Cursor bookCursor = BookDb.getBookByName(newBookName);
			if (bookCursor.getCount() > 0)
			{
				bookId = bookCursor.getLong(bookCursor.getColumnIndex("_id"));
				String bookCode = bookCursor.getString(bookCursor.getColumnIndex("book_code"));
				String author = bookCursor.getString(bookCursor.getColumnIndex("author_name"));
				String narrator = bookCursor.getString(bookCursor.getColumnIndex("narrator_name"));
				// The book name matches so now check if the author/narrator name also
				// checks
				bookCursor.close();
				// After a name match, the id is dropped when the stored row has a book code, when
				// only one narrator is set, or when the narrators differ (including both null) and
				// only one author is set. Example: stored narrator null and author "Smith" against
				// new narrator null and author "Smith" keeps the id, so Done reports "Book already
				// exists"; a null new author gives -1 instead.
				if (bookCode != null)
				{
					// a book with a book code is not treated as an existing local book
					bookId = -1;
				}
				else if (newNarrator == null && narrator != null)
				{
					bookId = -1;
				}
				else if (newNarrator != null && narrator == null)
				{
					bookId = -1;
				}
				else if (newNarrator == null || !newNarrator.equals(narrator))
				{
					// The narrators don't match as set names, so look at the authors
					if (newAuthor == null && author != null)
					{
						bookId = -1;
					}
					else if (newAuthor != null && author == null)
					{
						bookId = -1;
					}
				}
			}
			else
			{
				// No matches
				bookCursor.close();
				bookId = -1;
			}
		}
		catch (Exception e)
		{
			Trap.display(426, e);
			// A failure is reported and treated as no match, so Done goes on to create the book.
			bookId = -1;
		}
		
		return (bookId);
	}
}
