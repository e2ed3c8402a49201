/*
 * Lists the audio files stored for one book, named by the "book_id" intent extra, and lets the
 * user remove one through a long-press context menu or leave through the options menu. The list is
 * rebuilt from AudioFileDb each time the activity resumes, which also refreshes the stored file
 * count. Removing a file first sums the durations of the files before it to find the file's start
 * and end positions in the book, then asks for confirmation in a dialog. On confirm the file row
 * is deleted, later file sequences are decremented, the book's file count is lowered, the list is
 * reloaded, and chapters inside the removed span are cut or deleted. Most methods catch their
 * exceptions and pass them to Trap.display, each with its own number.
 */
package com.peldara.player;

import android.app.Dialog;
import android.app.ListActivity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.SimpleCursorAdapter;
import android.widget.Toast;

import com.peldara.bookplayerpro.R;
import com.flurry.android.FlurryAgent;

/**
 * This activity lists all of the audio files associated with the specified book. 
 * Audio file records have the local file name, a sequence number and the duration.
 */
public class EditAudioFiles extends ListActivity {
        private static final String TAG = "EditAudioInfo";
        
        /**
         * Row count of the audio file cursor from the last updateAudioFileData call. The confirm
         * listener writes this value minus one as the book's new file count, so it must match the
         * list currently shown.
         */
        private int mNumberOfAudioFiles;

        /**
         * Book whose files are listed, read from the "book_id" extra. A value of -1 means the
         * extra was absent, and onCreate then finishes the activity.
         */
        private long mBookId;
        
        /**
         * Item ids are offsets from Menu.FIRST. The context id is matched in onContextItemSelected
         * and the two options ids in onOptionsItemSelected.
         */
        private static final int CONTEXT_MENU_DELETE_AUDIO_FILE = Menu.FIRST + 1;

        private static final int MENU_ADD_MORE_AUDIO_FILES = Menu.FIRST + 2;
        private static final int MENU_FINISHED_ADDING_AUDIO_FILES = Menu.FIRST + 3;

        @Override
        public boolean onCreateOptionsMenu(Menu menu) {
                // Stays false if adding the items throws, so no menu is shown in that case;
                // otherwise the superclass result is returned.
                boolean result = false;
                
                try {
                        menu.add(Menu.NONE, MENU_ADD_MORE_AUDIO_FILES, Menu.NONE, "Add Audio Files");
                        
                        menu.add(Menu.NONE, MENU_FINISHED_ADDING_AUDIO_FILES, Menu.NONE, "Done");
                        
                        result = super.onCreateOptionsMenu(menu);
                }
                catch (Exception e) {
                        Trap.display(427, e);
                }
                
                return result;
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
                boolean result = true;
                
                try {
                        switch (item.getItemId()) {
                                // Add Audio Files opens AddAudioFiles for the same book and keeps
                                // this activity on the back stack. Coming back therefore runs
                                // onResume, which reloads the list with any new files.
                                case MENU_ADD_MORE_AUDIO_FILES:
                                {
                                        Intent i = new Intent(EditAudioFiles.this, AddAudioFiles.class);
                                        i.putExtra("book_id", mBookId);
                                        startActivity(i);
                                        break;    
                                }
                                
                                // Done opens EditLocalBook for the book and finishes this
                                // activity, so Back from there does not return to the file list.
                                case MENU_FINISHED_ADDING_AUDIO_FILES:
                                {
                                        Intent i = new Intent(EditAudioFiles.this, EditLocalBook.class);
                                        i.putExtra("book_id", mBookId);
                                        startActivity(i);

                                        finish();
                                        
                                        
                                        break;
                                }
                                
                                default:
                                {
                                        result = super.onOptionsItemSelected(item);
                                        break;
                                }
                        }
                }
                catch (Exception e) {
                        Trap.display(428, e);
                        // A handler that throws reports the item as not consumed.
                        result = false;
                }
                
                return result;
        }
        
        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                try {
                        super.onCreateContextMenu(menu, v, menuInfo);
                        // Group 1 holds the single removal item. The menu only appears because
                        // onCreate registered the list view for context menus.
                        menu.add(1, CONTEXT_MENU_DELETE_AUDIO_FILE, Menu.NONE, "Remove Audio File");
                }
                catch (Exception e) {
                        Trap.display(429, e);
                }
        }
        
        @Override
        public boolean onContextItemSelected(MenuItem item) {
                boolean result = false;
                
                try {
                        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
                        // For a list backed by SimpleCursorAdapter, info.id is the row's _id
                        // column, so this is the audio file row id that the delete uses.
                        long audioFileId = info.id;
                        
                        if (BuildOptions.isDebugBuild()) {
                                Log.v(TAG, "Context item selected info.id=" + audioFileId + " position=" + info.position);
                        }

                        // Converts the 0-based list position to a 1-based sequence, so position 0
                        // maps to sequence 1. deleteAudioFile compares this with the stored
                        // sequence column, so it finds the file only when list order follows
                        // sequence numbers starting at 1.
                        int sequence = info.position + 1;
                        
                        switch (item.getItemId()) {
                                case CONTEXT_MENU_DELETE_AUDIO_FILE:
                                {
                                        deleteAudioFile(audioFileId, sequence);
                                        result = true;
                                        break;
                                }
                                
                                default:
                                {
                                        result = super.onContextItemSelected(item);
                                        break;
                                }
                        }
                }
                catch (Exception e) {
                        Trap.display(430, e);
                }
                
                return result;
        }
        
        @Override
        protected void onCreate(Bundle savedInstanceState) {
                try {
                        super.onCreate(savedInstanceState);
                        
                        // -1 is the default returned when the extra is absent.
                        mBookId = getIntent().getLongExtra("book_id", -1);
                        
                        if (mBookId == -1) {
                                finish();
                        }
                        else {
                                Db.openDatabase(getApplication());
                                
                                // Registering the list view is what makes a long press open the
                                // menu built in onCreateContextMenu.
                                registerForContextMenu(getListView());
                        }
                }
                catch (Exception e) {
                        Trap.display(431, e);
                }
        }
        
        @Override
        protected void onStart() {
                super.onStart();
                // Starts an analytics session with FlurryAgent. onStop ends it, so the two calls
                // stay paired over every start and stop cycle.
                FlurryAgent.onStartSession(EditAudioFiles.this, BuildOptions.getFlurryApiKey());
        }
        
        @Override
        protected void onResume() {
                try {
                        super.onResume();
                        
                        // Reloading here, rather than once in onCreate, picks up files added in
                        // AddAudioFiles and refreshes mNumberOfAudioFiles each time the activity
                        // returns to the foreground.
                        updateAudioFileData();
                }
                catch (Exception e) {
                        Trap.display(905, e);
                }
        }
        
        @Override
        protected void onStop() {
                super.onStop();                
                FlurryAgent.onEndSession(EditAudioFiles.this);
        }
        
        @Override
        protected void onDestroy() {
                try {
                        super.onDestroy();
                        
                        Db.closeDatabase();
                }
                catch (Exception e) {
                        Trap.display(432, e);
                }
        }
        
        private void updateAudioFileData() {
                try {
                        Cursor cursor = AudioFileDb.getAudioFiles(mBookId);
                        // Hands the cursor to the activity, which deactivates and closes it with
                        // its lifecycle, so this method never closes it.
                        startManagingCursor(cursor);
                        
                        mNumberOfAudioFiles = cursor.getCount();
                        
                        // Binds the local_name and sequence columns to the two text views of each
                        // row. A new adapter replaces the previous one on every call.
                        SimpleCursorAdapter cursorAdapter = new SimpleCursorAdapter(EditAudioFiles.this, R.layout.audio_files_list, cursor, 
                                        new String[] { "local_name", "sequence" }, 
                                        new int[] { R.id.audio_file_name, R.id.audio_file_sequence });
         
                        setListAdapter(cursorAdapter);
                }
                catch (Exception e) {
                        Trap.display(433, e);
                }
        }
        
        private void deleteAudioFile(long audioFileId, int audioFileSequence) {
                try {
                        // Copied into a final local so the confirm listener below can capture it.
                        final long id = audioFileId;
                        
                        // First we have to determine the start position and end position
                        // of this audio file in the book
                        
                        Cursor cursor = AudioFileDb.getAudioFiles(mBookId);
                        // startPosition sums the durations of the files before the chosen one.
                        // Example: with durations 100, 200 and 50 and sequence 2, the first row
                        // adds 100 and the second row matches, giving a span of 100 to 300.
                        int startPosition = 0;
                        int endPosition = 0;
                        boolean isLastAudioFile = false;
                        
                        // The loop reads the current row without repositioning the cursor first,
                        // so it relies on getAudioFiles returning a cursor already on its first
                        // row. An empty cursor leaves endPosition at 0.
                        while (!cursor.isAfterLast()) {
                                int duration = cursor.getInt(cursor.getColumnIndex("duration"));
                                int sequence = cursor.getInt(cursor.getColumnIndex("sequence"));
                                
                                if (sequence != audioFileSequence) {
                                        startPosition += duration;
                                        cursor.moveToNext();
                                }
                                else {
                                        endPosition = startPosition + duration;
                                        
                                        // Marks the final file. With the durations above, sequence
                                        // 3 gives a span of 300 to 350 and sets this flag.
                                        if (cursor.isLast()) {
                                                isLastAudioFile = true;
                                        }
                                        
                                        break;
                                }
                        }
                        
                        // This cursor is not handed to startManagingCursor, so it has to be closed
                        // here.
                        cursor.close();
                        
                        // endPosition stays 0 when no row has the requested sequence, and also
                        // when the matched file is the first one and has duration 0. Either case
                        // stops before the dialog is built.
                        if (endPosition == 0) {
                                Toast.makeText(this, "Error reading audio file info", Toast.LENGTH_LONG).show();
                                return;
                        }

                        final Dialog deleteDialog = new Dialog(this);
                        deleteDialog.setTitle("Delete Audio File");
                        deleteDialog.setContentView(R.layout.delete_audio_file_dialog);
                        
                        final CheckBox renumberCheckBox = (CheckBox) deleteDialog.findViewById(R.id.renumber_after_delete_checkbox);
                        
                        // For the last file the renumber option is hidden and forced off, so
                        // removeChaptersForThisAudioFile receives false.
                        if (isLastAudioFile == true) {
                                renumberCheckBox.setVisibility(View.GONE);
                                renumberCheckBox.setChecked(false);
                        }
                        
                        // The span is fixed before the dialog shows, so the listener uses
                        // positions computed from the file list as it was before the deletion.
                        final int audioFileStartPosition = startPosition;
                        final int audioFileEndPosition = endPosition;
                        
                        View.OnClickListener doneListener = new View.OnClickListener() {
                                public void onClick(View v) {
                                        // The file row is removed first, and then files after
                                        // audioFileSequence have their sequences decremented.
                                        AudioFileDb.deleteAudioFile(id); 
                                        AudioFileDb.decrementLaterAudioFileSequences(mBookId, audioFileSequence);
                                        
                                        // The count is written before updateAudioFileData, because
                                        // that call overwrites mNumberOfAudioFiles with the new
                                        // row count. Writing it afterwards would subtract one from
                                        // an already reduced total. With 3 files shown, 2 is
                                        // stored.
                                        BookDb.updateNumberOfAudioFiles(mBookId, mNumberOfAudioFiles - 1);                                        
                                        updateAudioFileData();
                                        
                                        // Chapter cleanup runs last and uses the span from before
                                        // the deletion. The checkbox state is passed on as the
                                        // choice to renumber chapter headings.
                                        removeChaptersForThisAudioFile(audioFileStartPosition, audioFileEndPosition, 
                                                        renumberCheckBox.isChecked()); 
                                        
                                        deleteDialog.dismiss();
                                }
                        };
                        
                        Button doneButton = (Button) deleteDialog.findViewById(R.id.confirm_delete_button);
                        doneButton.setOnClickListener(doneListener);
                        
                        View.OnClickListener cancelListener = new View.OnClickListener() {
                                public void onClick(View v) {
                                        // Cancel only dismisses the dialog; every database write
                                        // lives in the confirm listener.
                                        deleteDialog.dismiss();
                                }
                        };
                        
                        Button cancelButton = (Button) deleteDialog.findViewById(R.id.cancel_delete_button);
                        cancelButton.setOnClickListener(cancelListener);
                        
                        deleteDialog.show();
                }
                catch (Exception e) {
                        Trap.display(434, e);
                }
        }
        
        // After an audio file has been deleted, remove all chapters associated with that audio file
        private void removeChaptersForThisAudioFile(int audioFileStartPosition, int audioFileEndPosition, boolean renumberChapterHeadings) {
                // Chapter positions are rebuilt by adding durations in chapter order, using the
                // values read before this call changes any. Against a deleted span of 100 to 300,
                // a chapter from 50 to 150 is cut to 50 and one from 150 to 250 is deleted. One
                // from 250 to 400 is cut to 100 and ends the scan, and one from 50 to 400 is cut to
                // 150. Chapters wholly before the span are left alone.
                try {
                        // The cursor is read from its current row without repositioning, and each
                        // chapter's position comes from summing durations in cursor order.
                        Cursor cursor = ChapterDb.getChapters(mBookId);
                        // Local chapter count, lowered once per deleted chapter and written to the
                        // book right after each deletion.
                        int numberOfChapters = cursor.getCount();
                        int chapterStartPosition = 0;
                        
                        while (!cursor.isAfterLast()) {
                                // If this chapter starts at or after the audio file start position 
                                // and ends at or before the audio file end position, delete the chapter
                                
                                int chapterDuration = cursor.getInt(cursor.getColumnIndex("duration"));
                                int chapterEndPosition = chapterStartPosition + chapterDuration;
                                
                                // Chapters that start inside or after the span are handled here;
                                // those that start before it fall to the else-if below.
                                if (chapterStartPosition >= audioFileStartPosition) {
                                        // A chapter ending past the span is the last one affected.
                                        // If it starts inside the span its leading part is cut,
                                        // and if it starts at or after the span's end nothing is
                                        // cut. Either way the scan stops. Chapters after it keep
                                        // their durations, and their summed positions move earlier
                                        // as the durations before them shrink.
                                        if (chapterEndPosition > audioFileEndPosition) {
                                                if (chapterStartPosition < audioFileEndPosition) {
                                                        // This chapter overlaps the audio file end position, first part was deleted
                                                        chapterDuration = chapterEndPosition - audioFileEndPosition;
                                                        long chapterId = cursor.getLong(cursor.getColumnIndex("_id"));
                                                        // Removals earlier in this scan may have renumbered this chapter, so its stored row is read again
                                                        Cursor chapter = ChapterDb.getSingleChapter(chapterId);
                                                        String chapterHeading = chapter.getString(chapter.getColumnIndex("chapter_heading"));
                                                        String chapterTitle = chapter.getString(chapter.getColumnIndex("chapter_title"));
                                                        int chapterSequence = chapter.getInt(chapter.getColumnIndex("sequence"));
                                                        chapter.close();
                                                        
                                                        // Only the duration changes. Heading, title and the
                                                        // freshly read sequence are written back unchanged.
                                                        ChapterDb.updateChapter(chapterId, chapterHeading, chapterTitle, chapterSequence, chapterDuration);
                                                }
                                                
                                                break;
                                        }
                                        else {
                                                // This chapter lies entirely within the deleted audio file
                                                long chapterId = cursor.getLong(cursor.getColumnIndex("_id"));
                                                // Removals earlier in this scan may have renumbered this chapter, so its stored row is read again
                                                Cursor chapter = ChapterDb.getSingleChapter(chapterId);
                                                int chapterSequence = chapter.getInt(chapter.getColumnIndex("sequence"));
                                                String chapterHeading = chapter.getString(chapter.getColumnIndex("chapter_heading"));
                                                chapter.close();
                                                
                                                // The row is removed before the later sequences are
                                                // decremented. The removed chapter's sequence and
                                                // heading are passed along with the renumber choice.
                                                ChapterDb.deleteChapter(chapterId);
                                                
                                                ChapterDb.decrementSequenceAfterRemove(mBookId, chapterSequence, renumberChapterHeadings, chapterHeading);
                                                numberOfChapters--;
                                                
                                                // Keeps the book's stored chapter count in step
                                                // after each single deletion.
                                                BookDb.updateNumberOfChapters(mBookId, numberOfChapters);
                                        }
                                }
                                else if (chapterEndPosition > audioFileStartPosition) {
                                        // This chapter overlaps the audio file start position; the deleted part is taken out
                                        // and any part after the audio file end position stays
                                        
                                        chapterDuration -= Math.min(chapterEndPosition, audioFileEndPosition) - audioFileStartPosition;
                                        // Chapters scanned here come before any that start inside
                                        // the span, so no deletion in this scan has changed them
                                        // yet. Their sequence and text are therefore taken
                                        // straight from the list cursor without a second read. The
                                        // scan continues past this branch.
                                        long chapterId = cursor.getLong(cursor.getColumnIndex("_id"));
                                        String chapterHeading = cursor.getString(cursor.getColumnIndex("chapter_heading"));
                                        String chapterTitle = cursor.getString(cursor.getColumnIndex("chapter_title"));
                                        int chapterSequence = cursor.getInt(cursor.getColumnIndex("sequence"));
                                        
                                        ChapterDb.updateChapter(chapterId, chapterHeading, chapterTitle, chapterSequence, chapterDuration);
                                }
                                
                                // The next chapter starts at this chapter's original end, so cuts
                                // made above do not shift positions within this scan.
                                chapterStartPosition = chapterEndPosition;
                                
                                cursor.moveToNext();
                        }
                        
                        cursor.close();
                }
                catch (Exception e) {
                        Trap.display(435, e);
                }
        }
}
