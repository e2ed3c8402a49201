/*
 * Edits a bookmark at one playback position of one book: a text label, notes, and an optional
 * audio note recorded from the microphone into a 3GP file under a per-book directory. onCreate
 * calls setupViews, which reads the book_id and POSITION extras, loads any existing bookmark row
 * for that pair, overlays values kept in the saved instance state and takes back a recorder or
 * player carried across a rotation by onRetainNonConfigurationInstance. The fields mMediaRecorder
 * and mMediaPlayer are the shared state: each is non-null only while recording or playing, and the
 * button listeners, media callbacks and lifecycle methods all decide what to do by testing them.
 * Save and Back both refresh the text fields through isReadyToSave and then call saveBookmark,
 * which updates the row when mBookmarkId is known and creates it otherwise.
 */
package com.peldara.player;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.peldara.bookplayerpro.R;
import com.flurry.android.FlurryAgent;

public class EditSavedBookmark extends Activity {
    // This is a form for adding a new bookmark or editing an existing bookmark
    
	// Tag for logging
	private static final String TAG = "EditSavedBookmark";
	
    // Controls
    
    private EditText mBookmarkLabelEditText = null;
    /**
     * Shows the bookmark position; it is filled once in setupViews and not read back.
     */
    private TextView mBookmarkPositionTextView = null;
    /**
     * The Record and Play buttons take turns: setupViews and stopRecordingAudioBookmark show at
     * most one of them, depending on whether an audio file name exists.
     */
    private ImageButton mRecordAudioBookmarkButton = null;
    private ImageButton mPlayAudioBookmarkButton = null;
    private Button mSaveBookmarkButton = null;
    private Button mCancelBookmarkButton = null;
    private EditText mBookmarkNotesEditText = null;
    
    // Book and position the bookmark belongs to
    
    private long mBookId = -1;
    /**
     * Playback position taken from the POSITION extra; it is both the database key with mBookId
     * and the audio file's base name.
     */
    private int mPosition = 0;
    
    // Values used for populating the bookmark form when editing an existing bookmark or for saving a new bookmark
    
    private long mBookmarkId = -1;
    /**
     * Label and notes hold null for blank text; isReadyToSave refreshes them from the fields
     * before every save and before instance state is saved.
     */
    private String mBookmarkLabel = null;
    private String mBookmarkNotes = null;
    /**
     * Full path of the bookmark's audio note; null means no recording exists, which is what makes
     * setupViews show Record instead of Play.
     */
    private String mBookmarkAudioFileName = null;
    /**
     * Built in onCreate from mBookId, for example book 12 gives
     * /sdcard/audiobooks/audiobookmarks/12/, with a trailing slash so a file name can be appended
     * directly.
     */
    private String mAudioBookmarkDirectory = null;
    
    // Audio recording/playback context variables
    
    private MediaRecorder mMediaRecorder = null;
    /**
     * Non-null only from startPlayingAudioBookmark until stopPlayingAudioBookmark releases it, so
     * its nullness decides whether a Play click starts or stops.
     */
    private MediaPlayer mMediaPlayer = null;
    /**
     * Images swapped onto the Record and Play buttons to show whether a click will start or stop
     * the action.
     */
    private Drawable mRecordStartDrawable = null;
    private Drawable mRecordStopDrawable = null;
    private Drawable mPlayStartDrawable = null;
    private Drawable mPlayStopDrawable = null;
    
    //*************************************************************************************************************
    // Listener for clicks on Record button
    //*************************************************************************************************************
    
    private View.OnClickListener mRecordAudioBookmarkButtonListener = new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
            try {
                // A null recorder means nothing is being recorded, so the same button starts on
                // the first click and stops on the next.
                if (mMediaRecorder == null) {
                    startRecordingAudioBookmark();
                } else {
                    stopRecordingAudioBookmark();
                }

            } catch (Exception ex) {
                Trap.display(535, ex);
            }
        }
    };
    
    //*************************************************************************************************************
    // Listener for clicks on the Play button
    //*************************************************************************************************************
    
    private View.OnClickListener mPlayAudioBookmarkButtonListener = new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
            try {
                // Same toggle as Record: the player exists only while an audio note is preparing
                // or playing.
                if (mMediaPlayer == null) {
                    startPlayingAudioBookmark();
                } else {
                    stopPlayingAudioBookmark();
                }

            } catch (Exception ex) {
                Trap.display(536, ex);
            }
        }
    };
    
    
    //*************************************************************************************************************
    // Listener for clicks on the Save Bookmark button
    //*************************************************************************************************************
    
    private View.OnClickListener mSaveBookmarkButtonListener = new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
            try {
                // The bookmark is saved before RESULT_OK is set and the screen closes, so the
                // caller can rely on the row being written when it sees OK.
                if (isReadyToSave()) {
                    saveBookmark();
                    setResult(RESULT_OK);
                    finish();
                } else {
                    Toast.makeText(EditSavedBookmark.this, "Bookmark label and audio notes cannot both be blank", 
                            Toast.LENGTH_LONG).show();                        
                }
                
                
            } catch (Exception ex) {
                Trap.display(537, ex);
            }
        }
    };
    
    //*************************************************************************************************************
    // Listener for clicks on the Cancel button
    //*************************************************************************************************************
    
    private View.OnClickListener mCancelBookmarkButtonListener = new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
            try {
                // If user opted to cancel editing then do not proceed with the Bookmark form's save action
                
                EditSavedBookmark.this.setResult(RESULT_CANCELED);
                EditSavedBookmark.this.finish();

            } catch (Exception ex) {
                Trap.display(538, ex);
            }
        }
    };
    
    //*************************************************************************************************************
    // Listener for audio recording error conditions
    //*************************************************************************************************************
    private MediaRecorder.OnErrorListener mRecordOnErrorListener = new MediaRecorder.OnErrorListener () {

        @Override
        public void onError(MediaRecorder mr, int what, int extra) {
            // A recorder error goes through the normal stop path, which also swaps the buttons and
            // releases the recorder.
            try {
                // Stop recording and free up resources
                stopRecordingAudioBookmark();                    
            } catch (Exception ex) {
                Trap.display(597, ex);
            }
        }
    };
    
    //*************************************************************************************************************
    // Listener for recorder info events, such as a maximum being reached
    //*************************************************************************************************************
    
    private MediaRecorder.OnInfoListener mOnInfoListener = new MediaRecorder.OnInfoListener () {

        @Override
        public void onInfo(MediaRecorder mr, int what, int extra) {
            // Any info event, such as a size or duration limit being reached, ends the recording
            // the same way a second Record click does.
            try {
                // Stop recording and free up resources
                stopRecordingAudioBookmark();                    
            } catch (Exception ex) {
                Trap.display(179, ex);
            }            
        }
        
    };
    
    //*************************************************************************************************************
    // Listener for when the audio player is ready to start
    //*************************************************************************************************************
    
    private MediaPlayer.OnPreparedListener mOnPreparedListener = new MediaPlayer.OnPreparedListener () {

        @Override
        public void onPrepared(MediaPlayer mp) {
            try {
                // Uses the field instead of the mp argument; prepareAsync in
                // startPlayingAudioBookmark is what leads to this callback, and playback only
                // begins here.
                mMediaPlayer.start();
            } catch (Exception ex) {
                Trap.display(629, ex);
            }
        }
        
    };
    
    //*************************************************************************************************************
    // Listener for when the audio player has finished playing the bookmark
    //*************************************************************************************************************
    
    private MediaPlayer.OnCompletionListener mOnCompletionListener = new MediaPlayer.OnCompletionListener () {

        @Override
        public void onCompletion(MediaPlayer mp) {
            // Resets the Play button to its start image and releases the player once the note has
            // played to its end.
            try {
                // Stop playing and release resources
                stopPlayingAudioBookmark();
            } catch (Exception ex) {
                Trap.display(630, ex);
            }
        }
        
    };
    
    //*************************************************************************************************************
    // Listener for an audio play error
    //*************************************************************************************************************
    
    private MediaPlayer.OnErrorListener mPlayOnErrorListener = new MediaPlayer.OnErrorListener() {

        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            try {
                // Stop playing and release resources
                stopPlayingAudioBookmark();
            } catch (Exception ex) {
                Trap.display(631, ex);
            }
            // Returning false tells MediaPlayer the error was not handled, which can also lead to
            // the completion listener; stopPlayingAudioBookmark checks for a null player, so a
            // second call does nothing.
            return false;
        }
        
    };

    //*************************************************************************************************************
    // Save the bookmark if possible and close the screen when the Back key is pressed
    //*************************************************************************************************************
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Stays false if saving throws, so the key is then reported as not handled.
        boolean itemHandled = false;
        
        try {
            if (keyCode == KeyEvent.KEYCODE_BACK) {

                // Unlike Cancel, Back keeps what was entered: the bookmark is saved and RESULT_OK
                // returned when isReadyToSave succeeds, otherwise RESULT_CANCELED.
                if (isReadyToSave()) {
                    saveBookmark();
                    EditSavedBookmark.this.setResult(RESULT_OK);
                } else {
                    EditSavedBookmark.this.setResult(RESULT_CANCELED);
                }
                
                EditSavedBookmark.this.finish();
                itemHandled = true;
            } else {
                itemHandled = super.onKeyDown(keyCode, event);
            }
        } catch (Exception ex) {
            Trap.display(566, ex);
        }

        return itemHandled;
    }    
    
    
    //*************************************************************************************************************
    // Activity life cycle events
    //*************************************************************************************************************
    
    
    private class RotationConfigurationData {
        
        // Holds the active MediaPlayer and MediaRecorder across a configuration change such as a
        // device rotation, so the rebuilt activity can pick them up again in setupViews.
        
        public MediaPlayer mSavedMediaPlayer = null;
        /**
         * Filled by onRetainNonConfigurationInstance with whichever of the two is active; the
         * other may be null.
         */
        public MediaRecorder mSavedMediaRecorder = null;
        
        
        public RotationConfigurationData(MediaPlayer mediaPlayer, MediaRecorder mediaRecorder) {
            mSavedMediaPlayer = mediaPlayer;
            mSavedMediaRecorder = mediaRecorder;
        }
        
        /**
         * Called by setupViews once the new activity has copied both references, so the holder no
         * longer refers to them.
         */
        public void release() {
            mSavedMediaPlayer = null;
            mSavedMediaRecorder = null;
        }
        
        public MediaPlayer getMediaPlayer() {
            return mSavedMediaPlayer;
        }
        
        public MediaRecorder getMediaRecorder() {
            return mSavedMediaRecorder;
        }
    }
    
    @Override
    public Object onRetainNonConfigurationInstance() {
        
        // Stays null when neither a player nor a recorder is active, so the rebuilt activity gets
        // null from getLastNonConfigurationInstance and starts idle.
        RotationConfigurationData savedRotationData = null;
                
        try {
            if (mMediaPlayer == null && mMediaRecorder == null) {
                // Not playing or recording, nothing to retain
            } else {
                // The live objects are handed over as they are, so playback or recording carries
                // on through the rotation without being restarted.
                savedRotationData = new RotationConfigurationData(mMediaPlayer, mMediaRecorder);

                // Clear these references so onDestroy does not stop the media
                mMediaPlayer = null;
                mMediaRecorder = null;
            }
        } catch (Exception ex) {
            Trap.display(1053, ex);
        }

        return savedRotationData;
    }
       
    
    @Override
    protected void onCreate(Bundle savedState) {
        try {
            // setupViews must run before the directory path below is built, because it is
            // setupViews that reads mBookId from the intent; the path is first used on a Record
            // click.
            super.onCreate(savedState);
            
            // Initialize the font helper
            Font.initialize(this);
 
            // Open the database
            Db.openDatabase(this.getApplication());

            // Build the view and restore saved instance data
            setupViews(savedState);
            
            // Record the audio bookmarks directory path so it is only assembled once
            mAudioBookmarkDirectory = "/sdcard/audiobooks/audiobookmarks/" + mBookId + "/";
            
        } catch (Exception ex) {
            Trap.display(533, ex);
        }
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        
        // Paired with onEndSession in onStop, so each start of the screen opens one analytics
        // session.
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
            
            // Close the database
            Db.closeDatabase();
            
            // If an audio recording or playing is running, stop it
            if (mMediaPlayer != null) {
                // These stops must run before the button fields are cleared below, because both
                // stop methods change the Record and Play buttons. After a rotation both media
                // fields are already null, so nothing is stopped.
                stopPlayingAudioBookmark();
            }
            if (mMediaRecorder != null) {
                stopRecordingAudioBookmark();
            }

            // Release allocated resources and references
            mBookmarkLabelEditText = null;
            mBookmarkPositionTextView = null;
            mRecordAudioBookmarkButton = null;
            mPlayAudioBookmarkButton = null;
            mSaveBookmarkButton = null;
            mCancelBookmarkButton = null;
            mBookmarkNotesEditText = null;
            mBookmarkLabel = null;
            mBookmarkNotes = null;
            mBookmarkAudioFileName = null;
            mAudioBookmarkDirectory = null;
            mOnPreparedListener = null;
            mOnCompletionListener = null;
            mPlayOnErrorListener = null;
            mOnInfoListener = null;
            mRecordOnErrorListener = null;
            mRecordStartDrawable = null;
            mRecordStopDrawable = null;
            mPlayStartDrawable = null;
            mPlayStopDrawable = null;
            
            // The click listeners are cleared after the media is stopped, so no stop path needs
            // them any more.
            mCancelBookmarkButtonListener = null;
            mPlayAudioBookmarkButtonListener = null;
            mRecordAudioBookmarkButtonListener = null;
            mSaveBookmarkButtonListener = null;
            
            // Release the font helper
            Font.release();
        } catch (Exception ex) {
            Trap.display(534, ex);
        }
    }
        
    @Override
    protected void onSaveInstanceState(Bundle saveState) {
        try {
            super.onSaveInstanceState(saveState);
            
            // Grab what the user had entered so it can be restored when the screen is rebuilt
            isReadyToSave();
            
            // Save anything the user has entered that might be lost so it can be restored when the user
            // comes back to this screen aka re-orientation
            if (BuildOptions.isDebugBuild()) {
                // Logging of entered text is limited to debug builds.
                if (mBookmarkLabel != null) {
                    Log.d(TAG,"onSaveInstanceState saving mBookmarkLabel " + mBookmarkLabel.trim());
                }
                if (mBookmarkNotes != null) {
                    Log.d(TAG,"onSaveInstanceState saving mBookmarkNotes " + mBookmarkNotes.trim());
                }
                if (mBookmarkAudioFileName != null) {
                    Log.d(TAG,"onSaveInstanceState saving mBookmarkAudioFileName " + mBookmarkAudioFileName);
                }
            }
            
            // Save only the values that are set
            if (mBookmarkLabel != null) {
                // Keys here must match those read back in setupViews; an unset value simply has no
                // key, and setupViews then keeps the database value.
                saveState.putString("bookmark_label", mBookmarkLabel.trim());
            }
            if (mBookmarkNotes != null) {
                saveState.putString("bookmark_notes", mBookmarkNotes.trim());
            }
            if (mBookmarkAudioFileName != null) {
                // Keeping the file name lets a note recorded but not yet saved, or one still
                // recording, survive the activity being rebuilt.
                saveState.putString("bookmark_audio_file_name", mBookmarkAudioFileName);
            }
        } catch (Exception ex) {
            Trap.display(1052, ex);
        }
    }
    
    //*************************************************************************************************************
    // Record an audio bookmark
    //*************************************************************************************************************
    
    private void startRecordingAudioBookmark() {
        try {
            // Make sure the bookmark audio directory exists
            Utility.createDirectory(mAudioBookmarkDirectory);

            mMediaRecorder = new MediaRecorder();
            Log.d(TAG,"mMediaRecorder " + mMediaRecorder);
            // MediaRecorder needs this order: audio source, then output format, then encoder and
            // output file, then prepare, and start last; calls out of order throw
            // IllegalStateException.
            mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            Log.d(TAG,"setAudioSource succeeded");
            mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
            mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            // The name is the directory plus the position, for example book 12 at position 3600
            // gives /sdcard/audiobooks/audiobookmarks/12/3600.3gp, so a bookmark at the same
            // position gets the same file name.
            mBookmarkAudioFileName = mAudioBookmarkDirectory + mPosition + ".3gp";
            mMediaRecorder.setOutputFile(mBookmarkAudioFileName);
            mMediaRecorder.setOnErrorListener(mRecordOnErrorListener);
            mMediaRecorder.setOnInfoListener(mOnInfoListener);
            mMediaRecorder.prepare();
            
            // Good to go, get it started
            mRecordAudioBookmarkButton.setImageDrawable(mRecordStopDrawable);
            mMediaRecorder.start();
        
        } catch (Exception ex) {
            // On any failure the recorder is released and nulled so the next Record click starts
            // from scratch, and the file name is cleared so no Play button or saved row refers to
            // a file that was not written.
            if (mMediaRecorder != null) {
                mMediaRecorder.release();
                mMediaRecorder = null;
            }
            mBookmarkAudioFileName = null;
            Trap.display(173, ex);
        }
    }
    
    //*************************************************************************************************************
    // Stop recording the audio bookmark
    //*************************************************************************************************************
    
    private void stopRecordingAudioBookmark() {
        try {
            try {
                // MediaRecorder.stop throws a RuntimeException when no valid audio was captured,
                // such as a stop right after start; it is logged so the button swap and release
                // below still happen.
                mMediaRecorder.stop();
            } catch (RuntimeException ex) {
                Log.w(TAG, "MediaRecorder stop failed", ex);
            }
            
            // A recording now exists, so swap the Record button for the Play button
            mRecordAudioBookmarkButton.setVisibility(View.GONE);
            mPlayAudioBookmarkButton.setVisibility(View.VISIBLE);
            
            // reset returns the recorder to its initial state before release frees its native
            // resources; nulling the field marks recording as finished for the Record toggle and
            // onDestroy.
            mMediaRecorder.reset();
            mMediaRecorder.release();
            mMediaRecorder = null;

        } catch (Exception ex) {
            Trap.display(621, ex);
        }
    }
    
    
    //*************************************************************************************************************
    // Play an audio bookmark
    //*************************************************************************************************************
    
    private void startPlayingAudioBookmark() {
        try {
            // Listeners are attached before the data source and prepareAsync, so the prepared,
            // completion and error callbacks are all in place for this player.
            mMediaPlayer = new MediaPlayer();
            mMediaPlayer.setOnPreparedListener(mOnPreparedListener);
            mMediaPlayer.setOnCompletionListener(mOnCompletionListener);
            mMediaPlayer.setOnErrorListener(mPlayOnErrorListener);
            
            // Set the audio file as the data source for the player; if it cannot be accessed
            // tell the user and hide the Play button
            try {
                // The file name may come from a database row, so the file may no longer be on the
                // card; on failure the player is released and the Play button hidden for this
                // screen.
                mMediaPlayer.setDataSource(mBookmarkAudioFileName);
            } catch (Exception ex) {
                Toast.makeText(EditSavedBookmark.this, "Cannot access the bookmark note audio file on the SD card", Toast.LENGTH_LONG).show();
                mMediaPlayer.release();
                mMediaPlayer = null;
                mPlayAudioBookmarkButton.setVisibility(View.GONE);
                return;
            }
            
            mPlayAudioBookmarkButton.setImageDrawable(mPlayStopDrawable);
            // prepareAsync returns at once; playback only starts in onPrepared, so the button
            // shows its stop image while the note is still loading.
            mMediaPlayer.prepareAsync();
        } catch (Exception ex) {
            Trap.display(628, ex);
        }
    }

    //*************************************************************************************************************
    // Stop playing an audio bookmark
    //*************************************************************************************************************

    private void stopPlayingAudioBookmark() {
        try {
            // The null check lets completion, error, click and onDestroy all call this without
            // knowing whether playback is still active.
            if (mMediaPlayer != null) {
                // The button may already be cleared, so it is only reset when it still exists; it
                // is made visible again in case it was hidden.
                if (mPlayAudioBookmarkButton != null) {
                    mPlayAudioBookmarkButton.setVisibility(View.VISIBLE);
                    mPlayAudioBookmarkButton.setImageDrawable(mPlayStartDrawable);
                }
                try {
                    // stop throws IllegalStateException when the player is not yet prepared, for
                    // example if Stop is clicked while prepareAsync is still loading; the player
                    // is still released below.
                    mMediaPlayer.stop();
                } catch (IllegalStateException ex) {
                    Log.w(TAG, "MediaPlayer stop failed", ex);
                }
                mMediaPlayer.release();
                mMediaPlayer = null;
            }
        } catch (Exception ex) {
            Trap.display(632, ex);
        }
    }

    //*************************************************************************************************************
    // Read values from the UI and assign to corresponding member variables 
    //*************************************************************************************************************

    private boolean isReadyToSave() {
        
        // success is set only after both fields are read, so false comes back only when reading
        // throws; blank text is turned into null rather than rejected.
        boolean success = false;
        
        try {
            mBookmarkLabel = mBookmarkLabelEditText.getText().toString().trim();
            if (mBookmarkLabel.equals("")) {
                mBookmarkLabel = null;
            }
            
            mBookmarkNotes = mBookmarkNotesEditText.getText().toString().trim();
            if (mBookmarkNotes.equals("")) {
                mBookmarkNotes = null;
            }
            
            success = true;
            
        } catch (Exception ex) {
            Trap.display(174, ex);
        }
        
        return success;
    }
    
    //*************************************************************************************************************
    // Save a bookmark to database
    //*************************************************************************************************************

    private void saveBookmark() {

        try {
            // -1 means no row exists yet; setupViews sets the id when the book and position
            // already have a bookmark.
            if (mBookmarkId != -1) {
                SavedBookmarkDb.updateBookmark(mBookmarkId, mBookmarkLabel, mBookmarkNotes, mBookmarkAudioFileName);
            } else {
                // The new row id is kept, so a second save from this same screen updates the row
                // instead of creating another.
                mBookmarkId = SavedBookmarkDb.createBookmark(mBookId, mPosition, mBookmarkLabel, mBookmarkNotes, mBookmarkAudioFileName);
              
                // Sound the bookmark chime for new bookmarks
                BookPlayer.getBookPlayer().playBookmarkChimeSound();
            }

        } catch (Exception ex) {
            Trap.display(633,  ex);
        }
        
    }
    
    //*************************************************************************************************************
    // Create the activity's view and populate it with the bookmark's values
    //*************************************************************************************************************
    
    private void setupViews(Bundle savedState) {

        try {

            // Configure the layout, its text fields and buttons and their listeners
            
            setContentView(R.layout.edit_saved_bookmark);
            
            // Set titlebar text
            TextView tv = (TextView) findViewById(R.id.screen_title); 
            // All typefaces come from Font, which onCreate initializes before calling this method.
            tv.setTypeface(Font.getSansationBoldTypeface());
            tv.setText(R.string.activity_edit_saved_bookmark);

            // Set Bookmark label label
            tv = (TextView) findViewById(R.id.bookmark_label_label); 
            tv.setTypeface(Font.getSansationBoldTypeface());
            
            mBookmarkLabelEditText = (EditText) findViewById(R.id.bookmark_label);
            mBookmarkLabelEditText.setTypeface(Font.getSansationRegularTypeface());
            
            mBookmarkPositionTextView = (TextView) findViewById(R.id.bookmark_position);
            mBookmarkPositionTextView.setTypeface(Font.getSansationBoldTypeface());

            // Get parameter data passed into this activity
            
            Intent intent = getIntent();
            Bundle extras = intent.getExtras();
            // Bundle.getLong and getInt return 0 for a missing key, and a missing extras bundle
            // throws here and ends setup through the Trap below.
            mBookId = extras.getLong("book_id");
            mPosition = extras.getInt("POSITION");
                
            // Display the bookmark position in minutes and seconds
            mBookmarkPositionTextView.setText("Audiobook Position " + Utility.convertToTimeString(mPosition));

            // Setup the record and play audio bookmark button actions
            
            mRecordAudioBookmarkButton = (ImageButton) findViewById(R.id.record_audio_bookmark_button);
            mRecordAudioBookmarkButton.setOnClickListener(mRecordAudioBookmarkButtonListener);
            
            mPlayAudioBookmarkButton = (ImageButton) findViewById(R.id.play_audio_bookmark_button);
            mPlayAudioBookmarkButton.setOnClickListener(mPlayAudioBookmarkButtonListener);

            // Setup the OK/Cancel buttons
            
            mSaveBookmarkButton = (Button) findViewById(R.id.save_bookmark);
            mSaveBookmarkButton.setTypeface(Font.getSansationRegularTypeface());
            mSaveBookmarkButton.setOnClickListener(mSaveBookmarkButtonListener);
            
            mCancelBookmarkButton = (Button) findViewById(R.id.cancel_bookmark);
            mCancelBookmarkButton.setTypeface(Font.getSansationRegularTypeface());
            mCancelBookmarkButton.setOnClickListener(mCancelBookmarkButtonListener);

            // Set bookmark notes text label

            TextView tv2 = (TextView) findViewById(R.id.bookmark_notes_label); 
            tv2.setTypeface(Font.getSansationRegularTypeface());
            
            // Setup references to the bookmark notes field
            
            mBookmarkNotesEditText = (EditText) findViewById(R.id.bookmark_notes);
            mBookmarkNotesEditText.setTypeface(Font.getSansationRegularTypeface());
            
            // Get the record and play start and stop button drawable objects 
            
            mRecordStartDrawable = getResources().getDrawable(R.drawable.bookmark_record);
            mRecordStopDrawable = getResources().getDrawable(R.drawable.bookmark_record_stop);
            mPlayStartDrawable = getResources().getDrawable(R.drawable.bookmark_play);
            mPlayStopDrawable = getResources().getDrawable(R.drawable.bookmark_play_stop);

            // Display the bookmark's current values if it is an existing bookmark and is in the bookmarks table
            
            Cursor cursor = SavedBookmarkDb.getBookmark(mBookId, mPosition);
            if (!cursor.isAfterLast()) {
                mCancelBookmarkButton.setVisibility(View.GONE);
                mBookmarkId = cursor.getLong(cursor.getColumnIndex("_id"));
                mBookmarkLabel = cursor.getString(cursor.getColumnIndex("label"));
                mBookmarkNotes = cursor.getString(cursor.getColumnIndex("notes"));
                mBookmarkAudioFileName = cursor.getString(cursor.getColumnIndex("audio_file"));
            }
            cursor.close();
            
            // Restore saved data if any
            
            if (savedState != null) {
                
                String restoredBookmarkLabel = savedState.getString("bookmark_label");
                if (restoredBookmarkLabel != null) {
                    if (BuildOptions.isDebugBuild()) {
                        Log.d(TAG,"setupView restoring mBookmarkLabel " + restoredBookmarkLabel);
                    }
                    mBookmarkLabel = restoredBookmarkLabel;
                }
                
                String restoredBookmarkNotes = savedState.getString("bookmark_notes");
                if (restoredBookmarkNotes != null) {
                    if (BuildOptions.isDebugBuild()) {
                        Log.d(TAG,"setupView restoring mBookmarkNotes " + restoredBookmarkNotes);
                    }
                    mBookmarkNotes = restoredBookmarkNotes;
                }
                
                String restoredBookmarkAudioFileName = savedState.getString("bookmark_audio_file_name");
                if (restoredBookmarkAudioFileName != null) {
                    if (BuildOptions.isDebugBuild()) {
                        Log.d(TAG,"setupView restoring mBookmarkAudioFileName " + restoredBookmarkAudioFileName);
                    }
                    mBookmarkAudioFileName = restoredBookmarkAudioFileName;
                }
                
            }

            // Restore the MediaRecorder and MediaPlayer that are still active in case the screen is rotated
            // while recording or playing
            
            RotationConfigurationData rotationConfigurationData = (RotationConfigurationData) getLastNonConfigurationInstance();
            // A non-null holder means media was running when the old activity was torn down for a
            // configuration change; the objects are taken over and the holder cleared.
            if (rotationConfigurationData != null) {
                mMediaPlayer = rotationConfigurationData.getMediaPlayer();
                mMediaRecorder = rotationConfigurationData.getMediaRecorder();
                rotationConfigurationData.release();
                if (mMediaPlayer != null) {
                    // The listeners are set again because the old ones are fields of the previous
                    // activity and would act on its fields, not this one's.
                    mMediaPlayer.setOnPreparedListener(mOnPreparedListener);
                    mMediaPlayer.setOnCompletionListener(mOnCompletionListener);
                    mMediaPlayer.setOnErrorListener(mPlayOnErrorListener);
                }
                if (mMediaRecorder != null) {
                    mMediaRecorder.setOnErrorListener(mRecordOnErrorListener);
                    mMediaRecorder.setOnInfoListener(mOnInfoListener);
                }
            }
            

            // Populate controls with restored or default values
            
            if (mBookmarkLabel != null) {
                mBookmarkLabelEditText.setText(mBookmarkLabel);
            }
            if (mBookmarkNotes != null) {
                mBookmarkNotesEditText.setText(mBookmarkNotes);
            }
            
            // Button state follows three cases: no audio file shows Record with its start image; a
            // file and no recorder shows Play, with its stop image if a player is running; a
            // running recorder hides Play and shows the stop image on Record. The recording case
            // depends on the file name having been restored from saved state.
            if (mBookmarkAudioFileName == null) {
                // No audio note yet
                mPlayAudioBookmarkButton.setVisibility(View.GONE);
                mRecordAudioBookmarkButton.setVisibility(View.VISIBLE);
                mRecordAudioBookmarkButton.setImageDrawable(mRecordStartDrawable);
            } else {
                if (mMediaRecorder == null) {
                    // Not recording
                    mRecordAudioBookmarkButton.setVisibility(View.GONE);
                    mPlayAudioBookmarkButton.setVisibility(View.VISIBLE);
                    if (mMediaPlayer == null) {
                        // Not playing
                        mPlayAudioBookmarkButton.setImageDrawable(mPlayStartDrawable);
                    } else {
                        // Playing
                        mPlayAudioBookmarkButton.setImageDrawable(mPlayStopDrawable);
                    }
                } else {
                    // Recording
                    mPlayAudioBookmarkButton.setVisibility(View.GONE);
                    mRecordAudioBookmarkButton.setImageDrawable(mRecordStopDrawable);
                }
            }
        } catch (Exception ex) {
            Trap.display(539, ex);
        }
    }
}
