/*
 * Drives the player screen and the history and bookmark screens it starts. Each test begins with a
 * BookFixture book last played at 75000 ms, then checks what the screens show against what
 * HistoryBookmarkDb and SavedBookmarkDb hold. The helpers keep Android's order of events:
 * fromPlayer pauses and stops the player before the started screen opens, and returnToPlayer hands
 * that screen's result back before restarting the player. Field player is set by openPlayer, so a
 * test must call it before any helper that presses the player's buttons. The DeviceMediaRecorder
 * shadow writes a WAV of the recorded length when a recording stops, so recorded voice notes can
 * be played back.
 */
package com.peldara.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.peldara.bookplayerpro.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Play history, undo and redo, saved bookmarks and their voice notes, from the player screen. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceMediaRecorder.class)
public class BookmarksTest extends AppHost {

  /**
   * Id of the book made in aBookLastPlayed. The voice-note paths and the bookmark and history
   * queries are keyed by it.
   */
  private long book;
  /**
   * Null until openPlayer runs.
   */
  private PlayControl player;

  @Before
  public void aBookLastPlayed() throws Exception {
    setting("show_player_tip_1", false);
    book = BookFixture.makeBook("Dune", 2, 60000);
    // The starting position for every test. The history's first Start entry is at 75000, and so is
    // the place undo returns to.
    BookFixture.setLastPlayed(book, 75000);
  }

  private void setting(String key, boolean value) {
    // commit() writes at once, so the value is in the preferences before the next screen reads it.
    PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(key, value).commit();
  }

  private void openPlayer() throws Exception {
    player = open(PlayControl.class, new Intent(Intent.ACTION_MAIN));
    advance(200);
  }

  private static void click(Activity screen, int id) {
    screen.findViewById(id).performClick();
    advance(200);
  }

  /** Plays from where the book is for the time, then pauses. */
  private void play(int ms) {
    // Each press of pause_play_button switches between playing and paused. Two presses with time
    // between them make one Start and one Stop history entry, as
    // playAndPauseAreRecordedInTheHistory checks.
    click(player, R.id.pause_play_button);
    advance(ms);
    click(player, R.id.pause_play_button);
  }

  private static int position() {
    return BookPlayer.getBookPlayer().getCurrentBookPosition();
  }

  private static boolean enabled(Activity screen, int id) {
    return screen.findViewById(id).isEnabled();
  }

  /** The texts of the list's rows, as the list shows them. */
  private static List<String> rowTexts(ListView list, int row) {
    // A null convertView makes the adapter build a new row, so the texts come from this row alone
    // and not from a reused view.
    View view = list.getAdapter().getView(row, null, list);
    List<String> texts = new ArrayList<String>();
    // History rows and bookmark rows share this list of ids. Ids that a row's layout lacks give
    // null and are skipped, and hidden views are left out as well, so indexes depend on what is
    // visible. For example, a history row with no second action yields two texts.
    for (int id : new int[] {R.id.history_position, R.id.history_first_action, R.id.history_second_action,
        R.id.bookmark_label, R.id.bookmark_position, R.id.bookmark_datetime}) {
      TextView text = (TextView) view.findViewById(id);
      if (text != null && text.getVisibility() == View.VISIBLE) {
        texts.add(text.getText().toString());
      }
    }
    return texts;
  }

  /** Position, label, notes and voice note of the book's bookmarks, in the list's order. */
  private List<String> storedBookmarks() {
    Db.openDatabase(app);
    Cursor c = SavedBookmarkDb.getBookmarks(book);
    List<String> rows = new ArrayList<String>();
    // Rows come back in SavedBookmarkDb's order. Columns 1, 3, 4 and 5 are read as position,
    // label, notes and voice-note path, and a null value prints as "null".
    for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
      rows.add(c.getInt(1) + " " + c.getString(3) + " " + c.getString(4) + " " + c.getString(5));
    }
    // The cursor is closed before the database, so no cursor outlives its connection.
    c.close();
    Db.closeDatabase();
    return rows;
  }

  private void storeBookmark(int position, String label, String audioFile) {
    Db.openDatabase(app);
    // Notes are left null. Label and audio file may be null too, as voiceNote passes for its
    // label.
    SavedBookmarkDb.createBookmark(book, position, label, null, audioFile);
    Db.closeDatabase();
  }

  /** Opens the screen that the player started, the player going to the background as on the device. */
  private Activity fromPlayer() throws Exception {
    // activities.get(0) is the player, the first screen opened in each test that uses this helper.
    activities.get(0).pause().stop();
    return openNextStarted();
  }

  /** Back on the player: the screen's result, then the player in front again. */
  private void returnToPlayer(Activity screen) {
    returnTo(player, screen);
    // Restart and resume come after the result is delivered, so the player sees the result on its
    // way back to the front.
    activities.get(0).restart().resume();
    advance(200);
  }

  /** The screen's result for the one that started it, delivered as Android delivers it. */
  private static void returnTo(Activity caller, Activity screen) {
    // The recorded request tells receiveResult which startActivityForResult call the result
    // answers. Taking it also removes it from the caller's queue.
    Intent request = shadowOf(caller).getNextStartedActivityForResult().intent;
    shadowOf(caller).receiveResult(request, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
  }

  /** Long-presses the row and picks the context menu's entry. */
  private static void contextMenu(ListView rows, int row, String entry) {
    // A ListView makes child views only when laid out, so it is measured and laid out at 480 by
    // 800 to give getChildAt a row to press.
    rows.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
    rows.layout(0, 0, 480, 800);
    rows.getChildAt(row).performLongClick();
    // The long press shows the context menu as an AlertDialog whose list items are MenuItems.
    android.app.AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
    ListView items = menu.getListView();
    for (int i = 0; i < items.getCount(); i++) {
      // Entries are matched by their shown title, so renaming a menu entry breaks the tests that
      // pass it.
      if (entry.equals(String.valueOf(((android.view.MenuItem) items.getItemAtPosition(i)).getTitle()))) {
        shadowOf(menu).clickOnItem(i);
      }
    }
    advance(200);
  }

  private File voiceNote(int position) throws Exception {
    // The file sits in the book's own folder, named for its position, and holds a 1000 ms WAV. The
    // bookmark is stored with no label.
    File note = writeWav(new File("/sdcard/audiobooks/audiobookmarks/" + book + "/" + position + ".3gp"), 1000);
    storeBookmark(position, null, note.getPath());
    return note;
  }

  @Test
  public void playAndPauseAreRecordedInTheHistory() throws Exception {
    openPlayer();
    // With no history yet, undo and the history list start disabled.
    assertFalse(enabled(player, R.id.undo_button));
    assertFalse(enabled(player, R.id.history_list));
    play(30000);
    assertTrue(enabled(player, R.id.history_list));
    // Newest first: row 0 is the Stop at the paused position, and row 1 is the Start at 75000.
    Cursor history = HistoryBookmarkDb.getHistory(book);
    assertEquals(2, history.getCount());
    assertEquals(History.ACTION_STOP, history.getInt(3));
    assertEquals(position(), history.getInt(2));
    history.moveToNext();
    assertEquals(History.ACTION_START, history.getInt(3));
    assertEquals(75000, history.getInt(2));
    history.close();
    assertTrue(enabled(player, R.id.undo_button));
    assertFalse(enabled(player, R.id.redo_button));
  }

  @Test
  public void undoAndRedoStepThroughTheHistory() throws Exception {
    openPlayer();
    play(30000);
    int stop = position();
    click(player, R.id.undo_button);
    assertEquals(75000, position());
    // Undo from the Stop reaches the Start at 75000, the oldest entry, so undo turns off and redo
    // turns on.
    assertFalse(enabled(player, R.id.undo_button));
    assertTrue(enabled(player, R.id.redo_button));
    click(player, R.id.redo_button);
    // Redo lands 2000 ms before the stop position rather than on it, as the assertion expects.
    assertEquals(stop - 2000, position());
    assertTrue(enabled(player, R.id.undo_button));
    assertFalse(enabled(player, R.id.redo_button));
  }

  @Test
  public void theHistoryListShowsEachPlaceAndARowSeeksThere() throws Exception {
    openPlayer();
    play(30000);
    int stop = position();
    click(player, R.id.history_list);
    HistoryBookmarkSelection list = (HistoryBookmarkSelection) fromPlayer();
    assertTrue(visibleTexts(list).contains("Play History"));
    ListView rows = list.getListView();
    assertEquals(2, rows.getCount());
    List<String> newest = rowTexts(rows, 0);
    // The first text is the book position, then the chapter and the time within it. Stop minus
    // 60000 is the offset in Chapter 2, so a stop at 105000 would show an offset of 45000.
    assertEquals(Utility.convertToTimeString(stop) + " - Chapter 2  " + Utility.convertToTimeString(stop - 60000),
        newest.get(0));
    assertTrue(newest.get(1), newest.get(1).startsWith("Stop "));
    // Only two texts, so the second action line is hidden on a plain Stop row.
    assertEquals(2, newest.size());
    assertTrue(rowTexts(rows, 1).get(1).startsWith("Start "));
    shadowOf(rows).performItemClick(0);
    advance(200);
    // Picking the Stop row seeks the same way redo does, to 2000 ms before the stop.
    assertEquals(stop - 2000, position());
    assertTrue(list.isFinishing());
    // The list closes and starts the player screen.
    assertEquals(PlayControl.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
  }

  @Test
  public void theHistoryListMenuDeletesTheHistoryAndOpensAboutAndSettings() throws Exception {
    openPlayer();
    play(30000);
    click(player, R.id.history_list);
    HistoryBookmarkSelection list = (HistoryBookmarkSelection) fromPlayer();
    // Menu.FIRST deletes the history once its confirm dialog is accepted. FIRST + 1 opens
    // Preferences and FIRST + 2 opens the About dialog.
    shadowOf(list).clickMenuItem(android.view.Menu.FIRST);
    ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm).performClick();
    assertEquals(0, list.getListView().getCount());
    assertEquals(0, HistoryBookmarkDb.getHistory(book).getCount());
    assertTrue(visibleTexts(list).contains("No play history"));
    shadowOf(list).clickMenuItem(android.view.Menu.FIRST + 2);
    assertTrue(ShadowDialog.getLatestDialog() instanceof AboutDialog);
    assertTrue(ShadowDialog.getLatestDialog().isShowing());
    shadowOf(list).clickMenuItem(android.view.Menu.FIRST + 1);
    assertEquals(Preferences.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
  }

  @Test
  public void aLabelledBookmarkIsSavedWithItsLabelAndNotes() throws Exception {
    openPlayer();
    assertFalse(enabled(player, R.id.bookmark_list));
    click(player, R.id.pause_play_button);
    advance(5000);
    click(player, R.id.save_bookmark);
    int at = position();
    EditSavedBookmark edit = (EditSavedBookmark) fromPlayer();
    // Opening the bookmark editor pauses playing. Returning to the player resumes it, as the last
    // checks show.
    assertFalse(BookPlayer.getBookPlayer().isActive());
    assertEquals("Audiobook Position " + Utility.convertToTimeString(at), ((TextView) edit.findViewById(R.id.bookmark_position)).getText().toString());
    ((EditText) edit.findViewById(R.id.bookmark_label)).setText("  The desert ");
    ((EditText) edit.findViewById(R.id.bookmark_notes)).setText("Spice");
    click(edit, R.id.save_bookmark);
    assertTrue(edit.isFinishing());
    assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
    // The label's surrounding spaces are trimmed before it is stored, and with no voice note the
    // path is null.
    assertEquals("[" + at + " The desert Spice null]", storedBookmarks().toString());
    returnToPlayer(edit);
    assertTrue(BookPlayer.getBookPlayer().isActive());
    assertTrue(enabled(player, R.id.bookmark_list));
  }

  @Test
  public void withLabelsOffABookmarkIsSavedAtOnce() throws Exception {
    // With labelling off, the save button stores the bookmark without opening the editor. It is
    // stored at 75000 because playing never started.
    setting("label_manual_bookmarks", false);
    openPlayer();
    click(player, R.id.save_bookmark);
    assertNull(shadowOf(app).getNextStartedActivity());
    assertEquals("[75000 null null null]", storedBookmarks().toString());
    assertTrue(enabled(player, R.id.bookmark_list));
  }

  @Test
  public void aVoiceNoteIsRecordedAndPlayedBack() throws Exception {
    openPlayer();
    click(player, R.id.save_bookmark);
    EditSavedBookmark edit = (EditSavedBookmark) fromPlayer();
    ImageButton record = (ImageButton) edit.findViewById(R.id.record_audio_bookmark_button);
    ImageButton playNote = (ImageButton) edit.findViewById(R.id.play_audio_bookmark_button);
    // The play button stays hidden until a note exists.
    assertEquals(View.GONE, playNote.getVisibility());
    click(edit, R.id.record_audio_bookmark_button);
    // While recording, the record button shows the stop image.
    assertEquals(R.drawable.bookmark_record_stop, shadowOf(record.getDrawable()).getCreatedFromResId());
    advance(3000);
    click(edit, R.id.record_audio_bookmark_button);
    File note = new File("/sdcard/audiobooks/audiobookmarks/" + book + "/75000.3gp");
    try (FileInputStream in = new FileInputStream(note)) {
      // The first click's advance(200) plus advance(3000) put 3200 ms between start and stop,
      // which DeviceMediaRecorder writes as the WAV's length. The assertion allows 300 ms of
      // slack.
      assertEquals(3200, wavDurationMs(in), 300);
    }
    // Once a note exists, the record button hides and the play button shows.
    assertEquals(View.GONE, record.getVisibility());
    assertEquals(View.VISIBLE, playNote.getVisibility());
    click(edit, R.id.play_audio_bookmark_button);
    assertEquals(R.drawable.bookmark_play_stop, shadowOf(playNote.getDrawable()).getCreatedFromResId());
    // 4000 ms outlasts the 3200 ms note, so playing has ended and the button is back to its play
    // image.
    advance(4000);
    assertEquals(R.drawable.bookmark_play, shadowOf(playNote.getDrawable()).getCreatedFromResId());
    click(edit, R.id.save_bookmark);
    assertEquals("[75000 null null " + note + "]", storedBookmarks().toString());
  }

  @Test
  public void aVoiceNotePlaysToItsEndWhenTheScreenTurns() throws Exception {
    // Stored at 75000, where the player opens, so saving a bookmark there edits this bookmark and
    // its 1000 ms note instead of creating a new one.
    voiceNote(75000);
    openPlayer();
    click(player, R.id.save_bookmark);
    EditSavedBookmark edit = (EditSavedBookmark) fromPlayer();
    edit.findViewById(R.id.play_audio_bookmark_button).performClick();
    edit = (EditSavedBookmark) activities.get(activities.size() - 1).recreate().get(); // the screen turned
    // 2000 ms outlasts the 1000 ms note, so the new instance must show its play image once the
    // note ends.
    advance(2000);
    ImageButton playNote = (ImageButton) edit.findViewById(R.id.play_audio_bookmark_button);
    assertEquals(View.VISIBLE, playNote.getVisibility());
    assertEquals(R.drawable.bookmark_play, shadowOf(playNote.getDrawable()).getCreatedFromResId());
  }

  @Test
  public void theBookmarkListWithNoBookInThePlayerClosesWithoutAnError() throws Exception {
    // As when Android brings the list back after the app's process was ended.
    ActivityController<SavedBookmarkSelection> list =
        Robolectric.buildActivity(SavedBookmarkSelection.class, new Intent(app, SavedBookmarkSelection.class)).create();
    // With no book loaded in the player, the list finishes while it is being created.
    assertTrue(list.get().isFinishing());
    // A screen that finishes in onCreate goes straight to onDestroy.
    list.destroy();
  }

  @Test
  public void theBookmarkListShowsTheBookmarksInPositionOrderAndARowSeeks() throws Exception {
    // Stored out of position order; the list puts the 30000 bookmark first.
    storeBookmark(90000, "Arrakis", null);
    storeBookmark(30000, null, "/sdcard/audiobooks/audiobookmarks/" + book + "/30000.3gp");
    openPlayer();
    click(player, R.id.bookmark_list);
    SavedBookmarkSelection list = (SavedBookmarkSelection) fromPlayer();
    assertTrue(visibleTexts(list).contains("Bookmarks"));
    ListView rows = list.getListView();
    assertEquals(2, rows.getCount());
    List<String> first = rowTexts(rows, 0);
    // A bookmark with no label but with a voice note shows this marker in place of a label.
    assertEquals(">>>Audio Bookmark<<<", first.get(0));
    // 30000 ms shows as 0:30, and falls in Chapter 1 at 0:30.
    assertEquals("0:30 - Chapter 1  0:30", first.get(1));
    assertTrue(first.get(2), first.get(2).startsWith("Saved "));
    assertEquals("Arrakis", rowTexts(rows, 1).get(0));
    shadowOf(rows).performItemClick(1);
    assertTrue(list.isFinishing());
    // Choosing row 1 passes its bookmark back in the result, and the player then seeks to its
    // 90000.
    returnToPlayer(list);
    assertEquals(90000, position());
  }

  @Test
  public void withPositionOrderOffTheNewestBookmarkComesFirst() throws Exception {
    setting("sort_manual_bookmarks_by_position", false);
    storeBookmark(30000, "Older", null);
    // A minute between the two keeps their saved times apart, so newest-first order is clear.
    advance(60000);
    storeBookmark(90000, "Newer", null);
    openPlayer();
    click(player, R.id.bookmark_list);
    ListView rows = ((SavedBookmarkSelection) fromPlayer()).getListView();
    assertEquals("Newer", rowTexts(rows, 0).get(0));
    assertEquals("Older", rowTexts(rows, 1).get(0));
  }

  @Test
  public void theContextMenuEditsDeletesAndGoesToOneBookmark() throws Exception {
    storeBookmark(30000, "Arrakis", null);
    // The middle bookmark, at 60000, has a voice-note file whose deletion is checked below.
    File note = voiceNote(60000);
    storeBookmark(90000, "Caladan", null);
    openPlayer();
    click(player, R.id.bookmark_list);
    SavedBookmarkSelection list = (SavedBookmarkSelection) fromPlayer();
    ListView rows = list.getListView();
    contextMenu(rows, 0, "View/Edit Bookmark");
    // View/Edit starts the editor from the list rather than from the player, so the result goes
    // back to the list.
    EditSavedBookmark edit = (EditSavedBookmark) openNextStarted();
    EditText label = (EditText) edit.findViewById(R.id.bookmark_label);
    assertEquals("Arrakis", label.getText().toString());
    // Cancel is hidden when editing an existing bookmark.
    assertEquals(View.GONE, edit.findViewById(R.id.cancel_bookmark).getVisibility());
    label.setText("Dune");
    click(edit, R.id.save_bookmark);
    returnTo(list, edit);
    // The list refreshes from the result and shows the new label.
    assertEquals("Dune", rowTexts(rows, 0).get(0));
    contextMenu(rows, 1, "Delete Bookmark");
    ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm).performClick();
    // Row 1, the 60000 bookmark, is gone along with its voice-note file, leaving 2 rows.
    assertEquals(2, rows.getCount());
    assertFalse(note.exists());
    // After the deletion, row 1 is Caladan at 90000.
    contextMenu(rows, 1, "Goto Bookmark");
    assertTrue(list.isFinishing());
    returnToPlayer(list);
    assertEquals(90000, position());
    assertEquals("[30000 Dune null null, 90000 Caladan null null]", storedBookmarks().toString());
  }

  @Test
  public void theListMenuDeletesAllBookmarksWithTheirVoiceNotes() throws Exception {
    File first = voiceNote(30000);
    voiceNote(60000);
    openPlayer();
    assertTrue(enabled(player, R.id.bookmark_list));
    click(player, R.id.bookmark_list);
    SavedBookmarkSelection list = (SavedBookmarkSelection) fromPlayer();
    shadowOf(list).clickMenuItem(android.view.Menu.FIRST);
    ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm).performClick();
    assertEquals(0, list.getListView().getCount());
    assertTrue(visibleTexts(list).contains("There are no bookmarks for this book."));
    // Deleting all bookmarks removes the book's whole voice-note folder, not just the files in it.
    assertFalse(first.getParentFile().exists());
    assertEquals("[]", storedBookmarks().toString());
    // finish() leaves the list, so returnToPlayer can hand the player its result.
    list.finish();
    returnToPlayer(list);
    // With no bookmarks left, the list button is disabled again.
    assertFalse(enabled(player, R.id.bookmark_list));
  }

  @Test
  public void aResumeSoonAfterAPauseSharesItsHistoryRow() throws Exception {
    openPlayer();
    play(30000);
    // This press resumes 200 ms after play's final pause. The list still has 2 rows because the
    // resume shares the pause's row as its second action.
    click(player, R.id.pause_play_button);
    click(player, R.id.history_list);
    ListView rows = ((HistoryBookmarkSelection) fromPlayer()).getListView();
    assertEquals(2, rows.getCount());
    List<String> newest = rowTexts(rows, 0);
    assertTrue(newest.get(1), newest.get(1).startsWith("Pause "));
    assertTrue(newest.get(2), newest.get(2).startsWith("Resume "));
  }

  @Test
  public void cancellingANewBookmarkStoresNothingAndPlayGoesOn() throws Exception {
    openPlayer();
    click(player, R.id.pause_play_button);
    click(player, R.id.save_bookmark);
    EditSavedBookmark edit = (EditSavedBookmark) fromPlayer();
    ((EditText) edit.findViewById(R.id.bookmark_label)).setText("Not kept");
    // Cancel discards the typed label and sets RESULT_CANCELED.
    click(edit, R.id.cancel_bookmark);
    assertEquals(Activity.RESULT_CANCELED, shadowOf(edit).getResultCode());
    returnToPlayer(edit);
    assertEquals("[]", storedBookmarks().toString());
    assertTrue(BookPlayer.getBookPlayer().isActive());
    assertFalse(enabled(player, R.id.bookmark_list));
  }

  @Test
  public void aVoiceNoteWhoseFileIsGoneSaysSoAndHidesPlay() throws Exception {
    String gone = "/sdcard/audiobooks/audiobookmarks/" + book + "/75000.3gp";
    storeBookmark(75000, "Arrakis", gone);
    // The device's MediaPlayer refuses a file that is not there.
    ShadowMediaPlayer.addException(DataSource.toDataSource(gone), new IOException("No such file"));
    openPlayer();
    // The player opens at 75000, the stored bookmark's position, so save opens that bookmark with
    // its label.
    click(player, R.id.save_bookmark);
    EditSavedBookmark edit = (EditSavedBookmark) fromPlayer();
    assertEquals("Arrakis", ((EditText) edit.findViewById(R.id.bookmark_label)).getText().toString());
    click(edit, R.id.play_audio_bookmark_button);
    // Trying to play the missing file shows this toast and hides the play button.
    assertEquals("Cannot access the bookmark note audio file on the SD card", ShadowToast.getTextOfLatestToast());
    assertEquals(View.GONE, edit.findViewById(R.id.play_audio_bookmark_button).getVisibility());
  }
}
