package com.peldara.player;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.peldara.bookplayerpro.R;
import com.flurry.android.FlurryAgent;

import java.util.ArrayList;

//
//Asked user to edit the chapter name.  Accept either a chapter heading or chapter
//title.  Let user auto-name all chapters in book with the user provided name
//(as chapter headings).  Also let user auto-name all chapters in book with either
//blank chapter titles, chapter titles based on file names, or chapter titles
//based on ID3 data from the audio files. 
//
public class EditChapterName extends Activity {
    
    public final static String TAG = "EditChapterName";
    public final static int AUTO_FILL_WITH_BLANK_TITLES_RESULT = 1;
    public final static int AUTO_FILL_WITH_FILE_NAMES_RESULT = 2;
    public final static int AUTO_FILL_WITH_ID3_TAGS_RESULT = 3;

    //UI for editing chapter name
    private EditText mChapterHeadingEditText = null; 
    private EditText mChapterTitleEditText = null; 
    private Spinner mChapterHeadingSpinner = null;
    private Spinner mChapterTitleSpinner = null;
    private TextView mChapterSequenceTextView = null;
    private TextView mChapterLengthTextView = null;
    private Button mDoneButton = null;
    private Button mCancelButton = null;
    
    //Hide these UI controls if not editing an audio file
    private LinearLayout mFileNameLinearLayout = null;
    private TextView mFileNameTextView = null;
    private TextView mAutoNameInstructions = null;
    private Button mAutoFillWithBlankTitleButton = null;
    private Button mAutoFillWithFileNamesButton = null;
    private Button mAutoFillWithId3TagsButton = null;
    
    //These variables save chapter data as it is being edited
    private int mChapterSequence;
    private int mChapterDuration;
    private String mChapterHeading = null;
    private String mChapterTitle = null; 
    private String mFilePath = null;
    private String mFileName = null;
    private int mDuration = 0;
    
    ArrayList<String> mChapterHeadingList = new ArrayList<String>();
    ArrayList<String> mChapterTitleList = new ArrayList<String>();
    
    //
    //Fills the spinners with ID3 data sent in an intent from the previous view
    //
    public void setId3TagData(String bookTitle, String chapterTitle, 
            String authorName, int duration ) {
        try {
            //Store default data into two lists for chapter heading and chapter title
            mChapterHeadingList.clear();
            addToList(mChapterHeadingList, mChapterHeadingEditText.getText().toString(), false);
            addDefaultChapterHeadingSpinnerItems();
            
            mChapterTitleList.clear();
            int count = 0;
            addToList(mChapterTitleList, chapterTitle, false);
            count = mChapterTitleList.size();
            if (addUserEditedName(mChapterTitleList, mChapterTitleEditText, mFileName) == true) {
                count = count + 1;  //count user edited string as well
            }
            addDefaultChapterTitleSpinnerItems();
            
            //Add the ID3 data to the chapter title choices
            addToList(mChapterTitleList, bookTitle, false);
            addToList(mChapterTitleList, authorName, false);
            
            //Change the chapter heading and title spinners to show the ID3 data
            updateAndDisplaySpinner(mChapterHeadingSpinner, mChapterHeadingEditText, mChapterHeadingList);
            updateAndDisplaySpinner(mChapterTitleSpinner, mChapterTitleEditText, mChapterTitleList);
            
            // mDuration is set here, and from the intent's duration after a restore.
            mDuration = duration;            
        } catch (Exception e) {
            Trap.display(436, e);
            return;
        }
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Every catch block in this class reports through Trap.display with its own number and
        // returns. A failure therefore leaves fields in whatever partial state they had reached.
        try {
            super.onCreate(savedInstanceState);
            
            if (BuildOptions.isDebugBuild()) {
                Log.d(TAG, "onCreate");
            }
            setupView();
            // setupView must run first, because setInitialData fills the views that setupView
            // looks up.
            setInitialData(savedInstanceState);
        } catch (Exception e) {
            Trap.display(437, e);
            return;
        }
    }

    @Override
    protected void onStart() {
        // The session started here is ended in onStop, keeping the two calls paired across each
        // visible period.
        super.onStart();
        FlurryAgent.onStartSession(this, BuildOptions.getFlurryApiKey());
    }
    
    @Override
    protected void onSaveInstanceState(Bundle saveState) {
        // Saved under the same keys as the intent extras, but in a separate bundle. setInitialData
        // reads them back from savedInstanceState and trims nothing further.
        try {
            super.onSaveInstanceState(saveState);
            
            if (BuildOptions.isDebugBuild()) {
                Log.d(TAG, "onSaveInstanceState saving heading " + 
                        mChapterHeadingEditText.getText().toString().trim());
                Log.d(TAG, "onSaveInstanceState saving title " + 
                        mChapterTitleEditText.getText().toString().trim());
            }
            saveState.putString("chapter_heading", 
                    mChapterHeadingEditText.getText().toString().trim());
            saveState.putString("chapter_title", 
                    mChapterTitleEditText.getText().toString().trim());
        } catch (Exception e) {
            Trap.display(870, e);
            return;
        }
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
            if (BuildOptions.isDebugBuild()) {
                Log.d(TAG, "onDestroy");
            }
            mChapterHeadingEditText = null;
            mChapterTitleEditText = null;
            mChapterSequenceTextView = null;
            mChapterLengthTextView = null;
            mDoneButton = null;
            mCancelButton = null;
            mChapterHeading = null;
            mChapterTitle = null; 
            mFilePath = null;
            mFileName = null;
            mChapterHeadingList.clear();
            mChapterHeadingList = null;
            mChapterTitleList.clear();
            mChapterTitleList = null;   
            mChapterHeadingSpinner = null;
            mChapterTitleSpinner = null;
            mAutoFillWithBlankTitleListener = null;
            mAutoFillWithFileNamesListener = null;
            mAutoFillWithId3TagsListener = null;
            mCancelButtonListener = null;
            mChapterHeadingListener = null;
            mChapterTitleListener = null;
            mDoneButtonListener = null;
        } catch (Exception e) {
            Trap.display(438, e);
            return;
        }
    }
    //---------------------------------------------------------------------------------
    //Private methods
    //---------------------------------------------------------------------------------
    
    private String getChapterHeading() {
        // This falls back to the heading from the intent when the field is blank. That can be null
        // if the intent carried no heading, and the null is then put into the extra by the
        // auto-fill listeners.
        String chapterHeading = "";
        try {
            chapterHeading = mChapterHeadingEditText.getText().toString().trim();
            if (chapterHeading.equals("")) {
                chapterHeading = mChapterHeading; //Get heading passed into intent
            }
        } catch (Exception e) {
            Trap.display(442, e);
            return chapterHeading;
        }
        return chapterHeading;
    }
    
    private void setupView() {
        try {
            setContentView(R.layout.edit_chapter_name);
            mChapterHeadingEditText = (EditText)findViewById(R.id.edit_chapter_heading);
            mChapterTitleEditText = (EditText)findViewById(R.id.edit_chapter_title);
            mChapterHeadingSpinner = (Spinner)findViewById(R.id.chapter_heading_spinner);
            mChapterTitleSpinner = (Spinner)findViewById(R.id.chapter_title_spinner);
            mChapterSequenceTextView = (TextView)findViewById(R.id.edit_chapter_sequence);
            mChapterLengthTextView = (TextView)findViewById(R.id.edit_chapter_length);
            mDoneButton = (Button)findViewById(R.id.edit_chapter_done); 
            // The listener fields are set by field initializers when the activity object is built,
            // before onCreate runs, so they are not null here.
            mDoneButton.setOnClickListener(this.mDoneButtonListener);
            mCancelButton = (Button)findViewById(R.id.edit_chapter_cancel); 
            mCancelButton.setOnClickListener(this.mCancelButtonListener);
            
            mFileNameLinearLayout = (LinearLayout)findViewById(R.id.file_name_linear_layout);
            mFileNameTextView = (TextView)findViewById(R.id.file_name);
            mAutoNameInstructions = (TextView)findViewById(R.id.auto_name_instructions);
            mAutoFillWithBlankTitleButton = (Button)findViewById(R.id.auto_fill_blank_title_button); 
            mAutoFillWithBlankTitleButton.setOnClickListener(this.mAutoFillWithBlankTitleListener);
            mAutoFillWithFileNamesButton = (Button)findViewById(R.id.auto_fill_with_file_name_button); 
            mAutoFillWithFileNamesButton.setOnClickListener(this.mAutoFillWithFileNamesListener);
            mAutoFillWithId3TagsButton = (Button)findViewById(R.id.auto_fill_with_id3_tags_button);
            mAutoFillWithId3TagsButton.setOnClickListener(this.mAutoFillWithId3TagsListener);
        } catch (Exception e) {
            Trap.display(448, e);
            return;
        }
    }
    
    private void addDefaultChapterHeadingSpinnerItems() {
        try {            
            // The intent heading goes ahead of the fixed names so it becomes the default unless a
            // restored or current value was added earlier. A fixed name equal to one already in
            // the list is skipped.
            addToList(mChapterHeadingList, mChapterHeading, false); //String passed in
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
            addToList(mChapterHeadingList, mFileName, false);   //same as file name
        } catch (Exception e) {
            Trap.display(449, e);
            return;
        }
    }
    
    private void addDefaultChapterTitleSpinnerItems() {
        try {
            addToList(mChapterTitleList, mChapterTitle, false); //String passed in
            // "" is allowed here so a blank title can be picked. Because it is added this early,
            // it sits before the file name rather than at the end. For example, title "Intro" and
            // file "a.mp3" give ["Intro", "", "a.mp3"], and the later append of "" changes
            // nothing.
            addToList(mChapterTitleList, "", true);  //Empty string 
            addToList(mChapterTitleList, mFileName, false); //Same as file name
        } catch (Exception e) {
            Trap.display(450, e);
            return;
        }
    }
    
    private void setInitialData(Bundle savedInstanceState) {
        try {            
            Intent intent = getIntent();
            // The intent must carry extras. Without them getExtras returns null and the first
            // getString throws; the catch below reports it and the screen is left unfilled.
            Bundle bundle = intent.getExtras();
            mChapterHeading = bundle.getString("chapter_heading");
            mChapterTitle = bundle.getString("chapter_title");
            
            if (BuildOptions.isDebugBuild()) {
                Log.d(TAG, "setInitialData intent heading is " + mChapterHeading);
                Log.d(TAG, "setInitialData intent title is " + mChapterTitle);
            }
            
            mChapterSequence = bundle.getInt("sequence");
            mChapterDuration = bundle.getInt("duration");
            mDuration = mChapterDuration;
            mFilePath = bundle.getString("file_path");
            mFileName = bundle.getString("file_name");
            if (savedInstanceState != null) {
                String heading = savedInstanceState.getString("chapter_heading");
                String title = savedInstanceState.getString("chapter_title");
                if (BuildOptions.isDebugBuild()) {
                    Log.d(TAG, "setInitialData restoring heading " + heading);
                    Log.d(TAG, "setInitialData restoring title " + title);
                }
                // Restored values are added before the defaults so they land at index 0, which
                // initializeAndDisplaySpinner copies into the edit fields. After a rotation the
                // user's text wins over the intent values.
                addToList(mChapterHeadingList, heading, false);
                addToList(mChapterTitleList, title, false);
            }
            addDefaultChapterHeadingSpinnerItems();
            addDefaultChapterTitleSpinnerItems();
            initializeAndDisplaySpinner(mChapterHeadingSpinner, mChapterHeadingEditText, mChapterHeadingList, mChapterHeadingListener);
            initializeAndDisplaySpinner(mChapterTitleSpinner, mChapterTitleEditText, mChapterTitleList, mChapterTitleListener);
            // The empty-string concatenation makes this a CharSequence. Passing the int alone
            // would pick setText(int), which treats the value as a resource id.
            mChapterSequenceTextView.setText("" + mChapterSequence);
            mChapterLengthTextView.setText(Utility.convertToTimeString(mChapterDuration) + 
                    "  (" + mChapterDuration + "ms)");
            
            // A null file path means no audio file is being edited, so the file name and all
            // auto-fill controls are hidden.
            if (mFilePath == null) {
                mFileNameLinearLayout.setVisibility(View.GONE);
                mAutoNameInstructions.setVisibility(View.GONE);
                mAutoFillWithBlankTitleButton.setVisibility(View.GONE);
                mAutoFillWithFileNamesButton.setVisibility(View.GONE);
                mAutoFillWithId3TagsButton.setVisibility(View.GONE);
            } else {
                mFileNameTextView.setText(mFileName);
            }
            // This runs only on a fresh start. setInitialData clears both lists, so running it
            // after a restore would throw away the restored entries at the front of the lists.
            if (savedInstanceState == null && mFilePath != null) {
                //Fetch the ID3 tags data left by the previous view  
                setId3TagData(bundle.getString("book_title"), 
                            bundle.getString("chapter_title"), 
                            bundle.getString("author_name"),
                            bundle.getInt("duration"));
                
            }
        } catch (Exception e) {
            Trap.display(451, e);
            return;
        }
    }

    /**
     * This adds the field text to the list when it differs from defaultName. The comparison uses
     * the raw, untrimmed text, and true is returned whenever it differs, even if addToList then
     * drops the text as empty or duplicate.
     */
    private boolean addUserEditedName(ArrayList<String> list, 
                EditText userEdited, String defaultName) {
        boolean userEdit = false;
        try {
            //Common code that adds the current string if it was edited by the user.            
            String editedByUser = userEdited.getText().toString();
            if (!editedByUser.equals(defaultName)) {
                addToList(list, editedByUser, false);
                userEdit = true;
            }
        } catch (Exception e) {
            Trap.display(453, e);
            return false;
        }
        return userEdit;
    }

    private void initializeAndDisplaySpinner(Spinner spinner, 
            EditText userEdited, ArrayList<String> list, 
            OnItemSelectedListener listener) {
        try {
            //Common code to initialize and display the spinner
            if (BuildOptions.isDebugBuild()) {
                Log.d(TAG, "displaySpinner list size is " + list.size());
            }
            // Appending "" does nothing if it is already present, and it gives every list at least
            // one entry. A size of 1 therefore means nothing but the empty string, so the spinner
            // is hidden and the field cleared. The heading list always holds the fixed defaults,
            // so only the title spinner can be hidden this way.
            addToList(list, "", true); //Append the empty string
            ArrayAdapter<String> mAdapter = new ArrayAdapter<String>(
                    this, android.R.layout.simple_spinner_item, 
                    list);
            //Our own dropdown display layout is needed
            mAdapter.setDropDownViewResource(R.layout.my_spinner_dropdown_item);
            spinner.setAdapter(mAdapter);
            
            if (list.size() <= 1) {
                spinner.setVisibility(View.GONE);
                userEdited.setText("");
            } else {
                spinner.setVisibility(View.VISIBLE);
                if (BuildOptions.isDebugBuild()) {
                    Log.d(TAG, "displaySpinner defaulting to " + list.get(0)); 
                }
                // Index 0 is the first value added: a restored value, else the intent value, else
                // the first default. For example, a heading list of ["Chapter 3", "Part 1", ...]
                // puts "Chapter 3" in the field. A title list starting with "" leaves the field
                // blank.
                userEdited.setText(list.get(0));
            }
            spinner.setOnItemSelectedListener(listener);
        } catch (Exception e) {
            Trap.display(452, e);
            return;
        }
    }
    
    private void updateAndDisplaySpinner(Spinner spinner, 
            EditText userEdited,  ArrayList<String> list) {
            try {
                //Common code to update and display the spinner
                if (BuildOptions.isDebugBuild()) {
                    Log.d(TAG, "displaySpinner list size is " + list.size());
                }
                // This follows the same size rule as initializeAndDisplaySpinner. The adapter and
                // listener set there are kept; only the list contents and the field text change.
                addToList(list, "", true); //Append the empty string
                ((ArrayAdapter<?>) spinner.getAdapter()).notifyDataSetChanged();
                
                if (list.size() <= 1) {
                    spinner.setVisibility(View.GONE);
                    userEdited.setText("");
                } else {
                    spinner.setVisibility(View.VISIBLE);
                    if (BuildOptions.isDebugBuild()) {
                        Log.d(TAG, "displaySpinner defaulting to " + list.get(0)); 
                    }
                    userEdited.setText(list.get(0));
                }
            } catch (Exception e) {
                Trap.display(454, e);
                return;
            }
    }
    
    /**
     * This keeps insertion order and skips duplicates with a linear equals scan, so the first
     * occurrence fixes an item's position. Null is never added, and "" is added only when
     * allowEmptyString is true.
     */
    private void addToList(ArrayList<String> list, String str, boolean allowEmptyString) {
        try {
            if (str == null) { 
                return;             //Don't add null strings
            } else if (str.equals("") && allowEmptyString == false) {
                return;  //Don't add empty string if it not allowed
            }
            int size = list.size();
            for (int i = 0; i < size; i++) {
                if (list.get(i).equals(str)) {
                    return;  //Don't add strings that already exist in the list
                }
            }
            list.add(str); //Finally add the string to the list
        } catch (Exception e) {
            Trap.display(455, e);
            return;
        }        
    }
    
    //---------------------------------------------------------------------------------
    //Listeners
    //---------------------------------------------------------------------------------
    private OnClickListener mDoneButtonListener =
            new OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                //Saved edited chapter data.  Give control back to the previous view.
                mChapterHeading = mChapterHeadingEditText.getText().toString().trim();
                if (mChapterHeading.equals("")) {
                    //Tell user that chapter heading cannnot be blank
                    Toast.makeText(EditChapterName.this, 
                            "Chapter heading cannot be blank",
                            Toast.LENGTH_LONG).show();
                    return; //Let the user try again
                }
                mChapterTitle = mChapterTitleEditText.getText().toString().trim();
                
                if (BuildOptions.isDebugBuild()) {
                    Log.d(TAG, "mDoneButtonListener done");
                }
                
                //If the add audio files service still exists, then we are processing 
                //multiple files and need to communicate with the service, not the previous 
                //view.  Put the chapter data in an intent and post it to the service.
                //Otherwise the chapter data is returned as the result to the previous view.
                AddAudioFilesService service = AddAudioFilesService.getAddAudioFilesService();
                if (service != null) {
                    // On this path the chapter data reaches the running service through
                    // startService, not through an activity result.
                    Intent intent = new Intent(EditChapterName.this, AddAudioFilesService.class);
                    intent.putExtra("chapter_heading", mChapterHeading); 
                    // A blank title is left out of the extras, so the receiver finds the key
                    // absent rather than an empty string.
                    if (!mChapterTitle.equals("")) {
                        intent.putExtra("chapter_title", mChapterTitle);
                    }
                    intent.putExtra("duration", mDuration);
                    startService(intent);
                } else {
                    //Put all of the data from this view into an intent that can
                    //return to the view that called it.
                    Intent intent = new Intent();
                    intent.putExtra("chapter_heading", mChapterHeading); 
                    if (!mChapterTitle.equals("")) {
                        intent.putExtra("chapter_title", mChapterTitle);
                    }
                    intent.putExtra("duration", mDuration);
                    //Assume that the previous view exists and can process the data in the intent
                    EditChapterName.this.setResult(Activity.RESULT_OK, intent);
                }
                // finish runs on both paths. On the service path no result is set, so a caller
                // waiting for one gets the default RESULT_CANCELED.
                EditChapterName.this.finish();
            } catch (Exception e) {
                Trap.display(440, e); 
                return;
            }
        }
    };
    
    private OnClickListener mCancelButtonListener =
            new OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                if (BuildOptions.isDebugBuild()) {
                    Log.d(TAG, "mCancelButtonListener");
                }
                //Return control back to the previous view, which may or may
                //not exist.
                AddAudioFilesState state = AddAudioFilesService.getState();
                if (state != null) {
                    //State exists if an add audio files service is running.  The user 
                    //no longer wants to edit a chapter name.  Tell the service 
                    //to cancel.  
                    state.setCancelled();
                    Intent intent = new Intent(EditChapterName.this, AddAudioFilesService.class);
                    startService(intent);
                } else {
                    //State does not exist.  Return RESULT_CANCELED to indicate that
                    //the user changed their mind and does not want to edit the
                    //chapter name after all.
                    EditChapterName.this.setResult(Activity.RESULT_CANCELED);    
                }
                EditChapterName.this.finish();
            } catch (Exception e) {
                Trap.display(441, e); 
                return;
            }
        }
    };
    
    private OnClickListener mAutoFillWithBlankTitleListener =
            new OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                if (BuildOptions.isDebugBuild()) {
                    Log.d(TAG, "mAutoFillWithBlankTitleListener");
                }
                //Blank the chapter titles of all audio files in the book, using
                //the chapter name entered by the user (if any) as the chapter heading. 
                //This creates new work for the AddAudioFilesService, so set the 
                //fill mode in the AddAudioFilesState object and start the service
                //with an intent, which it will read.  Then finish this view.
                AddAudioFilesState state = AddAudioFilesService.getState();
                // When no state exists, nothing is sent and no result is set, so the caller gets
                // the default RESULT_CANCELED. The same rule holds for the other two auto-fill
                // listeners.
                if (state != null) {
                    state.setFillMode(Preferences.FILL_MODE_AUTO_BLANK_TITLE); //Fill with blank chapter titles
                    Intent intent = new Intent(EditChapterName.this, AddAudioFilesService.class);
                    intent.putExtra("chapter_heading", getChapterHeading());
                    intent.putExtra("duration", mDuration);
                    startService(intent);
                }
                EditChapterName.this.finish();
            } catch (Exception e) {
                Trap.display(443, e);
                return;
            }
        }
    };
    
    private OnClickListener mAutoFillWithFileNamesListener =
            new OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                if (BuildOptions.isDebugBuild()) {
                    Log.d(TAG, "mAutoFillWithFileNamesListener");
                }
                //File names are used to create default chapter titles for audio files
                //throughout the book, using the chapter name entered by the user (if
                //any) as the chapter heading.  This creates new work for the
                //AddAudioFilesService, so set the fill mode in the AddAudioFilesState
                //object and start the service with an intent, which it will read.
                //Then finish this view.
                AddAudioFilesState state = AddAudioFilesService.getState();
                if (state != null) {
                    state.setFillMode(Preferences.FILL_MODE_AUTO_FILE_NAME); //Fill with chapter titles based on file names
                    Intent intent = new Intent(EditChapterName.this, AddAudioFilesService.class);
                    intent.putExtra("chapter_heading", getChapterHeading());
                    intent.putExtra("duration", mDuration);
                    startService(intent);
                }
                EditChapterName.this.finish();
            } catch (Exception e) {
                Trap.display(444, e);
                return;
            }
        }
    };
    
    private OnClickListener mAutoFillWithId3TagsListener =
            new OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                if (BuildOptions.isDebugBuild()) {
                    Log.d(TAG, "mAutoFillWithId3TagsListener");
                }
                //ID3 tags are used to create default chapter titles for audio files
                //throughout the book, using the chapter name entered by the user (if
                //any) as the chapter heading.  This creates new work for the
                //AddAudioFilesService, so set the fill mode in the AddAudioFilesState
                //object and start the service with an intent, which it will read.
                //Then finish this view.
                AddAudioFilesState state = AddAudioFilesService.getState();
                if (state != null) {
                    state.setFillMode(Preferences.FILL_MODE_AUTO_ID3_TAG); //Fill with chapter titles based on ID3 tags
                    Intent intent = new Intent(EditChapterName.this, AddAudioFilesService.class);
                    intent.putExtra("chapter_heading", getChapterHeading());
                    intent.putExtra("duration", mDuration);
                    startService(intent);
                }
                EditChapterName.this.finish();
            } catch (Exception e) {
                Trap.display(445, e);
                return;
            }
        }
    };
    
    private OnItemSelectedListener mChapterHeadingListener = 
            new OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?>parent, View view, int position, long id) {
            try {
                // Picking the trailing "" entry clears the field; for the heading, the done button
                // then rejects it.
                String heading = mChapterHeadingSpinner.getSelectedItem().toString();
                if (BuildOptions.isDebugBuild()) {
                    Log.d(TAG, "mChapterHeadingListener position " + position + 
                            " id " + id +
                            " heading " + heading);
                }
                mChapterHeadingEditText.setText(heading);
                mChapterHeadingEditText.requestFocus();
            } catch (Exception e) {
                Trap.display(446, e);
                return;
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> arg0) {
            //Do nothing
        }
    };
    
    private OnItemSelectedListener mChapterTitleListener = 
            new OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?>parent, View view, int position, long id) {
            try {
                // Picking "" here gives a blank title, which the done button leaves out of the
                // returned extras.
                String title = mChapterTitleSpinner.getSelectedItem().toString();
                if (BuildOptions.isDebugBuild()) {
                    Log.d(TAG, "mChapterTitleListener position " + position + 
                            " id " + id +
                            " title " + title);
                }
                mChapterTitleEditText.setText(title);
                mChapterTitleEditText.requestFocus();
            } catch (Exception e) {
                Trap.display(447, e);
                return;
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> arg0) {
            //Do nothing
        }
    };
}
