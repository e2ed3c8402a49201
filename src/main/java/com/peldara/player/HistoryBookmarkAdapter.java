package com.peldara.player;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.text.format.Time;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.peldara.bookplayerpro.R;

/**
 * List adapter for the loaded book's history rows. It reads each column through History's cursor
 * getters.
 */
public class HistoryBookmarkAdapter extends BookmarkAdapter 
{
    private History mHistory = null;
            
    //---- Constructor - save the activity and the cursor for the book to show
    public HistoryBookmarkAdapter(Activity activity, Cursor cursor)
    {
        super(activity, cursor);
        
        try {
            // Paired with Font.release in release.
            Font.initialize(activity);
            BookPlayer bookPlayer = BookPlayer.getBookPlayer();
            // If this fails, the later getter calls in bindView fail into Trap.
            mHistory = bookPlayer.getHistory();
        }
        catch (Exception e) {
            Trap.display(540, e);
        }
    }

    
    //---- Cleanup HistoryBookmarkAdapter resources ----------------------//    
    @Override
    public void release()
    {
        try {
            // The History belongs to the player, so it is only dropped here, not released.
            mHistory = null;
            Font.release();
            super.release();
        }
        catch (Exception e) {
            Trap.display(541, e);
        }
    }

    
    //---- newView
    //
    // Creates the row view; bindView fills it with data.
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent)
    {   
        View view = null;
        
        try {
            view = mActivity.getLayoutInflater().inflate(R.layout.history_bookmark_row, null);
    
            // Create a View Wrapper so we don't have to keep calling findViewById.
            // Store the view wrapper in the tag field of the view.
            HistoryBookmarkViewWrapper viewWrapper = new HistoryBookmarkViewWrapper(view);
            // bindView reads this tag, so every bound row must come from newView.
            view.setTag(viewWrapper);
    
            // Set the typeface for each text view.
            TextView historyPositionTextView = viewWrapper.getHistoryPositionTextView();
            // Typefaces are set once when the row is created, and reused rows keep them.
            historyPositionTextView.setTypeface(Font.getSansationRegularTypeface());
            
            TextView historyFirstActionTextView = viewWrapper.getHistoryFirstActionTextView();
            historyFirstActionTextView.setTypeface(Font.getSansationLightTypeface());
            
            TextView historySecondActionTextView = viewWrapper.getHistorySecondActionTextView();
            historySecondActionTextView.setTypeface(Font.getSansationLightTypeface());
        }
        catch (Exception e) {
            Trap.display(600, e);
            view = null;
        }
        
        return view;
    }

    
    //---- bindView
    //
    // bindView binds the viewWrapper values to a List view row.  
    @Override
    public void bindView(View view, Context context, Cursor cursor)
    {
        try {    
            // Extract the view wrapper from the view tag
            HistoryBookmarkViewWrapper viewWrapper = (HistoryBookmarkViewWrapper)view.getTag();
            
            // Extract the text views
            TextView historyPositionTextView = viewWrapper.getHistoryPositionTextView();
            TextView historyFirstActionTextView = viewWrapper.getHistoryFirstActionTextView();
            TextView historySecondActionTextView = viewWrapper.getHistorySecondActionTextView();
            
            String positionString, firstActionString, secondActionString, actionString;
            
            // Set the position header with the resume position string
            int historyPosition = mHistory.getPosition(cursor);
            positionString = formatBookPositionString(historyPosition);
            historyPositionTextView.setText(positionString);
    
            // Set the history actions with the function names and time for each action
            int firstAction = mHistory.getFirstAction(cursor);
            int secondAction = mHistory.getSecondAction(cursor);
            // Stop then start reads Pause and Resume, stop then stop reads Pause and Stop, and a
            // lone stop reads Stop. Any first action other than STOP reads as Start.
            if (firstAction == History.ACTION_STOP) {
                firstActionString = "Stop";
                if (secondAction == History.ACTION_START) {
                    firstActionString = "Pause";
                    secondActionString = "Resume";
                }
                else if (secondAction == History.ACTION_STOP) {
                    firstActionString = "Pause";
                    secondActionString = "Stop";
                }
                else {
                    // For ACTION_NONE this line is hidden below. A second action outside the three
                    // codes shows as None with its time.
                    secondActionString = "None";
                }
            }
            else {
                firstActionString = "Start";
                if (secondAction == History.ACTION_START) {
                    firstActionString = "Start";
                    secondActionString = "Resume";
                }
                else if (secondAction == History.ACTION_STOP) {
                    firstActionString = "Start";
                    secondActionString = "Stop";
                }
                else {
                    secondActionString = "None";
                }
            }
            // Set the first action date and time
            Time actionDateTime = mHistory.getFirstDateTime(cursor);
            actionString = firstActionString + " " + formatDateAndTimeString(actionDateTime);
            historyFirstActionTextView.setText(actionString);
            
            // Set the second action date and time, if there was one
    
            if (secondAction == History.ACTION_NONE) {
                // Only ACTION_NONE hides the second line.
                historySecondActionTextView.setVisibility(View.GONE);
            }
            else {
                actionDateTime = mHistory.getSecondDateTime(cursor);
                actionString = secondActionString + " " + formatDateAndTimeString(actionDateTime);
                historySecondActionTextView.setText(actionString);
                // Made visible again because a reused row may have been hidden by an earlier bind.
                historySecondActionTextView.setVisibility(View.VISIBLE);
            }
        }
        catch (Exception e) {
            Trap.display(542, e);
        }
    }
}
