/*
 * Builds and migrates the SQLite schema for the player's library: books, audio files, chapters,
 * series, position history, bookmarks and a facebook table. SQLiteOpenHelper calls onCreate on a
 * database with no schema and onUpgrade when the stored version is below DATABASE_VERSION.
 * onCreate creates each table and then its indexes. onUpgrade runs every version step between the
 * old and new versions in ascending order. Each step catches its own exceptions and passes them to
 * Trap.display with a numeric code, so a failure ends only the step it occurs in. onCreate builds
 * the latest schema directly, so its CREATE statements must match the result of running every
 * upgrade step in turn.
 */
package com.peldara.player;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * Shares the create and index methods between first-time creation and the upgrade steps, so a
 * table or index defined once is used by both paths.
 */
class DatabaseHelper extends SQLiteOpenHelper {
    private static final String TAG = "DatabaseHelper";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade with the stored version as oldVersion, so
     * it must equal the highest step handled in onUpgrade.
     */
    private static final int DATABASE_VERSION = 14;
    public static final String DATABASE_NAME = "peldara.db";

    public DatabaseHelper(Context context) {
        // A null cursor factory makes SQLite use its default cursors.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Each table is created before its indexes because CREATE INDEX fails on a table that does not
     * exist yet. dropTablesAndRecreateDatabase also calls this after dropping every table.
     */
    public void onCreate(SQLiteDatabase db) {
        try {
            createBookTable(db);
            createBookTableIndexes(db);
            createAudioFileTable(db);
            createAudioFileTableIndexes(db);
            createChapterTable(db);
            createChapterTableIndexes(db);
            createSeriesTable(db);
            createSeriesTableIndexes(db);
            createHistoryTable(db);
            createHistoryTableIndexes(db);
            // Passing false means a failure to create the table is reported through Trap rather
            // than swallowed.
            createBookmarkTable(db, false);
            createBookmarkTableIndexes(db);
            // The facebook table is the only one here with no index method.
            createFacebookTable(db);
        } catch (Exception ex) {
            Trap.display(247, ex);
        }
    }

    /**
     * A step runs only when its version lies above oldVersion and at or below newVersion. For
     * example, going from 9 to 14 runs steps 10, 11, 12, 13 and 14, while step 9 is skipped
     * because 9 < 9 is false. There is no step for version 2.
     */
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        try {
            if (oldVersion < 1 && newVersion >= 1) // Version 1: Initial version
                dropTablesAndRecreateDatabase(db);
            if (oldVersion < 3 && newVersion >= 3) // Version 3: Added author and parent series to series
                upgradeToVersion3(db);
            if (oldVersion < 4 && newVersion >= 4) // Version 4: Added History
                upgradeToVersion4(db);
            if (oldVersion < 5 && newVersion >= 5) // Version 5: Added Size for Books
                upgradeToVersion5(db);
            if (oldVersion < 6 && newVersion >= 6) // Version 6: Added Bookmarks
                upgradeToVersion6(db);
            if (oldVersion < 7 && newVersion >= 7) // Version 7: Added Full Book Name for books
                upgradeToVersion7(db);	
            // oldVersion is passed so the step can tell whether the bookmarks table should already
            // exist.
            if (oldVersion < 8 && newVersion >= 8) // Version 8: Recreate the bookmarks table if it is missing
                upgradeToVersion8(db, oldVersion);
            // Passing false means a failed ALTER here is reported.
            if (oldVersion < 9 && newVersion >= 9) // Version 9: Added UUID columns
                upgradeToVersion9(db, false);
            // Runs step 9 again with errors suppressed. On a database where the uuid column
            // already exists, the first ALTER fails with a duplicate column error that is silently
            // dropped.
            if (oldVersion < 10 && newVersion >= 10) // Version 10: Retry adding the UUID columns
                upgradeToVersion10(db);
            if (oldVersion < 11 && newVersion >= 11) // Version 11: Added rating modification times and book reviews
                upgradeToVersion11(db);
            if (oldVersion < 12 && newVersion >= 12) // Version 12: Added facebook support
                upgradeToVersion12(db);
            if (oldVersion < 13 && newVersion >= 13) // Version 13: Added book_added_datetime to books
                upgradeToVersion13(db);
            if (oldVersion < 14 && newVersion >= 14) // Version 14: Added indexes
                upgradeToVersion14(db);
        } catch (Exception ex) {
            Trap.display(248, ex);
        }
    }

    /**
     * IF EXISTS turns each drop into a no-op when the table is missing. Every stored row is lost,
     * and onCreate then rebuilds the latest schema with all indexes.
     */
    private void dropTablesAndRecreateDatabase(SQLiteDatabase db) {
        try {
            if (BuildOptions.isDebugBuild()) Log.w(TAG, "All previous database information has been erased");
            db.execSQL("DROP TABLE IF EXISTS books;");
            db.execSQL("DROP TABLE IF EXISTS audio_files;");
            db.execSQL("DROP TABLE IF EXISTS chapters;");
            db.execSQL("DROP TABLE IF EXISTS series;");
            db.execSQL("DROP TABLE IF EXISTS position_history;");
            db.execSQL("DROP TABLE IF EXISTS bookmarks;");
            db.execSQL("DROP TABLE IF EXISTS facebook;");
            onCreate(db);
        } catch (Exception ex) {
            Trap.display(249, ex);
        }
    }

    /**
     * The three statements share one try, so if the first ALTER fails the remaining two are
     * skipped. Dropping position_history here leaves it absent until step 4 creates it again with
     * the current columns.
     */
    private void upgradeToVersion3(SQLiteDatabase db) {
        try {
            if (BuildOptions.isDebugBuild()) Log.i(TAG, "Upgrading the database to version 3");

            // SQLite fills an added column with NULL for existing rows, since no default is given.
            String sql = "ALTER TABLE series ADD author_name text;";
            if (BuildOptions.isDebugBuild()) Log.i(TAG, sql);
            db.execSQL(sql);
            sql = "ALTER TABLE series ADD parent_series_id INTEGER;";
            if (BuildOptions.isDebugBuild()) Log.i(TAG, sql);
            db.execSQL(sql);
            sql = "DROP TABLE IF EXISTS position_history;";
            if (BuildOptions.isDebugBuild()) Log.i(TAG, sql);
            db.execSQL(sql);
        } catch (Exception ex) {
            Trap.display(250, ex);
        }
    }

    /**
     * Only the table is created here; its index is added by step 14.
     */
    private void upgradeToVersion4(SQLiteDatabase db) {
        try {
            if (BuildOptions.isDebugBuild()) Log.i(TAG, "Upgrading the database to version 4");
            createHistoryTable(db);
        } catch (Exception ex) {
            Trap.display(251, ex);
        }
    }

    private void upgradeToVersion5(SQLiteDatabase db) {
        try {
            if (BuildOptions.isDebugBuild()) Log.i(TAG, "Upgrading the database to version 5");
            // The declared type "long" contains none of SQLite's affinity keywords, so the column
            // gets NUMERIC affinity.
            String sql = "ALTER TABLE books ADD size long;";
            if (BuildOptions.isDebugBuild()) Log.i(TAG, sql);
            db.execSQL(sql);
        } catch (Exception ex) {
            Trap.display(252, ex);
        }
    }

    private void upgradeToVersion6(SQLiteDatabase db) {
        try {
            if (BuildOptions.isDebugBuild()) Log.i(TAG, "Upgrading the database to version 6");
            // False means a failure is reported. A database passing through this step gets the
            // table here, which is why step 8 skips creation for versions below 6.
            createBookmarkTable(db, false);
        } catch (Exception ex) {
            Trap.display(253, ex);
        }
    }

    private void upgradeToVersion7(SQLiteDatabase db) {
        try {
			if (BuildOptions.isDebugBuild()) Log.i(TAG, "Upgrading the database to version 7");
            String sql = "ALTER TABLE books ADD full_book_name text;";
            if (BuildOptions.isDebugBuild()) Log.i(TAG, sql);
            db.execSQL(sql);
        } catch (Exception ex) {
            Trap.display(687, ex);
        }
    }
	
    /**
     * The table is created only for databases that were already at version 6 or later. For
     * example, going from 7 to 14 tries the CREATE again and, with alterTable true, silently
     * ignores the error if the table exists. Going from 5 to 14 instead relies on step 6 in the
     * same run.
     */
    private void upgradeToVersion8(SQLiteDatabase db, int oldVersion) {
        try {
			if (BuildOptions.isDebugBuild()) Log.i(TAG, "Upgrading the database to version 8");
			if (oldVersion >= 6)
				createBookmarkTable(db, true);
        } catch (Exception ex) {
            Trap.display(741, ex);
        }
    }
	
    /**
     * Both ALTERs share one try, so a failure on the uuid column also skips last_modified_time.
     * ignoreExceptions only decides whether that failure is reported.
     */
    private void upgradeToVersion9(SQLiteDatabase db, boolean ignoreExceptions) {
        try {
			if (BuildOptions.isDebugBuild()) Log.i(TAG, "Upgrading the database to version 9");
			String sql = "ALTER TABLE books ADD uuid text;";
            if (BuildOptions.isDebugBuild()) Log.i(TAG, sql);
            db.execSQL(sql);
			sql = "ALTER TABLE books ADD last_modified_time text;";
            if (BuildOptions.isDebugBuild()) Log.i(TAG, sql);
            db.execSQL(sql);
        } catch (Exception ex) {
			// With ignoreExceptions true, as in step 10, the error vanishes with no log entry.
			if (!ignoreExceptions) Trap.display(945, ex);
        }
    }
	
    private void upgradeToVersion10(SQLiteDatabase db) {
        try {
			if (BuildOptions.isDebugBuild()) Log.i(TAG, "Upgrading the database to version 10");
			upgradeToVersion9(db, true);
        } catch (Exception ex) {
            Trap.display(946, ex);
        }
    }
	
    /**
     * Five columns are added in order, and a failure on any one skips the rest of this step.
     */
    private void upgradeToVersion11(SQLiteDatabase db) {
        try {
			if (BuildOptions.isDebugBuild()) Log.i(TAG, "Upgrading the database to version 11");
			String sql = "ALTER TABLE books ADD book_rating_modified_time text;";
            if (BuildOptions.isDebugBuild()) Log.i(TAG, sql);
            db.execSQL(sql);
			sql = "ALTER TABLE books ADD author_rating_modified_time text;";
            if (BuildOptions.isDebugBuild()) Log.i(TAG, sql);
            db.execSQL(sql);
			sql = "ALTER TABLE books ADD narrator_rating_modified_time text;";
            if (BuildOptions.isDebugBuild()) Log.i(TAG, sql);
            db.execSQL(sql);
			sql = "ALTER TABLE books ADD review_body text;";
            if (BuildOptions.isDebugBuild()) Log.i(TAG, sql);
            db.execSQL(sql);
			sql = "ALTER TABLE books ADD review_body_modified_time text;";
            if (BuildOptions.isDebugBuild()) Log.i(TAG, sql);
            db.execSQL(sql);
        } catch (Exception ex) {
			Trap.display(945, ex);
        }
    }
	
    /**
     * The facebook table is created only after all three ALTERs succeed, because a failure jumps
     * straight to the catch.
     */
    private void upgradeToVersion12(SQLiteDatabase db) {
        try {
			if (BuildOptions.isDebugBuild()) Log.i(TAG, "Upgrading the database to version 12");
			String sql = "ALTER TABLE books ADD facebook_link_post_time text;";
            if (BuildOptions.isDebugBuild()) Log.i(TAG, sql);
            db.execSQL(sql);
			sql = "ALTER TABLE chapters ADD facebook_start_post_time text;";
            if (BuildOptions.isDebugBuild()) Log.i(TAG, sql);
            db.execSQL(sql);
			sql = "ALTER TABLE chapters ADD facebook_end_post_time text;";
            if (BuildOptions.isDebugBuild()) Log.i(TAG, sql);
            db.execSQL(sql);
			createFacebookTable(db);
        } catch (Exception ex) {
			Trap.display(986, ex);
        }
    }

    /**
     * Adds the column that the book_idx_series_id_and_book_added index sorts on. This step must
     * run before step 14 for that index to be created.
     */
    private void upgradeToVersion13(SQLiteDatabase db) {
        try {
			if (BuildOptions.isDebugBuild()) Log.i(TAG, "Upgrading the database to version 13");
			String sql = "ALTER TABLE books ADD book_added_datetime text;";
            if (BuildOptions.isDebugBuild()) Log.i(TAG, sql);
            db.execSQL(sql);
        } catch (Exception ex) {
			Trap.display(1031, ex);
        }
    }
	
    /**
     * Gives upgraded databases the same indexes onCreate builds for new ones. The book, series and
     * bookmark index methods only log failures, while the others also report them.
     */
    private void upgradeToVersion14(SQLiteDatabase db) {
        try {
			if (BuildOptions.isDebugBuild()) Log.i(TAG, "Upgrading the database to version 14");
			createBookTableIndexes(db);
			createAudioFileTableIndexes(db);
			createChapterTableIndexes(db);
			createSeriesTableIndexes(db);
			createHistoryTableIndexes(db);
			createBookmarkTableIndexes(db);
        } catch (Exception ex) {
			Trap.display(1031, ex);
        }
    }

	/**
	 * Contains every book column, including those added by steps 5, 7, 9, 11, 12 and 13. Under
	 * SQLite affinity rules, "float" maps to REAL, while "short" and "long" map to NUMERIC. Only
	 * book_name is not null.
	 */
	private void createBookTable(SQLiteDatabase db) {
        try {
            String sql = "CREATE TABLE books (_id INTEGER primary key autoincrement, book_name text not null, "
                    + "author_name text, narrator_name text, publisher text, copyright text, image_internet_url "
                    + "text, image_local_file_name text, book_rating float, author_rating float, narrator_rating "
                    + "float, xml_url text, number_of_audio_files short, number_of_chapters short, "
					+ "number_of_positions short, duration long, size long, last_play_datetime text, "
                    + "last_play_position long, book_code text, all_files_downloaded long, series_id INTEGER, "
                    + "series_sequence short, full_book_name text, uuid text, last_modified_time text, "
					+ "book_rating_modified_time text, author_rating_modified_time text, "
					+ "narrator_rating_modified_time text, review_body text, review_body_modified_time text, "
					+ "facebook_link_post_time text, book_added_datetime text);";
            if (BuildOptions.isDebugBuild()) Log.i(TAG, sql);
            db.execSQL(sql);
        } catch (Exception ex) {
            Trap.display(254, ex);
        }
    }
	
	/**
	 * Each index has its own try, so one failing index, for example one that already exists, does
	 * not stop the others. Those failures are logged only in debug builds and never reach Trap.
	 * The outer catch sees only errors raised outside the inner blocks.
	 */
	private void createBookTableIndexes(SQLiteDatabase db) {
        try {
			try {
				String sql = "CREATE INDEX book_idx_book_name ON books(book_name ASC)";
				if (BuildOptions.isDebugBuild()) Log.i(TAG, sql);
				db.execSQL(sql);
			} catch (Exception ex) {
				if (BuildOptions.isDebugBuild()) Log.v(TAG, "Error creating index book_idx_book_name "  + ex.getMessage());
			}
			try {
				String sql = "CREATE INDEX book_idx_series_id_and_sequence ON books(series_id, series_sequence ASC)";
				if (BuildOptions.isDebugBuild()) Log.i(TAG, sql);
				db.execSQL(sql);
			} catch (Exception ex) {
				if (BuildOptions.isDebugBuild()) Log.v(TAG, "Error creating index book_idx_series_id_and_sequence "  + ex.getMessage());
			}
			try {
				// Orders the books of each series by book_added_datetime, newest first, and needs
				// that column to exist.
				String sql = "CREATE INDEX book_idx_series_id_and_book_added ON books(series_id, book_added_datetime DESC)";
				if (BuildOptions.isDebugBuild()) Log.i(TAG, sql);
				db.execSQL(sql);
			} catch (Exception ex) {
				if (BuildOptions.isDebugBuild()) Log.v(TAG, "Error creating index book_idx_series_id_and_book_added "  + ex.getMessage());
			}
        } catch (Exception ex) {
            Trap.display(1032, ex);
        }
    }
	
    private void createAudioFileTable(SQLiteDatabase db) {
        try {
            String sql = "CREATE TABLE audio_files (_id INTEGER primary key autoincrement, book_id INTEGER not null, "
                + "internet_url text, local_name text, file_size long, sequence long, duration long);";
            if (BuildOptions.isDebugBuild()) Log.i(TAG, sql);
            db.execSQL(sql);
        } catch (Exception ex) {
            Trap.display(255, ex);
        }
    }
	
	/**
	 * Unlike the book and series index methods, a failure here is both logged and reported through
	 * Trap.
	 */
	private void createAudioFileTableIndexes(SQLiteDatabase db) {
		try {
			String sql = "CREATE INDEX audio_file_idx_book_id_and_sequence ON audio_files(book_id, sequence ASC)";
			if (BuildOptions.isDebugBuild()) Log.i(TAG, sql);
			db.execSQL(sql);
		} catch (Exception ex) {
			if (BuildOptions.isDebugBuild()) Log.v(TAG, "Error creating index audio_file_idx_book_id_and_sequence "  + ex.getMessage());
			Trap.display(1033, ex);
		}
    }
	
    /**
     * Includes the two facebook time columns that step 12 adds to existing databases.
     */
    private void createChapterTable(SQLiteDatabase db) {
        try {
            String sql = "CREATE TABLE chapters (_id INTEGER primary key autoincrement, book_id INTEGER not null, "
                + "chapter_heading text, chapter_title text, sequence long, duration long, facebook_end_post_time text, "
				+ "facebook_start_post_time text);";
            if (BuildOptions.isDebugBuild()) Log.i(TAG, sql);
            db.execSQL(sql);
        } catch (Exception ex) {
            Trap.display(256, ex);
        }
    }
	
	private void createChapterTableIndexes(SQLiteDatabase db) {
		try {
			String sql = "CREATE INDEX chapter_idx_book_id_and_sequence ON chapters(book_id, sequence ASC)";
			if (BuildOptions.isDebugBuild()) Log.i(TAG, sql);
			db.execSQL(sql);
		} catch (Exception ex) {
			if (BuildOptions.isDebugBuild()) Log.v(TAG, "Error creating index chapter_idx_book_id_and_sequence "  + ex.getMessage());
			Trap.display(1034, ex);
		}
    }

	/**
	 * Includes author_name and parent_series_id, which step 3 adds to older series tables.
	 */
	private void createSeriesTable(SQLiteDatabase db) {
        try {
            String sql = "CREATE TABLE series (_id INTEGER primary key autoincrement, series_name text, "
                + "author_name text, number_of_books short, parent_series_id INTEGER, parent_series_sequence short);";
            if (BuildOptions.isDebugBuild()) Log.i(TAG, sql);
            db.execSQL(sql);
        } catch (Exception ex) {
            Trap.display(257, ex);
        }
    }
	
	private void createSeriesTableIndexes(SQLiteDatabase db) {
        try {
			try {
				String sql = "CREATE INDEX series_idx_series_name ON series(series_name ASC)";
				if (BuildOptions.isDebugBuild()) Log.i(TAG, sql);
				db.execSQL(sql);
			} catch (Exception ex) {
				if (BuildOptions.isDebugBuild()) Log.v(TAG, "Error creating index series_idx_series_name "  + ex.getMessage());
			}
			try {
				// Orders child series within a parent by parent_series_sequence.
				String sql = "CREATE INDEX series_idx_series_id_and_sequence ON series(parent_series_id, parent_series_sequence ASC)";
				if (BuildOptions.isDebugBuild()) Log.i(TAG, sql);
				db.execSQL(sql);
			} catch (Exception ex) {
				if (BuildOptions.isDebugBuild()) Log.v(TAG, "Error creating index series_idx_series_id_and_sequence "  + ex.getMessage());
			}
        } catch (Exception ex) {
            Trap.display(1035, ex);
        }
    }

    /**
     * Each row holds a book, a sequence and a position, plus two action and datetime pairs.
     */
    private void createHistoryTable(SQLiteDatabase db) {
        try {
            String sql = "CREATE TABLE position_history (_id INTEGER primary key autoincrement, book_id INTEGER not null, "
                + "sequence long, position long, first_action short, first_datetime text, second_action short, second_datetime text);";
            if (BuildOptions.isDebugBuild()) Log.i(TAG, sql);
            db.execSQL(sql);
        } catch (Exception ex) {
            Trap.display(258, ex);
        }
    }
	
    /**
     * Failure is logged in debug builds and also reported through Trap.
     */
    private void createHistoryTableIndexes(SQLiteDatabase db) {
        try {
			String sql = "CREATE INDEX history_idx_book_id_and_sequence ON position_history(book_id, sequence ASC)";
			if (BuildOptions.isDebugBuild()) Log.i(TAG, sql);
			db.execSQL(sql);
        } catch (Exception ex) {
			if (BuildOptions.isDebugBuild()) Log.v(TAG, "Error creating index history_idx_book_id_and_sequence "  + ex.getMessage());
            Trap.display(1036, ex);
        }
    }
	
	/**
	 * alterTable does not change the table. It only suppresses the Trap report when CREATE TABLE
	 * fails, which step 8 uses when the table may already exist.
	 */
	private void createBookmarkTable(SQLiteDatabase db, boolean alterTable) {
        try {
            String sql = "CREATE TABLE bookmarks (_id INTEGER primary key autoincrement, book_id INTEGER not null, "
				+ "position long, datetime text, label text, notes notes, audio_file text);";
            if (BuildOptions.isDebugBuild()) Log.i(TAG, sql);
            db.execSQL(sql);
        } catch (Exception ex) {
			if (!alterTable)
				Trap.display(259, ex);
        }
    }
	
    /**
     * Uses the same isolated-try pattern as the book indexes, so either index can fail without
     * blocking the other. Failures are logged only in debug builds.
     */
    private void createBookmarkTableIndexes(SQLiteDatabase db) {
        try {
			try {
				String sql = "CREATE INDEX bookmark_idx_book_id_and_position ON bookmarks(book_id, position ASC)";
				if (BuildOptions.isDebugBuild()) Log.i(TAG, sql);
				db.execSQL(sql);
			} catch (Exception ex) {
				if (BuildOptions.isDebugBuild()) Log.v(TAG, "Error creating index bookmark_idx_book_id_and_position "  + ex.getMessage());
			}
			try {
				// Orders each book's bookmarks by datetime, newest first.
				String sql = "CREATE INDEX bookmark_idx_book_id_and_datetime ON bookmarks(book_id, datetime DESC)";
				if (BuildOptions.isDebugBuild()) Log.i(TAG, sql);
				db.execSQL(sql);
			} catch (Exception ex) {
				if (BuildOptions.isDebugBuild()) Log.v(TAG, "Error creating index bookmark_idx_book_id_and_datetime "  + ex.getMessage());
			}
        } catch (Exception ex) {
            Trap.display(1037, ex);
        }
    }
	
    /**
     * Package-private rather than private, so other classes in the package can call it. action is
     * the only not-null column, and no index is created for this table.
     */
    void createFacebookTable(SQLiteDatabase db) {
        try {
            String sql = "CREATE TABLE facebook (_ID INTEGER primary key autoincrement, "
                    + "book_name text, chapter_name text, book_description_id text, "
                    + "book_id long, chapter_index short, series_name text, author_name text, "
                    + "create_link short, action INTEGER not null)";
            if (BuildOptions.isDebugBuild()) Log.i(TAG, sql);
            db.execSQL(sql);
        } catch (Exception ex) {
            Trap.display(979, ex);
        }
    }
}
