/*
 * Runs the main playback screen of an audiobook player. It inflates one of three layouts chosen by
 * a preference, binds the layout's buttons, seek bars and time texts to the shared BookPlayer
 * object, and refreshes them every 200 ms through a Runnable that reposts itself on the activity's
 * Handler. Each user action (jumps, chapter moves, undo/redo through the player's History,
 * bookmarks, pause/play) is forwarded to BookPlayer and followed at once by a display refresh.
 * Static fields let other code relaunch or close the current instance by posting messages to the
 * Handler kept in sHandler. Most work first calls bookIsReadyToPlay, which re-reads the player;
 * when no book is loaded it stops the service, opens the library and finishes the activity, unless
 * the service is still starting.
 */
package com.peldara.player;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import com.peldara.bookplayerpro.R;
import com.flurry.android.FlurryAgent;

import java.io.File;

/**
 * Single playback activity whose latest instance is reachable through the static fields: onCreate
 * overwrites sHandler on every creation, and onDestroy clears both sHandler and
 * sPlayControlActivity. The layout is not inflated in onCreate but in onResume through
 * setupPlayControl, because inflation waits until the BookPlayer has a book loaded.
 */
public class PlayControl extends Activity {
    private static final String TAG = "PlayControl";

    /**
     * Options menu item ids. The values only need to be distinct from each other. The order shown
     * in the menu comes from the order argument passed in onCreateOptionsMenu, not from these
     * numbers, which is why EXIT (5) appears before BOOK_SUMMARY (4) in the list.
     */
    private static final int SLEEP_TIMER_MENU_ID          = 1;
    private static final int STOP_SLEEP_TIMER_MENU_ID     = 2;
    private static final int EXIT_MENU_ID                 = 5;
    private static final int BOOK_SUMMARY_MENU_ID         = 4;
    private static final int LIBRARY_MENU_ID              = 3;
    private static final int ABOUT_MENU_ID                = 6;
    private static final int EDIT_PREFERENCES_MENU_ID     = 7;
    private static final int START_TRACE_MENU_ID          = 8;
    private static final int EMAIL_TRACE_MENU_ID          = 9;

    /**
     * At 200 ms the visible screen updates its times and seek bars about five times per second.
     * The rate only applies while the refresh chain is running, between setupPlayControl and
     * onPause.
     */
    private static final int POSITION_UPDATE_INTERVAL     = 200;   // number of milliseconds between updates to the display

    /**
     * Request codes for startActivityForResult, matched in onActivityResult. They must stay
     * different from each other because that switch tells the bookmark editor and the bookmark
     * picker apart only by these values.
     */
    private static final int SELECT_SAVED_BOOKMARK_RESULT = 2;
    private static final int EDIT_SAVED_BOOKMARK_RESULT   = 1;

    /**
     * Upper limits, in pixels, for the area a skin-three control button keeps for its image. Any
     * extra height or width beyond these becomes symmetric padding in
     * setAllControlButtonsHeightAndWidth.
     */
    private static final int CONTROL_BUTTON_MAXIMUM_HEIGHT = 70;
    private static final int CONTROL_BUTTON_MAXIMUM_WIDTH  = 80;
    /**
     * Floors for the skin-three control table height, in pixels. The resize routines clamp to
     * them, and getControlButtonTableTopPad measures its extra top padding from them. Portrait has
     * three button rows and landscape has two, hence the two values.
     */
    private static final int MINIMUM_PORTRAIT_CONTROL_BUTTON_TABLE_HEIGHT = 204;
    private static final int MINIMUM_LANDSCAPE_CONTROL_BUTTON_TABLE_HEIGHT = 136;

    /**
     * Message codes that the static activatePlayControl and shutDownPlayControl post to mHandler,
     * so that setupPlayControl and finish run on the thread that owns the activity's views.
     */
    private static final int HANDLER_INITIALIZE_PLAY_CONTROL   = 1;
    private static final int HANDLER_SHUT_DOWN_PLAY_CONTROL    = 2;

    /**
     * Values compared against Preferences.getSkinSelection in initializeSkin. Any other value
     * falls back to skin one, but it is still stored in mSkinSelection, so the layout is not
     * rebuilt on later resumes.
     */
    private static final int SKIN_ONE_PLAY_CONTROL             = 1;
    private static final int SKIN_TWO_BOOK_COVER_ON_BLACK      = 2;
    private static final int SKIN_THREE_ORIGINAL_PLAY_CONTROL  = 3;

    /**
     * Worked example: with the current position at 100000 ms, undo or redo entries from 90001 to
     * 109999 are skipped, while 90000 and 110000 are kept, because the test is a strict less-than
     * on the absolute difference.
     */
    private static final int MINIMUM_UNDO_JUMP_DISTANCE_IN_MILLISECONDS = 10000; // undo/redo positions closer than this to the current position are skipped

    /**
     * Handler of the most recently created instance. It is set in onCreate and cleared in
     * onDestroy, and the static methods check it for null so messages are only posted while an
     * instance exists.
     */
    private static Handler  sHandler               = null;

    /**
     * Set to true in onResume and to false in onPause. isActive reports it, and
     * activatePlayControl uses it to choose between messaging the live screen and starting a new
     * activity.
     */
    private static boolean sPlayControlActivityIsVisable = false;
    /**
     * Static, so it outlives activity re-creation: the first-time block in onCreate runs once per
     * process, not once per instance.
     */
    private static boolean sHasInitializedFirstTimeData  = false; // true if initialized data the first time the activity is displayed
    /**
     * Exposed through getPlayControlActivity. onCreate sets it only when a book id was found, and
     * onDestroy clears it.
     */
    private static Activity sPlayControlActivity         = null;

    // controller objects
    private BookPlayer           mBookPlayer         = null;  // the book player service
    /**
     * Id of the book whose title, cover and bookmark count were last loaded.
     * updateDisplayFromBookPosition compares the player's book against it, so those heavier
     * updates run only when the player switches to another book.
     */
    private long                  mlastDisplayedBookId           = -1;
    /**
     * Chapter index last shown. A different index makes the refresh rewrite the chapter name, and
     * it is also used to turn chapter seek bar progress into a book position.
     * updateDisplayForCurrentBook sets it to -1 so the name is written again for a new book.
     */
    private int                   mCurrentChapterIndex           = -1;

    // widgets
    private ImageButton mBookCoverImageButton	 = null;
    /**
     * The view fields below are filled by whichever initializeSkin method runs and are set to null
     * by releaseSkin. A skin whose layout lacks a view leaves that field null, which is why most
     * uses check it first.
     */
    private Button mBookButton                		 = null;
    private TextView              mBookElapsedTimeText           		 = null;
    private TextView              mBookLengthText                		 = null;
    private TextView              mBookRemainingTimeText         		 = null;
    private SeekBar               mBookSeekBar                   		 = null;
    private Button                mChapterButton               		 = null;
    private TextView              mChapterElapsedTimeText        		 = null;
    private TextView              mPlayStatusText                		 = null;
    private TextView              mChapterRemainingTimeText      		 = null;
    private SeekBar               mChapterSeekBar                		 = null;
    private ImageButton           mPreviousChapterButton         		 = null;
    private ImageButton           mNextChapterButton             		 = null;
    private ImageButton           mBack1MinuteButton             		 = null;
    private ImageButton           mForward1MinuteButton          		 = null;
    private ImageButton           mBack15SecondsButton           		 = null;
    private ImageButton           mForward15SecondsButton        		 = null;
    private ImageButton           mJumpForwardButton    				 = null;
    private ImageButton           mJumpBackwardButton   				 = null;
    private ImageButton           mUndoButton                    		 = null;
    private ImageButton           mRedoButton                    		 = null;
    private ImageButton           mHistoryListButton             		 = null;
    private ImageButton           mBookmarkListButton            		 = null;
    private ImageButton           mSaveBookmarkButton            		 = null;
    private ImageButton           mPausePlayButton               		 = null;
    /**
     * Images swapped onto mPausePlayButton by enablePlayButton and enablePauseButton. Each skin
     * loads its own pair.
     */
    private Drawable              mPlayDrawable                  		 = null;
    private Drawable              mPauseDrawable                 		 = null;
    /**
     * Jump images loaded only by skin two. toggleJumpButtonMode swaps the single jump button pair
     * between the short and long images.
     */
    private Drawable              mJumpForwardShortDrawable  			 = null;
    private Drawable              mJumpBackwardShortDrawable 			 = null;
    private Drawable              mJumpForwardLongDrawable   			 = null;
    private Drawable              mJumpBackwardLongDrawable  			 = null;
    /**
     * First row of the control button table. The skin-three resize routines read its position on
     * screen to measure how much height the table really has.
     */
    private LinearLayout          mControlButtonRowOne     				 = null;
    /**
     * Present only in skin two. When it is not null, registerListenersAndSetTypeface adds a
     * long-press handler to pause/play that opens or closes the drawer.
     */
    private SlidingDrawer         mSlidingDrawer                         = null;
    // booleans
    private int                   mSkinSelection                         = -1;     // initially unknown
    /**
     * Reset to false each time skin two is inflated, and read at every click by the jump button
     * listeners to pick the long or short preference time.
     */
    private boolean               mJumpLongSelected                      = false;  // false selects short jumps
    /**
     * Only skin three sets this to true, which makes the remaining-time texts print five spaces
     * before the minus sign.
     */
    private boolean               mAddLeadingSpacesToRemainingTimeText   = false;  // pads the display to handle large numbers
    /**
     * Path of the cover file currently chosen. updateBookCoverImage returns early when the new
     * book's path equals it, which avoids decoding the same image again.
     */
    private String                mBookImageFileName                     = null;
    		/**
    		 * Holds the decoded cover so the reference lives as long as the image is shown.
    		 * releaseBookCoverImage drops it.
    		 */
    		Bitmap					  mBookCoverImageBitmap                 = null;
    // low level tracking variables
    private boolean               mPlayButtonIsVisable              		 = false;  // if true then display a play button
    /**
     * A value of 0 means unmeasured, so the next skin-three resize always runs. releaseSkin resets
     * it when the layout changes.
     */
    private int                   mCurrentControlButtonTableHeight   	 = 0;      // current height of the control button table
    /**
     * Set when a book is loaded, and kept set while redo entries exist, so the undo, redo and
     * history buttons are worked out again on each refresh.
     */
    private boolean               mNeedToUpdateUndoDisplay              	 = false;  // when true the undo and redo buttons are refreshed
    /**
     * While this flag is set, the periodic refresh leaves this bar's progress alone, and
     * onProgressChanged seeks instead. This way a drag and the timer do not move the thumb against
     * each other.
     */
    private boolean               mBookSeekBarIsBeingDragged            	 = false;  // when true then the user is moving the book seekbar
    /**
     * Same role as the book flag, for the chapter bar.
     */
    private boolean               mChapterSeekBarIsBeingDragged         	 = false;  // when true then the user is moving the chapter seekbar
    /**
     * Cleared in onActivityResult for EDIT_SAVED_BOOKMARK_RESULT, which resumes playback only when
     * this flag was set.
     */
    private boolean               mPausedForBookmark                    	 = false;  // if true the book has been paused to edit a bookmark
    /**
     * A count of zero disables the bookmark list button on each refresh. Editions other than pro
     * always keep it at zero.
     */
    private int                   mNumberOfSavedBookmarks               	 = 0;      // the current number of saved bookmarks
    /**
     * Passed to bookIsReadyToPlay, so a player that does not exist yet during startup does not
     * send the user to the library. It is cleared on the first successful setupPlayControl.
     */
    private boolean               mWaitingForServiceToStart              = false;  // true if waiting for the BookPlayer service to start

    // handle updating the display
    private Runnable              mUpdateDisplayTask =  new Runnable() {
        // Each run refreshes the screen and then reposts itself, so updates continue until
        // cancelBackgroundDisplayUpdate removes the pending post. When bookIsReadyToPlay fails,
        // nothing is reposted, which ends the chain.
        public void run() {
            try {
            	// false means a missing player or book leads straight to
            	// unloadBookAndDisplayLibrary, which finishes the activity.
            	if (bookIsReadyToPlay(false)) {
                    updateDisplayFromBookPosition();
                    // Keeps the pause/play image in line with the player even when a state change
                    // did not go through changeToPausedStatus.
                    if (!mBookPlayer.isActive() && !mPlayButtonIsVisable) {
                        // if we get into this situation then other parts of the system don't
                        // manage button display correctly so go ahead and update it here
                        enablePlayButton();
                    }
                    // Pulls focus back to pause/play on every tick, so d-pad navigation keeps
                    // returning to it.
                    if (mPausePlayButton != null) {
                        mPausePlayButton.requestFocus();
                    }
                    // Reposting last means an exception above skips it, which stops the refresh
                    // chain until setupPlayControl schedules it again.
                    scheduleBackgroundDisplayUpdate();
                }
            }
            catch (Exception e) {
                Trap.display(110, e);
            }
        }
    };

    /**
     * A Handler built without a Looper binds to the thread creating the activity, which is the UI
     * thread, so the handled messages may touch views. Static callers reach it through sHandler.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                switch (msg.what) {

                case HANDLER_INITIALIZE_PLAY_CONTROL:
                    if (BuildOptions.isDebugBuild()) {
                        Log.d(TAG, "mHandler.handleMessage called with HANDLER_INITIALIZE_PLAY_CONTROL");
                    }
                    // Does the same work as onResume when the screen is asked to show while it is
                    // already visible, for example after the player switched books.
                    setupPlayControl();
                    break;

                case HANDLER_SHUT_DOWN_PLAY_CONTROL:
                    if (BuildOptions.isDebugBuild()) {
                        Log.d(TAG, "mHandler.handleMessage called with HANDLER_SHUT_DOWN_PLAY_CONTROL");
                    }
                    // finish leads to onDestroy, which clears sHandler and releases views, fonts
                    // and the database.
                    finish();
                    break;
                }
            }
            catch (Exception e) {
                Trap.display(111, e);
            }
        }
    };

    /**
     * When the position is within 20 seconds of the end and ratings can be submitted, tapping the
     * cover opens the book summary. Otherwise it opens the library on the current book's series.
     * Nothing happens if the book is not ready.
     */
    private View.OnClickListener mBookCoverImageButtonListener = new View.OnClickListener() {
        public void onClick (View view) {
            // pull up the library
            try {
                if (bookIsReadyToPlay(false)) {
                	if (atEndOfBook() && canSubmitRatings()) {
                        // bring up the book summary activity at the end of the book
                		BookSummary.displayBookSummary(PlayControl.this, mBookPlayer.getBookId());
                	} else {
	                    // Passes the current book's series id, whereas the menu and
	                    // unloadBookAndDisplayLibrary pass -1. The third argument false differs
	                    // from unloadBookAndDisplayLibrary, which passes true.
	                    Library.displayAudiobookLibrary(PlayControl.this, 
	                    		BookDb.getSeriesId(mBookPlayer.getBookId()), false);
                	}
                }
            }
            catch (Exception e) {
                Trap.display(114, e);
            }
        }
    };

    /**
     * Same behavior as the cover listener, attached to the title button.
     */
    private View.OnClickListener mBookButtonListener = new View.OnClickListener() {
        public void onClick (View view) {
            // pull up the library
            try {
                if (bookIsReadyToPlay(false)) {
                	if (atEndOfBook() && canSubmitRatings()) {
                        // bring up the book summary activity at the end of the book
                		BookSummary.displayBookSummary(PlayControl.this, mBookPlayer.getBookId());
                	} else {
	                    Library.displayAudiobookLibrary(PlayControl.this, 
	                    		BookDb.getSeriesId(mBookPlayer.getBookId()), false);
                	}
                }
            }
            catch (Exception e) {
                Trap.display(114, e);
            }
        }
    };

    /**
     * Opens the chapter list with no ready check. The chapter choice itself is handled outside
     * this class, and the next refresh shows the new position.
     */
    private View.OnClickListener mChapterButtonListener = new View.OnClickListener() {
        public void onClick (View view) {
            // pull up the chapter list activity
            try {
                Intent intent = new Intent(PlayControl.this, ChapterSelection.class);
                startActivity(intent);
            }
            catch (Exception e) {
                Trap.display(115, e);
            }
        }
    };

    /**
     * Delegates to jumpToPreviousChapter, which may also switch to the previous book in a series.
     */
    private View.OnClickListener mPreviousChapterButtonListener = new View.OnClickListener() {
        public void onClick (View view) {
            try {
                jumpToPreviousChapter();
            }
            catch (Exception e) {
                Trap.display(116, e);
            }
        }
    };

    /**
     * Delegates to jumpToNextChapter, which may switch to the next book in a series.
     */
    private View.OnClickListener mNextChapterButtonListener = new View.OnClickListener() {
        public void onClick (View view) {
            try {
                jumpToNextChapter();
            }
            catch (Exception e) {
                Trap.display(117, e);
            }
        }
    };


    /**
     * The fixed jump buttons of skins one and three read their times, in milliseconds, from
     * Preferences at each click, so preference changes apply without rebuilding the skin.
     */
    private View.OnClickListener mBack15SecondsButtonListener = new View.OnClickListener() {
        public void onClick (View view) {
            try {
                jumpBackward(Preferences.getBackwardShortJumpTime());
            }
            catch (Exception e) {
                Trap.display(118, e);
            }
        }
    };

    private View.OnClickListener mBack1MinuteButtonListener = new View.OnClickListener() {
        public void onClick (View view) {
            try {
                jumpBackward(Preferences.getBackwardLongJumpTime());
            }
            catch (Exception e) {
                Trap.display(119, e);
            }
        }
    };

    private View.OnClickListener mForward1MinuteButtonListener = new View.OnClickListener() {
        public void onClick (View view) {
            try {
                jumpForward(Preferences.getForwardLongJumpTime());
            }
            catch (Exception e) {
                Trap.display(120, e);
            }
        }
    };

    private View.OnClickListener mForward15SecondsButtonListener = new View.OnClickListener() {
        public void onClick (View view) {
            try {
                jumpForward(Preferences.getForwardShortJumpTime());
            }
            catch (Exception e) {
                Trap.display(121, e);
            }
        }
    };



    /**
     * Skin two has a single pair of jump buttons. Whether a press jumps the long or short
     * preference time depends on mJumpLongSelected, which a long press toggles.
     */
    private View.OnClickListener mJumpBackwardButtonListener = new View.OnClickListener() {
        public void onClick (View view) {
            try {
            	if ( mJumpLongSelected ) {
            		jumpBackward(Preferences.getBackwardLongJumpTime());
            	} else {
            		jumpBackward(Preferences.getBackwardShortJumpTime());
            	}
            }
            catch (Exception e) {
                Trap.display(121, e);
            }
        }
    };

    private View.OnClickListener mJumpForwardButtonListener = new View.OnClickListener() {
        public void onClick (View view) {
            try {
            	if ( mJumpLongSelected ) {
            		jumpForward(Preferences.getForwardLongJumpTime());
            	} else {
            		jumpForward(Preferences.getForwardShortJumpTime());
            	}
            }
            catch (Exception e) {
                Trap.display(121, e);
            }
        }
    };

    /**
     * Returning true consumes the long press, so no click fires when the finger lifts. If toggling
     * throws, false is returned and the platform handles the press normally.
     */
    private View.OnLongClickListener mJumpBackwardButtonLongClickListener = new View.OnLongClickListener() {
		
		@Override
		public boolean onLongClick(View v) {
			boolean returnValue = false;
            try {
            	// a long press switches between short and long jumps
            	toggleJumpButtonMode();
            	returnValue = true;
            }
            catch (Exception e) {
                Trap.display(121, e);
            }
			
			return returnValue;
		}
	};
	
    /**
     * Mirror of the backward long-press handler: both buttons toggle the same shared mode.
     */
    private View.OnLongClickListener mJumpForwardButtonLongClickListener = new View.OnLongClickListener() {
		
		@Override
		public boolean onLongClick(View v) {
			boolean returnValue = false;
			
            try {
            	// a long press switches between short and long jumps
            	toggleJumpButtonMode();
            	returnValue = true;
            }
            catch (Exception e) {
                Trap.display(121, e);
            }
			
			return returnValue;
		}
	};
	

    /**
     * Takes positions from the history's undo list, skipping any within 10 s of the current
     * position; -1 is treated as the end of the list. If the list runs out while skipping, the
     * last skipped position is used, so a press still moves somewhere. Example: at 60000 ms with
     * undo entries 55000 then 30000, 55000 is skipped (difference 5000) and 30000 is sought.
     */
    private View.OnClickListener mUndoButtonListener = new View.OnClickListener() {
        public void onClick (View view) {
            try {
                int savedPosition = -1;
                int undoPosition = mBookPlayer.getHistory().getNextUndoPosition();

                // undoPositionIsTooCloseToCurrentPosition returns false for -1, which is what ends
                // this loop at the end of the list.
                while (undoPositionIsTooCloseToCurrentPosition(undoPosition)) {
                    savedPosition = undoPosition;
                    undoPosition = mBookPlayer.getHistory().getNextUndoPosition();
                }

                if (undoPosition != -1) {
                    // true asks the player to record this jump as an undo/redo event.
                    seekToBookPosition(undoPosition, true);
                }
                else if (savedPosition != -1) {
                    // Reached only when every remaining entry was too close. Seeking to the last
                    // skipped one still moves the position, although by less than 10 s.
                    seekToBookPosition(savedPosition, true);
                }
            }
            catch (Exception e) {
                Trap.display(122, e);
            }
        }
    };

    /**
     * Mirrors the undo listener over the redo list, using the same 10-second closeness test and
     * the same fallback to the last skipped position.
     */
    private View.OnClickListener mRedoButtonListener = new View.OnClickListener() {
        public void onClick (View view) {
            try {
                int savedPosition = -1;
                int redoPosition = mBookPlayer.getHistory().getNextRedoPosition();

                while (undoPositionIsTooCloseToCurrentPosition(redoPosition)) {
                    savedPosition = redoPosition;
                    redoPosition = mBookPlayer.getHistory().getNextRedoPosition();
                }

                if (redoPosition != -1) {
                    seekToBookPosition(redoPosition, true);
                }
                else if (savedPosition != -1) {
                    seekToBookPosition(savedPosition, true);
                }
            }
            catch (Exception e) {
                Trap.display(123, e);
            }
        }
    };

    /**
     * Opens the history list without checking the history. The refresh disables this button
     * whenever the player's history has no events.
     */
    private View.OnClickListener mHistoryBookmarkListButtonListener = new View.OnClickListener() {
        public void onClick (View view) {
            // pull up the history list
            try {
                Intent intent = new Intent(PlayControl.this, HistoryBookmarkSelection.class);
                startActivity(intent);
            }
            catch (Exception e) {
                Trap.display(124, e);
            }
        }
    };

    /**
     * Started for a result, so the position of the bookmark the user picks can be sought in
     * onActivityResult.
     */
    private View.OnClickListener mSelectSavedBookmarkListButtonListener = new View.OnClickListener() {
        public void onClick (View view) {
            // pull up the saved bookmark list
            try {
                Intent intent = new Intent(PlayControl.this, SavedBookmarkSelection.class);
                startActivityForResult(intent, SELECT_SAVED_BOOKMARK_RESULT);
            }
            catch (Exception e) {
                Trap.display(125, e);
            }
        }
    };

    /**
     * Only the pro edition saves bookmarks. Other editions show an upgrade dialog, whose text
     * depends on whether this is the personal edition.
     */
    private View.OnClickListener mSaveBookmarkButtonListener = new View.OnClickListener() {
        public void onClick (View view) {
            try {
                if (BuildOptions.isProEdition()) {

                    // With labelling on, the editor screen creates the bookmark. Otherwise it is
                    // created here at once with null label fields, and a chime plays.
                    if (Preferences.labelManualBookmarks()) {
                        // let the user label the new manual bookmark

                        Intent intent = new Intent(PlayControl.this, EditSavedBookmark.class);
                        // The editor receives the book id and, further down, the position.
                        // Playback is paused first, so the position passed is the one where audio
                        // stopped.
                        intent.putExtra("book_id", mBookPlayer.getBookId());

                        if (mBookPlayer.isActive()) {
                            // when adding a new manual bookmark always pause the book
                            changeToPausedStatus();
                            // set the paused for bookmark flag so the activity knows to call changeToPlayStatus at the right time
                            mPausedForBookmark = true;
                        }

                        // Read after the pause above, so the stored position matches the paused
                        // player.
                        intent.putExtra("POSITION", mBookPlayer.getCurrentBookPosition());
                        startActivityForResult(intent, EDIT_SAVED_BOOKMARK_RESULT);
                    }
                    else {
                        // if we can't label the manual bookmark just go ahead and create it
                        SavedBookmarkDb.createBookmark(mBookPlayer.getBookId(), mBookPlayer.getCurrentBookPosition(), null, null, null);
                        // Re-reads the count so the bookmark list button becomes enabled on the
                        // next refresh.
                        updateNumberOfSavedBookmarks();

                        // play the chime sound to indicate that a new bookmark has been created
                        mBookPlayer.playBookmarkChimeSound();
                    }
                }
                else {
                    int messageId;
                    
                    // Pro was handled above, so this test is true here only for the personal
                    // edition; lite builds get the other message.
                    if (BuildOptions.isPersonalOrProEdition()) {
                    	messageId = R.string.personal_edition_book_mark_features;
                    } else {
                    	messageId = R.string.lite_edition_book_mark_features;
                    }
                    LiteEditionDialog dialog = new LiteEditionDialog(PlayControl.this, getString(messageId), true);
                    dialog.show();
                }
            }
            catch (Exception e) {
                Trap.display(126, e);
            }
        }
    };

    private View.OnClickListener mPausePlayButtonListener = new View.OnClickListener() {
        public void onClick (View view) {
            try {
                // Toggles on the player's actual state rather than on which image the button
                // shows.
                if (mBookPlayer.isActive()) {
                    // book is currently playing so pause it
                    changeToPausedStatus();
                }
                else {
                    // book is currently paused so start playing
                    changeToPlayStatus();
                }
            }
            catch (Exception e) {
                Trap.display(127, e);
            }
        }
    };

    /**
     * Attached only when the skin has a drawer. If the drawer field is null at press time, the
     * method returns false and the press is not consumed.
     */
    private View.OnLongClickListener mPausePlayButtonLongClickListener = new View.OnLongClickListener() {
		
		@Override
		public boolean onLongClick(View v) {
			boolean returnValue = false;
            try {
            	// pull up the sliding drawer
                if (mSlidingDrawer != null) {
                	mSlidingDrawer.animateToggle();
                	returnValue = true;
                }
            }
            catch (Exception e) {
                Trap.display(121, e);
            }
			
			return returnValue;
		}
	};
	


    private SeekBar.OnSeekBarChangeListener mBookSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        // Seeks only while the user drags, and without undo events, so the display follows the
        // finger. Progress set by the refresh does not seek, because the drag flag is false then.
        public void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser) {
            try {
                if (mBookSeekBarIsBeingDragged) {
                    // refresh the display when the user drags the mouse
                    seekToBookPosition(progress, false);
                }
            }
            catch (Exception e) {
                Trap.display(129, e);
            }
        }

        public void onStartTrackingTouch(SeekBar seekbar) {
            try {
                // Set before any progress callback of the drag, so onProgressChanged knows the
                // changes come from the user.
                mBookSeekBarIsBeingDragged = true;

                // The position before the drag is handed to the player only while it is playing;
                // when paused, nothing is recorded.
                if (mBookPlayer.isActive()) {
                    // remember the jump position so the start of the drag can be set as an undoable point
                    mBookPlayer.setSeekBarDragStartBookPosition(mBookPlayer.getCurrentBookPosition());
                }
            }
            catch (Exception e) {
                Trap.display(128, e);
            }
        }

        // Clearing the flag lets the periodic refresh drive the bar's progress again.
        public void onStopTrackingTouch(SeekBar seekbar) {
            mBookSeekBarIsBeingDragged = false;
        }
    };

    private SeekBar.OnSeekBarChangeListener mChapterSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        // Chapter bar progress is a position within the chapter shown, mCurrentChapterIndex.
        // BookInfo turns it into a book position before the seek.
        public void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser) {
            try {
                if (mChapterSeekBarIsBeingDragged) {
                    // refresh the display when the user drags the mouse
                    BookInfo bookInfo = mBookPlayer.getBookInfo();
                    int bookPosition = bookInfo.getBookPositionFromChapterPosition(mCurrentChapterIndex, progress);
                    seekToBookPosition(bookPosition, false);
                }
            }
            catch (Exception e) {
                Trap.display(131, e);
            }
        }

        // Same drag-start handling as the book bar, sharing setSeekBarDragStartBookPosition.
        public void onStartTrackingTouch(SeekBar seekbar) {
            try {
                mChapterSeekBarIsBeingDragged = true;

                if (mBookPlayer.isActive()) {
                    // remember the jump position so the start of the drag can be set as an undoable point
                    mBookPlayer.setSeekBarDragStartBookPosition(mBookPlayer.getCurrentBookPosition());
                }
            }
            catch (Exception e) {
                Trap.display(130, e);
            }
        }

        // Clearing the flag lets the refresh set the chapter bar from the player again.
        public void onStopTrackingTouch(SeekBar seekbar) {
            mChapterSeekBarIsBeingDragged = false;
        }
    };


    /*
     * Static methods to handle activating and inactivating the PlayControl.
     */

    public static void activatePlayControl(Context context, boolean switchTask) {
        // Reuses the visible instance by posting the initialize message when possible. Otherwise
        // it starts the activity, adding FLAG_ACTIVITY_NEW_TASK when switchTask is set, which
        // starting from a context that is not an activity requires.
        try {
            // Both checks matter: the visible flag clears in onPause, while sHandler lives until
            // onDestroy, so a paused instance gets a new start intent rather than a message.
            if (isActive() && sHandler != null) {
                sHandler.sendEmptyMessage(HANDLER_INITIALIZE_PLAY_CONTROL);
            }
            else {
                Intent intent = new Intent(context, PlayControl.class);

                if (switchTask) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }

                context.startActivity(intent);
            }
        }
        catch (Exception e) {
            Trap.display(101, e);
        }
    }


    /**
     * Asks the current instance to finish through its handler. It does nothing when no instance
     * has a live handler.
     */
    public static void shutDownPlayControl() {
        if (sHandler != null) {
            if (BuildOptions.isDebugBuild()) {
                Log.d(TAG, "shutDownPlayControl called");
            }
            sHandler.sendEmptyMessage(HANDLER_SHUT_DOWN_PLAY_CONTROL);
        }
    }


    /**
     * Reports visibility between onResume and onPause, not whether audio is playing.
     */
    public static boolean isActive() {
        return PlayControl.sPlayControlActivityIsVisable;
    }


    /**
     * Null before onCreate finds a book id and after onDestroy.
     */
    public static Activity getPlayControlActivity() {
        return sPlayControlActivity;
    }



	/*
     * Methods to handle Activity activity.
     */


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event){
        // Left and right act as short jumps when the d-pad preference allows it, center toggles
        // pause/play, and up and down only move focus back. These keys return true so the default
        // focus movement does not happen, except after an exception, when the superclass handles
        // the key.
        boolean returnValue = true;

        switch (keyCode){
        case KeyEvent.KEYCODE_DPAD_LEFT:
        	// capture left and right key events and treat them like short backward or forward jumps
            try {
                if (Preferences.dpadButtonsJump()) {
                    jumpBackward(Preferences.getBackwardShortJumpTime());
                }
                // Refocusing after the jump keeps pause/play as the focused control even when no
                // jump happened.
                if (mPausePlayButton != null) {
                    mPausePlayButton.requestFocus();
                }
            }
            catch (Exception e) {
                Trap.display(102, e);
                returnValue = super.onKeyDown(keyCode, event);
            }
        	return returnValue;

        case KeyEvent.KEYCODE_DPAD_RIGHT:
            try {
                if (Preferences.dpadButtonsJump()) {
                    jumpForward(Preferences.getForwardShortJumpTime());
                }
                if (mPausePlayButton != null) {
                    mPausePlayButton.requestFocus();
                }
            }
            catch (Exception e) {
                Trap.display(102, e);
                returnValue = super.onKeyDown(keyCode, event);
            }
        	return returnValue;

        // Up and down are swallowed so focus never leaves pause/play through vertical d-pad moves.
        case KeyEvent.KEYCODE_DPAD_UP:
        case KeyEvent.KEYCODE_DPAD_DOWN:
            try {
                if (mPausePlayButton != null) {
                    mPausePlayButton.requestFocus();
                }
            }
            catch (Exception e) {
                Trap.display(102, e);
                returnValue = super.onKeyDown(keyCode, event);
            }
        	return returnValue;

        // Uses the player's state, so it works even if the button image is stale.
        case KeyEvent.KEYCODE_DPAD_CENTER:
            try {
                // pause or play the book
                if (mBookPlayer.isActive()) {
                    // book is currently playing so pause it
                    changeToPausedStatus();
                }
                else {
                    // book is currently paused so start playing
                    changeToPlayStatus();
                }
                if (mPausePlayButton != null) {
                    mPausePlayButton.requestFocus();
                }
            }
            catch (Exception e) {
                Trap.display(102, e);
                returnValue = super.onKeyDown(keyCode, event);
            }

        	return returnValue;

        // All other keys, such as back and volume, keep their default handling.
        default:
            return super.onKeyDown(keyCode, event);
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Adds every item once. Which items are visible is decided each time the menu opens, in
        // onPreparesOptionsMenu. The two sleep timer items share order 1 and at most one is shown
        // at a time.
        boolean returnValue = false;

        try {
            // setup the options menu
            menu.add(Menu.NONE, SLEEP_TIMER_MENU_ID,  1, getString(R.string.menu_sleep_timer));
            menu.add(Menu.NONE, STOP_SLEEP_TIMER_MENU_ID,  1, getString(R.string.menu_stop_sleep_timer));
            menu.add(Menu.NONE, EXIT_MENU_ID,         2, getString(R.string.menu_exit));
            menu.add(Menu.NONE, BOOK_SUMMARY_MENU_ID, 3, getString(R.string.menu_audiobook_summary));
            menu.add(Menu.NONE, LIBRARY_MENU_ID,      4, getString(R.string.menu_audiobook_library));
            menu.add(Menu.NONE, ABOUT_MENU_ID,        5, getString(R.string.menu_about));
            menu.add(Menu.NONE, EDIT_PREFERENCES_MENU_ID, 6, getString(R.string.menu_edit_preferences));

            // The trace items are added only in builds with tracing enabled. onPrepareOptionsMenu
            // checks the same flag before calling findItem on them, since findItem returns null
            // for an id that was never added.
            if (BuildOptions.debugTraceEnabled()) {
                menu.add(Menu.NONE, START_TRACE_MENU_ID,  0, getString(R.string.menu_start_trace));
                menu.add(Menu.NONE, EMAIL_TRACE_MENU_ID,  0, getString(R.string.menu_email_trace));
            }

            returnValue = super.onCreateOptionsMenu(menu);
        }
        catch (Exception e) {
            Trap.display(107, e);
        }

        return returnValue;
    }


    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Three cases. With pro messages disabled, both timer items are hidden. When pause shuts
        // off the timer, only the start item shows. Otherwise the player's timer state decides
        // between start and stop.
        if (Preferences.disableProMessages()) {
            menu.findItem(SLEEP_TIMER_MENU_ID).setVisible(false);
            menu.findItem(STOP_SLEEP_TIMER_MENU_ID).setVisible(false);
        }
        else if (Preferences.pauseShutsOffSleepTimer()) {
            // this sleep timer setup has been set so pause shuts off the timer
            menu.findItem(SLEEP_TIMER_MENU_ID).setVisible(true);
            menu.findItem(STOP_SLEEP_TIMER_MENU_ID).setVisible(false);
        }
        else {
            // A timer that is paused still counts as enabled, so stop is offered. A null player
            // counts as no timer, so start is offered.
            boolean sleepTimerEnabled = ((mBookPlayer != null) && (mBookPlayer.sleepTimerActive() || mBookPlayer.sleepTimerPaused()));
            menu.findItem(SLEEP_TIMER_MENU_ID).setVisible(!sleepTimerEnabled);
            menu.findItem(STOP_SLEEP_TIMER_MENU_ID).setVisible(sleepTimerEnabled);
        }

        if (BuildOptions.debugTraceEnabled()) {
            // Exactly one trace item shows: start while tracing is off, email while it is on.
            menu.findItem(START_TRACE_MENU_ID).setVisible(!Trace.isEnabled() ? true : false);
            menu.findItem(EMAIL_TRACE_MENU_ID).setVisible(Trace.isEnabled() ? true : false);
        }

        return super.onPrepareOptionsMenu(menu);
    }



    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // When the book is not ready, no item is handled and true is still returned.
        // bookIsReadyToPlay(false) will already have opened the library and finished this
        // activity.
        boolean returnValue = true;

        if (bookIsReadyToPlay(false)) {
            try {
                switch(item.getItemId()) {

                case SLEEP_TIMER_MENU_ID:
	                // Only the pro edition opens the timer screen; other editions get an upgrade
	                // dialog.
	                if (BuildOptions.isProEdition()) {
	                    // present the sleep timer activity
	                    Intent intent = new Intent(PlayControl.this, SleepTimer.class);
	                    startActivity(intent);
	                }
	                else {
	                    LiteEditionDialog dialog = new LiteEditionDialog(PlayControl.this, getString(R.string.sleep_timer_upgrade_message), true);
	                    dialog.show();
	                }
                    break;

                case STOP_SLEEP_TIMER_MENU_ID:
                    // user has selected to stop the sleep timer
                    if (mBookPlayer != null) {
                        mBookPlayer.stopSleepTimer(true);
                    }
                    break;

                // The exit order matters: pause playback, stop the refresh so the Runnable no
                // longer calls into the player, stop the service, release the library, send a
                // running trace by email, then finish.
                case EXIT_MENU_ID:
                    if ((mBookPlayer != null) && mBookPlayer.isActive()) {
                        changeToPausedStatus();
                    }

                    cancelBackgroundDisplayUpdate();

                    // stop the BookPlayer service, once that has occured then PlayControl can safely be unloaded
                    stopBookPlayerService();

                    // release the library so that it doesn't rely on any of the PlayControl elements or the BookPlayer service
                    Library.exitLibrary();

                    if (Trace.isEnabled()) {
                        Trace.logGeneral(TAG, "PlayControl - Player Exit");
                        Trace.sendEmail(this);
                    }

                    finish();
                    break;

                case BOOK_SUMMARY_MENU_ID:
                    // display the audiobook summary page
                    Intent intent = new Intent(PlayControl.this, BookSummary.class);
                    intent.putExtra("book_id", mBookPlayer.getBookId());
                    startActivity(intent);
                    break;

                case LIBRARY_MENU_ID:
                    // Passes -1 instead of a series id, unlike the cover and title buttons.
                    Library.displayAudiobookLibrary(PlayControl.this, -1, false);
                    break;

                case ABOUT_MENU_ID:
                    AboutDialog dialog = new AboutDialog(this);
                    dialog.show();
                    break;

                case EDIT_PREFERENCES_MENU_ID:
                    startActivity(new Intent(PlayControl.this, Preferences.class));
                    break;

                // Starting a trace does nothing when one is already running.
                case START_TRACE_MENU_ID:
                    if (!Trace.isEnabled()) {
                        Trace.initialize(getApplication());
                    }
                    break;

                // Emailing also releases the trace, so the start item shows again the next time
                // the menu opens.
                case EMAIL_TRACE_MENU_ID:
                    if (Trace.isEnabled()) {
                        Trace.sendEmail(this);
                        Trace.release(getApplication());
                    }
                    break;

                default:
                    returnValue = super.onOptionsItemSelected(item);
                    break;
                }
            }
            catch (Exception e) {
                // Any exception while handling an item makes the method report false.
                Trap.display(108, e);
                returnValue = false;
            }
        }

        return returnValue;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Steps run in order: preferences, orientation, utilities, database and fonts are set up
        // before the player is queried. The book id comes from the loaded player, or else from the
        // last-played preference unless the user prefers to start at the library. An id of -1
        // sends the user to the library, and a book the player does not hold starts the BookPlayer
        // service.
        try {
            super.onCreate(savedInstanceState);

            if (BuildOptions.isDebugBuild()) {
                Log.d(TAG, "onCreate called");
            }

            // Done once per process: the context handed to Trap lets code without a context report
            // errors.
            if (!sHasInitializedFirstTimeData) {
                // initialize the application context so other random objects can access it without a context
                Trap.initializeContext(this);

                sHasInitializedFirstTimeData = true;

                Trace.logGeneral(TAG, "PlayControl - Player Starting");

                if (BuildOptions.isDebugBuild()) {
                    Log.d(TAG, "Doing first time initialization");
                }
            }

            // Replaced on every creation, so static callers always reach the newest instance.
            sHandler = mHandler;

            Preferences.initializeSettings(getApplication());

            // The orientation is changed only when it differs, since setRequestedOrientation can
            // make the platform recreate the activity.
            int configuredOrientation = getRequestedOrientation();
            int requiredOrientation = Preferences.getSkinOrientation();
            if (configuredOrientation != requiredOrientation) {
                setRequestedOrientation(requiredOrientation);
            }
            Utility.initialize(this);

            Db.openDatabase(getApplication());
            Font.initialize(this);
            
            // May be null when the service is not running; both branches below handle that.
            mBookPlayer = BookPlayer.getBookPlayer();

            long bookId = -1;

            if (mBookPlayer == null) {
                if (BuildOptions.isDebugBuild()) {
                    Log.d(TAG, "mBookPlayer is not loaded");
                }

                // no book loaded so load the book that was last played, unless the user wants to start at the library
                if (!Preferences.startAtBookList()) {
                    bookId = Preferences.getPlayingBookId();

                    if (BuildOptions.isDebugBuild()) {
                        Log.d(TAG, "Using Preferences.getPlayingBookId of " + bookId);
                    }
                }
            }
            else {
                // get the audiobook info for the book to be played

                bookId = mBookPlayer.getBookId();

                if (BuildOptions.isDebugBuild()) {
                    Log.d(TAG, "Using already loaded bookId of " + bookId);
                }
            }

            // -1 means no player book and no remembered book, or a preference to start at the
            // library. unloadBookAndDisplayLibrary(false) then opens the library and finishes.
            if (bookId == -1) {
                if (BuildOptions.isDebugBuild()) {
                    Log.d(TAG, "Switch to the library so the user can select a book");
                }

                // finish out the activity and display the library
                unloadBookAndDisplayLibrary(false);
            }
            else {
                // Hardware volume keys control the music stream while this screen is in front.
                int volumeControlStream = AudioManager.STREAM_MUSIC;
                setVolumeControlStream(volumeControlStream);
                // Set only on this path, so getPlayControlActivity stays null when the activity is
                // about to finish for the library.
                sPlayControlActivity = this;

                // need to make sure that the loaded book player is set to the same book

                if ((mBookPlayer != null) && (bookId == mBookPlayer.getBookId())) {
                    if (BuildOptions.isDebugBuild()) {
                        Log.d(TAG, "This book is already loaded and ready");
                    }

                    // book already loaded so just display it
                }
                else {

                    if (BuildOptions.isDebugBuild()) {
                        Log.d(TAG, "Sending intent to start BookPlayer");
                    }

                    // indicate that the service is in the process of being started
                    mWaitingForServiceToStart = true;

                    // The waiting flag set just before this lets the first onResume tolerate a
                    // player that does not exist yet. The service receives the book to load in the
                    // book_id extra.
                    Intent intent = new Intent(this, BookPlayer.class);
                    intent.putExtra("book_id", bookId);
                    startService(intent);
                }
            }
        }
        catch (Exception e) {
            Trap.display(103, e);
        }
    }


    @Override
    protected void onStart() {
        super.onStart();
        // The analytics session opened here is closed in onStop.
        FlurryAgent.onStartSession(this, BuildOptions.getFlurryApiKey());
    }    


    @Override
    protected void onResume() {
        try {
            super.onResume();

            // Set before setupPlayControl, so activatePlayControl already treats this instance as
            // visible.
            sPlayControlActivityIsVisable = true;

            if (BuildOptions.isDebugBuild()) {
                Log.d(TAG, "sHandler intialized in onResume");
            }

            // Runs on every resume, so coming back from the chapter, bookmark or preference
            // screens picks up changes, including a new skin choice.
            setupPlayControl();
        }
        catch (Exception e) {
            Trap.display(104, e);
        }
    }


    @Override
    protected void onPause() {
        try {
            super.onPause();

            // Cleared so activatePlayControl starts the activity instead of only messaging it.
            sPlayControlActivityIsVisable = false;

            if (BuildOptions.isDebugBuild()) {
                Log.d(TAG, "sHandler set to null in onPause");
            }

            // Stops the refresh chain while the screen is hidden; setupPlayControl in onResume
            // starts it again.
            cancelBackgroundDisplayUpdate();
        }
        catch (Exception e) {
            Trap.display(105, e);
        }
    }
    
    @Override
    protected void onStop() {
        super.onStop();
        // Closes the analytics session opened in onStart.
        FlurryAgent.onEndSession(this);
    }    

    @Override
    protected void onDestroy() {
        try {
            // Teardown order: the static handler is cleared first so no new messages are queued,
            // the refresh is cancelled before its Runnable is dropped, then views, listeners,
            // pending messages, the handler, fonts and the database go. Last, with the
            // exit-on-pause preference set and nothing playing, the book is unloaded.
            super.onDestroy();

            if (BuildOptions.isDebugBuild()) {
                Log.d(TAG, "onDestroy called");
            }

            sHandler = null;

            // Must run before mUpdateDisplayTask is set to null, because removeCallbacks matches
            // the exact Runnable instance that was posted.
            cancelBackgroundDisplayUpdate();

            mUpdateDisplayTask = null;
            sPlayControlActivity = null;

            // Releases the views and the cover bitmap of the current skin.
            releaseSkin();
            
            mBookButtonListener = null;
            mChapterButtonListener = null;
            mPreviousChapterButtonListener = null;
            mNextChapterButtonListener = null;
            mBack15SecondsButtonListener  = null;
            mBack1MinuteButtonListener = null;
            mForward1MinuteButtonListener = null;
            mForward15SecondsButtonListener = null;
            mUndoButtonListener = null;
            mRedoButtonListener = null;
            mHistoryBookmarkListButtonListener = null;
            mSelectSavedBookmarkListButtonListener = null;
            mSaveBookmarkButtonListener = null;
            mPausePlayButtonListener = null;
            mBookSeekBarChangeListener = null;
            mChapterSeekBarChangeListener = null;

            // Pending initialize or shutdown messages are dropped so they never run against a
            // destroyed activity.
            mHandler.removeMessages(HANDLER_INITIALIZE_PLAY_CONTROL);
            mHandler.removeMessages(HANDLER_SHUT_DOWN_PLAY_CONTROL);

            // A null mHandler also makes bookIsReadyToPlay report that the activity is being
            // destroyed.
            mHandler = null;

            Font.release();
            Db.closeDatabase();

            // Re-read because the player may differ from the reference held since the last ready
            // check.
            mBookPlayer = BookPlayer.getBookPlayer();

            if (mBookPlayer != null) {
                // if the preferences indicate that playback should stop if the activity is paused then do that
                if (Preferences.exitOnPause() && !mBookPlayer.isActive()) {
                    // stop audio playback and shut down the book player
                    mBookPlayer.unloadThisBook(mBookPlayer.getBookId(), false);
                }

                // Drops this activity's reference only. The service itself is stopped elsewhere.
                mBookPlayer = null;
            }
        }
        catch (Exception e) {
            Trap.display(106, e);
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            switch (requestCode) {

            // Handled whatever the result code, so playback resumes whether the edit was saved or
            // cancelled.
            case EDIT_SAVED_BOOKMARK_RESULT:
                if (mPausedForBookmark) {
                    // change the book status back to playing if the pause was due to the addition of a bookmark
                    mPausedForBookmark = false;
                    changeToPlayStatus();
                }

                // Re-reads the count because the editor may have added a bookmark.
                updateNumberOfSavedBookmarks();
                break;

            case SELECT_SAVED_BOOKMARK_RESULT:
                // A cancelled pick changes nothing. Otherwise the position extra, defaulting to
                // -1, is sought without an undo event, and the count is read again.
                if (resultCode != RESULT_CANCELED) {
                    int position = data.getExtras().getInt("position", -1);

                    if (position != -1) {
                        // Calls the player directly, so the screen catches up on the next periodic
                        // refresh rather than at once.
                        mBookPlayer.seekToBookPosition(position, false, false);
                    }

                    updateNumberOfSavedBookmarks();
                }
            }
        }
        catch (Exception e) {
            Trap.display(109, e);
        }
    }


    /*
     * Private methods for managing the display.
     */

    private void setupPlayControl() {
        try {
            // Passes mWaitingForServiceToStart, so a player still starting is not treated as
            // missing. In that case nothing is shown and no refresh is scheduled until a later
            // setup call succeeds.
            if (bookIsReadyToPlay(mWaitingForServiceToStart)) {
                // turn off the flag that indicates that the service is starting up
                mWaitingForServiceToStart = false;

                // now we've got a book player loaded and running so it is safe to use elsewhere

                initializeSkin();

                // The personal edition keeps the save bookmark button but enables it only while
                // pro messages are allowed.
                if (BuildOptions.isPersonalEdition() && (mSaveBookmarkButton != null)) {
                    mSaveBookmarkButton.setEnabled(!Preferences.disableProMessages() ? true : false);
                }
                // make sure that continuous updates are occuring
                scheduleBackgroundDisplayUpdate();

                // make sure that if BookPlayer has been restarted since this activity was last loaded that
                // the media broadcast receiver is re-registered.
                mBookPlayer.restartMediaBroadcastReceiver();

                // if this is the first time displaying the player then display the navigation tip
                if (Preferences.showPlayerTip()) {
                    // Shown once: the preference is cleared right after the dialog appears.
                    InformationDialog dialog = new InformationDialog(this, getString(R.string.navigation_tip_heading),
                            getString(R.string.player_tip_message_1), getString(R.string.player_tip_message_2), getString(R.string.player_tip_message_3));
                    dialog.show();

                    // don't ever display the message again
                    Preferences.setShowPlayerTip(getApplication(), false);
                }
            }
        }
        catch (Exception e) {
            Trap.display(112, e);
        }
    }


    private void initializeSkin() {
        // Rebuilds the layout only when the skin preference changed; an ordinary resume keeps the
        // views and refreshes the title, position and pause/play image. Example: on the first
        // resume mSkinSelection is -1, so a preference of 2 inflates skin two and stores 2; the
        // next resume with 2 skips inflation.
        try {
            int skinSelection = Preferences.getSkinSelection();

            if (skinSelection != mSkinSelection) {
                // only repack the skin if it has changed.

              	releaseSkin();

                // releaseSkin has already cleared every view field, so the chosen initializer
                // starts from nulls and any view its layout lacks stays null.
                switch (skinSelection) {

                case SKIN_ONE_PLAY_CONTROL:
                    initializeSkin1();
                    break;

                case SKIN_TWO_BOOK_COVER_ON_BLACK:
                    initializeSkin2();
                    break;

                case SKIN_THREE_ORIGINAL_PLAY_CONTROL:
                    initializeSkin3();
                    break;

                default:
                    initializeSkin1();
                    break;
                }

                // Stored after the initializer returns. When switching to skin three, the resize
                // inside initializeSkin3 therefore still sees the old value and does nothing;
                // updateDisplayFromBookPosition below resizes instead.
                mSkinSelection = skinSelection;
	        }

            // Both updates run every time, so the title, cover, bookmark count and position are
            // current after returning from other screens.
            updateDisplayForCurrentBook();
            updateDisplayFromBookPosition();

            // Sets the pause/play image from the player's state, since a new layout shows whatever
            // image it declares.
            if (mBookPlayer.isActive()) {
                enablePauseButton();
            }
            else {
                enablePlayButton();
            }
        }
        catch (Exception e) {
            Trap.display(113, e);
        }
    }


    private void initializeSkin1() {
        try {
            // Skin one looks up separate fixed jump buttons and a cover image, has no drawer, and
            // prints remaining times with no padding.
            setContentView(R.layout.play_control_s03);

            mBookCoverImageButton = (ImageButton)findViewById(R.id.book_cover_image);
            mBookButton           		  = (Button)findViewById(R.id.book_name);
            mBookElapsedTimeText          	  = (TextView)findViewById(R.id.book_elapsed_time);
            mBookLengthText              	  = (TextView)findViewById(R.id.book_length);
            mBookRemainingTimeText        	  = (TextView)findViewById(R.id.book_remaining_time);
            mBookSeekBar                      = (SeekBar)findViewById(R.id.book_seek_bar);
            mChapterButton              	  = (Button)findViewById(R.id.chapter_name);
            mChapterElapsedTimeText          = (TextView)findViewById(R.id.chapter_elapsed_time);
            mPlayStatusText                	  = (TextView)findViewById(R.id.play_status);
            mChapterRemainingTimeText       = (TextView)findViewById(R.id.chapter_remaining_time);
            mChapterSeekBar                   = (SeekBar)findViewById(R.id.chapter_seek_bar);
            
            mControlButtonRowOne              = (LinearLayout)findViewById(R.id.control_button_row_one);
            mPreviousChapterButton       		  = (ImageButton)findViewById(R.id.previous_chapter);
            mNextChapterButton           		  = (ImageButton)findViewById(R.id.next_chapter);
            mBack1MinuteButton            	  = (ImageButton)findViewById(R.id.back_1_minute);
            mForward1MinuteButton         	  = (ImageButton)findViewById(R.id.forward_1_minute);
            mBack15SecondsButton          	  = (ImageButton)findViewById(R.id.back_15_seconds);
            mForward15SecondsButton       	  = (ImageButton)findViewById(R.id.forward_15_seconds);
            mUndoButton                       = (ImageButton)findViewById(R.id.undo_button);
            mRedoButton                       = (ImageButton)findViewById(R.id.redo_button);
            mHistoryListButton           	  = (ImageButton)findViewById(R.id.history_list);
            mBookmarkListButton          	  = (ImageButton)findViewById(R.id.bookmark_list);
            mSaveBookmarkButton               = (ImageButton)findViewById(R.id.save_bookmark);
            mPausePlayButton                  = (ImageButton)findViewById(R.id.pause_play_button);
            mPlayDrawable                     = getResources().getDrawable(R.drawable.s01_play);
            mPauseDrawable                    = getResources().getDrawable(R.drawable.s01_pause);
            // No leading spaces: the layout of this skin takes remaining times with only the minus
            // sign.
            mAddLeadingSpacesToRemainingTimeText = false;

            registerListenersAndSetTypeface();
            // Not checked for null, so the layout must provide pause_play_button, or the exception
            // is caught and the rest of the skin is left unbound.
            mPausePlayButton.requestFocus();
        }
        catch (Exception e) {
            Trap.display(113, e);
        }
    }



    private void initializeSkin2() {
        try {
            // Skin two binds one pair of jump buttons, whose length follows mJumpLongSelected, and
            // a sliding drawer that a long press on pause/play opens.
            setContentView(R.layout.play_control_s02);

            mBookCoverImageButton = (ImageButton)findViewById(R.id.book_cover_image);
            mBookButton = (Button)findViewById(R.id.book_name);
            mBookElapsedTimeText            	  = (TextView)findViewById(R.id.book_elapsed_time);
            mBookRemainingTimeText          	  = (TextView)findViewById(R.id.book_remaining_time);
            mBookSeekBar                      = (SeekBar)findViewById(R.id.book_seek_bar);
            mChapterButton                       = (Button)findViewById(R.id.chapter_name);
            mChapterElapsedTimeText   	      = (TextView)findViewById(R.id.chapter_elapsed_time);
            mPlayStatusText                	  = (TextView)findViewById(R.id.play_status);
            mChapterRemainingTimeText     	  = (TextView)findViewById(R.id.chapter_remaining_time);
            mChapterSeekBar                   = (SeekBar)findViewById(R.id.chapter_seek_bar);
            
            mPreviousChapterButton       		  = (ImageButton)findViewById(R.id.previous_chapter);
            mNextChapterButton           		  = (ImageButton)findViewById(R.id.next_chapter);
            // The ids of the 15-second buttons are bound to the switchable jump fields. The
            // fixed-jump fields stay null from releaseSkin, so their listeners are never attached
            // in this skin.
            mJumpBackwardButton					  = (ImageButton)findViewById(R.id.back_15_seconds);
            mJumpForwardButton					  = (ImageButton)findViewById(R.id.forward_15_seconds);
            // Reset to short on each inflation. The images only change when toggleJumpButtonMode
            // runs.
            mJumpLongSelected                     = false;  // select short jumps
            
            mUndoButton                       = (ImageButton)findViewById(R.id.undo_button);
            mRedoButton                       = (ImageButton)findViewById(R.id.redo_button);
            mHistoryListButton           	  = (ImageButton)findViewById(R.id.history_list);
            mBookmarkListButton          	  = (ImageButton)findViewById(R.id.bookmark_list);
            mSaveBookmarkButton               = (ImageButton)findViewById(R.id.save_bookmark);
            mPausePlayButton                  = (ImageButton)findViewById(R.id.pause_play_button);
            
            // Skin two has its own play and pause images, distinct from the ones skins one and
            // three share.
            mPlayDrawable                     = getResources().getDrawable(R.drawable.s02_play);
            mPauseDrawable                    = getResources().getDrawable(R.drawable.s02_pause);
            mJumpForwardShortDrawable  			 = getResources().getDrawable(R.drawable.s02_jump_forward_short);
            mJumpBackwardShortDrawable 			 = getResources().getDrawable(R.drawable.s02_jump_backward_short);
            mJumpForwardLongDrawable   			 = getResources().getDrawable(R.drawable.s02_jump_forward_long);
            mJumpBackwardLongDrawable  			 = getResources().getDrawable(R.drawable.s02_jump_backward_long);
            
            mSlidingDrawer = (SlidingDrawer) findViewById(R.id.drawer);
            // No leading spaces for remaining times in this skin.
            mAddLeadingSpacesToRemainingTimeText = false;

            registerListenersAndSetTypeface();
            mPausePlayButton.requestFocus();
        }
        catch (Exception e) {
            Trap.display(113, e);
        }
    }


    private void initializeSkin3() {
        try {
            // Skin three has no cover button and pads remaining-time texts. It is the only skin
            // whose control buttons are resized to fill the screen.
            setContentView(R.layout.play_control_s01);
            mBookButton                     	  = (Button)findViewById(R.id.book_name);
            mBookElapsedTimeText                  = (TextView)findViewById(R.id.book_elapsed_time);
            mBookLengthText                 	  = (TextView)findViewById(R.id.book_length);
            mBookRemainingTimeText          	  = (TextView)findViewById(R.id.book_remaining_time);
            mBookSeekBar                      = (SeekBar)findViewById(R.id.book_seek_bar);
            mChapterButton                       = (Button)findViewById(R.id.chapter_name);
            mChapterElapsedTimeText          = (TextView)findViewById(R.id.chapter_elapsed_time);
            mPlayStatusText                	  = (TextView)findViewById(R.id.play_status);
            mChapterRemainingTimeText      	  = (TextView)findViewById(R.id.chapter_remaining_time);
            mChapterSeekBar                   = (SeekBar)findViewById(R.id.chapter_seek_bar);
            mControlButtonRowOne                 = (LinearLayout)findViewById(R.id.control_button_row_one);
            mPreviousChapterButton       		  = (ImageButton)findViewById(R.id.previous_chapter);
            mNextChapterButton           		  = (ImageButton)findViewById(R.id.next_chapter);
            mBack1MinuteButton            		  = (ImageButton)findViewById(R.id.back_1_minute);
            mForward1MinuteButton         		  = (ImageButton)findViewById(R.id.forward_1_minute);
            mBack15SecondsButton          		  = (ImageButton)findViewById(R.id.back_15_seconds);
            mForward15SecondsButton       		  = (ImageButton)findViewById(R.id.forward_15_seconds);
            mUndoButton                       = (ImageButton)findViewById(R.id.undo_button);
            mRedoButton                       = (ImageButton)findViewById(R.id.redo_button);
            mHistoryListButton           		  = (ImageButton)findViewById(R.id.history_list);
            mBookmarkListButton          		  = (ImageButton)findViewById(R.id.bookmark_list);
            mSaveBookmarkButton               = (ImageButton)findViewById(R.id.save_bookmark);
            mPausePlayButton                  = (ImageButton)findViewById(R.id.pause_play_button);
            mPlayDrawable                     = getResources().getDrawable(R.drawable.s01_play);
            mPauseDrawable                    = getResources().getDrawable(R.drawable.s01_pause);
            // The five leading spaces printed before the minus sign apply only to this skin.
            mAddLeadingSpacesToRemainingTimeText = true;

            registerListenersAndSetTypeface();
            mPausePlayButton.requestFocus();

            // Only acts if mSkinSelection already equals skin three, since initializeSkin stores
            // the new value after this method returns.
            resizeControlButtons();
        }
        catch (Exception e) {
            Trap.display(773, e);
        }
    }

    /**
     * Drops every view and drawable reference, so the old layout is not held after a skin change.
     * mCurrentControlButtonTableHeight goes back to 0 so skin three's resize runs again for the
     * new views.
     */
    private void releaseSkin() {
    	// make sure no bitmaps remain
    	releaseBookCoverImage();

    	// make sure buttons are released

    	mBookCoverImageButton = null;
    	mBookButton 		  = null;
    	mBookElapsedTimeText       	  = null;
    	mBookLengthText                 = null;
        mBookRemainingTimeText         	  = null;
        mBookSeekBar                   	  = null;
        mChapterButton                    = null;
        mChapterElapsedTimeText       = null;
        mPlayStatusText                	  = null;
        mChapterRemainingTimeText      	  = null;
        mChapterSeekBar                   = null;
        mPreviousChapterButton       	  = null;
        mNextChapterButton           	  = null;
        mBack1MinuteButton             	  = null;
        mForward1MinuteButton          	  = null;
        mBack15SecondsButton           	  = null;
        mForward15SecondsButton        	  = null;
        mJumpForwardButton     			  = null;
        mJumpBackwardButton    			  = null;
        mUndoButton                       = null;
        mRedoButton                       = null;
        mHistoryListButton             	  = null;
        mBookmarkListButton            	  = null;
        mSaveBookmarkButton               = null;
        mPausePlayButton                  = null;
        mPlayDrawable                     = null;
        mPauseDrawable                    = null;
        mJumpForwardShortDrawable  		  = null;
        mJumpBackwardShortDrawable 		  = null;
        mJumpForwardLongDrawable   		  = null;
        mJumpBackwardLongDrawable  		  = null;
        mControlButtonRowOne              = null;
        mSlidingDrawer                    = null;
        // A height of 0 never equals a clamped table height, so the next resize cannot take its
        // early return.
        mCurrentControlButtonTableHeight  = 0;

    }

    private void toggleJumpButtonMode() {
    	
    	// The mode flips even when no jump buttons exist, so it can disagree with what the buttons
    	// show only in a skin without them, where it is never read.
    	mJumpLongSelected = !mJumpLongSelected;
    	
    	if ( mJumpLongSelected ) { // long jump mode
    		if (mJumpForwardButton != null) {
	            if (mJumpForwardLongDrawable != null) {
	            	mJumpForwardButton.setImageDrawable(mJumpForwardLongDrawable);
	            }
    		}
            if (mJumpBackwardButton != null) {
	            if (mJumpBackwardLongDrawable != null) {
	            	mJumpBackwardButton.setImageDrawable(mJumpBackwardLongDrawable);
	            }
            }
    	}else{ // short jump mode
    		if (mJumpForwardButton != null) {
	            if (mJumpForwardShortDrawable != null) {
	            	mJumpForwardButton.setImageDrawable(mJumpForwardShortDrawable);
	            }
    		}
            if (mJumpBackwardButton != null) {
	            if (mJumpBackwardShortDrawable != null) {
	            	mJumpBackwardButton.setImageDrawable(mJumpBackwardShortDrawable);
	            }
            }
    	}
    	// Not checked for null, so this relies on the skin providing pause_play_button.
    	mPausePlayButton.requestFocus();
    }
    
    /**
     * Tests the absolute distance in ms against the 10-second minimum. -1 is never too close,
     * which lets the undo and redo loops stop at the end of the list. Example: current 120000 and
     * candidate 125000 give a difference of 5000, below 10000, so true. An exception gives false.
     */
    private boolean undoPositionIsTooCloseToCurrentPosition(int undoPosition) {
        boolean returnValue = false;

        if (undoPosition != -1) {
            try {
                int currentPosition = mBookPlayer.getCurrentBookPosition();
                int delta;

                // The branch keeps the difference positive, so undo positions behind the current
                // one and redo positions ahead of it are judged the same way.
                if (undoPosition < currentPosition) {
                    delta = currentPosition - undoPosition;
                }
                else {
                    delta = undoPosition - currentPosition;
                }

                if (delta < MINIMUM_UNDO_JUMP_DISTANCE_IN_MILLISECONDS) {
                    returnValue = true;
                }
            }
            catch (Exception e) {
                Trap.display(827, e);
            }
        }

        return returnValue;
    }

    private void registerListenersAndSetTypeface() {
        // Each listener is attached only if the current skin provided the view, so one method
        // serves all three layouts. The same listener objects are reused across skin changes.
        try {
        	if (mBookCoverImageButton != null) {
                mBookCoverImageButton.setOnClickListener(mBookCoverImageButtonListener);
            }      
            if (mBookButton != null) {
                // The typeface comes from Font, which onCreate initializes, so this must not run
                // before onCreate.
                mBookButton.setTypeface(Font.getSansationRegularTypeface());
                mBookButton.setOnClickListener(mBookButtonListener);
            }
            if (mBookSeekBar != null) {
        		mBookSeekBar.setOnSeekBarChangeListener(mBookSeekBarChangeListener);
            }      
            if (mChapterButton != null) {
                mChapterButton.setTypeface(Font.getSansationRegularTypeface());
                mChapterButton.setOnClickListener(mChapterButtonListener);
            }
        	if (mChapterSeekBar != null) {
            	mChapterSeekBar.setOnSeekBarChangeListener(mChapterSeekBarChangeListener);
        	}      
            if (mPreviousChapterButton != null) {
                mPreviousChapterButton.setOnClickListener(mPreviousChapterButtonListener);
            }
            if (mNextChapterButton != null) {
                mNextChapterButton.setOnClickListener(mNextChapterButtonListener);
            }
            if (mBack1MinuteButton != null) {
                mBack1MinuteButton.setOnClickListener(mBack1MinuteButtonListener);
            }
            if (mForward1MinuteButton != null) {
                mForward1MinuteButton.setOnClickListener(mForward1MinuteButtonListener);
            }
            if (mBack15SecondsButton != null) {
                mBack15SecondsButton.setOnClickListener(mBack15SecondsButtonListener);
            }
            if (mForward15SecondsButton != null) {
                mForward15SecondsButton.setOnClickListener(mForward15SecondsButtonListener);
            }
            // Only skin two's switchable buttons get both a click and a long-press handler.
            if (mJumpBackwardButton != null) {
                mJumpBackwardButton.setOnClickListener(mJumpBackwardButtonListener);
                mJumpBackwardButton.setOnLongClickListener(mJumpBackwardButtonLongClickListener);
            }
            if (mJumpForwardButton != null) {
                mJumpForwardButton.setOnClickListener(mJumpForwardButtonListener);
                mJumpForwardButton.setOnLongClickListener(mJumpForwardButtonLongClickListener);
            }
            if (mUndoButton != null) {
                mUndoButton.setOnClickListener(mUndoButtonListener);
            }
            if (mRedoButton != null) {
                mRedoButton.setOnClickListener(mRedoButtonListener);
            }
            if (mHistoryListButton != null) {
                mHistoryListButton.setOnClickListener(mHistoryBookmarkListButtonListener);
            }
            if (mBookmarkListButton != null) {
                mBookmarkListButton.setOnClickListener(mSelectSavedBookmarkListButtonListener);

            }
            if (mSaveBookmarkButton != null) {
            	mSaveBookmarkButton.setOnClickListener(mSaveBookmarkButtonListener);
            }
            if (mPausePlayButton != null) {
                mPausePlayButton.setOnClickListener(mPausePlayButtonListener);
				// The drawer long-press is attached only when the skin has a drawer. Without one,
				// a long press on pause/play keeps its default behavior.
				if (mSlidingDrawer != null) { // no need to have this if no drawer
					mPausePlayButton.setOnLongClickListener(mPausePlayButtonLongClickListener);
				}
            }
            if (mPlayStatusText != null) {
                mPlayStatusText.setTypeface(Font.getSansationRegularTypeface());
            }
        }
        catch (Exception e) {
            Trap.display(132, e);
        }
    }


    private void stopBookPlayerService() {
        try {
            if (BuildOptions.isDebugBuild()) {
                Log.w(TAG, "calling BookPlayer.stopService from stopBookPlayerService");
            }

            // An explicit Intent naming the service class; stopService only asks the platform to
            // stop it.
            Intent intent = new Intent(this, BookPlayer.class);
            stopService(intent);
        }
        catch (Exception e) {
            Trap.display(133, e);
        }
    }


    private void scheduleBackgroundDisplayUpdate() {
        try {
            // postDelayed on mHandler. After onDestroy, mHandler is null, so the call throws, the
            // exception is caught, and no refresh is scheduled.
            mHandler.postDelayed(mUpdateDisplayTask, POSITION_UPDATE_INTERVAL);
        }
        catch (Exception e) {
            Trap.display(134, e);
        }
    }


    private void cancelBackgroundDisplayUpdate() {
        try {
            // removeCallbacks removes every pending post of this Runnable, so repeated scheduling
            // still stops with one call.
            mHandler.removeCallbacks(mUpdateDisplayTask);
        }
        catch (Exception e) {
            Trap.display(135, e);
        }
    }


    /**
     * The flag is updated even when the skin has no button, so the refresh does not keep trying to
     * swap an image that is not there.
     */
    private void enablePauseButton() {
        try {
            if (mPausePlayButton != null) {

                if (mPauseDrawable != null) {
                    mPausePlayButton.setImageDrawable(mPauseDrawable);
                }
                
                mPausePlayButton.requestFocus();
            }

            mPlayButtonIsVisable = false;
        }
        catch (Exception e) {
            Trap.display(136, e);
        }
    }


    private void enablePlayButton() {
        try {
            // The image is only swapped if the skin loaded a play drawable; focus still moves to
            // the button either way.
            if (mPausePlayButton != null) {

                if (mPlayDrawable != null) {
                    mPausePlayButton.setImageDrawable(mPlayDrawable);
                }

                mPausePlayButton.requestFocus();
            }

            // indicate that playing is not occurring.
            mPlayButtonIsVisable = true;
        }
        catch (Exception e) {
            Trap.display(137, e);
        }
    }


    private void changeToPlayStatus() {
        try {
            // Playback restarts from the player's current position. The refresh and button swap
            // happen at once instead of waiting for the next tick.
            int bookPosition = mBookPlayer.getCurrentBookPosition();
            mBookPlayer.startPlaying(bookPosition, true, true);
            updateDisplayFromBookPosition();
            enablePauseButton();
        }
        catch (Exception e) {
            Trap.display(138, e);
        }
    }


    private void changeToPausedStatus() {
        try {
            // Misuse is logged in debug builds only; the pause still goes ahead.
            if (BuildOptions.isDebugBuild() && !mBookPlayer.isActive()) {
                Log.e(TAG, "changeToPausedStatus called when not active");
            }

            Trace.log1(TAG, "changeToPausedStatus");
            // The localized paused string is passed as the status the player will report, which
            // the refresh then shows in mPlayStatusText.
            mBookPlayer.pausePlay(getString(R.string.paused), false);
            updateDisplayFromBookPosition();
            enablePlayButton();
        }
        catch (Exception e) {
            Trap.display(139, e);
        }
    }


    private void jumpForward(int timeInMilliseconds) {
        try {
            // The time is in milliseconds. The display is refreshed straight after so the new
            // position shows at once.
            mBookPlayer.jumpForward(timeInMilliseconds);
            updateDisplayFromBookPosition();
        }
        catch (Exception e) {
            Trap.display(140, e);
        }
    }


    private void jumpBackward(int timeInMilliseconds) {
        try {
            // Same as jumpForward, in the other direction.
            mBookPlayer.jumpBackward(timeInMilliseconds);
            updateDisplayFromBookPosition();
        }
        catch (Exception e) {
            Trap.display(141, e);
        }
    }

    private void jumpToPreviousChapter() {
        try {
            // Inside a chapter, goes to its start. At the start (exactly 0, or under 5 s while
            // playing), goes to the previous chapter's start. On the first chapter with series
            // moves enabled, goes to the previous book in the series instead. Example: 3 s into
            // chapter 4 while playing goes to chapter 3; the same while paused goes to chapter 4's
            // start.
            int bookPosition = mBookPlayer.getCurrentBookPosition();
            BookInfo bookInfo = mBookPlayer.getBookInfo();
            int chapterIndex = bookInfo.getChapterIndexFromBookPosition(bookPosition);
            int chapterPosition = bookInfo.getChapterPositionFromBookPosition(bookPosition, chapterIndex);
            int chapterEndBookPosition;

            // When paused, only position 0 counts as the start. Pressing once at 30 s lands on 0,
            // and a second press then steps back a chapter, because the first press left the
            // position at exactly 0.
            if ((chapterPosition == 0) || ((chapterPosition < 5000) && mBookPlayer.isActive())) {
                // if less than 5 seconds into the chapter jump to the beginning of the previous chapter
            	if (chapterIndex>0) {
            		// jump to the previous chapter within the book
            		chapterEndBookPosition = bookInfo.getBookPositionFromChapterPosition(chapterIndex-1, 0);
                    // The start of the previous chapter, reached through chapter position 0. No
                    // undo event is added.
                    seekToBookPosition(chapterEndBookPosition, false);
                    return;
            	} else if (Preferences.moveBetweenBooksInSeries()) {
                    // check to see if there is a book to jump to in the series
                	long currentBookId = bookInfo.getBookId();
                	long previousBookId = BookDb.getPreviousBookIdInSeries(currentBookId);
                	
                	// -1 means no earlier book in the series, so control falls through to the
                	// start of the current chapter.
                	if (previousBookId != -1) {
                		// now get the duration of the last chapter of that book
                		int chapterDuration = ChapterDb.getLastChapterDuration(previousBookId);
                		
                		// setPlayingBookId takes a further 2 ms off a negative offset, so 2 is
                		// added back to land on the last chapter's start.
                		mBookPlayer.setPlayingBookId(previousBookId, false, 
                				mBookPlayer.isActive() ? true : false, -chapterDuration + 2);
                		// Returns so the seek to the current chapter's start below does not also
                		// run against the book being replaced.
                		return;
                	}
            	}
            }
     
        	// otherwise jump to the beginning of the current chapter
        	chapterEndBookPosition = bookInfo.getBookPositionFromChapterPosition(chapterIndex, 0);
            // Reached when not at the start, or at the start of the first chapter with no previous
            // book to move to.
            seekToBookPosition(chapterEndBookPosition, false);
        }
        catch (Exception e) {
            Trap.display(142, e);
        }
    }


    private void jumpToNextChapter() {
        try {
            // On the last chapter, with series moves enabled and a next book available, switches
            // to that book at offset 0. Otherwise it seeks to the end position that BookInfo
            // reports for the current chapter. Playback state carries over: the new book plays
            // only if this one was playing.
            int bookPosition = mBookPlayer.getCurrentBookPosition();
            BookInfo bookInfo = mBookPlayer.getBookInfo();
            int chapterIndex = bookInfo.getChapterIndexFromBookPosition(bookPosition);
            int chapterEndBookPosition;
            
            // chapterIndex + 1 equal to the chapter count identifies the last chapter; for
            // example, with 12 chapters the last index is 11.
            if((chapterIndex+1) == bookInfo.getNumberOfChapters() && Preferences.moveBetweenBooksInSeries()){
            	// we are on the last chapter of the book
                // check to see if there is a book to jump to in the series
            	long currentBookId = bookInfo.getBookId();
            	long nextBookId = BookDb.getNextBookIdInSeries(currentBookId);
            	
            	// -1 means there is no later book, so control falls through to the seek within the
            	// current book.
            	if (nextBookId != -1) {
            		// start the next book at its beginning
            		mBookPlayer.setPlayingBookId(nextBookId, false, 
            				mBookPlayer.isActive() ? true : false, 0);
            		return;
            	}
            }
            // otherwise jump to the end of the current chapter
    		chapterEndBookPosition = bookInfo.getChapterEndBookPosition(chapterIndex);
            // No undo event is recorded, matching jumpToPreviousChapter.
            seekToBookPosition(chapterEndBookPosition, false);
        }
        catch (Exception e) {
            Trap.display(143, e);
        }
    }



    private void resizeControlButtons() {
        // resize the screen height and width for each button block to fill the current screen

        // only the original play control skin is resized
        if (mSkinSelection == SKIN_THREE_ORIGINAL_PLAY_CONTROL) {

            // Landscape gets two rows of six buttons and portrait three rows of four, so the two
            // need separate sizing.
            if (Utility.isOrientationLandscape()) {
                // resize in landscape mode
                resizeLandscapeControlButtons();
            }
            else {
                // resize in portrait mode
                resizePortraitControlButtons();
            }
        }
    }


    /**
     * Starts with an estimate of screen height minus 276 px and replaces it with the distance from
     * the first row's top to the screen bottom once the row has a position. The result is clamped
     * at 204 and skipped if unchanged; then up to 16 px of top padding is taken off and the rest
     * is split into three rows and four columns. Example: 800 px screen, row at 560 gives table
     * 240, pad 16, 224 left, buttons 74 high; width 480 gives 120 wide.
     */
    private void resizePortraitControlButtons() {
        try {
            int screenHeight =  Utility.getScreenHeightInPixels();
            int tableHeight = screenHeight - 276;    // estimated table height (will be replaced by the actual if possible)

            // determine the table's currernt location and table size.  the mControlButtonRowOne
            // can be used as a reference point.  If the x and y are zero, meaning that the view does
            // not yet have a location, then use the default estimate of the table size.

            try {
                int[] location = new int[2];
                mControlButtonRowOne.getLocationOnScreen(location);

                // A y of 0 means the row is not laid out yet, so the estimate stays. It is not
                // remembered, which lets a later refresh measure the real height.
                if (location[1] != 0) {
                    tableHeight = Utility.getScreenHeightInPixels() - location[1];
                }

                if (tableHeight < MINIMUM_PORTRAIT_CONTROL_BUTTON_TABLE_HEIGHT) {
                    tableHeight = MINIMUM_PORTRAIT_CONTROL_BUTTON_TABLE_HEIGHT;
                }

                // Comparing after the clamp means small layout changes below the floor do not
                // cause repeated resizing.
                if (mCurrentControlButtonTableHeight == tableHeight) {
                    // since nothing has changed obviously no need to do anything.  This situation
                    // is quite common, since for most display activations the table is the same
                    // size as the last activation.
                    return;
                }

                if (BuildOptions.isDebugBuild()) {
                    Log.v(TAG, "Table location x=" + location[0] + " y=" + location[1] + " screen height=" + Utility.getScreenHeightInPixels() +
                            " initial table height=" + tableHeight);
                }

                // keep track of the last control button table height
                if (location[1] != 0) {
                    mCurrentControlButtonTableHeight = tableHeight;
                }
            }
            catch (Exception e) {

                // If measuring throws, the estimate is compared and remembered instead.
                if (mCurrentControlButtonTableHeight == tableHeight) {
                    // since nothing has changed there is nothing to do.
                    return;
                }

                // the current table height has changed since the last time
                // keep track of the last control button table height
                mCurrentControlButtonTableHeight = tableHeight;
            }

            // hide the book name on short screens

            if (screenHeight < 480) {
                // On screens under 480 px high the title button is hidden to leave height for the
                // controls. The view is not checked for null here.
                mBookButton.setVisibility(View.GONE);
            }
            else {
                mBookButton.setVisibility(View.VISIBLE);
            }

            // determine the top pad to use in the table
            try {
                // Example: a table of 210 gives a pad of 6, leaving 204 for the rows.
                int topPad = getControlButtonTableTopPad(tableHeight, MINIMUM_PORTRAIT_CONTROL_BUTTON_TABLE_HEIGHT);

                // adjust the table height to account for any top pad
                tableHeight -= topPad;
                // The pad goes on the first row's top, pushing the whole table down by that many
                // pixels.
                mControlButtonRowOne.setPadding(0, topPad, 0, 0);
            }
            catch (Exception e) {
                Trap.display(732, e);
                return;
            }

            // now use the table height to determine the amount of padding
            // there are three rows in the table so divide by 3 to get the size of each block

            int buttonHeight = 0;
            int buttonWidth = 0;

            // Integer division drops the remainder; for example 224 / 3 = 74, which leaves 2 px
            // unused.
            buttonHeight = tableHeight / 3;
            // Four columns across the full screen width; for example 480 / 4 = 120.
            buttonWidth = Utility.getScreenWidthInPixels() / 4;

            // make sure the button does not end up being too high due to rounding
            if (tableHeight < 212) {
                // Under 212 px one pixel comes off each row to absorb rounding; for example 210 /
                // 3 = 70 becomes 69.
                buttonHeight -= 1;
            }

            try {
                if (BuildOptions.isDebugBuild()) {
                    Log.v(TAG, "Final table height=" + tableHeight);
                    Log.w(TAG, "Resized control button height " + buttonHeight + " width " + buttonWidth + " for table height " + tableHeight +
                            " width " + Utility.getScreenWidthInPixels());
                }
            }
            catch (Exception e) {
                Trap.display(733, e);
                return;
            }

            // now that all of the calculations are done they can be applied to the controll buttons
            setAllControlButtonsHeightAndWidth(buttonHeight, buttonWidth);
        }
        catch (Exception e) {
            Trap.display(144, e);
        }
    }

    /**
     * Same steps as portrait with a 138 px estimate, a 136 px floor, two rows and six columns, and
     * the title always shown. Example: 480 px high screen, row at 300 gives table 180, pad 16, 164
     * left, buttons 82 high; width 800 gives 800 / 6 = 133 wide.
     */
    private void resizeLandscapeControlButtons() {
        try {
            mBookButton.setVisibility(View.VISIBLE);

            int tableHeight = Utility.getScreenHeightInPixels() - 138;  // estimated table height (will be replaced by the actual if possible)

            // determine the table's currernt location and table size.  the mControlButtonRowOne
            // can be used as a reference point.  If the x and y are zero, meaning that the view does
            // not yet have a location, then use the default estimate of the table size.

            try {
                int[] location = new int[2];
                // The same first row is the reference point as in portrait. A y of 0 again keeps
                // the estimate without remembering it.
                mControlButtonRowOne.getLocationOnScreen(location);

                if (location[1] != 0) {
                    tableHeight = Utility.getScreenHeightInPixels() - location[1];
                }

                if (tableHeight < MINIMUM_LANDSCAPE_CONTROL_BUTTON_TABLE_HEIGHT) {
                    tableHeight = MINIMUM_LANDSCAPE_CONTROL_BUTTON_TABLE_HEIGHT;
                }

                if (mCurrentControlButtonTableHeight == tableHeight) {
                    // since nothing has changed obviously no need to do anything.  This situation
                    // is quite common, since for most display activations the table is the same
                    // size as the last activation.
                    return;
                }

                if (BuildOptions.isDebugBuild()) {
                    Log.v(TAG, "Table location x=" + location[0] + " y=" + location[1] + " screen height=" + Utility.getScreenHeightInPixels() +
                            " initial table height=" + tableHeight);
                }

                // keep track of the last control button table height
                if (location[1] != 0) {
                    mCurrentControlButtonTableHeight = tableHeight;
                }
            }
            catch (Exception e) {

                if (mCurrentControlButtonTableHeight == tableHeight) {
                    // since nothing has changed there is nothing to do.
                    return;
                }

                // the current table height has changed since the last time
                // keep track of the last control button table height
                mCurrentControlButtonTableHeight = tableHeight;
            }

            // determine the top pad to use in the table
            try {
                int topPad = getControlButtonTableTopPad(tableHeight, MINIMUM_LANDSCAPE_CONTROL_BUTTON_TABLE_HEIGHT);

                // adjust the table height to account for any top pad
                tableHeight -= topPad;
                // Top padding on the first row shifts the table down, as in portrait.
                mControlButtonRowOne.setPadding(0, topPad, 0, 0);
            }
            catch (Exception e) {
                Trap.display(836, e);
                return;
            }

            // now use the table height to determine the amount of padding
            // there are two rows in the table so divide by 2 to get the size of each block

            int buttonHeight = 0;
            int buttonWidth = 0;

            // Two rows in landscape; for example 164 / 2 = 82.
            buttonHeight = tableHeight / 2;
            buttonWidth = Utility.getScreenWidthInPixels() / 6;

            // make sure the button does not end up being too high due to rounding
            if (tableHeight < 128) {
                // Under 128 px one pixel comes off each row; for example 126 / 2 = 63 becomes 62.
                buttonHeight -= 1;
            }

            try {
                if (BuildOptions.isDebugBuild()) {
                    Log.v(TAG, "Final table height=" + tableHeight);
                    Log.w(TAG, "Resized control button height " + buttonHeight + " width " + buttonWidth + " for table height " + tableHeight +
                            " width " + Utility.getScreenWidthInPixels());
                }
            }
            catch (Exception e) {
                Trap.display(837, e);
                return;
            }

            // now that all of the calculations are done they can be applied to the controll buttons
            setAllControlButtonsHeightAndWidth(buttonHeight, buttonWidth);
        }
        catch (Exception e) {
            Trap.display(144, e);
        }
    }

    /**
     * Extra space above the minimum becomes top padding, capped at 16 px. Examples with a minimum
     * of 204: 210 gives 6, 300 gives 16, and 200 gives 0.
     */
    private int getControlButtonTableTopPad(int tableHeight, int minimumTableHeight) {
        // in the case where there is more than just the minumum table space allow for some additional pixels at the top
        // size should be a maximum of 16 pixels.
        int topPad = 0;

        if (tableHeight <= minimumTableHeight) {
            topPad = 0;
        }
        else {
            topPad = tableHeight - minimumTableHeight;

            if (topPad > 16) {
                topPad = 16;
            }
        }

        return topPad;
    }

    /**
     * Buttons taller or wider than the maxima get half the excess as padding on each side, keeping
     * the image area near 70 by 80 px. Examples: height 74 gives heightPad 2, width 120 gives
     * widthPad 20, and height 75 also gives 2 because integer division drops the odd pixel.
     */
    private void setAllControlButtonsHeightAndWidth(int buttonHeight, int buttonWidth) {
        try {
            // calculate the pad, if any, that is to be set until the button reaches the maximum allowed height.  this is
            // kept symmetrical, so half the pad is added to each side of the console button

            int heightPad = 0;
            int widthPad = 0;

            if (buttonHeight > CONTROL_BUTTON_MAXIMUM_HEIGHT) {
                heightPad = (buttonHeight - CONTROL_BUTTON_MAXIMUM_HEIGHT) / 2;
            }

            if (buttonWidth > CONTROL_BUTTON_MAXIMUM_WIDTH) {
                widthPad = (buttonWidth - CONTROL_BUTTON_MAXIMUM_WIDTH) / 2;
            }

            // Each call catches its own exception, so a button this skin lacks is reported and the
            // remaining buttons are still sized.
            setControlButtonHeightAndWidth(mPreviousChapterButton, buttonHeight, buttonWidth, heightPad, widthPad);
            setControlButtonHeightAndWidth(mNextChapterButton, buttonHeight, buttonWidth, heightPad, widthPad);
            setControlButtonHeightAndWidth(mBack1MinuteButton, buttonHeight, buttonWidth, heightPad, widthPad);
            setControlButtonHeightAndWidth(mForward1MinuteButton, buttonHeight, buttonWidth, heightPad, widthPad);
            setControlButtonHeightAndWidth(mBack15SecondsButton, buttonHeight, buttonWidth, heightPad, widthPad);
            setControlButtonHeightAndWidth(mForward15SecondsButton, buttonHeight, buttonWidth, heightPad, widthPad);
            setControlButtonHeightAndWidth(mUndoButton, buttonHeight, buttonWidth, heightPad, widthPad);
            setControlButtonHeightAndWidth(mRedoButton, buttonHeight, buttonWidth, heightPad, widthPad);
            setControlButtonHeightAndWidth(mHistoryListButton, buttonHeight, buttonWidth, heightPad, widthPad);
            setControlButtonHeightAndWidth(mBookmarkListButton, buttonHeight, buttonWidth, heightPad, widthPad);
            setControlButtonHeightAndWidth(mSaveBookmarkButton, buttonHeight, buttonWidth, heightPad, widthPad);
            setControlButtonHeightAndWidth(mPausePlayButton, buttonHeight, buttonWidth, heightPad, widthPad);
        }
        catch (Exception e) {
            Trap.display(734, e);
        }
    }


    private void setControlButtonHeightAndWidth(ImageButton controlButton, int buttonHeight, int buttonWidth, int heightPad, int widthPad) {
        // The minimum is the computed size and the maximum adds both pads. Example: height 74 with
        // pad 2 gives minimum 74 and maximum 78; width 120 with pad 20 gives minimum 120 and
        // maximum 160.
        int maxHeight = heightPad * 2 + buttonHeight;

        try {
            controlButton.setMaxHeight(maxHeight);
            controlButton.setMinimumHeight(buttonHeight);

            controlButton.setMaxWidth(widthPad * 2 + buttonWidth);
            controlButton.setMinimumWidth(buttonWidth);

            // The padding sits on both sides of each axis, keeping the image centered.
            controlButton.setPadding(widthPad, heightPad, widthPad, heightPad);
        }
        catch (Exception e) {
            Trap.display(659, e, "buttonHeight " + buttonHeight + ", buttonWidth " + buttonWidth);
        }
    }


    /**
     * Central refresh, called by the timer and after each user action. It reloads book-level data
     * when the book id changes, then updates the chapter name, both seek bars and time texts, the
     * undo, redo, history and bookmark buttons, skin three's sizing and the pause/play image.
     * Views the current skin lacks are skipped.
     */
    private void updateDisplayFromBookPosition() {
        try {
            int chapterPosition = 0;
            int chapterDuration = 0;
            String remainingTimeStringPrefix;

            // The padded prefix makes remaining times line up in skin three.
            if (mAddLeadingSpacesToRemainingTimeText) {
                remainingTimeStringPrefix = "     -";
            }
            else {
                remainingTimeStringPrefix = "-";
            }

            // The status is set before the book checks below, so it shows even when the player has
            // no book.
            if (mPlayStatusText != null) {
                mPlayStatusText.setText(mBookPlayer.getCurrentStatusText());
                mPlayStatusText.setTextColor(mBookPlayer.getCurrentStatusColor());
            }

            if ((mBookPlayer != null) && (mBookPlayer.getBookId() != -1)) {
                BookInfo bookInfo = mBookPlayer.getBookInfo();

                // With no book info or a book id of -1, nothing below runs and the previous values
                // stay on screen.
                if ((bookInfo != null) && (bookInfo.getBookId() != -1)) {
                    int bookPosition = mBookPlayer.getCurrentBookPosition();
                    long currentBookId = bookInfo.getBookId();
                    
                    // Book change detection: the first refresh after a new book loads its title,
                    // cover and bookmark count, and resets the chapter index.
                    if (currentBookId != mlastDisplayedBookId) {
                        updateDisplayForCurrentBook();
                        mlastDisplayedBookId = currentBookId;
                    }
                    
                	// Example: in a book whose chapters each last 600000 ms, position 1500000
                	// falls in chapter index 2, 300000 ms into it, if BookInfo numbers chapters
                	// from 0.
                	int chapterIndex = bookInfo.getChapterIndexFromBookPosition(bookPosition);
	                 
                	// update the chapter duration stuff
                    chapterDuration = bookInfo.getChapterDuration(chapterIndex);
                    
                    // The name is rewritten only on a chapter change, or after
                    // updateDisplayForCurrentBook set the index to -1.
                    if (chapterIndex != mCurrentChapterIndex) {
                    	if (mChapterButton != null) {
                    		mChapterButton.setText(bookInfo.getChapterName(chapterIndex));
                    	}
                    }
                    
					if (mChapterSeekBar != null) {
						// The maximum is set on every tick so the bar always spans the current
						// chapter's duration.
						mChapterSeekBar.setMax(chapterDuration);
					}
                    
                    // Stored before any later step can throw, so the chapter seek listener
                    // converts progress against the chapter just shown.
                    mCurrentChapterIndex = chapterIndex;
                    chapterPosition = bookInfo.getChapterPositionFromBookPosition(bookPosition, chapterIndex);
                    
	                // Skipped during a drag, so the thumb stays under the user's finger.
	                if (!mChapterSeekBarIsBeingDragged) {
	                	if (mChapterSeekBar != null) {
	                		mChapterSeekBar.setProgress(chapterPosition);
	                	}
	                }
	                
		            if (mChapterElapsedTimeText != null) {
		            	mChapterElapsedTimeText.setText(Utility.convertToTimeString(chapterPosition));
		            }	               
	                
		            if (mChapterRemainingTimeText != null) {
		            	// Remaining time is duration minus position: a 300000 ms chapter at 120000
		            	// leaves 180000, printed after the minus prefix.
		            	mChapterRemainingTimeText.setText(remainingTimeStringPrefix + Utility.convertToTimeString(chapterDuration - chapterPosition));
		            }
                    
                    // update the book duration stuff
                    int bookDuration = mBookPlayer.getBookDuration();

                    // The book bar's range is the whole book in milliseconds, set on every tick
                    // like the chapter bar.
                    if (mBookSeekBar != null) {
                    	mBookSeekBar.setMax(bookDuration);
                    }	            
                    
                    if (mBookLengthText != null) {
                    	mBookLengthText.setText(Utility.convertToTimeString(bookDuration));
                    }
                    
                    // Skipped while the book bar is being dragged.
                    if (!mBookSeekBarIsBeingDragged) {
                    	if (mBookSeekBar != null) {
                    		mBookSeekBar.setProgress(bookPosition);
                    	}
                    }     
                    
                    if (mBookElapsedTimeText != null) {
                    	mBookElapsedTimeText.setText(Utility.convertToTimeString(bookPosition));
                    }               
                    
                    if (mBookRemainingTimeText != null) {
                    	// Example: a 3600000 ms book at 1000000 shows 2600000 remaining after the
                    	// prefix.
                    	mBookRemainingTimeText.setText(remainingTimeStringPrefix + Utility.convertToTimeString(bookDuration - bookPosition));
                    }
                    
                    History history = mBookPlayer.getHistory();
                    // This block runs only when redo entries exist or an update was requested.
                    // With redo entries, undo is enabled only if more undo events remain, and the
                    // flag stays set. With only undo history, undo is on, redo off and the flag
                    // clears. With no history, all three buttons are off and the flag stays set
                    // until history appears.
                    boolean areThereRedoEvents = history.redoIsEnabled();

                    // we need to set or update the undo display if it has been requested, and/or if there are redo events
                    // (by definition if there are redo events then undo must be enabled)
                    if (areThereRedoEvents || mNeedToUpdateUndoDisplay) {
                        if (history.hasHistoryEvents()) {
                            // update the undo and redo display

                            // update based on the number of redo sequences
                            if (areThereRedoEvents) {
	                            if (mUndoButton != null) {
	                            	mUndoButton.setEnabled(history.areThereMoreUndoEvents());
	                            }

	                            if (mRedoButton != null) {
	                            	mRedoButton.setEnabled(true);
	                            }
                                // Kept set so later ticks follow the redo list as it is used up.
                                mNeedToUpdateUndoDisplay = true;
                            }
                            else {
	                            if (mUndoButton != null) {
	                            	mUndoButton.setEnabled(true);
	                            }

	                            if (mRedoButton != null) {
	                            	mRedoButton.setEnabled(false);
	                            }
                                // Clearing the flag makes later ticks skip this block until redo
                                // entries appear or a new book sets it again.
                                mNeedToUpdateUndoDisplay = false;
                            }

                            // there are history events so enable the list
                            if (mHistoryListButton != null) {
                            	// History exists here, so the list has something to show.
                            	mHistoryListButton.setEnabled(true);
                            }
                        }
                        else {
                            // there are no history events at all to display

                            if (mUndoButton != null) {
                            	mUndoButton.setEnabled(false);
                            }

                            if (mRedoButton != null) {
                            	mRedoButton.setEnabled(false);
                            }

                            // there are no history events so disable the list (it will do nothing at best and crash at worst)
                            if (mHistoryListButton != null) {
                            	mHistoryListButton.setEnabled(false);
                            }
                            // keep checking until history events appear
                            mNeedToUpdateUndoDisplay = true;
                        }
                    }

                    if (mBookmarkListButton != null) {
                        // Driven only by the cached count, which changes when bookmarks are saved,
                        // picked or a new book loads.
                        if (mNumberOfSavedBookmarks == 0) {
                        	mBookmarkListButton.setEnabled(false);
                        }
                        else {
                        	mBookmarkListButton.setEnabled(true);
                        }
                    }

                    // Called on every tick. It does nothing outside skin three, and in skin three
                    // it returns early while the table height is unchanged.
                    resizeControlButtons();

                    // Swaps the image only when it disagrees with the player's state, so a state
                    // change that did not come from this screen still shows.
                    if (!mBookPlayer.isActive()) {
                        if (!mPlayButtonIsVisable) {
                            enablePlayButton();
                        }
                    }
                    else {
                        if (mPlayButtonIsVisable) {
                            enablePauseButton();
                        }
                    }
                }
            }
        }
        catch (Exception e) {
            Trap.display(145, e);
        }
    }


    private void updateDisplayForCurrentBook() {
        try {
            // Uses the full book name from the database when that is preferred and available;
            // otherwise the title from BookInfo.
            String bookTitle = mBookPlayer.getBookInfo().getBookTitle();

            if (Preferences.displayFullBookName()) {
                // retrieve the full book name

                String fullBookName = BookDb.getFullBookName(mBookPlayer.getBookId());

                if (fullBookName != null) {
                    bookTitle = fullBookName;
                }
            }

            if (mBookButton != null) {
                mBookButton.setText(bookTitle);
            }

            // -1 forces the chapter name to be written on the next refresh.
            mCurrentChapterIndex = -1;
            updateNumberOfSavedBookmarks();
            // Each of these runs only when the book changes, not on every tick.
            updateBookCoverImage();

            // Forces the undo, redo and history block to run for the new book.
            mNeedToUpdateUndoDisplay = true;
        }
        catch (Exception e) {
            Trap.display(146, e);
        }
    }


    private void updateBookCoverImage() {
        try {
            // Skins without a cover button only drop any bitmap and name they still hold.
            if (mBookCoverImageButton == null) {
                releaseBookCoverImage();
                return;
            }

            String bookImageFileName = mBookPlayer.getBookInfo().getBookImageFileName();

            // Returns early only for a non-null name equal to the stored one, so a book without an
            // image re-sets the default cover on each call.
            if ((mBookImageFileName != null) && mBookImageFileName.equals(bookImageFileName)) {
                // no need to change the graphic
                return;
            }

            // remember that the new graphic is showing and then try to display it.
            releaseBookCoverImage();
            // Stored before decoding, so a file that fails to decode is not retried for the same
            // path; the default cover stays.
            mBookImageFileName = bookImageFileName;

            // if the image file name is not null then try to display this instead of the default book cover image
            boolean usedAlbumGraphic = false;

            if (mBookImageFileName != null) {

                // try to display the associated image
                File file = new File(mBookImageFileName);

                // The default cover is used when the path is null, the file is missing, decoding
                // returns null or decoding throws.
                if (file.exists()) {
                    try {
                    	// BitmapFactory.decodeFile returns null when the file cannot be decoded,
                    	// which the check below handles.
                    	mBookCoverImageBitmap = BitmapFactory.decodeFile(mBookImageFileName);

                        if (mBookCoverImageBitmap != null) {
                        	mBookCoverImageButton.setImageBitmap(mBookCoverImageBitmap);
                        	mBookCoverImageButton.setVisibility(View.VISIBLE);
                            usedAlbumGraphic = true;
                        }
                    }
                    catch (Exception e) {
                        // fall back to the default book cover image
                    }
                }
            }

            if (!usedAlbumGraphic) {
            	// Set whenever no decoded image was applied, replacing any cover left from the
            	// previous book.
            	mBookCoverImageButton.setImageResource(R.drawable.default_book_cover_very_large);
            }
        }
        catch (Exception e) {
            Trap.display(925, e);
        }
    }

    /**
     * Only drops the references. Clearing the name makes the next updateBookCoverImage decode
     * again even for the same path.
     */
    private void releaseBookCoverImage() {
        mBookImageFileName = null;
    	mBookCoverImageBitmap = null;
    }


    private void seekToBookPosition(int bookPosition, boolean addUndoRedoEvent) {
        try {
            // The final false matches the other seek calls in this screen. The display refresh
            // follows at once so the new position shows.
            mBookPlayer.seekToBookPosition(bookPosition, addUndoRedoEvent, false);
            updateDisplayFromBookPosition();
        }
        catch (Exception e) {
            Trap.display(147, e);
        }
    }


    private void updateNumberOfSavedBookmarks() {
        try {

            // The pro edition counts the rows of the bookmark cursor and closes it; other editions
            // report zero, which keeps the list button disabled.
            if (BuildOptions.isProEdition()) {
                Cursor cursor = SavedBookmarkDb.getBookmarks(mBookPlayer.getBookId());
                mNumberOfSavedBookmarks = cursor.getCount();
                cursor.close();
            }
            else {
                mNumberOfSavedBookmarks = 0;
            }
        }
        catch (Exception e) {
            Trap.display(828, e);
        }
    }


    private boolean bookIsReadyToPlay(boolean waitingToStart) {
        boolean returnValue = false;

        try {
            // replace mBookPlayer with the current book player to make setting breakpoints easy
            mBookPlayer = BookPlayer.getBookPlayer();

            // Checks in order: a player exists, the activity still has its handler, the player has
            // a book, and its BookInfo has a book. Any failure or exception calls
            // unloadBookAndDisplayLibrary, which does nothing when waitingToStart is true, so then
            // only the false result reports the problem. The refreshed mBookPlayer is what callers
            // use afterwards.
            if (mBookPlayer == null) {
                unloadBookAndDisplayLibrary(waitingToStart);
            }
            else if (mHandler == null) {
                // the activity is being destroyed
            	unloadBookAndDisplayLibrary(waitingToStart);
            }
            else if (mBookPlayer.getBookId() == -1) {
                // the book player is being destroyed
            	unloadBookAndDisplayLibrary(waitingToStart);
            }
            else {
                // Even with a book id on the player, the info object must also carry a valid id
                // before the book counts as ready.
                BookInfo bookInfo = mBookPlayer.getBookInfo();

                if ((bookInfo == null) || (bookInfo.getBookId() == -1)) {
                	unloadBookAndDisplayLibrary(waitingToStart);
                }
                else {
                    // book is ready to play
                    returnValue = true;
                }
            }
        }
        catch (Exception e) {
            // An exception counts as not ready, with the same library fallback.
            Trap.display(1047, e);
            unloadBookAndDisplayLibrary(waitingToStart);
        }

        return returnValue;
    }


    /**
     * With waitingToStart false, it stops the service if a player exists, opens the library and
     * finishes. With true it does nothing, so a service that is still starting is not interrupted.
     */
    private void unloadBookAndDisplayLibrary(boolean waitingToStart) {

        // if not waiting for the service to start,
        // then unload the book, and display the library
        if (!waitingToStart) {
            try {
                BookPlayer bookPlayer = BookPlayer.getBookPlayer();

                // The library is opened even when no player exists, so the user always lands
                // somewhere.
                if (bookPlayer != null) {
                    // stop the BookPlayer service, once that has occurred then PlayControl can safely be unloaded

                    stopBookPlayerService();
                }

                // just start the library activity directly since it has no way of knowing that the service is being shut down

                Library.displayAudiobookLibrary(this, -1, true);
                // when a book is not available finish the activity
                finish();
            }
            catch (Exception e) {
                Trap.display(826, e);
            }
        }
    }


    /**
     * Returns true within 20 s of the end. Example: duration 3600000 at position 3585000 gives
     * 3605000 ≥ 3600000, so true; at 3570000, 3590000 < 3600000, so false. An exception gives
     * false.
     */
    private boolean atEndOfBook() {
        boolean returnValue = false;

        try {
            int bookPosition = mBookPlayer.getCurrentBookPosition();
            BookInfo bookInfo = mBookPlayer.getBookInfo();

            if ((bookPosition + 20000) >= bookInfo.getBookDuration()) {
                // if within 20 seconds of the end of the book then assume it has been completed
                returnValue = true;
            }
        }
        catch (Exception e) {
            Trap.display(1048, e);
        }

        return returnValue;
    }
    
	/**
	 * Returns true only when the book has a UUID and the stored OAuth state says authenticated. An
	 * exception gives false, so the library is opened instead of the summary.
	 */
	private boolean canSubmitRatings() {
		boolean returnValue = false;
		try {
			BookInfo bookInfo = mBookPlayer.getBookInfo();

			if (bookInfo.getBookUuid() != null)
				if (Preferences.isOAuthAuthenticated()) {
					returnValue = true;
				}
		} catch (Exception e) {
			Trap.display(1049, e);
		}
		return returnValue;
	}
}
