/*
 * Stores and edits the audio_files rows of each book through the shared sDb handle inherited from
 * Db, one row per audio file, ordered within a book by its sequence column. Callers insert rows,
 * update names, sizes and durations, swap neighbouring sequences to reorder, delete rows and close
 * the gap, and read per-book sums. The swap methods rely on the neighbour at sequence minus or
 * plus one existing, so sequences must stay contiguous, which decrementLaterAudioFileSequences
 * restores after a delete. Every method catches its own exceptions and reports them through
 * Trap.display with its own number, then returns -1, false or null.
 */
package com.peldara.player;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;

public class AudioFileDb extends Db {
    private static final String TAG = "AudioFileDb";

    public static final String TABLE_NAME = "audio_files";

    /**
     * Android cursor adapters expect a primary key column named _id, which is why this key is
     * named that way.
     */
    public static final String AUDIO_FILE_ID = "_id";
    public static final String BOOK_ID = "book_id";
    public static final String INTERNET_URL = "internet_url";
    /**
     * The Java name FILE_NAME maps to the column local_name; use the constant rather than the
     * literal when writing queries.
     */
    public static final String FILE_NAME = "local_name";
    public static final String FILE_SIZE = "file_size";
    public static final String SEQUENCE = "sequence";
    public static final String DURATION = "duration";

    public static final String INDEX_BOOK_ID_AND_SEQUENCE = "audio_file_idx_book_id_and_sequence";

    // *************************************************************************
    // Create a new audio file
    // *************************************************************************
    public static long createAudio(long book_id, String internet_url,
            String file_name, long file_size, long sequence, long duration) {
        // Starts at -1 so a caught exception also returns -1, the same value SQLiteDatabase.insert
        // returns when the insert fails.
        long id = -1;
        try {
            if (BuildOptions.isDebugBuild())
                Log.v(TAG, "createAudio");
            ContentValues initialValues = new ContentValues();
            initialValues.put(BOOK_ID, book_id);
            initialValues.put(INTERNET_URL, internet_url);
            initialValues.put(FILE_NAME, file_name);
            initialValues.put(FILE_SIZE, file_size);
            initialValues.put(SEQUENCE, sequence);
            initialValues.put(DURATION, duration);
            // Gets the new row id, which the update and delete methods below take as their id
            // argument.
            id = sDb.insert(TABLE_NAME, null, initialValues);
        } catch (Exception e) {
            Trap.display(296, e);
            id = -1;
        }
        return id;
    }

    // *************************************************************************
    // Update local file settings
    // *************************************************************************
    public static boolean updateLocalFileNameAndSize(long id,
            String file_name, long file_size) {
        boolean result = false;
        try {
            if (BuildOptions.isDebugBuild())
                Log.v(TAG, "updateLocalFileSettings");
            ContentValues args = new ContentValues();
            args.put(FILE_NAME, file_name);
            args.put(FILE_SIZE, file_size);
            // update returns the number of rows matched, so result is true only when a row with
            // this _id exists.
            if (sDb.update(TABLE_NAME, args, AUDIO_FILE_ID + "=" + id, null) > 0) {
                result = true;
            }
        } catch (Exception e) {
            Trap.display(297, e);
        }
        return result;
    }

    // *************************************************************************
    // Update local file duration
    // *************************************************************************
    public static boolean updateLocalFileDuration(long id, int duration) {
        boolean result = false;
        try {
            if (BuildOptions.isDebugBuild())
                Log.v(TAG, "updateLocalFileSettings");
            ContentValues args = new ContentValues();
            // The int duration is stored in the same column that getAudioFilesDuration sums.
            args.put(DURATION, duration);
            if (sDb.update(TABLE_NAME, args, AUDIO_FILE_ID + "=" + id, null) > 0) {
                result = true;
            }
        } catch (Exception e) {
            Trap.display(298, e);
        }
        return result;
    }

    // *************************************************************************
    // Get all of the audio files for a book
    // *************************************************************************
    public static Cursor getAudioFiles(long book_id) {
        Cursor mCursor = null;
        try {
            // Distinct query of one book's files, sorted by ascending sequence so the cursor
            // follows play order.
            mCursor = sDb.query(
                    true,
                    TABLE_NAME,
                    new String[] { AUDIO_FILE_ID, INTERNET_URL, FILE_NAME,
                            SEQUENCE, DURATION, FILE_SIZE },
                    BOOK_ID + "=" + book_id, null, null, null,
                    SEQUENCE + " ASC", null);
            if (mCursor != null) {
                // Places the cursor on its first row so callers can read at once; for a book with
                // no files this returns false and an empty cursor is still returned.
                mCursor.moveToFirst();
            }
        } catch (Exception e) {
            Trap.display(299, e);
            // Callers must check for null, and they own and close any cursor returned, because it
            // is not closed here.
            mCursor = null;
        }
        return mCursor;
    }

    // *************************************************************************
    // Update an audio file's sequence number
    // *************************************************************************
    public static boolean updateAudioFileSequence(long audiofile_id,
            long sequence) {
        boolean result = false;
        try {

            if (BuildOptions.isDebugBuild())
                Log.i(TAG, "updateAudioFileSequence");
            ContentValues args = new ContentValues();
            args.put(SEQUENCE, sequence);
            // Sets the sequence directly with no check for another row already holding that value
            // in the same book.
            if (sDb.update(TABLE_NAME, args, AUDIO_FILE_ID + "=" + audiofile_id,
                    null) > 0) {
                result = true;
            }
        } catch (Exception e) {
            Trap.display(301, e);
        }
        return result;
    }

    // *************************************************************************
    // Get an audio file
    // *************************************************************************
    public static Cursor getAudioFile(long audio_id) {
        Cursor mCursor = null;
        try {
            // Looks up by _id alone, so the result has at most one row, or none for an unknown id.
            mCursor = sDb.query(true, TABLE_NAME, new String[] { AUDIO_FILE_ID,
                    INTERNET_URL, FILE_NAME, SEQUENCE, DURATION, FILE_SIZE },
                    AUDIO_FILE_ID + "=" + audio_id, null, null, null, null, null);
            if (mCursor != null) {
                mCursor.moveToFirst();
            }
        } catch (Exception e) {
            Trap.display(302, e);
            mCursor = null;
        }
        return mCursor;
    }

    // *************************************************************************
    // Update an audio file sequence - move it towards the front of the book
    // *************************************************************************
    public static boolean updateFrontSequence(long book_id, long audio_id,
            int sequence) {
        boolean result = false;
        try {
            if (BuildOptions.isDebugBuild())
                Log.v(TAG, "updateFrontSequence");

            // get the audio that we are going to replace and get its id
            Cursor audioCursor = sDb.query(
                    TABLE_NAME,
                    new String[] { AUDIO_FILE_ID },
                    SEQUENCE + "=" + (sequence - 1) + " AND " + BOOK_ID + "="
                            + book_id, null, null, null, null);
            long id;
            try {
                // The result of moveToFirst is not checked: with no row at sequence minus one,
                // getLong throws, the catch returns false and no row has been changed yet.
                audioCursor.moveToFirst();
                id = audioCursor.getLong(0);
            } finally {
                // Closed in finally so the cursor is released even when getLong throws.
                audioCursor.close();
            }

            // update the sequence of the audio we are replacing to the present
            // audio's sequence
            ContentValues args = new ContentValues();
            args.put(SEQUENCE, sequence);
            // Continuing the example, the neighbour moves from 4 to 5; the row count of this
            // update is not used.
            sDb.update(TABLE_NAME, args, AUDIO_FILE_ID + "=" + id, null);

            // update the present audio's sequence to the one before
            args = new ContentValues();
            args.put(SEQUENCE, sequence - 1);
            // The moved file takes 4, and only this second update decides the return value.
            if (sDb.update(TABLE_NAME, args, AUDIO_FILE_ID + "=" + audio_id, null) > 0) {
                result = true;
            }
        } catch (Exception e) {
            Trap.display(303, e);
            result = false;
        }
        return result;
    }

    // *************************************************************************
    // Update an audio file sequence - move it towards the back of the book
    // *************************************************************************
    public static boolean updateBackSequence(long book_id, long audio_id,
            int sequence) {
        boolean result = false;
        try {
            if (BuildOptions.isDebugBuild())
                Log.v(TAG, "updateBackSequence");

            // get the audio that we are going to replace and get its id
            Cursor audioCursor = sDb.query(
                    TABLE_NAME,
                    new String[] { AUDIO_FILE_ID },
                    SEQUENCE + "=" + (sequence + 1) + " AND " + BOOK_ID + "="
                            + book_id, null, null, null, null);
            long id;
            try {
                audioCursor.moveToFirst();
                // With no row at sequence plus one, as for the last file, getLong throws and the
                // method returns false before any update.
                id = audioCursor.getLong(0);
            } finally {
                audioCursor.close();
            }

            // update the sequence of the audio we are replacing to the present
            // audio's sequence
            ContentValues args = new ContentValues();
            args.put(SEQUENCE, sequence);
            // Continuing the example, the neighbour moves from 6 back to 5.
            sDb.update(TABLE_NAME, args, AUDIO_FILE_ID + "=" + id, null);

            // update the present audio's sequence to the one after
            args = new ContentValues();
            args.put(SEQUENCE, sequence + 1);
            // The moved file takes 6, and only this update sets the result.
            if (sDb.update(TABLE_NAME, args, AUDIO_FILE_ID + "=" + audio_id, null) > 0) {
                result = true;
            }
        } catch (Exception e) {
            Trap.display(304, e);
            result = false;
        }
        return result;
    }

    // *************************************************************************
    // Rename an audio file
    // *************************************************************************
    public static boolean renameAudioFile(long audiofile_id, String newFileName) {
        boolean result = false;
        try {
            if (BuildOptions.isDebugBuild())
                Log.i(TAG, "renameAudioFile to " + newFileName);
            ContentValues args = new ContentValues();
            args.put(FILE_NAME, newFileName);
            // Changes only the stored name; any file on disk is not touched here.
            if (sDb.update(TABLE_NAME, args, AUDIO_FILE_ID + "=" + audiofile_id,
                    null) > 0) {
                result = true;
            }
        } catch (Exception e) {
            Trap.display(1020, e);
        }
        return result;
    }

    // *************************************************************************
    // Delete all audio files
    // *************************************************************************
    public static boolean deleteAudioFiles(long book_id) {
        boolean result = false;
        try {
            // Returns false both on failure and for a book that has no rows.
            if (sDb.delete(TABLE_NAME, BOOK_ID + "=" + book_id,
                    null) > 0) {
                result = true;
            }
        } catch (Exception e) {
            Trap.display(305, e);
        }
        return result;
    }

    // *************************************************************************
    // Delete an audio file
    // *************************************************************************
    public static boolean deleteAudioFile(long id) {
        boolean result = false;
        try {
            // Deletes one row by _id and leaves a gap in the book's sequences until
            // decrementLaterAudioFileSequences is called.
            if (sDb.delete(TABLE_NAME, AUDIO_FILE_ID + "=" + id, null) > 0) {
                result = true;
            }
        } catch (Exception e) {
            Trap.display(306, e);
        }
        return result;
    }

    // *************************************************************************
    // Decrement all sequences after a deleted row
    // *************************************************************************
    public static void decrementLaterAudioFileSequences(long book_id,
            int afterSequence) {
        try {
            // Shifts each later file of the book down by one: after deleting sequence 3 from files
            // 1 to 5, rows 4 and 5 become 3 and 4. Errors are only reported, since the method
            // returns nothing.
            sDb.execSQL("UPDATE " + TABLE_NAME + " SET " + SEQUENCE + "="
                    + SEQUENCE + "-1 WHERE " + SEQUENCE + " > " + afterSequence
                    + " AND " + BOOK_ID + "=" + book_id);
        } catch (Exception e) {
            Trap.display(307, e);
        }
    }

    // *************************************************************************
    // Sum up the total playing time for a book
    // *************************************************************************
    public static Cursor getAudioFilesDuration(long book_id) {
        Cursor mCursor = null;
        try {
            // SQL SUM yields one row even when there are no matching rows, with a null value in
            // that case, so a book without files gives a one-row cursor holding null. The column
            // name BOOK_ID matches book_id because SQLite identifiers ignore case.
            mCursor = sDb.rawQuery("select sum ( " + DURATION + " ) FROM "
                    + TABLE_NAME + " WHERE BOOK_ID=" + book_id, null);
            if (mCursor != null) {
                mCursor.moveToFirst();
            }
        } catch (Exception e) {
            Trap.display(308, e);
            mCursor = null;
        }
        return mCursor;
    }

    // *************************************************************************
    // Sum up the total size of all the audio files for a book
    // *************************************************************************
    public static Cursor getAudioFilesSize(long book_id) {
        Cursor mCursor = null;
        try {
            // Same single-row sum as getAudioFilesDuration, over the stored file sizes.
            mCursor = sDb.rawQuery("select sum ( " + FILE_SIZE + " ) FROM "
                    + TABLE_NAME + " WHERE BOOK_ID=" + book_id, null);
            if (mCursor != null) {
                mCursor.moveToFirst();
            }
        } catch (Exception e) {
            Trap.display(309, e);
            mCursor = null;
        }
        return mCursor;
    }
}
