/*
 * Shows a screen that follows a running AddAudioFilesService by reading its shared
 * AddAudioFilesState: onCreate leaves at once if the service or its state is missing, otherwise
 * raises the state's use count, which onDestroy lowers again. While the screen is in the
 * foreground, a Handler task polls the state once a second and redraws the status text, colours,
 * buttons and file counters. Recorded errors can be paged one at a time with the next and previous
 * buttons. A clean finish, or a press of Done, stops the service, may open EditLocalBook for the
 * book, and closes the screen.
 */
package com.peldara.player;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.peldara.bookplayerpro.R;
import com.flurry.android.FlurryAgent;

/**
 * AddAudioFilesProgress.
 * This class displays the progress of the add audio files process
 * on a screen.  The user will see a progress bar with the ability
 * to press the Cancel button and step through any errors from
 * the processing of the audio files.
 */

public class AddAudioFilesProgress extends Activity
{
    private static final String TAG = "AddAudioFilesProgress";
    
    /**
     * Delay in milliseconds between polls, as passed to Handler.postDelayed, so the display
     * refreshes about once a second.
     */
    private static final int FILE_PROGRESS_UPDATE_INTERVAL = 1000;
    
    private TextView mAddFileStatusTextView = null;
    private ProgressBar mFileProgressBar = null;
    private TextView mFilesProcessed = null;
    private TextView mTotalFiles = null;
    private TextView mFilesRemaining = null;
    private Button mCancelButton = null;
    private Button mDoneButton = null;
    private Button mNextErrorButton = null;
    private Button mPreviousErrorButton = null;
    private TextView mErrorStatusTextView = null;
    private TextView mErrorTitleTextView = null;
    private TextView mErrorDescriptionTextView = null;
    
    // The add audio files state maintained for the service.
    private AddAudioFilesState mState = null;
    
    /**
     * Starts at -1 so the first updateProgressStatus always sees a change, even for zero errors,
     * and runs updateErrorStatus to set up or hide the error views.
     */
    private int mLastDisplayedErrorCount = -1;
    /**
     * Zero-based index of the error on show; it is displayed as index + 1, and the next and
     * previous listeners keep it between 0 and count - 1.
     */
    private int mCurrentErrorIndex = 0;
    
    // The task run on a schedule to update the display.
    private Runnable mUpdateDisplayTask = new Runnable()
    {
        // Each run either closes the screen or redraws and posts itself again, which makes a
        // repeating poll; it stops when cleanupAndFinish runs or when onPause removes the pending
        // post.
        public void run()
        {
            try {
                if (shouldExit())
                    cleanupAndFinish();
                else {
                    updateProgressStatus();
                    scheduleBackgroundDisplayUpdate();
                }
            } catch (Exception ex) {
                Trap.display(857, ex);
            }
        }
    };

    /**
     * Created while the activity is being constructed, so it posts to that thread's looper, the UI
     * thread, where the views may be touched.
     */
    private Handler mHandler = new Handler();
    
    
    /*************************************************************
     * Override Activity Method
     *************************************************************/
    protected void onCreate(
    		Bundle savedInstanceState)
   	{
    	try {
	        super.onCreate(savedInstanceState);
	
	        if (BuildOptions.isDebugBuild())
	        	Log.d(TAG, "onCreate");
	        
	        // A null service means the add job is no longer running, so there is nothing to
	        // follow.
	        AddAudioFilesService addAudioFilesService =
	        	AddAudioFilesService.getAddAudioFilesService();
	        
	        if (addAudioFilesService == null)
	        {
	            if (BuildOptions.isDebugBuild())
		        	Log.d(TAG, "onCreate service not running");

	            // Exit if the service is no longer running.
	            finish();
	            return;
	        }
	        
	        // Get the state associated with the running service.
        	mState = AddAudioFilesService.getState();
        	
            if (mState == null)
            {
                if (BuildOptions.isDebugBuild())
    	        	Log.d(TAG, "onCreate service has not state");

                // Something is wrong if the service does not have a
            	// state.
                finish();
                return;
            }


	        // Increment the use count on the state.
	        mState.incrementUseCount();
	        
	        // The layout must be set before any findViewById call below, or those lookups would
	        // return null.
	        setContentView(R.layout.add_audio_files_progress);
	        
	        mAddFileStatusTextView = (TextView)findViewById(R.id.add_file_status);
	        
	        mFileProgressBar = (ProgressBar)findViewById(R.id.file_progress_bar);
	        // The bar's maximum is the total file count, so a progress value equal to the total
	        // fills it.
	        mFileProgressBar.setMax(mState.getTotalFileCount());
	        mFilesProcessed = (TextView)findViewById(R.id.files_processed);
	        
	        mTotalFiles = (TextView)findViewById(R.id.files_to_process);
	        // The total is written only here; the polls update the processed and remaining counts
	        // but not this one.
	        mTotalFiles.setText("" + mState.getTotalFileCount());
	        
	        mFilesRemaining = (TextView)findViewById(R.id.files_remaining);
	        
	        mCancelButton = (Button)findViewById(R.id.cancel_button);
	        mCancelButton.setOnClickListener(mCancelListener);
	        
	        mDoneButton = (Button)findViewById(R.id.done_button);
	        mDoneButton.setOnClickListener(mDoneListener);
	        // Done starts hidden; updateProgressStatus shows it once the state reports finished.
	        mDoneButton.setVisibility(View.GONE);
	        
	        mNextErrorButton = (Button)findViewById(R.id.next_error_button);
	        mNextErrorButton.setOnClickListener(mNextErrorListener);
	        
	        mPreviousErrorButton = (Button)findViewById(R.id.previous_error_button);
	        mPreviousErrorButton.setOnClickListener(mPreviousErrorListener);
	        
	        mErrorStatusTextView = (TextView)findViewById(R.id.error_status);
	        mErrorTitleTextView = (TextView)findViewById(R.id.error_title);
	        mErrorDescriptionTextView = (TextView)findViewById(R.id.error_description);
	        
	        // Draws the first state straight away; the repeating poll is started by onResume,
	        // which follows onCreate.
	        updateProgressStatus();
    	} catch (Exception ex) {
    		Trap.display(871, ex);
    	}
   	}

    /*******************************************************
     * Override Activity Method
     *******************************************************/
    protected void onStart()
    {
    	super.onStart();

    	// Opens an analytics session that onStop closes, so the two calls stay paired across start
    	// and stop.
    	FlurryAgent.onStartSession(this, BuildOptions.getFlurryApiKey());
    }
    
    /*************************************************************
     * Override Activity Method
     *************************************************************/
    protected void onResume()
    {
    	try {
	        super.onResume();
	        
	        if (BuildOptions.isDebugBuild())
	        	Log.d(TAG, "onResume updating progress dialog");

	        // The job may have ended cleanly while the screen was away, so it closes without
	        // drawing or scheduling.
	        if (shouldExit())
	        	cleanupAndFinish();
	        else {
	        	updateProgressStatus();
	        	scheduleBackgroundDisplayUpdate();
	        }
    	} catch (Exception ex) {
    		Trap.display(855, ex);
    	}
    }
    
    /*************************************************************
     * Override Activity Method
     *************************************************************/
    protected void onPause()
    {
    	try {
	        super.onPause();

	        if (BuildOptions.isDebugBuild())
	        	Log.d(TAG, "onPause");

	        // Stops the poll while the screen is not in the foreground; onResume starts it again,
	        // leaving at most one pending post of the task.
	        cancelBackgroundDisplayUpdate();
    	} catch (Exception ex) {
    		Trap.display(856, ex);
    	}
    }
    
    /*************************************************************
     * Override Activity Method
     *************************************************************/
    protected void onStop()
    {
        super.onStop();

    	FlurryAgent.onEndSession(this);
    }
    
    /*************************************************************
     * Override Activity Method
     *************************************************************/
    protected void onDestroy()
    {
    	try {
	        super.onDestroy();

	        if (BuildOptions.isDebugBuild())
	        	Log.d(TAG, "onDestroy");

	        // mState stays null when onCreate left early, so the use count is lowered only after
	        // onCreate has raised it.
	        if (mState != null)
	        {
		        // Decrement the use count on the state.
		        mState.decrementUseCount();
		        mState = null;
	        }
	        
	        mFileProgressBar = null;
	        mCancelButton = null;
	        mNextErrorButton = null;
	        mPreviousErrorButton = null;
	        mErrorStatusTextView = null;
	        mErrorTitleTextView = null;
	        mErrorDescriptionTextView = null;
	        mHandler = null;
	        mUpdateDisplayTask = null;
    	} catch (Exception ex) {
    		Trap.display(872, ex);
    	}
    }
    
    /*************************************************************
     * Private Method
     *************************************************************/
    private void updateProgressStatus()
    {
    	try {
	        // Cancellation is tested before finishing, so a cancelled job never shows the finished
	        // text; Done turns visible only once the cancelled job reports finished, and INVISIBLE
	        // keeps its space in the layout meanwhile.
	        if (mState.isCancelled())
	        {
	        	mAddFileStatusTextView.setTextColor(Color.YELLOW);
	        	mCancelButton.setVisibility(View.GONE);
	        	
	        	if (mState.isFinished())
	        	{
	        		mDoneButton.setVisibility(View.VISIBLE);
	        		mAddFileStatusTextView.setText("Add Audio Files Canceled");
	        	}
	        	else
	        	{
	        		mDoneButton.setVisibility(View.INVISIBLE);
	        		mAddFileStatusTextView.setText("Add Audio Files Is Canceling");
	        	}
	        }
	        else if (mState.isFinished())
	        {
	        	int errorCount;
	        	
	        	mAddFileStatusTextView.setText("Finished Adding Audio Files");
	            Trace.log2(TAG, "updateProgressStatus finished " + mState.getTotalFileCount() +
	            	" files with " + mState.getErrorCount() + " errors");
	        	errorCount = mState.getErrorCount();
		        if (errorCount == 0)
		        	mAddFileStatusTextView.setTextColor(Color.GREEN);
		        else
		        	mAddFileStatusTextView.setTextColor(Color.YELLOW);
	        	mCancelButton.setVisibility(View.GONE);
	        	mDoneButton.setVisibility(View.VISIBLE);
	        }
	        else
	        {
        		mAddFileStatusTextView.setText("Adding Audio Files");
		        // The status text is green while no error has been recorded and yellow once any
		        // error exists.
		        if (mState.getErrorCount() == 0)
		        	mAddFileStatusTextView.setTextColor(Color.GREEN);
		        else
		        	mAddFileStatusTextView.setTextColor(Color.YELLOW);
	        	mCancelButton.setVisibility(View.VISIBLE);
	        	mDoneButton.setVisibility(View.GONE);
	        }
	        
	        // A finished job counts as all files done. For example, with 10 files and a current
	        // index of 9, finished shows 10 processed and 0 remaining; unfinished at index 4 shows
	        // 4 processed and "   -6".
	        int progress = mState.isFinished() ? mState.getTotalFileCount() : mState.getCurrentFileIndex();
	        mFileProgressBar.setProgress(progress);
	        mFilesProcessed.setText("" + progress);
	        
	        int remaining = mState.getTotalFileCount() - progress;
	        // Remaining is shown after three spaces as a negative count, without a minus sign when
	        // it is zero.
	        if (remaining == 0)
	        	mFilesRemaining.setText("   0");
	        else
	        	mFilesRemaining.setText("   -" + remaining);
	        
	        int errorCount = mState.getErrorCount();
	        // The error panel is redrawn only when the count changes. mCurrentErrorIndex is not
	        // reset here, so a new error raises the "of N" total while the same error stays on
	        // show.
	        if (errorCount != mLastDisplayedErrorCount)
	        {
	        	mLastDisplayedErrorCount = errorCount;
	        	updateErrorStatus();
	        }
	    } catch (Exception ex) {
	    	Trap.display(361, ex);
	    }
    }
    
    /*************************************************************
     * Private Method
     *************************************************************/
    private void updateErrorStatus()
    {
    	try {
	        // With no errors every error view is hidden, GONE so the layout takes no space for
	        // them.
	        if (mLastDisplayedErrorCount < 1)
	        {
	        	mNextErrorButton.setVisibility(View.GONE);
	        	mPreviousErrorButton.setVisibility(View.GONE);
	        	mErrorStatusTextView.setVisibility(View.GONE);
	        	mErrorTitleTextView.setVisibility(View.GONE);
	        	mErrorDescriptionTextView.setVisibility(View.GONE);
	        }
	        else
	        {
	        	String errorFileName;
	        	
	        	// Update the error status line.
	        	if (mLastDisplayedErrorCount == 1)
	        		mErrorStatusTextView.setText("Error 1 of 1");
	        	else
	        		mErrorStatusTextView.setText("Error " + (mCurrentErrorIndex + 1)
	        			+ " of " + mLastDisplayedErrorCount);
	        	mErrorStatusTextView.setTextColor(Color.RED);
	        	
	        	// Update the next and previous error buttons.
				if (mCurrentErrorIndex > 0)
		        	mPreviousErrorButton.setVisibility(View.VISIBLE);
				else
					mPreviousErrorButton.setVisibility(View.INVISIBLE);
	            // Next shows only when a later error exists. With 3 errors, index 1 gives "Error 2
	            // of 3" with both buttons visible; at index 2 Next turns invisible and Previous
	            // stays.
	            if (mCurrentErrorIndex < mLastDisplayedErrorCount - 1)
		        	mNextErrorButton.setVisibility(View.VISIBLE);
	            else
	            	mNextErrorButton.setVisibility(View.INVISIBLE);

	            errorFileName = mState.getErrorFileName(mCurrentErrorIndex);
	            
	            if (BuildOptions.isDebugBuild())
	            	Log.d(TAG, "updateErrorStatus calling getFileExtension for " + errorFileName);
	            
	            // The message is chosen by an exact string match on the returned extension: "aa",
	            // "wma" and "m4b" each get their own text, and any other extension gets the "Not
	            // an Audio File" text.
	            String extension = Utility.getFileExtension(errorFileName);
	
	            // Update the error title and description based on the extension.
	            if (extension.equals("aa"))
	            	updateErrorTitleAndDescription("Encrypted Audio File",
	                	errorFileName + " is DRM encrypted to restrict its playback and " +
	                	" cannot be played.\n\nSupported audio formats are " +
	                	"mp3, ogg, mp4, wav, 3gp, and m4a.  Some Androids also " +
	                	"support wma.\n");
	            else if (extension.equals("wma"))
	            	updateErrorTitleAndDescription("Unsupported Audio Format",
	            		errorFileName + " is an unsupported audio format on this Android device. " +
	            		"Some Android device manufacturers chose to support the " +
	            		"wma audio format and others did not.\n\n" +
	            		"Supported audio formats are " +
	                	"mp3, ogg, mp4, wav, 3gp, and m4a.\n");
	            else if (extension.equals("m4b"))
	            	updateErrorTitleAndDescription("Unsupported Audio Format",
	            		errorFileName + " is an unsupported audio format.  " +
	            		"Android devices do not currently support the m4b audio format.\n\n" +
	            		"Supported audio formats are " +
	                	"mp3, ogg, mp4, wav, 3gp, and m4a.  Some Androids also support wma.\n");
	            else
	            	updateErrorTitleAndDescription("Not an Audio File",
	            		errorFileName + " is not an audio file which can be played.\n\n" +
	            		"Supported audio formats are " +
	                	"mp3, ogg, mp4, wav, 3gp, and m4a.  Some Androids also support wma.\n");
	            
	            // The three error views are made visible only after their text has been set above.
	            mErrorStatusTextView.setVisibility(View.VISIBLE);
	        	mErrorTitleTextView.setVisibility(View.VISIBLE);
	        	mErrorDescriptionTextView.setVisibility(View.VISIBLE);
	        }
    	} catch (Exception ex) {
    		Trap.display(877, ex);
    	}
    }
    
    /*************************************************************
     * Private Method
     *************************************************************/
    private void updateErrorTitleAndDescription(String title, String description)
    {
    	try {
	        mErrorTitleTextView.setText(title);
	        // The title is always yellow; the error status line above it is set to red.
	        mErrorTitleTextView.setTextColor(Color.YELLOW);
	        
	        mErrorDescriptionTextView.setText(description);
    	} catch (Exception ex) {
    		Trap.display(878, ex);
    	}
    }
    
    /*************************************************************
     * Private Method
     *************************************************************/
    private void scheduleBackgroundDisplayUpdate()
    {
    	try {
	        // Posts a single delayed run; the repetition comes from mUpdateDisplayTask calling
	        // this method again.
	        mHandler.postDelayed(mUpdateDisplayTask, FILE_PROGRESS_UPDATE_INTERVAL);
    	} catch (Exception ex) {
    		Trap.display(859, ex);
    	}
    }
    
    /*************************************************************
     * Private Method
     *************************************************************/
    private void cancelBackgroundDisplayUpdate()
    {
    	try {
	        // Removes any pending post of the task that has not run yet, so no redraw reaches the
	        // screen while it is paused.
	        mHandler.removeCallbacks(mUpdateDisplayTask);
    	} catch (Exception ex) {
    		Trap.display(860, ex);
    	}
    }
    
    /*************************************************************
     * Private Method
     *************************************************************/
    private boolean shouldExit()
    {
    	// Starts true, so if reading the state throws, the exception is reported and the method
    	// answers true.
    	boolean result = true;
    	
    	try {
    		// The screen closes by itself only when the job has finished with no errors; with
    		// errors it stays open so they can be read, and the user leaves with Done.
    		if (mState.isFinished() &&
    		    mState.getErrorCount() == 0)
    			result = true;
    		else
    			result = false;
    	} catch (Exception ex) {
    		Trap.display(879, ex);
    	}
    	
    	return( result );
    }
    
    /*************************************************************
     * Private Method
     *************************************************************/
    private void cleanupAndFinish()
    {
        // A book id of -1 means there is no book to edit, so the service is stopped and only
        // this screen closes.
        if (mState.getBookId() != -1L)
        {
        	// The service is stopped on both branches; the book id only decides whether the edit
        	// screen may open.
        	Intent displayProgressIntent =
                new Intent(this, AddAudioFilesService.class);

        	stopService(displayProgressIntent);
        	
            // Show the edit screen.
            if (mState.getBookId() != -1L &&
            	!EditLocalBook.isActive())
            {
	            // EditLocalBook opens only when it is not already active, and it gets the book id
	            // under the "book_id" extra.
	            Intent editBookIntent = new Intent(this, EditLocalBook.class);
	            editBookIntent.putExtra( "book_id", mState.getBookId() );
	            startActivity( editBookIntent );
            }
        }
        else
        	stopService(new Intent(this, AddAudioFilesService.class));
       	
        // Closes this screen on every path, after the service has been stopped.
        finish();
    }
    
    /*************************************************************
     * Private Listener
     *************************************************************/
    private View.OnClickListener mCancelListener = new View.OnClickListener()
    {
        public void onClick(View view)
        {
        	try {
	            // Cancel only sets a flag in the shared state; the next poll hides this button and
	            // shows the canceling text, and Done appears once the state reports finished.
	            mState.setCancelled();
        	} catch (Exception ex) {
        		Trap.display(873, ex);
        	}
        }
    };
    
    /*************************************************************
     * Private Listener
     *************************************************************/
    private View.OnClickListener mDoneListener = new View.OnClickListener()
    {
        public void onClick(View view)
        {
        	try {
            	// Done runs the same cleanup as a clean automatic finish, whether or not errors
            	// were recorded.
            	cleanupAndFinish();
        	} catch (Exception ex) {
        		Trap.display(874, ex);
        	}
        }
    };
    
    /*************************************************************
     * Private Listener
     *************************************************************/
    private View.OnClickListener mNextErrorListener = new View.OnClickListener()
    {
        public void onClick(View view)
        {
        	try {
	        	// The count is read fresh from the state before the bound check, so the user can
	        	// step to errors added since the last poll.
	        	mLastDisplayedErrorCount = mState.getErrorCount();
	        	
	            // The index stops at the last error; a press there only redraws the panel.
	            if (mCurrentErrorIndex < mLastDisplayedErrorCount - 1)
	            	mCurrentErrorIndex++;
	            updateErrorStatus();
        	} catch (Exception ex) {
        		Trap.display(875, ex);
        	}
        }
    };
    
    /*************************************************************
     * Private Listener
     *************************************************************/
    private View.OnClickListener mPreviousErrorListener = new View.OnClickListener()
    {
        public void onClick(View view)
        {
        	try {
	        	// The count is read fresh here too, so the panel shows the current total after the
	        	// step.
	        	mLastDisplayedErrorCount = mState.getErrorCount();
	        	
	            // The index stops at the first error, so a press on it leaves index 0 and only
	            // redraws.
	            if (mCurrentErrorIndex > 0)
	            	mCurrentErrorIndex--;
	            updateErrorStatus();
        	} catch (Exception ex) {
        		Trap.display(876, ex);
        	}
        }
    };
}
