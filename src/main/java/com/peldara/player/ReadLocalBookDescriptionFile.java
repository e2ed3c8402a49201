package com.peldara.player;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.peldara.bookplayerpro.R;
import com.flurry.android.FlurryAgent;

import java.io.File;
import java.util.ArrayList;

/*******************************************************************************************************************
 * Utility used to read a book description from a local file on the sdcard.  The files are taken from the
 * directory "/sdcard/audiobooks/descriptions", which is created if it does not exist.  This activity lists
 * any files in this directory for selection purposes.
 ******************************************************************************************************************/
public class ReadLocalBookDescriptionFile extends ListActivity {
	/**
	 * The trailing slash matters: onListItemClick builds the full path by appending a bare file
	 * name to this string.
	 */
	private static final String BOOK_DESCRIPTION_FILE_DIRECTORY = "/sdcard/audiobooks/descriptions/";
	
	private TextView mBookDescriptionPathTextView = null;
	private ArrayList<String> mBookDescriptionFileList = null;
	private String mBookDescriptionFileName = null;
	
	//Listener for positive response
	DialogInterface.OnClickListener mPositiveListener = new DialogInterface.OnClickListener() {
		// Reads mBookDescriptionFileName, which onListItemClick sets just before it shows the
		// dialog. A negative parse result keeps the user here with the parser's last error. Any
		// other result opens the library.
		public void onClick(DialogInterface dialog, int which) {
			try {
				//Instantiate the parser class
				ReadBookDescriptionFile bookXmlParser = new ReadBookDescriptionFile(getApplication());
				
				//Parse the book description xml file
				if (bookXmlParser.parseBookDescriptionXml(mBookDescriptionFileName) < 0) {
					//Show information dialog with the error message
					InformationDialog informationDialog = new InformationDialog(ReadLocalBookDescriptionFile.this,
							"Error Reading Description File",
							mBookDescriptionFileName,
							bookXmlParser.getLastErrorMessage(),
							null);
					informationDialog.show();
				}
				else
					Library.displayAudiobookLibrary(ReadLocalBookDescriptionFile.this, -1, false);
			}
			catch (Exception e) {
				Trap.display(656, e);
			}
		}
	};
	
	//Listener for negative response
	DialogInterface.OnClickListener mNegativeListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			//Take no action
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
			
			//Set the content view of the activity
			setContentView(R.layout.read_local_book_description_file);
			
			//Get the text view with the book description path
			mBookDescriptionPathTextView = (TextView)findViewById(R.id.book_description_path);
			mBookDescriptionPathTextView.setText(BOOK_DESCRIPTION_FILE_DIRECTORY);
			
			//Update the contents of the book description file list view
			updateBookDescriptionFileList();
		}
		catch (Exception e) {
			Trap.display(653, e);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The Flurry session opened here is closed in onStop, so the start and end calls stay
		// paired per visible period.
		FlurryAgent.onStartSession(this, BuildOptions.getFlurryApiKey());
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	@Override
	protected void onDestroy() {
		try {
			super.onDestroy();
			//Set refs to null
			mBookDescriptionPathTextView = null;
			mBookDescriptionFileList = null;
			mBookDescriptionFileName = null;
		}
		catch (Exception e) {
			Trap.display(654, e);
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		try {
			//Get the name of the file that was selected
			File file = new File(mBookDescriptionFileList.get(position));
			// The list holds bare names, so getName returns the entry unchanged. The directory is
			// prefixed to form the path the parser opens, e.g. "/sdcard/audiobooks/descriptions/"
			// + "book.xml".
			mBookDescriptionFileName = BOOK_DESCRIPTION_FILE_DIRECTORY + file.getName();
			
			//Display a dialog asking if the file should be read
			//Create the dialog
			AlertDialog.Builder dialog = new AlertDialog.Builder(this);
			dialog.setTitle("Read Book Description File?");
					
			//Set the button listeners
			dialog.setPositiveButton("OK", mPositiveListener);
			dialog.setNegativeButton("Cancel", mNegativeListener);
					
			//Show the dialog
			dialog.show();
		}
		catch (Exception e) {
			Trap.display(655, e);
		}
	}
	
	private void updateBookDescriptionFileList() {
		try {
			//Check for errors
			if (!Utility.isSdCardMounted()) {
				Toast.makeText(this,  "Cannot access SD card", Toast.LENGTH_LONG).show();
				// finish() does not end this method. The if/else chain is what keeps the listing
				// code from running after a failure.
				finish();
			}
			else if (!Utility.createDirectory(BOOK_DESCRIPTION_FILE_DIRECTORY)) {
				Toast.makeText(this,  "Cannot create directory " + BOOK_DESCRIPTION_FILE_DIRECTORY, Toast.LENGTH_LONG).show();
				finish();
			}
			else {
				//Get all the files that may be book description files
				File bookDescriptionFileDirectory = new File(BOOK_DESCRIPTION_FILE_DIRECTORY);
				File[] files = bookDescriptionFileDirectory.listFiles();
				// An empty directory gives a zero-length array, so the list shows no rows.
				int length = files.length;
				
				//Load the file names into the book description file list for display to the user
				mBookDescriptionFileList = new ArrayList<String>();
				// The rows appear in the order listFiles returns, which File does not define.
				for (int i=0; i<length; ++i)
					mBookDescriptionFileList.add(files[i].getName());
				
				//Instantiate the book description file list adapter
				ArrayAdapter<String> bookDescriptionFileListAdapter = new ArrayAdapter<String>(
						this,
						R.layout.read_local_book_description_file_row,
						mBookDescriptionFileList);
				
				//Set the list adapter for this ListActivity
				setListAdapter(bookDescriptionFileListAdapter);
			}
		}
		catch (Exception e) {
			Trap.display(657, e);
		}
	}
}
