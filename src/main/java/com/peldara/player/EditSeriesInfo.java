/*
 * Lets the user set, change or clear the parent series and position number of one series, chosen
 * by the series id in the launching intent. onCreate opens the database, binds the views, then
 * setInitialData loads the series row, fills the two edit fields and builds two spinners, numbers
 * 1 to 50 and the names of the other series, whose selections are copied into those fields.
 * saveSeriesInfo reads the fields, may ask for a new parent series by name, rejects a parent that
 * is the series itself or one reported by seriesIsMyParent, then writes the link and refreshes
 * book counts. The Save button and the back key both call it; Cancel closes without saving. The
 * database opened in onCreate is closed in onDestroy.
 */
package com.peldara.player;

import android.app.Activity;
import android.content.Intent;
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

/*
 * Show an activity that lets the user change the parent series info of a series.
 */
public class EditSeriesInfo extends Activity {


  private TextView mSeriesNameTextView = null;
  private EditText mParentSeriesSequenceEditText = null;
  private Spinner mParentSeriesSequenceSpinner = null;

  private EditText mParentSeriesNameEditText = null;
  private Spinner mParentSeriesNameSpinner = null;

  private Button mSaveSeriesInfoButton = null;
  private Button mCancelButton = null;

  /**
   * Replaced in onCreate by the intent extra, which falls back to 0 when absent.
   */
  private long mSeriesId = -1;
  private String mSeriesName = null;
  private String mAuthorName = null;
  /**
   * Name of the parent as loaded; saveSeriesInfo compares the typed name with it to decide whether
   * a series must be created for a new name.
   */
  private String mParentSeriesName = null;
  /**
   * -1 means the series sits at the top level with no parent; saveSeriesInfo overwrites it with
   * the chosen parent.
   */
  private long mParentSeriesId = -1;
  // The parent the series had when loaded, -1 for none.
  private long mLoadedParentSeriesId = -1;
  /**
   * 0 means no position inside the parent, shown as an empty field.
   */
  private int mParentSeriesSequence = 0;

  /**
   * Backing lists for the two spinners; displaySpinner inserts entries at the front, so a list
   * index is not the sequence number.
   */
  ArrayList<String> mSeriesSequenceList = new ArrayList<String>();
  ArrayList<String> mSeriesNameList = new ArrayList<String>();



  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    boolean handled = false;
    try {
      // The back key saves and then closes whatever saveSeriesInfo returns; a rejected save only
      // leaves its toast behind.
      if (keyCode == KeyEvent.KEYCODE_BACK) {
        saveSeriesInfo();
        this.finish();
        handled = true;
      } else {
        handled = super.onKeyDown(keyCode, event);
      }
    } catch (Exception e) {
      Trap.display(708, e);
    }
    return handled;
  }


  @Override
  protected void onCreate(Bundle bundle) {
    try {
      super.onCreate(bundle);

      Intent intent = getIntent();
      mSeriesId = intent.getLongExtra(Extra.SERIES_ID, 0);

      // Paired with Db.closeDatabase in onDestroy.
      Db.openDatabase(getApplication());

      setContentView(R.layout.edit_series_info);

      // Must come before setInitialData, which writes into the views found here.
      findViews();

      setInitialData();

    } catch (Exception e) {
      Trap.display(709, e);
    }
  }


  @Override
  protected void onStart() {
    super.onStart();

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

      Db.closeDatabase();

      mSeriesNameTextView = null;
      mParentSeriesSequenceEditText = null;
      mParentSeriesSequenceSpinner = null;
      mParentSeriesNameEditText = null;
      mParentSeriesNameSpinner = null;
      mSeriesSequenceList.clear();
      mSeriesSequenceList = null;
      mSeriesNameList.clear();
      mSeriesNameList = null;
      mSaveSeriesInfoButton = null;
      mCancelButton = null;

      mSeriesName = null;
      mAuthorName = null;
      mParentSeriesName = null;

      mSaveSeriesInfoListener = null;
      mCancelListener = null;

    } catch (Exception e) {
      Trap.display(710, e);
    }
  }


  private void setInitialData() {
    try {
      Cursor cursor = SeriesDb.getSeries(mSeriesId);
      // When the query returns no row, nothing is loaded, the spinners get no adapter and the
      // cursor is only closed.
      if (!cursor.isAfterLast() ) {

        mSeriesName = cursor.getString(cursor.getColumnIndex("series_name"));
        mAuthorName = cursor.getString(cursor.getColumnIndex("author_name"));
        mParentSeriesId = cursor.getLong(cursor.getColumnIndex("parent_series_id"));
        // Kept apart from mParentSeriesId, which saveSeriesInfo overwrites, so the old parent's
        // book count can still be refreshed afterwards.
        mLoadedParentSeriesId = mParentSeriesId;
        mParentSeriesSequence = cursor.getInt(cursor.getColumnIndex("parent_series_sequence"));

        mSeriesNameTextView.setText(mSeriesName);

        if (mParentSeriesId == -1) {
          mParentSeriesName = "";
          mParentSeriesSequenceEditText.setText("");
          mParentSeriesNameEditText.setText("");
        } else {
          mParentSeriesName = SeriesDb.getSeriesName(mParentSeriesId);
          // A stored sequence of 0 means none and is shown blank rather than as "0".
          if (mParentSeriesSequence == 0) {
            mParentSeriesSequenceEditText.setText("");
          } else {
            mParentSeriesSequenceEditText.setText(mParentSeriesSequence + "");
          }
          mParentSeriesNameEditText.setText(mParentSeriesName);
        }

        // Lists are filled before the adapters are built, and displaySpinner runs last so it can
        // select the entry matching the text already in each field.
        initializeParentSeriesSequenceList();
        initializeParentSeriesNameList();
        initializeSpinner(mParentSeriesSequenceSpinner, mSeriesSequenceList, mSeriesSequenceListener);
        initializeSpinner(mParentSeriesNameSpinner, mSeriesNameList, mSeriesNameListener);
        displaySpinner(mParentSeriesSequenceSpinner, mParentSeriesSequenceEditText, mSeriesSequenceList);
        displaySpinner(mParentSeriesNameSpinner, mParentSeriesNameEditText, mSeriesNameList);
      }
      cursor.close();

    } catch (Exception e) {
    Trap.display(712, e);
    }
  }


  private void initializeSpinner(Spinner spinner, ArrayList<String> list, AdapterView.OnItemSelectedListener listener) {
    try {
      ArrayAdapter<String> arrayListAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, list);
      arrayListAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
      spinner.setAdapter(arrayListAdapter);

      spinner.setOnItemSelectedListener(listener);
    } catch (Exception e) {
    Trap.display(713, e);
    }
  }


  /**
   * Example for the sequence spinner with field "3": the list becomes "", "1" to "50", so "3" sits
   * at index 3 and is selected. With a name field of "Foo" not among the names, "Foo" is put in
   * front and index 0 is selected. An empty field always matches the blank entry.
   */
  private void displaySpinner(Spinner spinner, EditText editText, ArrayList<String> list) {
    try {
      // An empty list, such as no other series existing, hides the spinner and leaves the edit
      // field as the only input.
      if (list.size() != 0) {
        spinner.setVisibility(View.VISIBLE);

        // Empty entry at the beginning of the list
        list.add(0, "");

        boolean foundCurrentTextInList = false;
        String currentText = editText.getText().toString();
        for (int i=0; i<list.size(); i++) {
          if (currentText.equals(list.get(i))) {
            spinner.setSelection(i);
            foundCurrentTextInList = true;
            break;
          }
        }

        if (!foundCurrentTextInList) {
          list.add(0, currentText);
          spinner.setSelection(0);
        }

      } else {
        spinner.setVisibility(View.GONE);
      }
    } catch (Exception e) {
    Trap.display(714, e);
    }
  }


  /*
   * Initialize the list of series sequences that will be displayed in the Parent Series Sequence Spinner
   */
  private void initializeParentSeriesSequenceList() {
    try {
      // Produces the strings "1" through "50"; higher numbers can still be typed into the field.
      for (int i=1; i<=50; ++i) {
        mSeriesSequenceList.add(i + "");
      }
    } catch (Exception e) {
      Trap.display(716, e);
    }
  }


  /*
   * Initialize the list of series names that will be displayed in the Parent Series Name Spinner
   */
  private void initializeParentSeriesNameList() {
    try {
      Cursor cursor = SeriesDb.getAllSeriesNames();
      cursor.moveToFirst();
      while (!cursor.isAfterLast()) {
        // Skip my own series name
        if (!mSeriesName.equals(cursor.getString(0))) {
          mSeriesNameList.add(cursor.getString(0));
        }
        cursor.moveToNext();
      }
      cursor.close();

    } catch (Exception e) {
      Trap.display(717, e);
    }
  }


  /*
   * Save series info
   */
  private boolean saveSeriesInfo() {
    // Returns true only when the parent link was written; every rejection leaves it false and
    // shows a toast.
    boolean success = false;

    try {
      String parentSeriesName =  mParentSeriesNameEditText.getText().toString().trim();
      String parentSeriesSequenceString =  mParentSeriesSequenceEditText.getText().toString().trim();

      long oldParentSeriesId = mLoadedParentSeriesId;

      // If the new parent series name is empty then add the series at the top level.
      // Otherwise, if it's not empty then verify that the series sequence is a valid number.
      // Additionally, if the series sequence is empty then it's alright because the series
      // will be added without sequence info.
      if (parentSeriesName.equals("")) {
        mParentSeriesId = -1;
        mParentSeriesSequence = 0;
        Library.setCurrentSeriesId(-1);

      } else {

        if (parentSeriesSequenceString.equals("")) {
          mParentSeriesSequence = 0;
        } else {
          try {
            // A non-number such as "x" becomes -1 so the negative check below rejects it together
            // with typed negatives; "0" passes and means no sequence.
            mParentSeriesSequence = Integer.parseInt(parentSeriesSequenceString);
          } catch (Exception ignore) {
            mParentSeriesSequence = -1;
          }
        }
        if (mParentSeriesSequence < 0) {
          Toast.makeText(this, "Series sequence must be a positive number", Toast.LENGTH_LONG).show();
          return success;
        }

        // If the parent series name changed then create the new series.
        if (!parentSeriesName.equals(mParentSeriesName)) {
          mParentSeriesId = SeriesDb.createSeries(parentSeriesName, mAuthorName);
          if (mParentSeriesId < 0) {
            Toast.makeText(this, "Adding the new series failed", Toast.LENGTH_LONG).show();
            return success;
          }
          Library.setCurrentSeriesId(mParentSeriesId);
        }
      }

      // A parent equal to the series itself, or one that seriesIsMyParent reports, is refused: the
      // name field is cleared, the rejected id's book count refreshed, and the loaded parent id
      // restored.
      if (mParentSeriesId == mSeriesId || SeriesDb.seriesIsMyParent(mParentSeriesId, mSeriesId)) {
        mParentSeriesNameEditText.setText("");
        BookDb.updateSeriesBookCount(mParentSeriesId);
        mParentSeriesId = oldParentSeriesId;
        Toast.makeText(this, "Parent series cannot be myself", Toast.LENGTH_LONG).show();

      } else if (!SeriesDb.updateParentSeries(mSeriesId, mParentSeriesId, mParentSeriesSequence)) {
        // Updating the parent series information failed.
        Toast.makeText(this, "Updating the parent series information failed", Toast.LENGTH_LONG).show();
        return success;

      } else {

        // Change of parent series means that the book count of old 
        // parent series is changed.
        if (oldParentSeriesId != -1 &&
          mParentSeriesId != oldParentSeriesId) {
          BookDb.updateSeriesBookCount(oldParentSeriesId);
        }
        success = true;
      }
    } catch (Exception e) {
      Trap.display(720, e);
    }
    return success;
  }


  private void findViews() {
    try {
      mSeriesNameTextView = (TextView) findViewById(R.id.series_name);

      mParentSeriesSequenceEditText = (EditText) findViewById(R.id.parent_series_sequence);
      mParentSeriesSequenceSpinner = (Spinner) findViewById(R.id.parent_series_sequence_spinner);

      mParentSeriesNameEditText = (EditText) findViewById(R.id.parent_series_name);
      mParentSeriesNameSpinner = (Spinner) findViewById(R.id.parent_series_name_spinner);

      mSaveSeriesInfoButton = (Button) findViewById(R.id.save_parent_series_info);
      // The listener fields are set by their initializers when the object is built, so they are
      // not null here even though they are declared further down.
      mSaveSeriesInfoButton.setOnClickListener(mSaveSeriesInfoListener);

      mCancelButton = (Button) findViewById(R.id.cancel_parent_series_info);
      mCancelButton.setOnClickListener(mCancelListener);

    } catch (Exception e) {
      Trap.display(722, e);
    }
  }


  private AdapterView.OnItemSelectedListener mSeriesSequenceListener = new AdapterView.OnItemSelectedListener() {
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
      try {
        // Also runs when displaySpinner calls setSelection, copying the same text back into the
        // field.
        String seriesSequence = mParentSeriesSequenceSpinner.getSelectedItem().toString();
        mParentSeriesSequenceEditText.setText(seriesSequence);
        mParentSeriesSequenceEditText.requestFocus();
      } catch (Exception e) {
        Trap.display(715, e);
      }
    }

    public void onNothingSelected(AdapterView<?> parent) {
    }
  };


  private AdapterView.OnItemSelectedListener mSeriesNameListener = new AdapterView.OnItemSelectedListener() {
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
      try {
        String seriesName = mParentSeriesNameSpinner.getSelectedItem().toString();
        mParentSeriesNameEditText.setText(seriesName);
        mParentSeriesNameEditText.requestFocus();
      } catch (Exception e) {
        Trap.display(718, e);
      }
    }

    public void onNothingSelected(AdapterView<?> parent) {
    }
  };


  private View.OnClickListener mSaveSeriesInfoListener = new View.OnClickListener() {
    public void onClick(View view) {
      try {
        // A failed save keeps the screen open so the toast's problem can be corrected.
        if (saveSeriesInfo()) {
          finish();
        }
      } catch (Exception e) {
        Trap.display(719, e);
      }
    } 
  };


  private View.OnClickListener mCancelListener = new View.OnClickListener() {
    public void onClick(View view) {
      try {
        // Leaves without calling saveSeriesInfo, so nothing typed is stored.
        finish();
      } catch (Exception e) {
        Trap.display(721, e);
      }
    } 
  };


}
