/*
 * Tests the Library screen and the screens it starts, using books and series built through
 * LibraryBooks: row contents, sorting, the series tree, taps, downloads, the context menu, the
 * series editors, the options menu and the rate-us dialog. The helpers read the list in two ways:
 * names and item go through the adapter's items, and row goes through laid-out child views. They
 * act by clicking views or dialog list items and then calling idle() so the main looper handles
 * the results. Work that finishes later, such as cover thumbnails and reloads, is awaited with
 * waitFor, which idles while it polls. Most tests end with assertNoError, which requires that
 * nothing was logged under Trap.TAG.
 */
package com.peldara.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.text.format.Time;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.peldara.bookplayerpro.R;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** The Library screen and what it opens: list, sort, series, context menu, series editors, rate us. */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest extends AppHost {

  @Before
  public void noTips() {
    // Turns off both tips before each test, so that no tip dialog covers a screen or is taken as
    // the latest dialog by a test that looks for one.
    Preferences.setShowLibraryTip(app, false);
    Preferences.setShowPlayerTip(app, false);
  }

  @Test
  public void listShowsEachBookWithItsDetails() throws Exception {
    // Emma is a local 90-second book played to 45 s, with a cover; Dracula is a store book whose
    // audio is not downloaded.
    long emma = LibraryBooks.localBook(app, "Emma", "Jane Austen", "Ann Reader", 90000);
    LibraryBooks.played(app, emma, 45000);
    File cover = LibraryBooks.withCover(app, emma, "Emma");
    LibraryBooks.storeBook(app, "Dracula", "Bram Stoker", 60000);
    Library library = openLibrary();

    View row = row(library, "Emma");
    List<String> texts = visibleTexts(row);
    // 45000 of 90000 ms gives the 50% shown, and the 90-second length is shown as 2m.
    for (String text : new String[] {"Emma", "By Jane Austen", "Narrated By Ann Reader", "2m", "50%", "Last played "}) {
      assertTrue(text + " in " + texts, texts.contains(text));
    }
    // A played book must not show Never, which the unplayed store book does further down.
    assertFalse(texts.contains("Never"));
    ImageView picture = (ImageView) row.findViewById(R.id.image_view);
    // The cover loads off the main thread; it is ready once the image is a bitmap not made from
    // the book_single placeholder.
    waitFor(() -> picture.getDrawable() instanceof BitmapDrawable
        && drawableId(picture.getDrawable()) != R.drawable.book_single);
    // Loading the cover also writes a thumbnail next to it, named from the adapter's thumbnail
    // width and height.
    assertTrue(new File(cover.getParent(), "cover-thumbnail-" + LibraryAdapter.getThumbNailWidth() + "x"
        + LibraryAdapter.getThumbNailHeight() + ".png").exists());
    assertEquals(R.drawable.book_single, drawableId(((ImageView) row(library, "Dracula").findViewById(R.id.image_view)).getDrawable()));
    // A book whose files are all downloaded hides its download button.
    assertEquals(View.GONE, row.findViewById(R.id.download_button).getVisibility());

    ImageButton download = (ImageButton) row(library, "Dracula").findViewById(R.id.download_button);
    // The store book's download button only becomes visible later, so the test polls for it.
    waitFor(() -> download.getVisibility() == View.VISIBLE);
    assertEquals(R.drawable.download, drawableId(download.getDrawable()));
    assertTrue(visibleTexts(row(library, "Dracula")).contains("Never"));
    assertNoError();
  }

  @Test
  public void sortButtonsOrderTheListAndTheChoiceIsKept() throws Exception {
    // Books are added 2 s apart in emulated time, then Apple and then The Cat are played, so last
    // played puts The Cat first and newest puts Bee first.
    long cat = LibraryBooks.localBook(app, "The Cat", "A", null, 1000);
    advance(2000);
    long apple = LibraryBooks.localBook(app, "Apple", "B", null, 1000);
    advance(2000);
    LibraryBooks.localBook(app, "Bee", "C", null, 1000);
    advance(2000);
    LibraryBooks.played(app, apple, 500);
    advance(2000);
    LibraryBooks.played(app, cat, 500);
    Library library = openLibrary();

    library.findViewById(R.id.sort_by_last_played).performClick();
    assertEquals(List.of("The Cat", "Apple", "Bee"), names(library));
    library.findViewById(R.id.sort_by_title).performClick();
    // Title order is plain string order: The Cat sorts under T.
    assertEquals(List.of("Apple", "Bee", "The Cat"), names(library));
    library.findViewById(R.id.sort_by_newest).performClick();
    assertEquals(List.of("Bee", "Apple", "The Cat"), names(library));
    assertTrue(visibleTexts(row(library, "Bee")).contains("Book added "));

    // Opening the screen again must restore the newest sort from the stored choice.
    Library again = openLibrary();
    assertTrue(((RadioButton) again.findViewById(R.id.sort_by_newest)).isChecked());
    assertEquals(List.of("Bee", "Apple", "The Cat"), names(again));
    assertNoError();
  }

  @Test
  public void aBookLastPlayedAtTheEndOfAnOlderYearShowsThatYear() throws Exception {
    long emma = LibraryBooks.localBook(app, "Emma", "Jane Austen", null, 1000);
    // The last-played time is written straight into the books table in RFC 3339 form, without
    // going through BookDb.
    Db.openDatabase(app);
    // 30 December 2024 falls in the first week of 2025.
    Db.sDb.execSQL("update books set last_play_datetime = ? where _id = ?", new Object[] {"2024-12-30T12:00:00.000Z", emma});
    Db.closeDatabase();
    String texts = visibleTexts(row(openLibrary(), "Emma")).toString();
    // The row must show the calendar year of the stored date rather than the year of the week it
    // falls in.
    assertTrue(texts, texts.contains("Dec 30, 2024 Mon"));
    assertNoError();
  }

  @Test
  public void seriesTreeIsEnteredAndClimbed() throws Exception {
    // Emma stands alone; Foundation and Empire are in Foundation Saga at places 1 and 2, and that
    // series sits under Galaxy at place 1.
    LibraryBooks.localBook(app, "Emma", "Jane Austen", null, 1000);
    long foundation = LibraryBooks.localBook(app, "Foundation", "Asimov", null, 1000);
    long empire = LibraryBooks.localBook(app, "Empire", "Asimov", null, 1000);
    long saga = LibraryBooks.inSeries(app, empire, "Foundation Saga", 2);
    LibraryBooks.inSeries(app, foundation, "Foundation Saga", 1);
    LibraryBooks.underSeries(app, saga, "Galaxy", 1);
    Library library = openLibrary();
    TextView header = (TextView) library.findViewById(R.id.series_name);
    View parent = library.findViewById(R.id.series_parent_button);

    // The top level shows books outside any series and the top series; the number in brackets
    // counts direct children, so Galaxy has one child series and the saga has two books.
    assertEquals(List.of("Emma", "Galaxy (1)"), names(library));
    assertEquals(View.GONE, header.getVisibility());
    tap(library, "Galaxy (1)");
    assertEquals("Galaxy", header.getText().toString());
    assertEquals(List.of("Foundation Saga (2)"), names(library));
    tap(library, "Foundation Saga (2)");
    // The header joins the series path from the top down with " <- ".
    assertEquals("Galaxy <- Foundation Saga", header.getText().toString());
    // Inside a series the books are in sequence order, and the title sort button is relabelled to
    // sort by sequence.
    assertEquals(List.of("Foundation", "Empire"), names(library));
    assertEquals(library.getString(R.string.sort_by_sequence), ((RadioButton) library.findViewById(R.id.sort_by_title)).getText());

    // Each tap on the parent button climbs one level; at the top, the header and the parent button
    // are both hidden.
    parent.performClick();
    assertEquals("Galaxy", header.getText().toString());
    parent.performClick();
    assertEquals(View.GONE, header.getVisibility());
    assertEquals(View.GONE, parent.getVisibility());
    assertEquals(List.of("Emma", "Galaxy (1)"), names(library));

    // Turning grouping off lists every book flat, here in title order, and the choice is saved in
    // Preferences.
    library.findViewById(R.id.group_by_series).performClick();
    assertEquals(List.of("Emma", "Empire", "Foundation"), names(library));
    assertFalse(Preferences.displayLibraryBySeries());
    assertNoError();
  }

  @Test
  public void tapPlaysADownloadedBookAndShowsTheSummaryOfAnother() throws Exception {
    long emma = LibraryBooks.localBook(app, "Emma", "Jane Austen", null, 60000);
    long dracula = LibraryBooks.storeBook(app, "Dracula", "Bram Stoker", 60000);
    Library library = openLibrary();

    tap(library, "Dracula");
    // A book whose audio is not downloaded opens its summary instead of playing.
    assertStarted(BookSummary.class, "book_id", dracula, shadowOf(app).getNextStartedActivity());
    tap(library, "Emma");
    // peek leaves the service intent in the queue; the play intent must carry the book id.
    Intent play = shadowOf(app).peekNextStartedService();
    assertStarted(BookPlayer.class, "book_id", emma, play);
    // Playing also starts the PlayControl screen, which shows the book's name.
    Activity player = openNextStarted();
    assertEquals(PlayControl.class, player.getClass());
    assertTrue(visibleTexts(player).contains("Emma"));
    assertNoError();
  }

  @Test
  public void downloadButtonStartsTheDownloadThenShowsTheDownloads() throws Exception {
    long dracula = LibraryBooks.storeBook(app, "Dracula", "Bram Stoker", 60000);
    Library library = openLibrary();
    ImageButton download = (ImageButton) row(library, "Dracula").findViewById(R.id.download_button);
    waitFor(() -> download.getVisibility() == View.VISIBLE);

    // The first tap starts DownloadService for the book and switches the icon to downloading; a
    // second tap, while it downloads, opens the DownloadManager screen.
    download.performClick();
    Intent started = shadowOf(app).getNextStartedService();
    assertStarted(DownloadService.class, "book_id", dracula, started);
    assertEquals(R.drawable.downloading, drawableId(download.getDrawable()));
    download.performClick();
    assertEquals(DownloadManager.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    assertNoError();
  }

  @Test
  public void contextMenuOpensPlayerSummaryAndEditors() throws Exception {
    long emma = LibraryBooks.localBook(app, "Emma", "Jane Austen", null, 60000);
    // Persuasion is put in a series named Novels, so the list has a series row to long-press.
    long saga = LibraryBooks.inSeries(app, LibraryBooks.localBook(app, "Persuasion", "Jane Austen", null, 1000), "Novels", 1);
    Library library = openLibrary();

    // A local book's menu includes Edit Book and Save Book Description, unlike the store book's
    // menu in the next test.
    assertEquals(List.of("Play Book", "View Book Summary", "Edit Series Information", "Edit Book",
        "Save Book Description", "Delete Book"), contextMenu(library, "Emma"));
    pick(library, "Emma", "Play Book");
    assertStarted(BookPlayer.class, "book_id", emma, shadowOf(app).getNextStartedService());
    pick(library, "Emma", "View Book Summary");
    assertStarted(BookSummary.class, "book_id", emma, shadowOf(app).getNextStartedActivity());
    pick(library, "Emma", "Edit Series Information");
    assertStarted(EditBookSeriesInfo.class, "book_id", emma, shadowOf(app).getNextStartedActivity());
    pick(library, "Emma", "Edit Book");
    assertStarted(EditLocalBook.class, "book_id", emma, shadowOf(app).getNextStartedActivity());

    // A series row offers only the series editor, which is given the series id.
    assertEquals(List.of("Edit Series Information"), contextMenu(library, "Novels (1)"));
    pick(library, "Novels (1)", "Edit Series Information");
    assertStarted(EditSeriesInfo.class, "series_id", saga, shadowOf(app).getNextStartedActivity());
    assertNoError();
  }

  @Test
  public void storeBookOffersReloadButNotEdit() throws Exception {
    LibraryBooks.storeBook(app, "Dracula", "Bram Stoker", 60000);
    Library library = openLibrary();
    // A store book offers Reload Book in place of Edit Book and Save Book Description.
    assertEquals(List.of("Play Book", "View Book Summary", "Edit Series Information", "Reload Book", "Delete Book"),
        contextMenu(library, "Dracula"));
    assertNoError();
  }

  @Test
  public void saveBookDescriptionWritesItsFile() throws Exception {
    long emma = LibraryBooks.localBook(app, "Emma", "Jane Austen", "Ann Reader", 60000);
    Library library = openLibrary();

    pick(library, "Emma", "Save Book Description");
    // The description file goes into a descriptions folder and is named after the book; its path
    // becomes the book's description URL.
    File file = new File("/sdcard/audiobooks/descriptions/Emma.xml");
    String xml = new String(Files.readAllBytes(file.toPath()), "UTF-8");
    // Values are written as CDATA sections, including the WAV path that LibraryBooks made.
    assertTrue(xml, xml.contains("<book_name><![CDATA[Emma]]></book_name>"));
    assertTrue(xml, xml.contains("<narrator_name><![CDATA[Ann Reader]]></narrator_name>"));
    assertTrue(xml, xml.contains("<file_name><![CDATA[/sdcard/audiobooks/Emma/01.wav]]></file_name>"));
    assertEquals(file.getPath(), BookDb.getBookDescriptionUrl(emma));
    assertEquals("Book description has been written out to " + file.getPath(), ShadowToast.getTextOfLatestToast());
    assertNoError();
  }

  @Test
  public void reloadBookReadsItsDescriptionAgainAndTheRowFollows() throws Exception {
    long emma = LibraryBooks.localBook(app, "Emma", "Jane Austen", "Ann Reader", 60000);
    LibraryBooks.played(app, emma, 30000);
    Library library = openLibrary();
    // Reload reads the saved description back, so the description is written first.
    pick(library, "Emma", "Save Book Description");

    pick(library, "Emma", "Reload Book");
    // Reloading gives the book a new row id; the wait ends once the Emma row carries an id other
    // than the old one.
    waitFor(() -> item(library, "Emma") != null && item(library, "Emma").getSeriesOrBookId() != emma);
    long reloaded = item(library, "Emma").getSeriesOrBookId();
    // The old id no longer has a name, so the old book is gone.
    assertNull(BookDb.getBookName(emma));
    assertEquals(List.of("Emma", "By Jane Austen", "Narrated By Ann Reader"), visibleTexts(row(library, "Emma")).subList(0, 3));
    // The play position and the downloaded state carry over to the new book, and 30 of 60 s shows
    // as 50%.
    assertEquals(30000, BookDb.getLastPlayPosition(reloaded, new Time()));
    assertTrue(BookDb.getAllFilesDownloaded(reloaded));
    assertTrue(visibleTexts(row(library, "Emma")).toString(), visibleTexts(row(library, "Emma")).contains("50%"));
    pick(library, "Emma", "View Book Summary");
    // The context menu now acts on the new id.
    assertStarted(BookSummary.class, "book_id", reloaded, shadowOf(app).getNextStartedActivity());
    assertNoError();
  }

  @Test
  public void deleteBookRemovesItFromLibraryAndStorage() throws Exception {
    // Emma gets a cover, so her folder holds more than the WAV; deleting must remove the whole
    // folder.
    LibraryBooks.withCover(app, LibraryBooks.localBook(app, "Emma", "Jane Austen", null, 1000), "Emma");
    LibraryBooks.localBook(app, "Persuasion", "Jane Austen", null, 1000);
    Library library = openLibrary();

    pick(library, "Emma", "Delete Book");
    Dialog dialog = ShadowDialog.getLatestDialog();
    assertEquals("Emma", ((TextView) dialog.findViewById(R.id.delete_book_name)).getText().toString());
    // Both delete options start checked.
    assertTrue(((CheckBox) dialog.findViewById(R.id.from_database)).isChecked());
    assertTrue(((CheckBox) dialog.findViewById(R.id.from_sdcard)).isChecked());
    dialog.findViewById(R.id.btn_confirm).performClick();

    assertFalse(dialog.isShowing());
    assertEquals(List.of("Persuasion"), names(library));
    // Emma's folder is gone, while the other book's files stay.
    assertFalse(new File("/sdcard/audiobooks/Emma").exists());
    assertTrue(new File("/sdcard/audiobooks/Persuasion/01.wav").exists());
    assertNoError();
  }

  @Test
  public void deleteFromLibraryOnlyKeepsTheFiles() throws Exception {
    LibraryBooks.localBook(app, "Emma", "Jane Austen", null, 1000);
    Library library = openLibrary();

    pick(library, "Emma", "Delete Book");
    Dialog dialog = ShadowDialog.getLatestDialog();
    // Clicking from_sdcard unchecks it, so only the library entry is deleted.
    dialog.findViewById(R.id.from_sdcard).performClick();
    dialog.findViewById(R.id.btn_confirm).performClick();

    assertEquals(List.of(), names(library));
    assertTrue(new File("/sdcard/audiobooks/Emma/01.wav").exists());
    assertNoError();
  }

  @Test
  public void editBookSeriesSavesNameAndSequence() throws Exception {
    long emma = LibraryBooks.localBook(app, "Emma", "Jane Austen", null, 1000);
    long old = LibraryBooks.inSeries(app, emma, "Old Novels", 1);
    Library library = openLibrary();
    // Entering the series first means the library shows that series' contents when the editor
    // returns.
    tap(library, "Old Novels (1)");
    pick(library, "Emma", "Edit Series Information");
    Activity editor = openNextStarted();
    assertEquals("Emma", ((TextView) editor.findViewById(R.id.book_name)).getText().toString());
    // The editor is filled with the current series name and sequence.
    assertEquals("Old Novels", text(editor, R.id.series_name));
    assertEquals("1", text(editor, R.id.series_sequence));

    ((EditText) editor.findViewById(R.id.series_name)).setText("Austen Novels");
    ((EditText) editor.findViewById(R.id.series_sequence)).setText("3");
    editor.findViewById(R.id.save_series_info).performClick();

    assertTrue(editor.isFinishing());
    // Saving a new name moves the book into a series of that name, and the old series no longer
    // resolves to a name.
    long series = BookDb.getSeriesId(emma);
    assertEquals("Austen Novels", SeriesDb.getSeriesName(series));
    assertEquals(3, BookDb.getSeriesSequence(emma));
    assertNull(SeriesDb.getSeriesName(old));
    // The library, the first activity opened, is paused and resumed so that it shows the change.
    activities.get(0).pause().resume();
    assertEquals("Austen Novels", text(library, R.id.series_name));
    assertEquals(List.of("Emma"), names(library));
    assertNoError();
  }

  @Test
  public void blankSeriesNameTakesTheBookOutOfItsSeries() throws Exception {
    long emma = LibraryBooks.localBook(app, "Emma", "Jane Austen", null, 1000);
    LibraryBooks.inSeries(app, emma, "Old Novels", 4);
    Activity editor = openSeriesEditor(EditBookSeriesInfo.class, "book_id", emma);

    ((EditText) editor.findViewById(R.id.series_name)).setText("  ");
    // A name made only of spaces counts as blank.
    editor.findViewById(R.id.save_series_info).performClick();

    assertTrue(editor.isFinishing());
    // Out of a series, a book has series id -1 and sequence 0.
    assertEquals(-1, BookDb.getSeriesId(emma));
    assertEquals(0, BookDb.getSeriesSequence(emma));
    assertNoError();
  }

  @Test
  public void badSequenceShowsItsMessageAndKeepsTheScreen() throws Exception {
    long emma = LibraryBooks.localBook(app, "Emma", "Jane Austen", null, 1000);
    LibraryBooks.inSeries(app, emma, "Old Novels", 4);
    Activity editor = openSeriesEditor(EditBookSeriesInfo.class, "book_id", emma);

    ((EditText) editor.findViewById(R.id.series_sequence)).setText("second");
    // A sequence that is not a number is refused with a toast, the editor stays open, and the
    // stored sequence 4 is kept.
    editor.findViewById(R.id.save_series_info).performClick();

    assertFalse(editor.isFinishing());
    assertEquals("Series sequence must be a positive number", ShadowToast.getTextOfLatestToast());
    assertEquals(4, BookDb.getSeriesSequence(emma));
    assertNoError();
  }

  @Test
  public void editSeriesPlacesItInAParentSeries() throws Exception {
    long saga = LibraryBooks.inSeries(app, LibraryBooks.localBook(app, "Emma", "Jane Austen", null, 1000), "Novels", 1);
    Activity editor = openSeriesEditor(EditSeriesInfo.class, "series_id", saga);
    assertEquals("Novels", text(editor, R.id.series_name));

    ((EditText) editor.findViewById(R.id.parent_series_name)).setText("Austen");
    ((EditText) editor.findViewById(R.id.parent_series_sequence)).setText("2");
    editor.findViewById(R.id.save_parent_series_info).performClick();

    assertTrue(editor.isFinishing());
    // The parent series is created by name, and the hierarchy name lists the parent first.
    assertEquals("Austen", SeriesDb.getSeriesName(SeriesDb.getParentSeriesId(saga)));
    assertEquals(2, SeriesDb.getParentSeriesSequence(saga));
    assertEquals("Austen <- Novels", SeriesDb.getSeriesHierarchyName(saga));
    assertNoError();
  }

  @Test
  public void seriesCannotBeItsOwnParent() throws Exception {
    long saga = LibraryBooks.inSeries(app, LibraryBooks.localBook(app, "Emma", "Jane Austen", null, 1000), "Novels", 1);
    Activity editor = openSeriesEditor(EditSeriesInfo.class, "series_id", saga);

    ((EditText) editor.findViewById(R.id.parent_series_name)).setText("Novels");
    // Naming the series as its own parent is refused: the field is cleared and the parent id stays
    // -1.
    editor.findViewById(R.id.save_parent_series_info).performClick();

    assertFalse(editor.isFinishing());
    assertEquals("Parent series cannot be myself", ShadowToast.getTextOfLatestToast());
    assertEquals("", text(editor, R.id.parent_series_name));
    assertEquals(-1, SeriesDb.getParentSeriesId(saga));
    assertEquals("Novels", SeriesDb.getSeriesHierarchyName(saga));
    assertNoError();
  }

  @Test
  public void storeButtonAndOptionsMenuOpenTheirScreens() throws Exception {
    Library library = openLibrary();

    library.findViewById(R.id.book_store_button).performClick();
    // Without an OAuth token and secret, the store button opens Login; once they are set, it opens
    // MenuList.
    assertEquals(Login.class.getName(), nextActivity());
    Preferences.setOAuthTokenAndSecret(app, "token", "secret");
    library.findViewById(R.id.book_store_button).performClick();
    assertEquals(MenuList.class.getName(), nextActivity());

    RoboMenu menu = new RoboMenu(library);
    // Builds the options menu straight into a RoboMenu, so the titles and items can be read and
    // picked directly.
    library.onCreateOptionsMenu(menu);
    List<String> titles = new ArrayList<String>();
    for (int i = 0; i < menu.size(); i++) {
      titles.add(menu.getItem(i).getTitle().toString());
    }
    assertEquals(List.of("Add Book From PeldaRa.com", "Add Book From SD Card", "Import Book Description",
        library.getString(R.string.menu_about), library.getString(R.string.menu_edit_preferences)), titles);
    library.onOptionsItemSelected(menu.getItem(0));
    assertEquals(MenuList.class.getName(), nextActivity());
    library.onOptionsItemSelected(menu.getItem(1));
    assertEquals(AddAudioFiles.class.getName(), nextActivity());
    library.onOptionsItemSelected(menu.getItem(2));
    assertEquals(ReadLocalBookDescriptionFile.class.getName(), nextActivity());
    // Preferences is picked before About, so the About dialog is the latest dialog when it is
    // checked.
    library.onOptionsItemSelected(menu.getItem(4));
    assertEquals(Preferences.class.getName(), nextActivity());
    library.onOptionsItemSelected(menu.getItem(3));
    assertTrue(ShadowDialog.getLatestDialog() instanceof AboutDialog);
  }

  @Test
  public void rateUsDialogComesAfterEnoughVisits() throws Exception {
    // Stores 18 earlier visits and a last rate-us showing six days ago; the first open below adds
    // a visit without the dialog, and the second brings it up.
    Time longAgo = new Time();
    longAgo.setToNow();
    longAgo.set(longAgo.toMillis(false) - 6L * 24 * 60 * 60 * 1000);
    PreferenceManager.getDefaultSharedPreferences(app).edit()
        .putInt("library_view_count", 18).putString("last_rate_us_display_date", longAgo.format3339(false)).commit();

    openLibrary();
    assertNull(ShadowDialog.getLatestDialog());
    Library library = openLibrary();
    Dialog dialog = ShadowDialog.getLatestDialog();
    assertTrue(dialog instanceof RateUsDialog);
    assertEquals(library.getString(R.string.rate_us_message_2), ((TextView) dialog.findViewById(R.id.message2)).getText().toString());

    // The listing button starts an intent for the app's store listing but leaves the dialog open.
    dialog.findViewById(R.id.take_me_to_the_market_button).performClick();
    Intent market = shadowOf(app).getNextStartedActivity();
    assertEquals("market://details?id=com.peldara.bookplayerpro", market.getDataString());
    assertTrue(dialog.isShowing());
    // Remind me later closes the dialog and means it is not due for now.
    dialog.findViewById(R.id.remind_me_later_button).performClick();
    assertFalse(dialog.isShowing());
    assertFalse(Preferences.showRateUsDialog());

    // Six days later, it shows again.
    advance(6L * 24 * 60 * 60 * 1000);
    Dialog again = openLibraryDialog();
    assertTrue(again instanceof RateUsDialog);
    // Done ends it: even six more days later, the dialog is not due.
    again.findViewById(R.id.done_button).performClick();
    assertFalse(again.isShowing());
    advance(6L * 24 * 60 * 60 * 1000);
    assertFalse(Preferences.showRateUsDialog());
    assertNoError();
  }

  @Test
  public void rateUsWaitCarriesOverIntoANewProcess() throws Exception {
    // Twenty stored visits and six days of waiting, then the static state is reset as for a new
    // process; the dialog must still show, so the wait has to live in stored settings.
    PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("library_view_count", 20).commit();
    openLibrary();
    advance(6L * 24 * 60 * 60 * 1000);
    restoreFreshStatics();
    assertTrue(openLibraryDialog() instanceof RateUsDialog);
  }

  // ---- helpers ----

  private Library openLibrary() throws Exception {
    return open(Library.class, new Intent(app, Library.class));
  }

  private Dialog openLibraryDialog() throws Exception {
    // Resetting first means the result is null unless this open shows a dialog.
    ShadowDialog.reset();
    openLibrary();
    return ShadowDialog.getLatestDialog();
  }

  private Activity openSeriesEditor(Class<? extends Activity> editor, String extra, long id) throws Exception {
    // Opens an editor directly with its id extra, without going through the Library.
    return open(editor, new Intent(app, editor).putExtra(extra, id));
  }

  /** The list's rows in their order, by the names they show. */
  private static List<String> names(Library library) {
    List<String> names = new ArrayList<String>();
    // Reads the names from the adapter's items, so every item counts, not only the rows that are
    // laid out.
    ListView list = library.getListView();
    for (int i = 0; i < list.getCount(); i++) {
      names.add(((LibraryItem) list.getItemAtPosition(i)).getName());
    }
    return names;
  }

  private static LibraryItem item(Library library, String name) {
    int at = names(library).indexOf(name);
    // Returns null when no item has the name; if names repeat, the first match is taken.
    return at < 0 ? null : (LibraryItem) library.getListView().getItemAtPosition(at);
  }

  /** The row on the screen that shows the named book or series. */
  private static View row(Library library, String name) {
    ListView list = library.getListView();
    // Lays the list out at 480 x 800 so child views exist; the child index is the item's position
    // minus the first visible position, and a missing name gives no row.
    list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
    list.layout(0, 0, 480, 800);
    return list.getChildAt(names(library).indexOf(name) - list.getFirstVisiblePosition());
  }

  private static void tap(Library library, String name) {
    ListView list = library.getListView();
    int at = names(library).indexOf(name);
    // Clicks the item as a touch would, then idles so that started activities and list changes are
    // handled.
    list.performItemClick(row(library, name), at, list.getItemIdAtPosition(at));
    idle();
  }

  /** The items of the context menu that a long press on the row shows. */
  private static List<String> contextMenu(Library library, String name) {
    // Resetting first makes the latest dialog the menu opened by this long press; that menu is an
    // AlertDialog whose list items are MenuItems.
    ShadowDialog.reset();
    row(library, name).performLongClick();
    idle();
    ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
    List<String> titles = new ArrayList<String>();
    for (int i = 0; i < items.getCount(); i++) {
      titles.add(((MenuItem) items.getItemAtPosition(i)).getTitle().toString());
    }
    return titles;
  }

  /** Long-presses the row and picks the item of its context menu. */
  private static void pick(Library library, String name, String item) {
    // Fails the test with a message when the item is missing; otherwise it clicks the item's
    // position in the open menu dialog, which needs no view.
    int at = contextMenu(library, name).indexOf(item);
    if (at < 0) {
      fail(item + " not in the menu of " + name);
    }
    ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, at, at);
    idle();
  }

  private static void assertStarted(Class<?> c, String extra, long id, Intent intent) {
    assertEquals(c.getName(), intent.getComponent().getClassName());
    // The default of -99 makes a missing extra fail against any real id.
    assertEquals(id, intent.getLongExtra(extra, -99));
  }

  private String nextActivity() {
    return shadowOf(app).getNextStartedActivity().getComponent().getClassName();
  }

  private static String text(Activity activity, int id) {
    return ((TextView) activity.findViewById(id)).getText().toString();
  }

  private static int drawableId(Drawable drawable) {
    // Compares icons by the resource id each drawable was created from.
    return shadowOf(drawable).getCreatedFromResId();
  }

  /** Runs the main looper until the condition holds, while the app's own threads work. */
  private static void waitFor(BooleanSupplier condition) throws InterruptedException {
    // Polls up to 500 times, 10 ms apart, for about 5 s, idling the main looper each time so that
    // results posted back from other threads are delivered.
    for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
      Thread.sleep(10);
      idle();
    }
    assertTrue("condition not met in time", condition.getAsBoolean());
  }

  private static void assertNoError() {
    // An empty list means nothing was logged under Trap.TAG during the test.
    assertEquals(List.of(), ShadowLog.getLogsForTag(Trap.TAG));
  }
}
