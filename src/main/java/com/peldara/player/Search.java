/*
 * Collects a search phrase and a search type, builds a search URL from them and hands it back to
 * the calling activity as a result. setupView restores the last phrase and type from Preferences,
 * and onPause saves them again, so the form reopens as it was left. The spinner listener keeps
 * mSearchTypePosition current, and the Search button reads it to pick the query value. Search
 * returns RESULT_OK with the URL in the "search_url" extra, and Cancel returns RESULT_CANCELED
 * with no data.
 */
package com.peldara.player;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.peldara.bookplayerpro.R;
import com.flurry.android.FlurryAgent;
import net.iharder.Base64;

public class Search extends Activity
{
   /**
    * SEARCH_TYPE_NAMES and SEARCH_TYPE_VALUES are parallel arrays indexed by the spinner position:
    * position 2 shows "Author" and sends "author", so both must keep the same length and order.
    */
   private final static String[] SEARCH_TYPE_NAMES = new String[] {"Keyword", "Title", "Author", "Narrator"};
   private final static String[] SEARCH_TYPE_VALUES = new String[] {"keyword", "title", "author", "narrator"};

   private EditText mSearchStringEditText = null;
   private Spinner mSearchTypeSpinner = null;
   /**
    * Index into both search type arrays; it is set from Preferences in setupView, updated on each
    * spinner selection and saved in onPause.
    */
   private int mSearchTypePosition = 0;
   private Button mClearButton = null;
   private Button mSearchButton = null;
   private Button mCancelButton = null;

   @Override
   protected void onCreate(Bundle savedInstanceState)
   {
      // Font.initialize runs before setupView because every view setup step reads a typeface from
      // Font.
      try
      {
         super.onCreate(savedInstanceState);
         Font.initialize(this);
         setupView();
      }
      catch (Exception ex) { Trap.display(910, ex); }
   }

   @Override
   protected void onStart()
   {
      super.onStart();
      // The analytics session opened here is closed in onStop, so the two calls stay paired across
      // each visible period.
      FlurryAgent.onStartSession(this, BuildOptions.getFlurryApiKey());
   }

   @Override
   protected void onPause()
   {
      super.onPause();
      // The trimmed phrase and the current position are saved here so that the next setupView can
      // restore them, even when the activity ends through Search or Cancel.
      Preferences.setLastSearchStringAndType(getApplication(), mSearchStringEditText.getText().toString().trim(), mSearchTypePosition);
   }

   @Override
   protected void onStop()
   {
      super.onStop();
      FlurryAgent.onEndSession(this);
   }

   @Override
   protected void onDestroy()
   {
      try
      {
         super.onDestroy();

         // Views and listeners are dropped here, and Font.release is paired with the
         // Font.initialize call in onCreate.
         mSearchStringEditText = null;
         mClearButton = null;
         mSearchButton = null;
         mCancelButton = null;
         mSearchTypeSpinner = null;
         mSearchButtonListener = null;
         mCancelButtonListener = null;

         Font.release();
      }
      catch (Exception ex) { Trap.display(912, ex); }
   }

   private void setupView()
   {
      try
      {
         setContentView(R.layout.search);
         final TextView screenTitleTextView = (TextView) findViewById(R.id.screen_title);
         screenTitleTextView.setTypeface(Font.getSansationBoldTypeface());
         screenTitleTextView.setText(R.string.activity_search);
         final TextView searchByLabel = (TextView) findViewById(R.id.search_by_label);
         searchByLabel.setTypeface(Font.getSansationRegularTypeface());
         final TextView searchForLabel = (TextView) findViewById(R.id.search_for_label);
         searchForLabel.setTypeface(Font.getSansationRegularTypeface());

         mSearchStringEditText = (EditText) findViewById(R.id.search_string);
         mSearchStringEditText.setTypeface(Font.getSansationRegularTypeface());

         mSearchTypeSpinner = (Spinner) findViewById(R.id.search_type_spinner);
         mSearchTypeSpinner.setOnItemSelectedListener(mSearchTypeListener);

         mClearButton = (Button) findViewById(R.id.clear_button);
         mClearButton.setTypeface(Font.getSansationRegularTypeface());
         mClearButton.setOnClickListener(mClearButtonListener);

         mSearchButton = (Button) findViewById(R.id.search_button);
         mSearchButton.setTypeface(Font.getSansationRegularTypeface());
         mSearchButton.setOnClickListener(mSearchButtonListener);

         mCancelButton = (Button) findViewById(R.id.cancel_button);
         mCancelButton.setTypeface(Font.getSansationRegularTypeface());
         mCancelButton.setOnClickListener(mCancelButtonListener);

         final String lastSearchString = Preferences.getLastSearchString();
         // A null stored phrase, such as on first use, leaves an empty field.
         if (lastSearchString != null)
            mSearchStringEditText.setText(lastSearchString);
         else
            mSearchStringEditText.setText("");

         // The stored position is applied only after the adapter is attached below, because
         // setSelection needs the items to exist.
         mSearchTypePosition = Preferences.getLastSearchType();

         // Both getView and getDropDownView are overridden so that the closed spinner and its
         // dropdown rows both use the regular font; the casts hold because the built-in spinner
         // layouts are single TextViews.
         final ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, SEARCH_TYPE_NAMES)
         {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) 
            {
               View view = super.getView(position, convertView, parent);
               ((TextView)view).setTypeface(Font.getSansationRegularTypeface());
               return view;
            }

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) 
            {
               View view = super.getDropDownView(position, convertView, parent);
               ((TextView)view).setTypeface(Font.getSansationRegularTypeface());
               return view;
            }
         };
         spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
         mSearchTypeSpinner.setAdapter(spinnerAdapter);
         // false turns off the selection animation; the listener still records the position if the
         // spinner reports it.
         mSearchTypeSpinner.setSelection(mSearchTypePosition, false);
      }
      catch (Exception ex) { Trap.display(915, ex); }
   }

   private View.OnClickListener mClearButtonListener = new View.OnClickListener()
   {
      public void onClick(View v)
      {
         try
         {
            // Only the text is cleared; the chosen search type stays.
            mSearchStringEditText.setText("");
         }
         catch (Exception ex) { Trap.display(921, ex); }
      }
   };

   private View.OnClickListener mSearchButtonListener = new View.OnClickListener()
   {
      public void onClick(View v)
      {
         try
         {
            // Get the search string the user typed in.
            final String searchString = mSearchStringEditText.getText().toString().trim();

            // Check to be sure the search string isn't empty.
            if (searchString.equals(""))
            {
               // An empty or all-blank phrase stops here and the screen stays open, so no URL is
               // ever built from an empty search.
               Toast.makeText(Search.this, "Please enter the name you want to search for", Toast.LENGTH_LONG).show();
               return;
            }

            // Get the type of search to do from the selected item in the search type spinner.
            final String searchType = SEARCH_TYPE_VALUES[mSearchTypePosition];

            // Convert the search string to a base64 encoded string so that special characters will not affect the URL in any way.
            final String encodedSearchString = Base64.encodeBytes(searchString.getBytes());

            // Build the URL that will request the search xml page.
            final String searchByUrl = "http://" + BuildOptions.getWebSiteHostName() + "/books/mobile_search/search:" + encodedSearchString + "/by:" + searchType + ".xml";

            // Return the URL built above to the calling activity in the search_url extra item.
            final Intent intent = new Intent();
            // The caller reads the URL from the returned Intent under this key.
            intent.putExtra("search_url", searchByUrl);
            // setResult must come before finish, or the caller would not receive the result.
            Search.this.setResult(RESULT_OK, intent);
            Search.this.finish();
         }
         catch (Exception ex) { Trap.display(913, ex); }
      }
   };

   private View.OnClickListener mCancelButtonListener = new View.OnClickListener()
   {
      public void onClick(View v)
      {
         try
         {
            // No Intent is attached, so the caller gets no data with the cancel.
            Search.this.setResult(RESULT_CANCELED);
            Search.this.finish();
         }
         catch (Exception ex) { Trap.display(914, ex); }
      }
   };

   private AdapterView.OnItemSelectedListener mSearchTypeListener = new AdapterView.OnItemSelectedListener()
   {
      // Records the position only; the search type is not looked up until Search is pressed.
      public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
      {
         mSearchTypePosition = position;
      }

      public void onNothingSelected(AdapterView<?> parent)
      {
         // The previous position is kept when nothing is selected.
         ;
      }
   };
}
