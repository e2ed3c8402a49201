package com.peldara.player;

import android.app.Application;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

/**
 * Access to common database and application wide database services
 */
public class Db {

    /**
     * Package names of the other editions whose database may be copied on the first start of this
     * edition.
     */
    private static final String LITE_EDITION_PACKAGE_NAME = "com.peldara.bookplayerlite";

    private static final String PERSONAL_EDITION_PACKAGE_NAME = "com.peldara.bookplayerpersonal";

    private static final String DATABASE_NAME = "peldara.db";

    private static final String TAG = "Db";

    /**
     * Number of openDatabase calls not yet matched by closeDatabase. The files are opened when it
     * goes from 0 to 1 and closed when it drops back to 0.
     */
    private static int sOpenCount = 0;

    /** Common database helper */
    public static DatabaseHelper sDatabaseHelper = null;

    /** Application to which context the databases are associated */
    protected static Application sApplication = null;

    /** Database connection */
    protected static SQLiteDatabase sDb = null;

    /**
     * Opens the common database for the application.
     * NOTE that the databases are opened only once. Each open command
     * must be paired with a close command to avoid resource leaks.
     */
    public static void openDatabase(Application application) {
        try {
            sOpenCount++;
            if (BuildOptions.isDebugBuild()) {
                Log.d(TAG, "Open count increased to " + sOpenCount);
            }
            // Only the first caller, or a caller after a failed initialisation, initialises. Other
            // callers only raise the count and share the existing sDb, and the application they
            // pass is ignored.
            if (sOpenCount <= 1 || sDb == null) {
                // Actual initialisation should be done only when the first
                // component requests opening of the database files
                if (BuildOptions.isDebugBuild()) {
                    Log.d(TAG, "Database files opened");
                }
                sApplication = application;
                // The copy only happens while this edition has no database file yet, so it has to
                // run before the helper opens (and may create) the file.
                readPreviousPackageDb(application);
                sDatabaseHelper = new DatabaseHelper(application);
                sDb = sDatabaseHelper.getWritableDatabase();
            }
        } catch (Exception ex) {
            Trap.display(492, ex);
        }
    }

    /**
     * Closes the database for the application.
     * NOTE that the databases are closed only after the last
     * close request is received. Each open command must be
     * paired with a close command to avoid resource leaks.
     */
    public static void closeDatabase() {
        try {
            sOpenCount--;
            if (BuildOptions.isDebugBuild()) {
                Log.d(TAG, "Open count decreased to " + sOpenCount);
            }
            // Everything is released together, so the next openDatabase starts from scratch,
            // including a new look for another edition's database.
            if (sOpenCount <= 0) {
                // All components have requested to close the database files
                if (BuildOptions.isDebugBuild()) {
                    Log.d(TAG, "Database files closed");
                }
                // The connection is closed before the helper that produced it.
                sDb.close();
                sDb = null;
                sDatabaseHelper.close();
                sDatabaseHelper = null;
                sApplication = null;
            }
        } catch (Exception ex) {
            Trap.display(493, ex);
        }
    }

    /**
     * If this edition has no database file yet then try to find one of the other
     * editions and copy its database file to this edition's database. The PRO
     * edition first tries the PERSONAL edition; otherwise the LITE edition is used.
     * This only applies to non LITE editions.
     */
    private static void readPreviousPackageDb(Context myContext) {
        // Every failure here is swallowed, so the app just starts with whatever database the
        // helper creates.
        try {
            if (!BuildOptions.isLiteEdition()) {
                File myDbFile = myContext.getDatabasePath(DATABASE_NAME);
                if (!myDbFile.exists()) {
                    File previousDbFile = null;
                    if (BuildOptions.isProEdition()) {
                        try {
                            // This throws if the PERSONAL edition is not installed. That case is
                            // caught below and falls back to LITE.
                            Context personalContext
                                = myContext.createPackageContext(PERSONAL_EDITION_PACKAGE_NAME,
                                                                 Context.CONTEXT_INCLUDE_CODE);
                            previousDbFile = personalContext.getDatabasePath(DATABASE_NAME);
                            if (!previousDbFile.exists()) {
                                if (BuildOptions.isDebugBuild()) {
                                    Log.e(TAG, "Personal database file was not found");
                                }
                                // A PERSONAL package without a database file is treated like a
                                // missing package, so LITE is tried next.
                                previousDbFile = null;
                            }
                        } catch (Exception ex) {
                            // Ignore and fall back to LITE
                            if (BuildOptions.isDebugBuild()) {
                                Log.w(TAG, "Cannot access the personal edition package " + ex.getMessage());
                            }
                        }
                    }
                    if (previousDbFile == null) {
                        try {
                            Context liteContext = myContext.createPackageContext(LITE_EDITION_PACKAGE_NAME,
                                                                                 Context.CONTEXT_INCLUDE_CODE);
                            previousDbFile = liteContext.getDatabasePath(DATABASE_NAME);
                        } catch (Exception ex) {
                            // Ignore but remember log info
                            if (BuildOptions.isDebugBuild()) {
                                Log.w(TAG, "Cannot access the lite edition package " + ex.getMessage());
                            }
                            // There is no other edition to copy from, so this edition stays
                            // without a file and the helper creates a new one.
                            return;
                        }
                    }
                    if (!previousDbFile.exists()) {
                        if (BuildOptions.isDebugBuild()) {
                            Log.e(TAG, "Lite database file is missing");
                        }
                    } else {
                        FileInputStream inputStream = new FileInputStream(previousDbFile);
                        try {
                            File myDbDirectory = new File(myDbFile.getParent());
                            // The database directory may not exist yet on a fresh install, so it is
                            // created before the copy.
                            if (myDbDirectory.isDirectory() || myDbDirectory.mkdirs()) {
                                myDbFile.createNewFile();
                                FileOutputStream outputStream = new FileOutputStream(myDbFile);
                                boolean copied = false;
                                try {
                                    byte[] buffer = new byte[2048];
                                    int bytesRead = -1;
                                    // The file is copied unchanged, 2048 bytes at a time, until read
                                    // reports end of stream.
                                    while ((bytesRead = inputStream.read(buffer)) > 0) {
                                        outputStream.write(buffer, 0, bytesRead);
                                    }
                                    copied = true;
                                } finally {
                                    outputStream.close();
                                    if (!copied) {
                                        myDbFile.delete();
                                    }
                                }
                                if (BuildOptions.isDebugBuild()) {
                                    Log.i(TAG, "Successfully copied database from the previous edition");
                                }
                            } else {
                                if (BuildOptions.isDebugBuild()) {
                                    Log.e(TAG, "Could not create directory for my database");
                                }
                            }
                        } finally {
                            inputStream.close();
                        }
                    }
                }
            }
        } catch (Exception ex) {
            // Ignore but in debug log the message as this is more of an informative case than a problem
            if (BuildOptions.isDebugBuild()) {
                Log.i(TAG, "Could not copy the database from the previous edition " + ex.getMessage());
            }
        }
    }

}
