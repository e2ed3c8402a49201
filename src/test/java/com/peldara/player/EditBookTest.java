/*
 * Drives the Library's context menu and the book editors it leads to. The books are written
 * straight into the database by makeBook, with real WAV files under /sdcard/books. Each test runs
 * with the database opened in openDatabase and closed in closeDatabase, and the query helpers rely
 * on it being open. Screens are opened with openNextStarted after a click. Results go back by hand
 * through returnFrom, or through comeBackTo when a screen returns to the one below it. Chapters
 * and audio files are read back as "sequence name duration" strings, so one assertion can compare
 * a book's whole layout after an edit.
 */
package com.peldara.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.peldara.bookplayerpro.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Editing a local book from the Library's "Edit Book": its details, audio files, chapters and
 * cover; importing a book description file and saving one.
 */
@RunWith(RobolectricTestRunner.class)
public class EditBookTest extends AppHost {

  /**
   * The folder the description chooser opens on and where Save Book Description writes, so written
   * and imported files both live here.
   */
  private static final String DESCRIPTIONS = "/sdcard/audiobooks/descriptions/";

  @Before
  public void openDatabase() {
    Trap.initializeContext(app); // as the app's start does, so that an error opens its screen
    // Opened for each test and closed in closeDatabase; the helpers below that query BookDb,
    // ChapterDb or AudioFileDb need it open.
    Db.openDatabase(app);
  }

  @After
  public void closeDatabase() {
    Db.closeDatabase();
  }

  @Test
  public void editLocalBookShowsTheBookAndItsButtonsOpenTheEditors() throws Exception {
    long bookId = makeBook("Tides", 1000, 1000);
    // makeBook fills in only the name, author and narrator, so the remaining details are set here
    // for the edit screen to show.
    BookDb.updateBook(bookId, "Tides", "Ann Author", "Ned Narrator", "Harbour Press", "2020 Ann Author");
    BookDb.updateSeriesInformation(bookId, SeriesDb.createSeries("Sea Stories", "Ann Author"), 2);
    // A cover file makes the cover view visible. Without one the view is GONE, as
    // aPictureChosenByBrowsingBecomesTheCover shows.
    BookDb.updateBookCoverImageFileName(bookId, writePng("/sdcard/pictures/tides.png"));

    // The only book in the Library, so it is row 0.
    EditLocalBook edit = editBook(0);

    assertTrue(visibleTexts(edit).containsAll(Arrays.asList("Tides", "Ann Author", "Ned Narrator",
        "Harbour Press", "2020 Ann Author", "Sea Stories", "2")));
    assertEquals(View.VISIBLE, edit.findViewById(R.id.cover).getVisibility());
    int[] buttons = { R.id.edit_local_book_details, R.id.edit_local_audio_info, R.id.edit_local_chapter_info,
        R.id.edit_image, R.id.edit_series_info };
    Class<?>[] editors = { EditBookDetails.class, EditAudioFiles.class, EditChapters.class,
        AddBookCoverImage.class, EditBookSeriesInfo.class };
    // getNextStartedActivity takes the newest started intent off the queue. So each pass checks
    // the screen started by its own button and the book_id it was given.
    for (int i = 0; i < buttons.length; i++) {
      edit.findViewById(buttons[i]).performClick();
      Intent started = shadowOf(app).getNextStartedActivity();
      assertEquals(editors[i].getName(), started.getComponent().getClassName());
      assertEquals(bookId, started.getLongExtra("book_id", 0));
    }
    edit.findViewById(R.id.edit_local_book_done).performClick();
    // Done starts the Library and closes the edit screen.
    assertEquals(Library.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    assertTrue(edit.isFinishing());
  }

  @Test
  public void bookDetailsSavesTheFiveFieldsAndRefusesABlankName() throws Exception {
    long bookId = makeBook("Tides", 1000);
    EditLocalBook edit = editBook(0);
    EditBookDetails details = (EditBookDetails) openFrom(edit, R.id.edit_local_book_details);
    assertEquals("Tides", text(details, R.id.bookName));

    // Spaces alone count as blank. The toast shows, the screen stays open and the stored name is
    // unchanged.
    setText(details, R.id.bookName, "   ");
    details.findViewById(R.id.save_book_details).performClick();
    assertEquals("Book name cannot be blank", ShadowToast.getTextOfLatestToast());
    assertFalse(details.isFinishing());
    assertEquals("Tides", BookDb.getBookName(bookId));

    setText(details, R.id.bookName, "High Tides");
    setText(details, R.id.authorName, "Bea Writer");
    setText(details, R.id.narratorName, "Cy Reader");
    setText(details, R.id.publisher1, "Quay Books");
    setText(details, R.id.copyright1, "2021 Bea Writer");
    details.findViewById(R.id.save_book_details).performClick();
    assertTrue(details.isFinishing());
    Cursor book = BookDb.getBook(bookId);
    assertEquals(Arrays.asList("High Tides", "Bea Writer", "Cy Reader", "Quay Books", "2021 Bea Writer"),
        Arrays.asList(book.getString(book.getColumnIndex("book_name")), book.getString(book.getColumnIndex("author_name")),
            book.getString(book.getColumnIndex("narrator_name")), book.getString(book.getColumnIndex("publisher")),
            book.getString(book.getColumnIndex("copyright"))));
    book.close();
    // comeBackTo runs the edit screen through its return lifecycle, so it shows the saved values.
    comeBackTo(edit);
    assertTrue(visibleTexts(edit).containsAll(Arrays.asList("High Tides", "Bea Writer", "Quay Books")));
  }

  @Test
  public void removingAnAudioFileTrimsAndRemovesItsChaptersAndRenumbers() throws Exception {
    // Files at 0-1000, 1000-3000, 3000-4000; chapters end at 1500, 2000, 2500, 3500 and 4000.
    long bookId = makeBook("Tides", 1000, 2000, 1000);
    // Removing file 2 (1000 to 3000) has this effect on the chapters. Chapter 1 loses 500,
    // chapters 2 and 3 go entirely, chapter 4 keeps 500 (3000 to 3500) and chapter 5 stays whole.
    // That leaves 1000, 500 and 500.
    setChapters(bookId, 1500, 500, 500, 1000, 500);
    EditAudioFiles files = (EditAudioFiles) openFrom(editBook(0), R.id.edit_local_audio_info);
    assertEquals(3, files.getListView().getCount());

    chooseFromContextMenu(files.getListView(), 1, "Remove Audio File");
    Dialog dialog = ShadowDialog.getLatestDialog();
    ((CheckBox) dialog.findViewById(R.id.renumber_after_delete_checkbox)).setChecked(true);
    // With renumbering on, the files and chapters get new sequences and headings. Part 4 and Part
    // 5 become Part 2 and Part 3, and part3.wav becomes sequence 2.
    dialog.findViewById(R.id.confirm_delete_button).performClick();

    assertEquals(Arrays.asList("1 part1.wav 1000", "2 part3.wav 1000"), audioFiles(bookId));
    assertEquals(Arrays.asList("1 Part 1 1000", "2 Part 2 500", "3 Part 3 500"), chapters(bookId));
    assertEquals(2, files.getListView().getCount());
    Cursor book = BookDb.getBook(bookId);
    assertEquals(2, book.getInt(book.getColumnIndex("number_of_audio_files")));
    assertEquals(3, book.getInt(book.getColumnIndex("number_of_chapters")));
    // The two remaining files, 1000 + 1000.
    assertEquals(2000, book.getInt(book.getColumnIndex("duration")));
    book.close();
  }

  @Test
  public void removingAnAudioFileInsideAChapterKeepsTheChapterTimeAfterIt() throws Exception {
    // Files at 0-1000, 1000-2000, 2000-3000; the second chapter runs from 500 to 2500.
    long bookId = makeBook("Tides", 1000, 1000, 1000);
    // Only the 1000 ms of chapter 2 that lies inside the removed file goes. Chapter 2 keeps 500 to
    // 1000 and 2000 to 2500, 1000 ms in all.
    setChapters(bookId, 500, 2000, 500);
    EditAudioFiles files = (EditAudioFiles) openFrom(editBook(0), R.id.edit_local_audio_info);

    chooseFromContextMenu(files.getListView(), 1, "Remove Audio File");
    // No chapter disappears here, so the three headings stay as they were.
    ShadowDialog.getLatestDialog().findViewById(R.id.confirm_delete_button).performClick();

    assertEquals(Arrays.asList("1 Part 1 500", "2 Part 2 1000", "3 Part 3 500"), chapters(bookId));
  }

  @Test
  public void chaptersAreRenamedSplitAndCombined() throws Exception {
    long bookId = makeBook("Tides", 1000, 1000, 1000);
    EditChapters chapters = (EditChapters) openFrom(editBook(0), R.id.edit_local_chapter_info);
    ListView list = chapters.getListView();

    // A plain click on a chapter opens its name editor.
    list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
    Activity name = openNextStarted();
    setText(name, R.id.edit_chapter_heading, "Prologue");
    setText(name, R.id.edit_chapter_title, "The Shore");
    // Done sends the result back, and that result renames the chapter's heading and title.
    returnFrom(name, chapters, R.id.edit_chapter_done);
    assertEquals(Arrays.asList("1 Prologue 1000", "2 Part 2 1000", "3 Part 3 1000"), chapters(bookId));
    assertTrue(visibleTexts(chapters).containsAll(Arrays.asList("Prologue", "The Shore")));

    chooseFromContextMenu(list, 1, "Split This Chapter");
    Dialog split = ShadowDialog.getLatestDialog();
    // For a 1000 ms chapter the dialog offers 1 to 999, and 1000 is refused with a toast.
    assertEquals("Split Position\n(1 - 999)", text(split.findViewById(R.id.split_position_label)));
    setText(split.findViewById(R.id.edit_split_chapter_position), "1000");
    split.findViewById(R.id.confirm_split_button).performClick();
    assertEquals("Invalid split position!", ShadowToast.getTextOfLatestToast());
    // 400 splits Part 2 into 400 and 600. With renumbering on, the old Part 3 becomes Part 4.
    setText(split.findViewById(R.id.edit_split_chapter_position), "400");
    ((CheckBox) split.findViewById(R.id.renumber_after_split_checkbox)).setChecked(true);
    split.findViewById(R.id.confirm_split_button).performClick();
    // The split also opens a chapter editor. It is cancelled here, so the headings stay as
    // renumbered.
    returnFrom(openNextStarted(), chapters, R.id.edit_chapter_cancel);
    assertEquals(Arrays.asList("1 Prologue 1000", "2 Part 2 400", "3 Part 3 600", "4 Part 4 1000"), chapters(bookId));

    // The last chapter has no next chapter, so its menu lacks the combine entry.
    assertFalse(contextMenuTitles(list, 3).contains("Combine With Next Chapter"));
    // Combining the 400 ms chapter with the 600 ms one after it restores a single 1000 ms chapter.
    // Renumbering brings the count back to 3.
    chooseFromContextMenu(list, 1, "Combine With Next Chapter");
    Dialog combine = ShadowDialog.getLatestDialog();
    ((CheckBox) combine.findViewById(R.id.renumber_after_combine_checkbox)).setChecked(true);
    combine.findViewById(R.id.confirm_combine_button).performClick();
    assertEquals(Arrays.asList("1 Prologue 1000", "2 Part 2 1000", "3 Part 3 1000"), chapters(bookId));
    assertEquals(3, list.getCount());
    Cursor book = BookDb.getBook(bookId);
    assertEquals(3, book.getInt(book.getColumnIndex("number_of_chapters")));
    book.close();
  }

  @Test
  public void aPictureChosenByBrowsingBecomesTheCover() throws Exception {
    long bookId = makeBook("Tides", 1000);
    String png = writePng("/sdcard/pictures/tides.png");
    EditLocalBook edit = editBook(0);
    assertEquals(View.GONE, edit.findViewById(R.id.cover).getVisibility());
    Activity browser = openFrom(edit, R.id.edit_image);

    // Rows are picked by their text: first the folder, then the file. After that the browser
    // closes and the file's path is stored as the cover.
    clickRow((ListView) browser.findViewById(R.id.directory_list), "pictures");
    clickRow((ListView) browser.findViewById(R.id.file_list), "tides.png");

    assertTrue(browser.isFinishing());
    assertEquals(png, BookDb.getBookCoverImageFileName(bookId));
    comeBackTo(edit);
    assertEquals(View.VISIBLE, edit.findViewById(R.id.cover).getVisibility());
  }

  @Test
  public void anImportedDescriptionFileBecomesABookWithItsFilesAndChapters() throws Exception {
    writeWav(new File("/sdcard/books/Dunes/a.wav"), 1000);
    writeWav(new File("/sdcard/books/Dunes/b.wav"), 2000);
    // The files (1000 + 2000) and the chapters (1500 + 1500) both total 3000 ms, so the
    // description passes its checks.
    writeDescription("dunes.xml", "<audiobook><book_name>Dunes</book_name><author_name>Sam Sand</author_name>"
        + "<audio_file><file_name>/sdcard/books/Dunes/a.wav</file_name><duration>1000</duration></audio_file>"
        + "<audio_file><file_name>/sdcard/books/Dunes/b.wav</file_name><duration>2000</duration></audio_file>"
        + "<chapter><heading>Part 1</heading><title>Wind</title><duration>1500</duration></chapter>"
        + "<chapter><heading>Part 2</heading><duration>1500</duration></chapter></audiobook>");

    Library library = importDescription("dunes.xml");

    // A successful import starts the Library again.
    assertEquals(Library.class.getName(), shadowOf(library).getNextStartedActivity().getComponent().getClassName());
    Cursor book = BookDb.getBookByName("Dunes");
    long bookId = book.getLong(book.getColumnIndex("_id"));
    assertEquals("Sam Sand", book.getString(book.getColumnIndex("author_name")));
    book.close();
    assertEquals(Arrays.asList("1 a.wav 1000", "2 b.wav 2000"), audioFiles(bookId));
    assertEquals(Arrays.asList("1 Part 1 1500", "2 Part 2 1500"), chapters(bookId));
  }

  @Test
  public void aDescriptionFileThatFailsItsChecksShowsWhy() throws Exception {
    writeWav(new File("/sdcard/books/Dunes/a.wav"), 1000);
    // One 1000 ms file against a 500 ms chapter: the totals differ, so the import stops.
    writeDescription("dunes.xml", "<audiobook><book_name>Dunes</book_name>"
        + "<audio_file><file_name>/sdcard/books/Dunes/a.wav</file_name><duration>1000</duration></audio_file>"
        + "<chapter><heading>Part 1</heading><duration>500</duration></chapter></audiobook>");

    importDescription("dunes.xml");

    // The error appears in a dialog, read through its window's views.
    List<String> shown = visibleTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
    assertTrue(shown.toString(), shown.containsAll(Arrays.asList("Error Reading Description File",
        DESCRIPTIONS + "dunes.xml", "Audio file durations 1000 and chapter durations 500 do not match")));
    // Nothing is stored when the check fails.
    assertEquals(0, BookDb.getBookByName("Dunes").getCount());
  }

  @Test
  public void aSavedDescriptionImportsBackAsTheSameBook() throws Exception {
    long bookId = makeBook("Salt Marsh", 1000, 2000);
    BookDb.updateBook(bookId, "Salt Marsh", "Ann Author", "Ned Narrator", "Harbour Press", "2020 Ann Author");
    BookDb.updateSeriesInformation(bookId, SeriesDb.createSeries("Sea Stories", "Ann Author"), 3);
    String png = writePng("/sdcard/pictures/marsh.png");
    BookDb.updateBookCoverImageFileName(bookId, png);
    Library library = library();

    // The space in the name is dropped from the file name, as the toast shows: Salt Marsh becomes
    // SaltMarsh.xml.
    chooseFromContextMenu(library.getListView(), 0, "Save Book Description");
    assertEquals("Book description has been written out to " + DESCRIPTIONS + "SaltMarsh.xml",
        ShadowToast.getTextOfLatestToast());
    List<String> files = audioFiles(bookId);
    List<String> chapters = chapters(bookId);
    // The book and its chapters are deleted while the WAV files and the description stay on the
    // card, so the import has to rebuild the book.
    BookDb.deleteBook(bookId);
    ChapterDb.deleteChapters(bookId);

    importDescription("SaltMarsh.xml");
    Cursor named = BookDb.getBookByName("Salt Marsh");
    long newId = named.getLong(named.getColumnIndex("_id"));
    named.close();
    Cursor book = BookDb.getBook(newId);
    // The series name and sequence come back too; the sequence is compared as text.
    assertEquals(Arrays.asList("Ann Author", "Ned Narrator", "Harbour Press", "2020 Ann Author", png, "Sea Stories", "3"),
        Arrays.asList(book.getString(book.getColumnIndex("author_name")), book.getString(book.getColumnIndex("narrator_name")),
            book.getString(book.getColumnIndex("publisher")), book.getString(book.getColumnIndex("copyright")),
            BookDb.getBookCoverImageFileName(newId), SeriesDb.getSeriesName(BookDb.getSeriesId(newId)),
            "" + BookDb.getSeriesSequence(newId)));
    book.close();
    assertEquals(files, audioFiles(newId));
    assertEquals(chapters, chapters(newId));

    // Importing the same file a second time leaves one book of that name.
    importDescription("SaltMarsh.xml");
    assertEquals(1, BookDb.getBookByName("Salt Marsh").getCount());
  }

  // ---- helpers: books in the database, files on the card ----

  /** A local book as the app makes one from audio files: a WAV file and a chapter for each length. */
  private long makeBook(String name, int... durations) throws IOException {
    // Only the name, author and narrator are given; the other fields start null or zero.
    long bookId = BookDb.createBook(name, "Ann Author", "Ned Narrator", null, null, null, null, null,
        0, 0, 0, 0, null, null, null);
    BookDb.updateAllFilesDownloaded(bookId, true);
    for (int i = 1; i <= durations.length; i++) {
      // Files go under /sdcard/books/<name>/ as part1.wav, part2.wav and so on, which are the
      // names audioFiles reports.
      File wav = writeWav(new File("/sdcard/books/" + name + "/part" + i + ".wav"), durations[i - 1]);
      // Sequence starts at 1, and the size is the written file's length.
      AudioFileDb.createAudio(bookId, "", wav.getPath(), wav.length(), i, durations[i - 1]);
    }
    BookDb.updateNumberOfAudioFiles(bookId, durations.length);
    // One chapter per file, with the same lengths, so chapter and file boundaries match until a
    // test calls setChapters again.
    setChapters(bookId, durations);
    return bookId;
  }

  /** Replaces the book's chapters with "Part 1", "Part 2"... of the given lengths. */
  private static void setChapters(long bookId, int... durations) {
    // Deleting first lets tests replace the chapters that makeBook created.
    ChapterDb.deleteChapters(bookId);
    for (int i = 1; i <= durations.length; i++) {
      ChapterDb.createChapter(bookId, "Part " + i, null, i, durations[i - 1]);
    }
    // Keeps the book's chapter count in step with the chapter rows.
    BookDb.updateNumberOfChapters(bookId, durations.length);
  }

  /** The book's chapters as "sequence heading duration". */
  private static List<String> chapters(long bookId) {
    List<String> rows = new ArrayList<String>();
    Cursor c = ChapterDb.getChapters(bookId);
    for (; !c.isAfterLast(); c.moveToNext()) {
      rows.add(c.getInt(c.getColumnIndex("sequence")) + " " + c.getString(c.getColumnIndex("chapter_heading"))
          + " " + c.getInt(c.getColumnIndex("duration")));
    }
    c.close();
    return rows;
  }

  /** The book's audio files as "sequence file-name duration". */
  private static List<String> audioFiles(long bookId) {
    List<String> rows = new ArrayList<String>();
    Cursor c = AudioFileDb.getAudioFiles(bookId);
    for (; !c.isAfterLast(); c.moveToNext()) {
      // Only the file name is kept, so the expected strings do not depend on the folder.
      rows.add(c.getInt(c.getColumnIndex("sequence")) + " " + new File(c.getString(c.getColumnIndex("local_name"))).getName()
          + " " + c.getInt(c.getColumnIndex("duration")));
    }
    c.close();
    return rows;
  }

  private static String writePng(String path) throws IOException {
    File file = new File(path);
    // Parent folders are made first, since FileOutputStream does not create them.
    file.getParentFile().mkdirs();
    try (FileOutputStream out = new FileOutputStream(file)) {
      // A real 4 by 4 PNG, so the file holds a valid image.
      Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    return path;
  }

  private static void writeDescription(String name, String body) throws IOException {
    new File(DESCRIPTIONS).mkdirs();
    // The XML declaration is prepended, so each body can start at its root element.
    Files.write(new File(DESCRIPTIONS + name).toPath(), ("<?xml version=\"1.0\" encoding=\"utf-8\"?>" + body).getBytes("UTF-8"));
  }

  // ---- helpers: what a person does on the screens ----

  /** The Library with its books listed one by one, not grouped by series. */
  private Library library() throws Exception {
    Library library = open(Library.class, new Intent(app, Library.class));
    CheckBox bySeries = (CheckBox) library.findViewById(R.id.group_by_series);
    // Grouping by series would change which book sits at which row, so it is switched off when it
    // is on.
    if (bySeries.isChecked()) {
      bySeries.performClick();
      idle();
    }
    return library;
  }

  /** The Library's "Edit Book" on the book in the given row. */
  private EditLocalBook editBook(int row) throws Exception {
    Library library = library();
    chooseFromContextMenu(library.getListView(), row, "Edit Book");
    return (EditLocalBook) openNextStarted();
  }

  /** The Library's "Import Book Description", the named file chosen and its reading confirmed. */
  private Library importDescription(String fileName) throws Exception {
    Library library = library();
    shadowOf(library).clickMenuItem(3); // "Import Book Description"
    ReadLocalBookDescriptionFile chooser = (ReadLocalBookDescriptionFile) openNextStarted();
    // The chooser opens on the descriptions folder.
    assertEquals(DESCRIPTIONS, text(chooser, R.id.book_description_path));
    clickRow(chooser.getListView(), fileName);
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    idle();
    return library;
  }

  /** Presses the button and opens the screen that it starts. */
  private Activity openFrom(Activity activity, int buttonId) throws Exception {
    activity.findViewById(buttonId).performClick();
    return openNextStarted();
  }

  /** Presses the button on a screen that was started for a result, and gives its result back. */
  private static void returnFrom(Activity callee, Activity caller, int buttonId) {
    callee.findViewById(buttonId).performClick();
    // The button must have finished the screen before its result is read.
    assertTrue(callee.isFinishing());
    // The callee's own intent is passed as the request intent, and the result code and data are
    // taken from the callee.
    shadowOf(caller).receiveResult(callee.getIntent(), shadowOf(callee).getResultCode(), shadowOf(callee).getResultIntent());
    idle();
  }

  /** The screen shows again after the one on top of it has finished. */
  private void comeBackTo(Activity activity) {
    for (ActivityController<? extends Activity> controller : activities) {
      if (controller.get() == activity) {
        // A full pause, stop, restart, start and resume round, as when a screen on top closes, so
        // the screen's return path runs.
        controller.pause().stop().restart().start().resume();
        idle();
      }
    }
  }

  private static void clickRow(ListView list, String text) {
    for (int i = 0; i < list.getCount(); i++) {
      // Rows are matched on each item's toString. The first match is clicked, and if there is none
      // the test fails.
      if (text.equals(list.getItemAtPosition(i).toString())) {
        list.performItemClick(list.getChildAt(i), i, list.getItemIdAtPosition(i));
        idle();
        return;
      }
    }
    fail("no row " + text);
  }

  /** Presses and holds a row of the list as a person does and picks the named item of the menu that opens. */
  private static void chooseFromContextMenu(ListView list, int row, String title) {
    List<String> titles = contextMenuTitles(list, row);
    // indexOf gives -1 when the title is missing, and the assertion then reports the titles that
    // were seen.
    int at = titles.indexOf(title);
    assertTrue(title + " not in " + titles, at >= 0);
    ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, at, at);
    idle();
  }

  private static List<String> contextMenuTitles(ListView list, int row) {
    // getChildAt counts only visible children, so the adapter row is shifted by the first visible
    // position. For example, row 5 with row 2 at the top is child 3.
    list.getChildAt(row - list.getFirstVisiblePosition()).performLongClick();
    idle();
    ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
    List<String> titles = new ArrayList<String>();
    // Each menu item's title is read from the dialog's adapter, in display order.
    for (int i = 0; i < items.getAdapter().getCount(); i++) {
      titles.add(((MenuItem) items.getAdapter().getItem(i)).getTitle().toString());
    }
    return titles;
  }

  private static String text(Activity activity, int id) {
    return text(activity.findViewById(id));
  }

  private static String text(View view) {
    return ((TextView) view).getText().toString();
  }

  private static void setText(Activity activity, int id, String text) {
    setText(activity.findViewById(id), text);
  }

  private static void setText(View view, String text) {
    ((EditText) view).setText(text);
  }
}
