package com.peldara.player;

import android.database.Cursor;
import android.text.format.Time;
import android.util.Log;

/**
 * Keeps the play history of the loaded book as rows read through one cursor, newest row first.
 * Undo and redo walk that cursor: the next row is older and the previous row is newer. Each row
 * holds one position and up to two actions, so a start and a stop that are close together share a
 * row.
 */
public class History
{
    // Log identification tag
    private static final String TAG = "History";
    
    /**
     * Supplies the book id, the resume adjustment and the resume range. It is cleared by release.
     */
    private BookPlayer mBookPlayer = null;

    /**
     * Null after unloadBook, and also when the query in getHistoryCursor fails.
     */
    private Cursor mHistoryCursor = null;
    /**
     * True from the first undo step until a redo runs off the newest row or a non-undo stop is
     * recorded. While it is true, the cursor row is the current undo point.
     */
    private boolean mUndoInProgress = false;
    /**
     * Row id of the newest saved row, or -1 when none is known. New events may be merged into this
     * row.
     */
    private long mLastSavedHistoryId = -1;
    /**
     * The next new row gets this value plus one, so a book with no history starts at sequence 1.
     */
    private long mLastSavedSequence = 0;
    /**
     * Position the row in mLastSavedHistoryId was created with. Merges do not change it, so merge
     * distances are always measured from this value.
     */
    private int mLastSavedPosition = 0;
    /**
     * Start of an undo play that is waiting to be written, and whether one is pending.
     */
    private int mLastUndoPosition = 0;
    private boolean mLastUndoPositionIsSet = false;
    
    /**
     * Thresholds are in milliseconds. An event within 10 s after or before the last saved row is
     * merged into it. For example, a last row at 60000 and a stop at 68000 give a delta of 8000,
     * so both share one row.
     */
    private static final int COMBINE_PREVIOUS_POSITIONS_THRESHOLD = 10000;
    private static final int COMBINE_LATER_POSITIONS_THRESHOLD = 10000;
    /**
     * An undo target closer than 5 s to the current play position is skipped.
     */
    private static final int UNDO_IS_TOO_CLOSE_TO_PLAY_THRESHOLD = 5000;
    /**
     * Undo play must move forward more than 20 s before its start and stop are recorded.
     */
    private static final int SAVE_UNDO_PLAY_THRESHOLD = 20000;
    /**
     * Stop rows resume 2 s earlier when backup on resume is on.
     */
    private static final int JUMP_BACK_PRIOR_TO_STOP_AMOUNT = 2000;
    
    /**
     * Action codes stored in the first_action and second_action columns. ACTION_NONE marks a row
     * with no second action.
     */
    public static final int ACTION_NONE = 0;
    public static final int ACTION_START = 1;
    public static final int ACTION_STOP = 2;
    /**
     * Returned by undo and redo instead of a position when no row is left.
     */
    public static final int NO_MORE_EVENTS = -1;
    
    //---- History constructor
    public History(BookPlayer bookPlayer)
    {
        try {
            if (BuildOptions.isDebugBuild()) {
                Log.v(TAG, "openDataBase");
            }
            
            // Must be set before getHistoryCursor, which reads the book id from it.
            mBookPlayer = bookPlayer;

            // Open the database
            Db.openDatabase(bookPlayer.getApplication());
            
            // Get a cursor for accessing the table
            mHistoryCursor = getHistoryCursor();
        }
        catch (Exception e) {
            Trap.display(216, e);
        }
    }
    
    //----  release
    //
    // Closes the loaded book history and the database.
    public void release() 
    {
        try {
            if (BuildOptions.isDebugBuild()) {
                Log.v(TAG, "closeDataBase");
            }
            
            // The cursor is closed before the database it reads from.
            unloadBook();
            Db.closeDatabase();
            mBookPlayer = null;
        }
        catch (Exception e) {
            Trap.display(217, e);
        }
    }


    //---- Load a Book
    //
    public void loadNewBook()
    {
        try {
            if (BuildOptions.isDebugBuild()) {
                Log.v(TAG, "loadNewBook");
            }
            
            // Close any open cursor
            if (mHistoryCursor != null) {
                mHistoryCursor.close();
            }
    
            // Get a new cursor for the new book
            mHistoryCursor = getHistoryCursor();
    
            // If we have history, update the last saved history data
            if (mHistoryCursor.getCount() > 0) {
                
                // Find and save the latest entry that was saved with the book
                mHistoryCursor.moveToFirst();
                // The first row is the newest one, so these values seed merging and sequence
                // numbering for new events.
                mLastSavedHistoryId = getHistoryId();
                mLastSavedSequence = getSequence();
                mLastSavedPosition = getPosition();
                
                // Refresh the cursor
                refreshHistoryCursor();
            }
            else {
                // With no history, the next row gets sequence 1 and nothing can be merged into.
                mLastSavedHistoryId = -1;
                mLastSavedSequence = 0;
                mLastSavedPosition = 0;
            }
    
            // When a book is loaded, reset undo in progress
            mUndoInProgress = false;
        }
        catch (Exception e) {
            Trap.display(218, e);
        }
    }
    
    //---- getHistoryCursor - Get a cursor for history playlist events
    //
    //---- getHistoryCursor returns a cursor that contains all bookmarks for
    //                      the currently loaded book.   
    public Cursor getHistoryCursor()
    {
        // Null is returned when the query throws.
        Cursor cursor = null;
        
        try {
            cursor = HistoryBookmarkDb.getHistory(mBookPlayer.getBookId());
        }
        catch (Exception e) {
            Trap.display(219, e);
        }
        
        return cursor;
    }

    
    //----  refreshHistoryCursor
    //
    // After history positions change, query the database again and
    // go back to the history position we were at.
    public void refreshHistoryCursor()
    {
        try {
            if (mHistoryCursor != null) {

                // Remember the sequence we were at
                long sequence = -1;
                // The sequence is remembered rather than the row index, because trimming and new
                // rows shift the indexes. A value of -1 means the cursor was on no row.
                if (mHistoryCursor.getCount() > 0) {
                    if (!mHistoryCursor.isBeforeFirst() && !mHistoryCursor.isAfterLast()) {
                        sequence = getSequence();
                    }
                }

                // Trim the history to the maximum size and requery the cursor
                removeExtraHistoryPositions();

                // After we refresh, go back to the row we were at
                mHistoryCursor.moveToFirst();
                // If the remembered row is gone, for example trimmed away, or the cursor was on no
                // row, the cursor ends on the newest row.
                if (sequence != -1) {

                    // If we get past the last row and still have not
                    // found the sequence, go back to the first row.
                    if (mHistoryCursor.getCount() > 0) {
                        // A linear scan from the newest row. The count check guarantees there is a
                        // row to read.
                        while (getSequence() != sequence) {
                            mHistoryCursor.moveToNext();
                            if (mHistoryCursor.isAfterLast()) {
                                mHistoryCursor.moveToFirst();
                                break;
                            }
                        }
                    }
                }

                if (BuildOptions.isDebugBuild() && 
                    (mHistoryCursor.getCount() > 0) &&
                    (sequence != getSequence())) {
                    Log.w(TAG, "Refreshing cursor changed sequence from " + sequence + " to sequence " + getSequence());
                }
            }
        }
        catch (Exception e) {
            Trap.display(220, e);
        }
    }
 
    
    //----  deleteAllBookmarks
    //
    // Make sure that each remaining bookmark, if there are any, is deleted.
    public void deleteAllBookmarks()
    {
        try {
            // The count is taken once, because deletes do not change the cursor until requery. The
            // loop therefore walks the rows as they were read.
            int recordCount = mHistoryCursor.getCount();
            mHistoryCursor.moveToLast();
    
            // Delete from the last record back, once per record counted
            while (recordCount > 0) {
                long historyId = getHistoryId();
                HistoryBookmarkDb.deleteHistoryPosition(historyId);
                recordCount = recordCount - 1;
                mHistoryCursor.moveToPrevious();   
            }
    
            // Now get rid of the cursor data and requery it
            mHistoryCursor.deactivate();
            // The requery shows the emptied table. Forgetting the last saved row below keeps the
            // next event from merging into a deleted row.
            mHistoryCursor.requery();
            mHistoryCursor.moveToFirst();
    
            // There are no bookmarks left for this cursor
            mLastSavedHistoryId = -1;
        }
        catch (Exception e) {
            Trap.display(221, e);
        }
    }

    //---- Unload a Book
    //
    // unloadBook closes the history cursor of the loaded book.
    public void unloadBook()
    {
        try {
            if (BuildOptions.isDebugBuild()) {
                Log.v(TAG, "unloadBook");
            }
            
            // Close the history resources
            if (mHistoryCursor != null) {
                // Set to null so a later release or load sees no open cursor.
                mHistoryCursor.close();
                mHistoryCursor = null;
            }
        }
        catch (Exception e) {
            Trap.display(222, e);
        }
    }

    //---- getNextUndoPosition
    //
    // Starting with the current history position cursor, set the cursor to the 
    // next (older) history position and return the position at that time.
    public int getNextUndoPosition()
    {
        // A returned position leaves the cursor on its row, and the next undo or redo continues
        // from there. Each position comes from getPositionAdjustedForStopJumpBack, which may set
        // the player's resume range, so the last call wins.
        int position = NO_MORE_EVENTS;
        
        try {
            if (mUndoInProgress) {
                // Past the oldest row the cursor stays after last, and a later redo steps back
                // onto the oldest row.
                mHistoryCursor.moveToNext();
                if (mHistoryCursor.isAfterLast()) {
                    // We have reached the end of history moving backwards
                    if (BuildOptions.isDebugBuild()) {
                        Log.d(TAG, "getNextUndoPosition - no more history positions");
                    }
                    position = NO_MORE_EVENTS;
                }
                else {
                    // Return the next position in history
                    if (BuildOptions.isDebugBuild()) {
                        Log.d(TAG, "getNextUndoPosition - returning " + getHistoryPositionDescription());
                    }
                    position = getPositionAdjustedForStopJumpBack();
                }
            }
            else {
                // This undo does not continue an existing undo, so start with
                // the newest history position.  If it is too close to the 
                // current play position, go to the one prior position.
                mHistoryCursor.moveToFirst();
                // On an empty cursor, moveToFirst leaves it after last, so this is the
                // empty-history check.
                if (mHistoryCursor.isAfterLast()) {
                    if (BuildOptions.isDebugBuild()) {
                        Log.d(TAG, "getNextUndoPosition - history is empty");
                    }
                    position = NO_MORE_EVENTS;
                }
                else {
                    position = getPositionAdjustedForStopJumpBack();
                    // Example: a newest row at 40000 and playback at 43000 differ by 3000, which
                    // is under 5000, so the older row is used instead.
                    if (positionIsTooCloseToCurrentPlayPosition(position)) {
                        if (BuildOptions.isDebugBuild()) {
                            Log.d(TAG, "getNextUndoPosition - history sequence " + getSequence() +
                                " position " + position + 
                                " is too close to current play position " +
                                BookPlayer.getBookPlayer().getCurrentBookPosition());
                        }
                        mHistoryCursor.moveToNext();
                        if (mHistoryCursor.isAfterLast()) {
                            if (BuildOptions.isDebugBuild()) {
                                Log.d(TAG, "getNextUndoPosition - no other history positions");
                            }
                            position = NO_MORE_EVENTS;
                        }
                        else {
                            // Return the next position in history
                            if (BuildOptions.isDebugBuild()) {
                                Log.d(TAG, "getNextUndoPosition - returning " + getHistoryPositionDescription());
                            }
                            // Undo starts only when a position is actually returned.
                            mUndoInProgress = true;
                            position = getPositionAdjustedForStopJumpBack();
                        }
                    }
                    else {
                        if (BuildOptions.isDebugBuild()) {
                            Log.d(TAG, "getNextUndoPosition - returning first undo " + getHistoryPositionDescription());
                        }
                        mUndoInProgress = true;
                    }
                }
            }
        }
        catch (Exception e) {
            Trap.display(223, e);
            // Any failure ends this step as if history were exhausted.
            position = NO_MORE_EVENTS;
        }
        
        return (position);
    }
    
    
    //---- getNextRedoPosition
    //
    // Starting with the history position cursor at the current state, move the 
    // cursor to the previous (newer) event and return the position.
    public int getNextRedoPosition()
    {
        int position = NO_MORE_EVENTS;
        
        try {
            if (mUndoInProgress) {
                // Move to the newer history position
                mHistoryCursor.moveToPrevious();
                if (mHistoryCursor.isBeforeFirst()) {
                    // Nothing is left to redo, so the undo is over
                    if (BuildOptions.isDebugBuild()) {
                        Log.w(TAG, "getNextRedoPosition found nothing to redo");
                    }
                    position = NO_MORE_EVENTS;
                    // Stepping off the newest row ends the undo, so the next undo starts again
                    // from the newest row.
                    mUndoInProgress = false;
                }
                else {
                    // Return the next position in history
                    if (BuildOptions.isDebugBuild()) {
                        Log.d(TAG, "getNextRedoPosition - returning " + getHistoryPositionDescription());
                    }
                    position = getPositionAdjustedForStopJumpBack();
                }
            }
            else {
                // Redo without an undo leaves the cursor untouched and returns NO_MORE_EVENTS.
                if (BuildOptions.isDebugBuild()) {
                    Log.w(TAG, "getNextRedoPosition called when no undo is in progress");
                }
            }
        }
        catch (Exception e) {
            Trap.display(224, e);
        }
                
        return (position);
    }
    
    
    //---- redoIsEnabled
    //
    // Return true if there is a redo position
    // Redo is enabled when undo is in progress and we are not on the
    // first (newest) history position.
    public boolean redoIsEnabled()
    {
        boolean enabled = false;
        
        try {
            if (mUndoInProgress == true) {
                // On the newest row there is nothing newer to redo to.
                if (!mHistoryCursor.isFirst()) {
                    enabled = true;
                }
            }
        }
        catch (Exception e) {
            Trap.display(225, e);
        }
                
        return(enabled);
    }
    
    
    //---- areThereMoreUndoEvents
    //
    // Return true if there are more (older) undo positions after the
    // current history position.
    public boolean areThereMoreUndoEvents()
    {
        boolean enabled = false;
        
        try {
            // False for an empty history, on the oldest row, and after undo has run past the
            // oldest row.
            if (!mHistoryCursor.isLast()) {
                if (!mHistoryCursor.isAfterLast()) {
                    enabled = true;
                }
            }
        }
        catch (Exception e) {
            Trap.display(226, e);
        }
                
        return(enabled);
    }
    
    
    //---- recordStartPosition for the BookPlayer start action --------//    
    //---- does NOT save the history when an undo operation is in progress unless the play time passes
    //---- a minimum time threshold.  Instead, we save the position as the start of 
    //---- a potential redo action and wait and see if play reaches the minimum
    //---- threshold before we stop again.
    public void recordStartPosition(int position, boolean isUndoOperation)
    {   
        try {
            position = mBookPlayer.adjustForResumeRange(position);
            
            if (isUndoOperation) {
                // An undo start is held back rather than written. recordStopPosition writes it
                // only if play then goes far enough.
                mUndoInProgress = true;
                mLastUndoPosition = position;
                mLastUndoPositionIsSet = true;
                if (BuildOptions.isDebugBuild()) {
                    Log.v(TAG, "Save undo start at " + position + " to log later if it plays more than " +
                          SAVE_UNDO_PLAY_THRESHOLD / 1000 + " seconds");
                }
            }
            else {
                // This is not an undo, so record it as a normal play
                addEventToHistory(ACTION_START, position);
            }
        }
        catch (Exception e) {
            Trap.display(227, e);
        }
    }
    

    //---- recordStopPosition for the BookPlayer stop action --------//        
    public void recordStopPosition(int position, boolean isUndoOperation)
    {
        try {
            position = mBookPlayer.adjustForResumeRange(position);
            Trace.log6(TAG, "recordStopPosition " + position + ", is undo " + isUndoOperation +  ", undo in progress " + mUndoInProgress);

            // Outside an undo, stops are always recorded, possibly merged into the last row.
            if (mUndoInProgress) {
                if (isUndoOperation) {
                    // mLastUndoPositionIsSet is set true when recording 
                    // an undo start.
                    if (mLastUndoPositionIsSet) {
                        // The pending start is used once, whatever the outcome.
                        mLastUndoPositionIsSet = false;
                        
                        // Example: an undo start at 100000 and a stop at 115000 played 15000 ms,
                        // so neither is recorded. A stop at 130000 records both.
                        if (!shouldSaveUndoPlay(position)) {
                            // Play was less than the threshold, so don't 
                            // record it
                            if (BuildOptions.isDebugBuild()) {
                                Log.v(TAG, "Ignoring stop at " + position + " because undo play time is less than " +
                                      SAVE_UNDO_PLAY_THRESHOLD / 1000 + " seconds");
                            }
                            // Returning here skips recording the stop as well as the start.
                            return;
                        }
                        else {
                            if (BuildOptions.isDebugBuild()) {
                                Log.v(TAG, "Adding saved start at " + mLastUndoPosition + " because undo play time was more than " +
                                      SAVE_UNDO_PLAY_THRESHOLD / 1000 + " seconds");
                            }
                            // Written before the stop. The stop is more than 20 s past this start,
                            // so it can never merge into the same row.
                            addEventToHistory(ACTION_START, mLastUndoPosition);
                        }
                        
                    }
                }
                else {
                    // A non-undo stop ends the undo, so save any pending
                    // undo start.
                    mUndoInProgress = false;
                    // A normal stop ends the undo, and the pending start is kept however far play
                    // went.
                    if (mLastUndoPositionIsSet) {
                        if (BuildOptions.isDebugBuild()) {
                            Log.v(TAG, "Adding saved start at " + mLastUndoPosition + " because of non-undo play transition");
                        }
                        addEventToHistory(ACTION_START, mLastUndoPosition);
                        mLastUndoPositionIsSet = false;
                    }
                }
            }
            
            // Record the stop
            addEventToHistory(ACTION_STOP, position);
        }
        catch (Exception e) {
            Trap.display(228, e);
        }
    }
    
    
    //---- hasHistoryEvents - return true if any events are recorded for the book
    public boolean hasHistoryEvents()
    {
        boolean result = false;
        
        try {
            // If the cursor has any events recorded, then we have history
            if (mHistoryCursor.getCount() > 0) {
                result = true;
            }
        }
        catch (Exception e) {
            Trap.display(229, e);
        }
        
        return result;
    }

    
    //---- getHistoryId
    //
    // Returns the database id of the history position.
    public long getHistoryId(Cursor cursor)
    {
        // Each cursor getter reads one column of the row the cursor is on. It returns a default (0
        // here) if the read fails.
        long historyId = 0;
        
        try {
            historyId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
        }
        catch (Exception e) {
            Trap.display(230, e);
        }
        
        return historyId;
    }
    
    
    //---- getSequence
    //
    // Returns the event sequence number.
    public long getSequence(Cursor cursor)
    {
        long sequence = 0;
        
        try {
            sequence = cursor.getLong(cursor.getColumnIndexOrThrow("sequence"));
        }
        catch (Exception e) {
            Trap.display(231, e);
        }
        
        return sequence;
    }

    
    //----  getPosition
    //
    // Returns the bookmark position in the file being played,
    // measured in milliseconds.
    public int getPosition(Cursor cursor)
    {
        // Positions are in milliseconds.
        int position = 0;

        try {
            position = (int)cursor.getInt(cursor.getColumnIndexOrThrow("position"));
        }
        catch (Exception e) {
            Trap.display(232, e);
        }
        
        return position;
    }
    
    
    //----  getFirstAction
    //
    // Returns the first action, either start or stop.
    public int getFirstAction(Cursor cursor)
    {
        // A failed read reports ACTION_START.
        int action= ACTION_START;

        try {
            action = (int)cursor.getInt(cursor.getColumnIndexOrThrow("first_action"));
        }
        catch (Exception e) {
            Trap.display(233, e);
        }

        return action;
    }

    
    //----  getSecondAction
    //
    // Returns the second action, either start or stop.
    public int getSecondAction(Cursor cursor)
    {
        int action= ACTION_START;

        try {
            action = (int)cursor.getInt(cursor.getColumnIndexOrThrow("second_action"));
        }
        catch (Exception e) {
            Trap.display(234, e);
        }

        return action;
    }

    
    //----  getPositionAdjustedForStopJumpBack
    //
    // Returns the bookmark position in the file being played.  
    // If the user has chosen to auto-backup 2 seconds after a pause,
    // and neither action for the position is start, then return a
    // position 2 seconds earlier.
    public int getPositionAdjustedForStopJumpBack(Cursor cursor)
    {
        // Besides returning a position, this sets the player's resume range for stop rows, so
        // calling it is not a pure read. With the preference off, the stored position is returned
        // unchanged.
        int position = 0;

        try {
            // Get the position retrieved from the database
            position = getPosition(cursor);
            
            // If the user has chosen to automatically back up 2 seconds,
            // back up only when no start happened at this position.
            if (Preferences.backupOnPlayResume()) {
                // A row counts as a stop only when neither action is START. ACTION_NONE in the
                // second column counts as not START.
                if ((getFirstAction(cursor) != ACTION_START) &&
                    (getSecondAction(cursor) != ACTION_START)) {
                    // Example: a stop at 65000 resumes at 63000 with a range of 63000 to 65000. A
                    // stop at 1500, or exactly 2000, resumes at 0 with a range up to the stored
                    // position.
                    if (position > JUMP_BACK_PRIOR_TO_STOP_AMOUNT) {
                        int jumpBackPosition = position - JUMP_BACK_PRIOR_TO_STOP_AMOUNT;
                        if (BuildOptions.isDebugBuild()) {
                            Log.v(TAG, "Backing up 2 seconds changes resume at " + position + " to " + jumpBackPosition);
                        }
                        position = jumpBackPosition;
                        // Set the resume range from the backed up position
                        // to the stored position.
                        mBookPlayer.setResumePositionRange(position, position + JUMP_BACK_PRIOR_TO_STOP_AMOUNT);
                    }
                    else {
                        // Less than 2 seconds from the start
                        Log.v(TAG, "Backing up 2 seconds changes resume at " + position + " to start");
                        // Set the resume range from the start to the
                        // stored position.
                        mBookPlayer.setResumePositionRange(0, position);
                        position = 0;
                    }
                }
            }
        }
        catch (Exception e) {
            Trap.display(235, e);
            // A failure resumes at position 0.
            position = 0;
        }

        return position;
    }
    

    //---- getFirstDateTime - get first DateTime from a cursor positioned at a history item
    public Time getFirstDateTime(Cursor cursor)
    {
        Time firstDateTime = null;
        
        try {
            // A null column still yields a Time, left unparsed. Null is returned only when the
            // read or the RFC 3339 parse fails.
            String stringDate = cursor.getString(cursor.getColumnIndexOrThrow("first_datetime"));
            firstDateTime = new Time();
            if (stringDate != null) {
                firstDateTime.parse3339(stringDate);
            }
        }
        catch (Exception e) {
            Trap.display(236, e);
            firstDateTime = null;
        }
        
        return firstDateTime;
    }
    
    
    //---- getSecondDateTime - get second DateTime from a cursor positioned at a history item
    public Time getSecondDateTime(Cursor cursor)
    {
        Time secondDateTime = null;
        
        try {
            String stringDate = cursor.getString(cursor.getColumnIndexOrThrow("second_datetime"));
            secondDateTime = new Time();
            if (stringDate != null) {
                secondDateTime.parse3339(stringDate);
            }
        }
        catch (Exception e) {
            Trap.display(237, e);
            secondDateTime = null;
        }
        
        return secondDateTime;
    }

    
    //----  getHistoryId -- wrappers for active cursor
    //
    // Returns the database id of the current history position.
    private long getHistoryId()
    {
        // These private wrappers apply the cursor getters to the current row of the history
        // cursor.
        long historyId = -1; 
        
        try {
            historyId = getHistoryId(mHistoryCursor);
        }
        catch (Exception e) {
            Trap.display(814, e);
        }
        
        return historyId;
    }
    
    
    //----  getSequence
    //
    // Returns the sequence of the current history position.   
    private long getSequence()
    {
        long sequence = 0;
        
        try {
            // With no book loaded, this reports through Trap and returns 0.
            if (mHistoryCursor == null) {
                Trap.display(846, "getSequence called with no history loaded");
            }
            else {
                sequence = getSequence(mHistoryCursor);
            }
        }
        catch (Exception e) {
            Trap.display(815, e);
        }
        
        return sequence;
    }

    
    //----  getPosition
    //
    // Returns the bookmark position in the file being played.   
    private int getPosition()
    {
        int position = 0; 
        
        try {
            position = getPosition(mHistoryCursor);
        }
        catch (Exception e) {
            Trap.display(816, e);
        }
        
        return position;
    }

    
    //----  getFirstAction
    //
    // Returns the first action of the current history position.   
    private int getFirstAction()
    {
        int action = ACTION_NONE; 
        
        try {
            action = getFirstAction(mHistoryCursor);
        }
        catch (Exception e) {
            Trap.display(817, e);
        }
        
        return action;
    }

    
    //----  getSecondAction
    //
    // Returns the second action of the current history position.   
    private int getSecondAction()
    {
        int action = ACTION_NONE; 
        
        try {
            action = getSecondAction(mHistoryCursor);
        }
        catch (Exception e) {
            Trap.display(818, e);
        }
        
        return action;
    }

    
   //----  getPositionAdjustedForStopJumpBack
   //
   // Returns the bookmark position in the file being played.   
   private int getPositionAdjustedForStopJumpBack()
   {
       int position = 0;
       
       try {
           position = getPositionAdjustedForStopJumpBack(mHistoryCursor);
       }
       catch (Exception e) {
           Trap.display(819, e);
       }
       
       return position;
   }
   
   
    //---- getHistoryPositionDescription
    //
    // Return a string display of the history position data used for
    // log reporting.
    private String getHistoryPositionDescription()
    {
        // Used only for debug logs. It does not move the cursor.
        String description = "";
        
        try {
            description = 
                "sequence " + getSequence() + ", " +
                "position " + getPosition() + ", " +
                "first action " + getActionName(getFirstAction()) + ", " +
                "second action " + getActionName(getSecondAction());
        }
        catch (Exception e) {
            Trap.display(238, e);
        }
        
        return description;
    }

    
    //---- shouldSaveUndoPlay for the new stop action position
    //
    // Returns true if the play time is long enough since the undo start
    // to be logged as an undo event.  Brief plays don't count as undo.
    private boolean shouldSaveUndoPlay(int position)
    {
        boolean result = false;
        
        try {
            // Only forward play counts. A stop before the undo start is never saved.
            if ((position > mLastUndoPosition) &&
                ((position - mLastUndoPosition) > SAVE_UNDO_PLAY_THRESHOLD)) {
                result = true;
            }
        }
        catch (Exception e) {
            Trap.display(239, e);
        }
        
        return (result);
    }

    
    //---- combinedWithLastHistoryPosition
    //
    // Returns true if the new action was saved as the second action of the
    // last history position because the positions are close together.
    private boolean combinedWithLastHistoryPosition(int action, int position)
    {
        boolean result = false;
    
        try {    
            
            // If we have previously saved at least one history position
            if (mLastSavedHistoryId != -1) {
                
                // If the prior position is within the threshold, add the
                // action to it.
                if (mLastSavedPosition <= position) {
                    int delta = position - mLastSavedPosition;
                    // Strictly less than, so a stop exactly 10000 after the row starts a new row.
                    if (delta < COMBINE_PREVIOUS_POSITIONS_THRESHOLD) {
                        if (BuildOptions.isDebugBuild()) {
                           Log.v(TAG, "Can combine with position " + 
                                 mLastSavedPosition + " because is only " + 
                                 delta + " after last");
                           Log.v(TAG, "Added to sequence " + mLastSavedSequence + 
                                 " second action " + getActionName(action) + 
                                 " at " + position);
                        }
                        // Merging writes only the second action. mLastSavedPosition and the
                        // sequence stay the same.
                        HistoryBookmarkDb.updateHistoryPosition(mLastSavedHistoryId, action);
                        result = true;
                    }
                }
                else {
                    int delta = mLastSavedPosition - position;
                    // Example: a last row at 60000 and a start at 52000 merge.
                    if (delta < COMBINE_LATER_POSITIONS_THRESHOLD) {
                        if (BuildOptions.isDebugBuild()) {
                            Log.v(TAG, "Can combine with position " + 
                                  mLastSavedPosition + " because is only " + 
                                  delta + " before last");
                            Log.v(TAG, "Added to sequence " + mLastSavedSequence + 
                                  " second action " + getActionName(action) + 
                                  " at " + position);
                         }
                        HistoryBookmarkDb.updateHistoryPosition(mLastSavedHistoryId, action);
                        result = true;
                    }
                }
            }
        }
        catch (Exception e) {
            Trap.display(240, e);
        }
        
        return result;
    }


    //----  getActionName
    //
    // Returns the description of the action.
    private static String getActionName(int action)
    {
        // Anything but START or STOP, including ACTION_NONE, is named UNKNOWN.
        String actionName = "UNKNOWN";
        
        switch (action) {
            case (ACTION_START):
                actionName = "START";
                break;
            case (ACTION_STOP):
                actionName = "STOP";
                break;
        }
        
        return actionName;
    }   
    

    //---- removeExtraHistoryPositions
    //
    // Given a cursor is in use, remove positions that exceed the stored
    // preference for the maximum number of stored bookmarks.
    private void removeExtraHistoryPositions()
    {
        try {   
            // Get the number of records
            int recordCount = mHistoryCursor.getCount();
    
            // Repeats until the fresh count is within the maximum, which is read again on each
            // pass.
            do {
                // Loop for each record that needs to be deleted
                mHistoryCursor.moveToLast();
                // The oldest rows are at the end of the cursor. Example: 25 rows with a maximum of
                // 20 delete the five oldest.
                for ( ; recordCount > Preferences.getMaximumPlayHistoryBookmarks(); recordCount--) {
    
                    // Delete the last bookmark (the oldest)
                    long historyId = getHistoryId();
                    // Moving before deleting is harmless, because cursor data stays unchanged
                    // until requery.
                    mHistoryCursor.moveToPrevious();
                    HistoryBookmarkDb.deleteHistoryPosition(historyId);
                }
                
                // Refresh the cursor because the bookmarks have changed
                mHistoryCursor.deactivate();
                // The requery runs even when nothing was deleted. refreshHistoryCursor relies on
                // it to see new and merged rows.
                mHistoryCursor.requery();
                recordCount = mHistoryCursor.getCount();
            } while (recordCount > Preferences.getMaximumPlayHistoryBookmarks());
        }
        catch (Exception e) {
            Trap.display(241, e);
        }
    }
      

    //----  addEventToHistory
    //
    // Saves the playing event in the play history list, either combined
    // with the last saved history position or as a new position.
    private void addEventToHistory(int action, int position)
    {
        try {
            // Both paths refresh, so the cursor shows the change and returns to the row it was on.
            if (combinedWithLastHistoryPosition(action, position)) {
                refreshHistoryCursor();
                Trace.log6(TAG, "addEventToHistory combined action " + action +
                        " and position " + position);
            }
            else {
                // This is a new history position, so increase the sequence
                mLastSavedSequence ++;
                if (BuildOptions.isDebugBuild()) {
                    Log.v(TAG, "addEventToHistory seqeuence " + mLastSavedSequence +
                            " " + getActionName(action) + " at " + position);
                }
                // The new row becomes the merge target for the next event.
                mLastSavedHistoryId = HistoryBookmarkDb.createHistoryPosition(
                        mBookPlayer.getBookId(), mLastSavedSequence, position, action);
                mLastSavedPosition = position;
                Trace.log6(TAG, "addEventToHistory saved action " + action +
                        " and position " + position);

                // Refresh the cursor because we have a new bookmark
                refreshHistoryCursor();
            }
        }
        catch (Exception e) {
            Trap.display(242, e);
        }
    }
    
    
    //---- positionIsTooCloseToCurrentPlayPosition
    //
    // Returns true if position is less than the threshold away from
    // the current play position.
    private boolean positionIsTooCloseToCurrentPlayPosition(int position)
    {
        boolean result = false;
        
        try {
            // Uses the player singleton, not mBookPlayer.
            int currentPlayPos = BookPlayer.getBookPlayer().getCurrentBookPosition();
            int delta;
            
            if (position < currentPlayPos) {
                delta = currentPlayPos - position;
            }
            else {
                delta = position - currentPlayPos;
            }
            // The distance counts either way. Exactly 5000 is not too close, and a failure reports
            // not too close.
            if (delta < UNDO_IS_TOO_CLOSE_TO_PLAY_THRESHOLD) {
                result = true;
            }
        }
        catch (Exception e) {
            Trap.display(243, e);
        }
        
        return(result);
    }
}
