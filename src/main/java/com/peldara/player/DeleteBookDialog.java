/*
 * A confirmation dialog, opened from the library, that removes one book's files from storage, its
 * library record, or both, depending on two check boxes. onCreate opens the shared database
 * through Db.openDatabase and shows the book's name. onStop releases references and calls
 * Db.closeDatabase, which keeps the reference count in Db paired. On confirm, the listener cancels
 * a running download of this book and unloads the book from the player. It then deletes the files
 * before the library record, because the file cleanup reads paths from this book's database rows.
 */
package com.peldara.player;

import android.app.Dialog;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.peldara.bookplayerpro.R;

import java.io.File;

public class DeleteBookDialog extends Dialog {

    private static final String TAG = "DeleteBookDialog";

    /**
     * Root of the older shared book folders; deleteFilesFromSdCard appends the book code, so a
     * code X gives the directory PATH + X.
     */
    private static final String PATH = "/sdcard/audiobooks/";

    /** The library that launched this dialog */
    private Library mLibrary;

    /** Book to be deleted */
    private long mBookId;

    /** Name of the book to be deleted */
    private TextView mBookName;

    /** Check box for deleting the book from the library */
    private CheckBox mDeleteFromLibraryCheckBox;

    /** Check box for deleting files from the sdcard */
    private CheckBox mDeleteFromSdCardCheckBox;

    /** Button to be clicked to perform the deletion operation */
    private Button mConfirmButton;

    /** Button to be clicked to abort the deletion dialog */
    private Button mCancelButton;

    /**
     * The library is both the dialog's context and the screen whose list is refreshed after a
     * library deletion.
     */
    public DeleteBookDialog(Library library,
                            long bookId) {
        super(library);
        mLibrary = library;
        mBookId = bookId;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            // Raises the open count in Db; the matching Db.closeDatabase call in onStop lowers it
            // again.
            Db.openDatabase(mLibrary.getApplication());
            setContentView(R.layout.delete_book_dialog);
            setTitle(R.string.delete_book_dialog_title);
            findView();
            String bookName = BookDb.getBookName(mBookId);
            mBookName.setText(bookName);
            mConfirmButton.setOnClickListener(mConfirmButtonListener);
            mCancelButton.setOnClickListener(mCancelButtonListener);
        } catch (Exception ex) {
            Trap.display(519, ex);
        }
    }

    @Override
    protected void onStart() {
        try {
            super.onStart();
        } catch (Exception ex) {
            Trap.display(520, ex);
        }
    }

    @Override
    protected void onStop() {
        try {
            // Dropping these references keeps the stopped dialog from holding on to the library
            // screen and its views.
            mLibrary = null;
            mDeleteFromLibraryCheckBox = null;
            mDeleteFromSdCardCheckBox = null;
            mConfirmButton = null;
            mConfirmButtonListener = null;
            mCancelButton = null;
            mCancelButtonListener = null;
            // Balances the openDatabase call in onCreate so the shared connection closes once
            // every user has closed it.
            Db.closeDatabase();
            super.onStop();
        } catch (Exception ex) {
            Trap.display(521, ex);
        }
    }

    private View.OnClickListener mConfirmButtonListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            try {
                // With both boxes unchecked nothing is done and the dialog stays open.
                if (mDeleteFromLibraryCheckBox.isChecked() ||
                    mDeleteFromSdCardCheckBox.isChecked()) {
                    // Do not allow user to do anything while the deletion operation is being executed
                    disableUserInterface();

                    DownloadService downloadService = DownloadService.getBookDownloadService();
                    // Only a download of this same book is cancelled; a download of another book
                    // keeps running.
                    if (downloadService != null && downloadService.isActive()) {
                        if (downloadService.getBookId() == mBookId) {
                            downloadService.cancelDownloads();
                        }
                    }

                    BookPlayer bookPlayer = BookPlayer.getBookPlayer();
                    if (bookPlayer != null) {
                        // The book is unloaded before its files are removed, so the player is not
                        // left with this book loaded.
                        bookPlayer.unloadThisBook(mBookId, true);
                    }

                    // File deletion runs before the library deletion because it looks up the audio
                    // file and book rows for mBookId.
                    if (mDeleteFromSdCardCheckBox.isChecked()) {
                        deleteFilesFromSdCard();
                    }
                    if (mDeleteFromLibraryCheckBox.isChecked()) {
                        deleteBookFromLibrary();
                    }
                    // Dismissing also runs onStop, which closes the database.
                    dismiss();
                }
            } catch (Exception ex) {
                Trap.display(522, ex);
            }
        }
    };

    private View.OnClickListener mCancelButtonListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            try {
                dismiss();
            } catch (Exception ex) {
                Trap.display(523, ex);
            }
        }
    };

    /**
     * Both buttons stay disabled for the rest of the dialog's life, so a second tap cannot start
     * another deletion while this one runs.
     */
    private void disableUserInterface() {
        try {
            mConfirmButton.setEnabled(false);
            mCancelButton.setEnabled(false);
        } catch (Exception ex) {
            Trap.display(813, ex);
        }
    }

    /**
     * Both boxes start checked, so confirming without changes removes the files and the library
     * record.
     */
    private void findView() {
        try {
            mBookName = (TextView)findViewById(R.id.delete_book_name);
            mDeleteFromLibraryCheckBox = (CheckBox)findViewById(R.id.from_database);
            mDeleteFromLibraryCheckBox.setChecked(true);
            mDeleteFromSdCardCheckBox = (CheckBox)findViewById(R.id.from_sdcard);
            mDeleteFromSdCardCheckBox.setChecked(true);
            mConfirmButton = (Button)findViewById(R.id.btn_confirm);
            mCancelButton = (Button)findViewById(R.id.btn_cancel);
        } catch (Exception ex) {
            Trap.display(524, ex);
        }
    }

    private void deleteFilesFromSdCard() {
        try {
            if (BuildOptions.isDebugBuild()) {
                Log.v(TAG, "deleteFilesFromSdCard");
            }

            // Walk through all audio files and delete them one by one.
            // Also try to delete .nomedia files in the same directory and
            // the parent directory if it is left empty.
            Cursor audioFileCursor = AudioFileDb.getAudioFiles(mBookId);
            // Visits every audio file row of the book, reading its stored path from the local_name
            // column.
            while(!audioFileCursor.isAfterLast()) {
                int columnIndex = audioFileCursor.getColumnIndex("local_name");
                String audioFilePath = audioFileCursor.getString(columnIndex);
                // Rows with no stored path are skipped, but the cursor still advances.
                if (audioFilePath != null) {
                    File file = new File(audioFilePath);
                    String parentDirectory = file.getParent();
                    if (file.exists()) {
                        if (!file.delete()) {
                            Toast.makeText(mLibrary,
                                           "Delete file " + audioFilePath + " failed.",
                                           Toast.LENGTH_LONG).show();
                        }
                    }
                    // The .nomedia file is looked for in the same directory as the audio file.
                    file = new File(parentDirectory, ".nomedia");
                    if (file.exists()) {
                        if (!file.delete()) {
                            Toast.makeText(mLibrary,
                                           "Delete .nomedia file failed.",
                                           Toast.LENGTH_LONG).show();
                        }
                    }
                    // The .nomedia path is passed so that its parent, the audio file's directory,
                    // is removed once nothing is left in it.
                    deleteEmptyParentDirectory(file);
                }
                audioFileCursor.moveToNext();
            }
            audioFileCursor.close();

            // Also delete books image and its thumbnails
            Cursor bookCursor = BookDb.getBook(mBookId);
            int columnIndex = bookCursor.getColumnIndex("image_local_file_name");
            String coverImageFilePath = bookCursor.getString(columnIndex);
            // A null or empty cover path skips all image and thumbnail cleanup.
            if (coverImageFilePath != null && !coverImageFilePath.equals("")) {
                File file = new File(coverImageFilePath);
                File parentDirectory;
                if (file.exists()) {
                    if (!file.delete()) {
                        Toast.makeText(mLibrary,
                                       "Delete file " + file.getName() + " failed.",
                                       Toast.LENGTH_SHORT).show();
                    }
                }
                // Thumbnails are found by name in the cover's directory: any PNG whose name
                // contains "-thumbnail-", for example "cover-thumbnail-64.png", is deleted.
                parentDirectory = file.getParentFile();
                File[] files = parentDirectory.listFiles();
                if (files != null) {
                    for (int i = 0; i < files.length; i++) {
                        String fileName = files[i].getName();
                        if (fileName.contains("-thumbnail-") &&
                            fileName.endsWith(".png")) {
                            if (!files[i].delete()) {
                                Toast.makeText(mLibrary,
                                               "Delete file " + fileName + " failed.",
                                               Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                // If the directory has no more files in it then also delete it
                deleteEmptyParentDirectory(file);
            }

            // Also delete files from old shared directory
            int bookCodeIndex = bookCursor.getColumnIndex("book_code");
            // Entries in the shared folder are deleted without any message on failure, unlike the
            // files above.
            String bookCode = bookCursor.getString(bookCodeIndex);
            if (bookCode != null) {
                String fullPath = PATH + bookCode;
                File filesInBookCodeDir = new File(fullPath);
                if (filesInBookCodeDir.exists()) {
                    File[] files = filesInBookCodeDir.listFiles();
                    if (files != null) {
                        for (int i = 0, max = files.length; i < max; i++) {
                            files[i].delete();
                        }
                    }
                    // In the end remove also the book code folder
                    filesInBookCodeDir.delete();
                }
            }
            bookCursor.close();
        } catch (Exception ex) {
            Trap.display(525, ex);
        }
    }

    /**
     * Deletes the parent directory of the given file if it contains no files.
     */
    private void deleteEmptyParentDirectory(File file) {
        // listFiles returns null when the path is not a readable directory; that case is handled
        // like an empty directory and a delete is attempted.
        File parentDirectory = file.getParentFile();
        File[] fileList = parentDirectory.listFiles();
        if (fileList == null || fileList.length == 0) {
            parentDirectory.delete();
        }
    }

    /**
     * Deletes the selected book from the library.
     */
    private void deleteBookFromLibrary() {
        try {
            if (BuildOptions.isDebugBuild()) {
                Log.v(TAG, "deleteBookFromLibrary");
            }
            // After the record is removed, the library list is rebuilt so the book no longer
            // appears.
            BookDb.deleteBook(mBookId);
            mLibrary.updateLibraryList();
        } catch (Exception ex) {
            Trap.display(526, ex);
        }
    }

}
