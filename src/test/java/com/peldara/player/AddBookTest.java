/*
 * Drives the add-book screens end to end under Robolectric. Each test writes WAV files under DIR,
 * goes through the library's menu and the folder picker, then steps through the activities the app
 * starts by calling next and nextIntent. Those two methods run any started services and settle
 * MediaStoreHost before taking the next started intent. Results are checked with direct SQL on
 * Db.sDb through rows, with chapters and bookId built on it. mStarted holds intents already
 * drained from the shadow and not yet opened, so none are lost between calls.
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
import android.graphics.Bitmap;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.peldara.bookplayerpro.R;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

/** Creating a book from audio files on the device, from the Library's "Add Book From SD Card". */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AddBookTest extends AppHost {

  /**
   * Every test file is written here, and the paths asserted are built from it.
   */
  private static final String DIR = "/sdcard/Books/Dune";

  /**
   * Started intents drained from the shadow application and not yet opened, oldest first.
   */
  private final List<Intent> mStarted = new ArrayList<Intent>();

  @Before
  public void setUpMedia() {
    // Installed before each test so the files' tags and the scans go through MediaStoreHost.
    MediaStoreHost.install();
    // As the app's start does, so that an error opens its screen.
    Trap.initializeContext(app);
    Db.openDatabase(app);
  }

  @After
  public void closeDatabase() {
    Db.closeDatabase();
  }

  @Test
  public void loadingCreatesTheBookAndAddsTheRestByTagTitle() throws Exception {
    // 01.wav carries a title, artist and album, 02.wav only a title, and 03.wav no tags.
    threeFiles();
    AddNewLocalBook newBook = startLoading();
    assertEquals("Dune", text(newBook, R.id.book_name_edit_text));
    assertEquals("Frank Herbert", text(newBook, R.id.author_name_edit_text));
    // In the default entry mode the heading field is hidden and chapters are named without asking.
    assertEquals(View.GONE, newBook.findViewById(R.id.chapter_heading_edit_text).getVisibility());
    newBook.findViewById(R.id.edit_done_button).performClick();
    AddAudioFilesProgress progress = next(AddAudioFilesProgress.class);
    advance(1000);

    assertTrue(progress.isFinishing());
    long bookId = bookId("Dune");
    // Headings count the files as Part 1 to Part 3, titles come from the title tag, and the
    // untagged 03.wav falls back to its file name "03".
    assertEquals("Part 1|Arrival|1000; Part 2|The Test|2000; Part 3|03|3000", chapters(bookId));
    assertEquals(DIR + "/01.wav|1|1000; " + DIR + "/02.wav|2|2000; " + DIR + "/03.wav|3|3000",
        rows("select local_name, sequence, duration from audio_files where book_id = ? order by sequence", bookId));
    // After loading, the new book opens for editing under its id.
    Intent edit = nextIntent(true);
    assertEquals(EditLocalBook.class.getName(), edit.getComponent().getClassName());
    assertEquals(bookId, edit.getLongExtra("book_id", -1));
  }

  @Test
  public void pickingBrowsesSelectsSortsByTrackAndHandsTheFilesOver() throws Exception {
    // Named a, b and c but tagged with tracks 3, 1 and 2, so sorting by track reorders them.
    wav("a.wav", 1000, "ITRK", "3");
    wav("b.wav", 1000, "ITRK", "1");
    wav("c.wav", 1000, "ITRK", "2");
    AddAudioFiles picker = openPicker();
    pickFolder(picker, "Books");
    pickFolder(picker, "Dune");
    ListView files = picker.findViewById(R.id.file_list);
    // Every file starts checked when its folder is entered.
    assertEquals("[x]a.wav [x]b.wav [x]c.wav", rows(files));
    picker.findViewById(R.id.up_a_level_button).performClick();
    assertEquals("/sdcard/Books", text(picker, R.id.current_directory_path));
    pickFolder(picker, "Dune");

    // Inverting unchecks all three. With nothing checked, the add button hides.
    menu(picker, "Invert All");
    assertEquals("[ ]a.wav [ ]b.wav [ ]c.wav", rows(files));
    assertEquals(View.GONE, picker.findViewById(R.id.add_files_to_book_button).getVisibility());
    menu(picker, "Select All");
    assertEquals(View.VISIBLE, picker.findViewById(R.id.add_files_to_book_button).getVisibility());
    menu(picker, "Sort by Track");
    MediaStoreHost.settle();
    // The tag scan leaves a .nomedia file beside the files; the loader passes over it.
    assertEquals("[x].nomedia [x]001 b.wav [x]002 c.wav [x]003 a.wav", rows(files));
    // After the sort, position 2 is "002 c.wav", so this click unchecks it.
    files.performItemClick(null, 2, 2);
    picker.findViewById(R.id.add_files_to_book_button).performClick();

    assertTrue(picker.isFinishing());
    runStartedServices();
    // The list keeps the track order, b (track 1) before a (track 3), and drops the unchecked c.
    assertEquals(List.of(DIR + "/.nomedia", DIR + "/b.wav", DIR + "/a.wav"),
        AddAudioFilesService.getState().getFilePathList());
  }

  @Test
  public void manualModeAsksForEachChapterAndAutoFillStoresTheRest() throws Exception {
    // Switches AddNewLocalBook to asking for each chapter's name.
    askForChapterNames();
    threeFiles();
    AddNewLocalBook newBook = startLoading();
    assertEquals("Mode: Manually enter chapter names", text(newBook, R.id.chapter_entry_mode));
    // In this mode the first file's heading and title are edited on AddNewLocalBook itself.
    assertEquals("Part 1", text(newBook, R.id.chapter_heading_edit_text));
    assertEquals("Arrival", text(newBook, R.id.chapter_title_edit_text));
    newBook.findViewById(R.id.edit_done_button).performClick();

    next(AddAudioFilesProgress.class);
    // Each later file gets its own EditChapterName, after a progress screen.
    EditChapterName chapter = next(EditChapterName.class);
    assertEquals("Part 2", text(chapter, R.id.edit_chapter_heading));
    assertEquals("The Test", text(chapter, R.id.edit_chapter_title));
    assertEquals("02", text(chapter, R.id.file_name));
    assertTrue(text(chapter, R.id.edit_chapter_length).endsWith("(2000ms)"));
    ((EditText) chapter.findViewById(R.id.edit_chapter_heading)).setText(" ");
    chapter.findViewById(R.id.edit_chapter_done).performClick();
    // A heading of only a space counts as blank, so the screen stays open and shows a toast.
    assertEquals("Chapter heading cannot be blank", ShadowToast.getTextOfLatestToast());
    ((EditText) chapter.findViewById(R.id.edit_chapter_heading)).setText("Part 2");
    ((EditText) chapter.findViewById(R.id.edit_chapter_title)).setText("Trial");
    chapter.findViewById(R.id.edit_chapter_done).performClick();
    next(AddAudioFilesProgress.class);
    chapter = next(EditChapterName.class);
    assertEquals("Part 3", text(chapter, R.id.edit_chapter_heading));
    // recreate() stands for a screen rotation; the auto-fill button must still work on the new
    // instance.
    chapter = (EditChapterName) activities.get(activities.size() - 1).recreate().get(); // the screen turned
    // Auto-fill names the remaining file from its file name, giving the title "03".
    chapter.findViewById(R.id.auto_fill_with_file_name_button).performClick();
    next(AddAudioFilesProgress.class);
    advance(1000);

    long bookId = bookId("Dune");
    assertEquals("Part 1|Arrival|1000; Part 2|Trial|2000; Part 3|03|3000", chapters(bookId));
    assertEquals("1000; 2000; 3000", rows("select duration from audio_files where book_id = ? order by sequence", bookId));
    assertEquals(EditLocalBook.class.getName(), nextIntent(true).getComponent().getClassName());
  }

  @Test
  public void cancelInAddNewLocalBookStopsTheLoadWithNoBook() throws Exception {
    threeFiles();
    startLoading().findViewById(R.id.edit_cancel_button).performClick();

    assertTrue(next(AddAudioFilesProgress.class).isFinishing());
    // Cancelling the first screen leaves no book and opens no edit screen.
    assertEquals("0", rows("select count(*) from books"));
    assertNull(nextIntent(true));
  }

  @Test
  public void cancelInEditChapterNameKeepsTheChaptersAddedSoFar() throws Exception {
    askForChapterNames();
    threeFiles();
    startLoading().findViewById(R.id.edit_done_button).performClick();
    next(AddAudioFilesProgress.class);
    next(EditChapterName.class).findViewById(R.id.edit_chapter_cancel).performClick();

    assertTrue(next(AddAudioFilesProgress.class).isFinishing());
    // Cancelling at the second chapter's prompt keeps the first chapter, and the book still opens
    // for editing.
    assertEquals("Part 1|Arrival|1000", chapters(bookId("Dune")));
    assertEquals(EditLocalBook.class.getName(), nextIntent(true).getComponent().getClassName());
  }

  @Test
  public void cancelOnTheProgressScreenEndsAfterTheFileInHand() throws Exception {
    threeFiles();
    startLoading().findViewById(R.id.edit_done_button).performClick();
    runStartedServices();
    // nextIntent(false) skips MediaStoreHost.settle, so the scan of the current file is still
    // pending when cancel is pressed.
    AddAudioFilesProgress progress = (AddAudioFilesProgress) open(AddAudioFilesProgress.class, nextIntent(false));
    assertTrue(visibleTexts(progress).contains("Adding Audio Files"));
    progress.findViewById(R.id.cancel_button).performClick();
    advance(1000);
    assertTrue(visibleTexts(progress).contains("Add Audio Files Is Canceling"));
    // Settling lets the pending file finish. Only the first two chapters are stored, and the third
    // file is never added.
    MediaStoreHost.settle();
    advance(1000);

    assertTrue(progress.isFinishing());
    assertEquals("Part 1|Arrival|1000; Part 2|The Test|2000", chapters(bookId("Dune")));
    assertEquals(EditLocalBook.class.getName(), nextIntent(true).getComponent().getClassName());
  }

  @Test
  public void aPictureBecomesTheCoverAndOtherFilesAreListedAsFailed() throws Exception {
    wav("01.wav", 1000, "IPRD", "Dune");
    wav("02.wav", 2000);
    // Four files in all: two WAVs, this PNG and a text file.
    Bitmap picture = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
    try (FileOutputStream out = new FileOutputStream(DIR + "/cover.png")) {
      picture.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    Files.write(Paths.get(DIR, "notes.txt"), "read me".getBytes());
    startLoading().findViewById(R.id.edit_done_button).performClick();
    AddAudioFilesProgress progress = next(AddAudioFilesProgress.class);
    advance(1000);

    List<String> texts = visibleTexts(progress);
    assertTrue(texts.toString(), texts.contains("Finished Adding Audio Files"));
    assertTrue(texts.contains("Error 1 of 1"));
    assertTrue(texts.contains("Not an Audio File"));
    // Every one of the four files counts as processed.
    assertEquals("4", text(progress, R.id.files_to_process));
    assertEquals("4", text(progress, R.id.files_processed));
    assertEquals("0", text(progress, R.id.files_remaining).trim());
    long bookId = bookId("Dune");
    // The PNG becomes the cover, the text file is the one listed error, and only the two WAVs
    // become audio rows.
    assertEquals(DIR + "/cover.png", BookDb.getBookCoverImageFileName(bookId));
    assertEquals("2", rows("select count(*) from audio_files where book_id = ?", bookId));
    progress.findViewById(R.id.done_button).performClick();
    assertEquals(EditLocalBook.class.getName(), nextIntent(true).getComponent().getClassName());
  }

  @Test
  public void addAudioFilesInEditAudioFilesAddsThemToTheBook() throws Exception {
    // A book with one file and chapter made directly in the database, to which a file from another
    // folder is added.
    long bookId = BookDb.createBook("Dune", null, null, null, null, null, null, null, 1, 1, 1000, 8000, null, null, null);
    AudioFileDb.createAudio(bookId, "", wav("01.wav", 1000).getPath(), 8000, 1, 1000);
    ChapterDb.createChapter(bookId, "Part 1", "Arrival", 1, 1000);
    // Untagged, so its chapter title falls back to "02".
    writeWav(new File("/sdcard/Books/More/02.wav"), 2000);
    // Turns the tip off so it does not cover the picker.
    PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("show_add_local_files_tip_1", false).commit();
    // The list's row layout is another area's: the screen runs its life cycle undrawn.
    ActivityController<EditAudioFiles> files = org.robolectric.Robolectric.buildActivity(EditAudioFiles.class,
        new Intent(app, EditAudioFiles.class).putExtra("book_id", bookId)).create().start().resume();
    // The Add Audio Files item on the edit screen opens the same picker.
    menu(files.get(), "Add Audio Files");
    AddAudioFiles picker = next(AddAudioFiles.class);
    pickFolder(picker, "Books");
    pickFolder(picker, "More");
    picker.findViewById(R.id.add_files_to_book_button).performClick();
    next(AddAudioFilesProgress.class);
    advance(1000);

    assertEquals("Part 1|Arrival|1000; Part 2|02|2000", chapters(bookId));
    assertEquals(EditLocalBook.class.getName(), nextIntent(true).getComponent().getClassName());
  }

  @Test
  public void aBlankOrExistingBookNameIsRefused() throws Exception {
    // The tags of the three files give the same name, so the default name collides with this book.
    BookDb.createBook("Dune", "Frank Herbert", null, null, null, null, null, null, 1, 1, 1000, 8000, null, null, null);
    threeFiles();
    AddNewLocalBook newBook = startLoading();
    newBook.findViewById(R.id.edit_done_button).performClick();
    assertEquals("Book already exists", ShadowToast.getTextOfLatestToast());
    ((EditText) newBook.findViewById(R.id.book_name_edit_text)).setText(" ");
    newBook.findViewById(R.id.edit_done_button).performClick();
    assertEquals("Book name cannot be blank", ShadowToast.getTextOfLatestToast());
    // Neither refusal closes the screen.
    assertFalse(newBook.isFinishing());
  }

  @Test
  public void aStartOfTheServiceWithNoFilesChosenStopsItWithoutAnError() throws Exception {
    // As after the app's process was ended: the service starts again, but no list of files is in hand.
    app.startService(new Intent(app, AddAudioFilesService.class));
    runStartedServices();
    // The service stops itself when no list of files is in hand.
    assertTrue(shadowOf(service(AddAudioFilesService.class)).isStoppedBySelf());
  }

  // ---- helpers

  private void askForChapterNames() {
    PreferenceManager.getDefaultSharedPreferences(app).edit()
        .putString("chapter_name_entry_preference", "prompt_for_chapter_names").commit();
  }

  /** Three tagged files in /sdcard/Books/Dune: 1, 2 and 3 seconds long. */
  private static void threeFiles() throws Exception {
    // INFO tags: INAM gives the chapter title, IART the author and IPRD the book name, as the
    // asserts show.
    wav("01.wav", 1000, "INAM", "Arrival", "IART", "Frank Herbert", "IPRD", "Dune");
    wav("02.wav", 2000, "INAM", "The Test");
    wav("03.wav", 3000);
  }

  /** Picks every file of /sdcard/Books/Dune and opens the progress screen and AddNewLocalBook. */
  private AddNewLocalBook startLoading() throws Exception {
    AddAudioFiles picker = openPicker();
    pickFolder(picker, "Books");
    pickFolder(picker, "Dune");
    picker.findViewById(R.id.add_files_to_book_button).performClick();
    // The progress screen starts first and then AddNewLocalBook.
    assertTrue(visibleTexts(next(AddAudioFilesProgress.class)).contains("Adding Audio Files"));
    return next(AddNewLocalBook.class);
  }

  private static String chapters(long bookId) {
    return rows("select chapter_heading, chapter_title, duration from chapters where book_id = ? order by sequence", bookId);
  }

  /** The rows of a list with their check marks, as "[x]a [ ]b". */
  private static String rows(ListView list) {
    List<String> rows = new ArrayList<String>();
    for (int i = 0; i < list.getCount(); i++) {
      // Marks each row with its check state, followed by the item's text.
      rows.add((list.isItemChecked(i) ? "[x]" : "[ ]") + list.getItemAtPosition(i));
    }
    return String.join(" ", rows);
  }

  private static File wav(String name, int ms, String... tags) throws Exception {
    File file = writeWav(new File(DIR, name), ms);
    // Untagged files are returned as written. Tagged ones use the file that MediaStoreHost.tag
    // returns.
    return tags.length == 0 ? file : MediaStoreHost.tag(file, tags);
  }

  /** The Library, its menu "Add Book From SD Card", and the file picker that it opens. */
  private AddAudioFiles openPicker() throws Exception {
    // The tips were seen before.
    PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("show_library_tip_1", false)
        .putBoolean("show_add_local_files_tip_1", false).commit();
    Library library = open(Library.class, new Intent(app, Library.class));
    menu(library, "Add Book From SD Card");
    return next(AddAudioFiles.class);
  }

  private static void pickFolder(AddAudioFiles picker, String name) {
    ListView folders = picker.findViewById(R.id.directory_list);
    for (int i = 0; i < folders.getCount(); i++) {
      if (folders.getItemAtPosition(i).equals(name)) {
        // The click is sent with a null view.
        folders.performItemClick(null, i, i);
        return;
      }
    }
    throw new AssertionError("no folder " + name);
  }

  private static void menu(Activity activity, String title) {
    RoboMenu menu = new RoboMenu(activity);
    activity.onCreateOptionsMenu(menu);
    // Both create and prepare are called, so items added in either appear. A disabled item fails
    // the assert.
    activity.onPrepareOptionsMenu(menu);
    for (int i = 0; i < menu.size(); i++) {
      if (menu.getItem(i).getTitle().toString().equals(title)) {
        assertTrue(title + " enabled", menu.getItem(i).isEnabled());
        activity.onOptionsItemSelected(menu.getItem(i));
        return;
      }
    }
    throw new AssertionError("no menu item " + title);
  }

  /**
   * Runs what the app started, with the media scanner, and opens the next started activity, which
   * must be of the class; an activity started with CLEAR_TOP replaces a running one of its class.
   */
  private <T extends Activity> T next(Class<T> c) throws Exception {
    Intent intent = nextIntent(true);
    // A missing intent fails here against the expected class name before getFlags would be
    // reached. The message shows the intent's extras.
    assertEquals(String.valueOf(intent == null ? null : intent.getExtras()), c.getName(), intent == null ? null : intent.getComponent().getClassName());
    // The platform would replace a running instance of the class, so those instances are shut down
    // before the new one opens.
    if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
      for (ActivityController<? extends Activity> running : new ArrayList<>(activities)) {
        if (running.get().getClass() == c && !running.get().isDestroyed()) {
          running.pause().stop().destroy();
        }
      }
    }
    return c.cast(open(c, intent));
  }

  /** Runs what the app started, with the media scanner, and takes the first activity started since. */
  private Intent nextIntent(boolean settle) throws Exception {
    // Repeats because a service it runs may start another service.
    do {
      runStartedServices();
      if (settle) {
        MediaStoreHost.settle();
      }
    } while (shadowOf(app).peekNextStartedService() != null);
    List<Intent> started = started();
    return started.isEmpty() ? null : started.remove(0);
  }

  /** The activities started and not yet opened, first started first. */
  private List<Intent> started() {
    Intent intent;
    List<Intent> newer = new ArrayList<Intent>();
    // Inserting each intent at the front reverses the drain order, so the list ends up oldest
    // first.
    while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
      newer.add(0, intent);
    }
    // Appended after intents drained earlier and not yet taken, which keeps start order across
    // calls.
    mStarted.addAll(newer);
    return mStarted;
  }

  private static String text(Activity activity, int id) {
    return ((android.widget.TextView) activity.findViewById(id)).getText().toString();
  }

  private static long bookId(String name) {
    // One matching book gives one number. With no match or two, parseLong fails, which makes the
    // test fail.
    return Long.parseLong(rows("select _id from books where book_name = ?", name));
  }

  /** The rows of a query as "a|b; c|d". */
  private static String rows(String sql, Object... args) {
    // rawQuery binds only strings, so a long id such as 7 is passed as "7".
    String[] values = new String[args.length];
    for (int i = 0; i < args.length; i++) {
      values[i] = String.valueOf(args[i]);
    }
    List<String> rows = new ArrayList<String>();
    try (Cursor c = Db.sDb.rawQuery(sql, values)) {
      while (c.moveToNext()) {
        List<String> row = new ArrayList<String>();
        for (int i = 0; i < c.getColumnCount(); i++) {
          row.add(c.getString(i));
        }
        rows.add(String.join("|", row));
      }
    }
    // For example, two rows (a, b) and (c, d) give "a|b; c|d". A null column shows as "null".
    return String.join("; ", rows);
  }
}
