/*
 * Lets the user edit one book's series name and series sequence. onCreate opens the database,
 * inflates the layout, and calls findViews and then setInitialData. setInitialData loads the book
 * row, fills the two edit fields, and attaches a spinner of choices to each field; picking a
 * spinner entry copies its text into the matching field. The save button and the back key both run
 * saveSeriesInfo, which checks the input, creates a series when the name changed, writes the book
 * row and refreshes the count of the series the book had on load. onDestroy closes the database.
 */
package com.peldara.player;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.peldara.bookplayerpro.R;
import com.flurry.android.FlurryAgent;

import java.util.ArrayList;

/**********************************************************************************************************************//**

	\brief This class performs the Edit Book Series Info activity.

	It displays the series name and series sequence of a given book in editable text fields, along with
	drop down lists to choose from.  The user can then make changes, save the changes, or cancel the edit.

*//***********************************************************************************************************************/

public
class EditBookSeriesInfo extends Activity
   {

   //*******************************************************************************************************************
   // Private Member Variables
   //*******************************************************************************************************************

   private TextView  mBookNameTextView             = null;  ///< The name of the book being edited
   private EditText  mSeriesSequenceEditText       = null;  ///< The book's series sequence, can be blank
   private Spinner   mSeriesSequenceSpinner        = null;  ///< Drop down list of series sequence numbers
   private EditText  mSeriesNameEditText           = null;  ///< The book's series, can be blank
   private Spinner   mSeriesNameSpinner            = null;  ///< Drop down list containing all known series
   private Button    mSaveSeriesInfoButton         = null;  ///< The save button
   private Button    mCancelButton                 = null;  ///< The cancel button
   private TextView  mHelpMessage                  = null;  ///< Instructions on how to use this activity

   /**
    * Comes from the "book_id" intent extra, which defaults to 0 when the extra is absent.
    */
   private long      mBookId                       = -1;
   /**
    * Read from the book row and passed to SeriesDb.createSeries whenever a new series name is
    * saved.
    */
   private String    mAuthorName                   = null;
   /**
    * Series name as loaded, or "" when the book had no series; saveSeriesInfo compares the trimmed
    * edit text against it to decide whether a series must be created.
    */
   private String    mSeriesName                   = null;
   /**
    * -1 means the book has no series; saveSeriesInfo overwrites it with the id that gets written
    * to the book row.
    */
   private long      mSeriesId                     = -1;
   /**
    * The series the book had when loaded, -1 for none.
    */
   private long      mLoadedSeriesId               = -1;
   /**
    * 0 means no sequence and is shown as a blank field; saveSeriesInfo sets it to -1 when parsing
    * fails so the value is rejected.
    */
   private int       mSeriesSequence               = 0;

   /**
    * Holds "1" to "50", and displaySpinner later inserts a blank entry, and sometimes the current
    * text, at index 0.
    */
   ArrayList<String> mSeriesSequenceList           = new ArrayList<String>();
   /**
    * Holds every series name from the database, plus the entries displaySpinner inserts at index
    * 0.
    */
   ArrayList<String> mSeriesNameList               = new ArrayList<String>();


   //*******************************************************************************************************************
   /**
   	\brief Handles the activity's listener for series sequence spinner
   */

   private AdapterView.OnItemSelectedListener mSeriesSequenceListener = new AdapterView.OnItemSelectedListener() {
      // Copies the chosen entry into the sequence field. displaySpinner preselects the entry equal
      // to the field's text, so a selection made during setup writes back the same text.
      public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
      
      try
         {
         String series_sequence;
      
         series_sequence = mSeriesSequenceSpinner.getSelectedItem().toString();
         mSeriesSequenceEditText.setText(series_sequence);
         mSeriesSequenceEditText.requestFocus();
         }
      
      catch(Exception ex)
         {
         Trap.display(701,ex);
         }
   	   } 

      // Nothing is done here, so the edit field keeps whatever text it already has.
      public void onNothingSelected(AdapterView<?> arg0) {
   	   }
      };


   //*******************************************************************************************************************
   /**
   	\brief Handles the activity's listener for series spinner
   */

   private AdapterView.OnItemSelectedListener mSeriesNameListener = new AdapterView.OnItemSelectedListener() {
      // Copies the chosen series name into the name field, which is what saveSeriesInfo reads; the
      // spinner itself is never read on save.
      public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
      
      try
         {
         String series_name;
      
         series_name = mSeriesNameSpinner.getSelectedItem().toString();
         mSeriesNameEditText.setText(series_name);
         mSeriesNameEditText.requestFocus();
         }
      
      catch(Exception ex)
         {
         Trap.display(702,ex);
         }
   	   } 

      public void onNothingSelected(AdapterView<?> arg0) {
   	   }
      };


   //*******************************************************************************************************************
   /**
   	\brief Handles the activity's listener for the save button
   */

   private View.OnClickListener mSaveBookInfoListener = new View.OnClickListener()
   	{
   	// Closes the activity only when the save succeeds, so after a failure toast the user stays on
   	// the screen to correct the input.
   	public void onClick(View v) {

      try
         {
      	if (saveSeriesInfo())
      	   finish();
      	}
   
      catch(Exception ex)
         {
         Trap.display(670,ex);
         }
   	} };


   //*******************************************************************************************************************
   /**
   	\brief Handles the activity's listener for cancel button
   */

   private View.OnClickListener mCancelListener = new View.OnClickListener()
   	{
   	// Closes without saving, which discards any edits made in the fields.
   	public void onClick(View v) {

      try
         {
      	finish();
      	}
      
      catch(Exception ex)
         {
         Trap.display(671,ex);
         }
   	} };


   //*******************************************************************************************************************
   /**
	   \brief Handles a key being pressed down.  Only intercept the keyback button.

      Returns true if this key event was consumed, otherwise false.
   */

   public boolean onKeyDown(int keyCode, KeyEvent event)
      {
      // Stays false if an exception is trapped.
      boolean return_code = false;
      
      try
         {
         switch(keyCode)
            {
            case KeyEvent.KEYCODE_BACK:
               // The result is ignored, so back closes the activity even when validation or the
               // update fails; any failure toast is still shown.
               saveSeriesInfo();
               finish();
               return_code = true;
               break;
            default:
               // Every key other than back gets the default Activity handling.
               return_code = super.onKeyDown(keyCode, event);
               break;
            }
         }
         
      catch(Exception ex)
         {
         Trap.display(566,ex);
         }
      
      return return_code;
      }


   //*******************************************************************************************************************
   /**
   	\brief This method is called when the activity is first created.
   */

   @Override
   protected void onCreate(Bundle savedInstanceState)
      {
      try
         {
         super.onCreate(savedInstanceState);

         // setContentView must come before findViews, and findViews before setInitialData, because
         // setInitialData writes into the views that findViews looks up.
         mBookId             = getIntent().getLongExtra("book_id", 0);

         // Opened here before any BookDb or SeriesDb call, and paired with Db.closeDatabase in
         // onDestroy.
         Db.openDatabase(getApplication());

         setContentView(R.layout.edit_book_series_info);

         findViews();
         setInitialData();
         }
         
      catch(Exception ex)
         {
         Trap.display(667,ex);
         }
      }


   //*******************************************************************************************************************
   @Override
   protected void onStart()
      {
      super.onStart();
   
      // Starts the analytics session, which is ended in onStop.
      FlurryAgent.onStartSession(this, BuildOptions.getFlurryApiKey());
      }
   
   
   //*******************************************************************************************************************
   @Override
   protected void onStop()
      {
      super.onStop();
   
      FlurryAgent.onEndSession(this);
      }
   
   
   //*******************************************************************************************************************
   /**
   	\brief This method is called when the activity is destroyed.
   */

   @Override
   protected void onDestroy()
      {
      try
         {
         super.onDestroy();

         Db.closeDatabase();

         mBookNameTextView             = null;
         mSeriesSequenceEditText       = null;
         mSeriesSequenceSpinner        = null;
         mSeriesNameEditText           = null;
         mSeriesNameSpinner            = null;
         // The lists are emptied before being dropped, which also empties the spinner adapters
         // that share them.
         mSeriesSequenceList.clear();
         mSeriesSequenceList           = null;
         mSeriesNameList.clear();
         mSeriesNameList               = null;
         mSaveSeriesInfoButton         = null;
         mCancelButton                 = null;
         mAuthorName                   = null;
         mSeriesName                   = null;
         mSaveBookInfoListener         = null;
         mCancelListener               = null;
         mHelpMessage                  = null;
         }
         
      catch(Exception ex)
         {
         Trap.display(668,ex);
         }
      }


   //*******************************************************************************************************************
   /**
   	\brief This method is called to set the intial data when the activity is created.
   */

   private void setInitialData()
      {
      try
         {
         Cursor        cursor;
         String        book_name;
      
         cursor = BookDb.getBook(mBookId);
      
         // When the cursor has no row, the fields and spinners are left untouched and only the
         // help message is set.
         if (!cursor.isAfterLast())
            {
            book_name                  = cursor.getString(cursor.getColumnIndex("book_name"));
            mAuthorName                = cursor.getString(cursor.getColumnIndex("author_name"));
            mSeriesId                  = cursor.getLong(cursor.getColumnIndex("series_id"));
            // Keeps the series id from load time so that saveSeriesInfo can refresh that series'
            // book count if the book leaves it.
            mLoadedSeriesId            = mSeriesId;
            mSeriesSequence            = cursor.getInt(cursor.getColumnIndex("series_sequence"));
      
            mBookNameTextView.setText(book_name);
         
            if (mSeriesId == -1)
               {
               mSeriesName          = "";
               mSeriesSequenceEditText.setText("");
               mSeriesNameEditText.setText("");
               }
            else
               {
               mSeriesName          = SeriesDb.getSeriesName(mSeriesId);
            
               // A stored sequence of 0 is shown as a blank field instead of "0".
               if (mSeriesSequence == 0)
                  mSeriesSequenceEditText.setText("");
               else
                  mSeriesSequenceEditText.setText("" + mSeriesSequence);
               
               mSeriesNameEditText.setText(mSeriesName);
               }
            
            // The edit fields are filled first because displaySpinner matches the spinner entries
            // against their current text.
            initializeSeriesSequenceList();
            initializeSeriesNameList();
      
            // The adapters hold these same list objects, so the entries displaySpinner inserts
            // afterwards appear in the spinners.
            initializeSpinner(mSeriesSequenceSpinner,mSeriesSequenceList,mSeriesSequenceListener);
            initializeSpinner(mSeriesNameSpinner,mSeriesNameList,mSeriesNameListener);
            
            displaySpinner(mSeriesSequenceSpinner,mSeriesSequenceEditText,mSeriesSequenceList);
            displaySpinner(mSeriesNameSpinner,mSeriesNameEditText,mSeriesNameList);
            }      
      
         mHelpMessage.setText(getString(R.string.series_help_message));
            
         cursor.close();
         }
         
      catch(Exception ex)
         {
         Trap.display(669,ex);
         }
      }


   //*******************************************************************************************************************
   private void initializeSpinner(Spinner spinner,ArrayList<String> list,AdapterView.OnItemSelectedListener listener)
      {
      try
         {
         // The adapter displays the given list directly, using the platform's stock spinner row
         // layouts.
         ArrayAdapter<String> data_adapter = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item,list);
         data_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
         spinner.setAdapter(data_adapter);
         spinner.setOnItemSelectedListener(listener);
         }
      
      catch(Exception ex)
         {
         Trap.display(705,ex);
         }
      }


   //*******************************************************************************************************************
   private void displaySpinner(Spinner spinner,EditText edit_text,ArrayList<String> list)
      {
      try
         {
         // The sequence list always has 50 entries, so in practice only the name spinner is
         // hidden, when no series exist yet.
         if (list.size() != 0)
            {
            spinner.setVisibility(View.VISIBLE);
            // The blank entry at index 0 lets an empty field match it. For example, the list [A,
            // Dune] with text "Dune" becomes ["", A, Dune], and index 2 is selected.
            list.add(0,"");
            String current_text = edit_text.getText().toString();
         
            boolean preselected = false;
            for(int i = 0;i < list.size();i++)
               {
               // The match is exact and case-sensitive.
               if (current_text.equals(list.get(i)))
                  {
                  spinner.setSelection(i);
                  preselected = true;
                  break;
                  }
               }
         
            if (!preselected)
               {
               // If you get here, it means that current information is not in the list,
               // so add it at the top and make that the selection.
            
               list.add(0,current_text);
               // For example, sequence text "75" gives ["75", "", "1", ..., "50"], and index 0 is
               // selected.
               spinner.setSelection(0);
               }
            }
         else
            spinner.setVisibility(View.GONE);
         }
         
      catch(Exception ex)
         {
         Trap.display(704,ex);
         }
      }


   //*******************************************************************************************************************
   private void initializeSeriesSequenceList()
      {
      try
         {
         // Fills in "1" through "50" inclusive; higher numbers can still be typed into the field.
         for(int i = 1;i < 51;i++)
            mSeriesSequenceList.add("" + i);
         }
         
      catch(Exception ex)
         {
         Trap.display(706,ex);
         }
      }


   //*******************************************************************************************************************
   private void initializeSeriesNameList()
      {
      try
         {
         // Column 0 of each row is taken as the name, in the order the cursor returns the rows.
         Cursor cursor = SeriesDb.getAllSeriesNames();
         
         // On an empty cursor isAfterLast is true at once, so the list stays empty and the name
         // spinner is hidden.
         cursor.moveToFirst();
         while(!cursor.isAfterLast())
            {
            mSeriesNameList.add(cursor.getString(0));
            cursor.moveToNext();
            }
         
         cursor.close();
         }
         
      catch(Exception ex)
         {
         Trap.display(707,ex);
         }
      }


   //*******************************************************************************************************************
   /**
   	\brief This method saves the book's series information to the database.
   */

   private boolean saveSeriesInfo()
      {
      boolean return_code = false;
      
      try
         {
         long     old_series_id;
         // Both inputs are trimmed, so a name made only of spaces counts as blank.
         String   series_name              = mSeriesNameEditText.getText().toString().trim();
         String   series_sequence_string   = mSeriesSequenceEditText.getText().toString().trim();
   
         // Uses the load-time id rather than mSeriesId, which an earlier save attempt may already
         // have changed.
         old_series_id = mLoadedSeriesId;
         
         // A blank name removes the book from any series and forces the sequence to 0 whatever the
         // sequence field holds.
         if (series_name.equals(""))
            {
            mSeriesId                     = -1;
            mSeriesSequence               = 0;
            
            Library.setCurrentSeriesId(-1);
            }
         else
            {
            // A blank sequence is stored as 0, meaning no sequence.
            if (series_sequence_string.equals(""))
               mSeriesSequence            = 0;
            else
               {
               try
                  {
                  mSeriesSequence         = Integer.parseInt(series_sequence_string);
                  }
         
               catch(Exception ex)
                  {
                  // Text such as "abc", "3.5" or an int overflow becomes -1, which is rejected
                  // below. "-2" parses and is also rejected, while "0" passes and means no
                  // sequence.
                  mSeriesSequence         = -1;
                  }
               }
            
            if (mSeriesSequence < 0)
               {
               Toast.makeText(EditBookSeriesInfo.this,"Series sequence must be a positive number",Toast.LENGTH_LONG).show();
               return return_code;
               }
         
            // Only a name that differs from the loaded one, case-sensitively, leads to a
            // createSeries call; an unchanged name keeps the current mSeriesId.
            if (!series_name.equals(mSeriesName))
               {
               mSeriesId                  = SeriesDb.createSeries(series_name,mAuthorName);
               
               // A negative id means the series could not be added, so the method returns false
               // without touching the book row.
               if (mSeriesId < 0)
                  {
                  Toast.makeText(EditBookSeriesInfo.this,"Adding the new series failed",Toast.LENGTH_LONG).show();
                  return return_code;
                  }
               
               // The library's current series is changed only when a series is created here, or
               // cleared when the name is blank.
               Library.setCurrentSeriesId(mSeriesId);
               }
            }
         
         // On failure the toast is shown and the method returns false, so the save button leaves
         // the activity open.
         if (!BookDb.updateSeriesInformation(mBookId,mSeriesId,mSeriesSequence))
            Toast.makeText(EditBookSeriesInfo.this,"Updating the series information failed",Toast.LENGTH_LONG).show();
         else
            {
            // For example, if the book was loaded in series 7 and is saved with a blank name,
            // mSeriesId is -1 and series 7's count is refreshed. A book that had no series on load
            // triggers no refresh.
            if ((old_series_id != -1) && (mSeriesId != old_series_id))
               BookDb.updateSeriesBookCount(old_series_id);
   
            return_code = true;
            }
         }
      
      catch(Exception ex)
         {
         // Any exception during the save makes the method return false.
         Trap.display(674,ex);
         }
         
      return return_code;
      }


   //*******************************************************************************************************************
   /**
   	\brief This method is called to find all the activity's controls.
   */

   private void findViews()
      {
      try
         {
         // Only the button listeners are attached here; the spinner listeners are attached later,
         // in initializeSpinner.
         mBookNameTextView = (TextView)findViewById(R.id.book_name);
      
         mSeriesSequenceEditText = (EditText)findViewById(R.id.series_sequence);
         mSeriesSequenceSpinner = (Spinner)findViewById(R.id.series_sequence_spinner);
         mSeriesNameEditText = (EditText)findViewById(R.id.series_name);
         mSeriesNameSpinner = (Spinner)findViewById(R.id.series_name_spinner);
      
         mSaveSeriesInfoButton = (Button)findViewById(R.id.save_series_info);
         mSaveSeriesInfoButton.setOnClickListener(mSaveBookInfoListener);
      
         mCancelButton = (Button)findViewById(R.id.cancel_series_info);
         mCancelButton.setOnClickListener(mCancelListener);
      
         mHelpMessage = (TextView)findViewById(R.id.help_message);
         }
      
      catch(Exception ex)
         {
         Trap.display(672,ex);
         }
      }

   }
