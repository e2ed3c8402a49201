/*
 * Follows a store book from its description to files on the card. The book is added from its XML,
 * a paid book first passes a purchase check, and DownloadService then fetches each audio file from
 * StoreServer, while DownloadManager and the library context menu watch and steer it. Downloads
 * start through Preferences.startNewBookDownload and finish asynchronously, so tests run started
 * services and wait on isActive or the database. The server's hold, release, cutNext and failNext
 * shape its answers, and its request log is counted to show which files were fetched and how.
 * Downloaded files are compared by length with the catalogue copies the server serves.
 */
package com.peldara.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.widget.AdapterView;
import android.widget.ListView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.peldara.bookplayerpro.R;

import java.io.File;
import java.io.FileInputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/** Adding store books to the library and downloading them: purchase check, DownloadService, DownloadManager, reload. */
@RunWith(RobolectricTestRunner.class)
public class StoreDownloadTest extends StoreHost {

  /**
   * These are the server paths of the book's two audio files, and the same paths under
   * stubs/store/catalogue name the files the server sends.
   */
  private static final String PART1 = "/audio/LighthouseKeeper/part1.wav";
  private static final String PART2 = "/audio/LighthouseKeeper/part2.wav";

  /**
   * Each test adds or reads books, so the database must be open first.
   */
  @Before
  public void openDatabase() {
    Db.openDatabase(app);
    Preferences.setShowLibraryTip(app, false);
  }

  /**
   * Parses the book's description from the server into the database and returns the new book's id.
   * The paid-book test shows it returning -1 for a book that has not been bought.
   */
  private long addBook(String code) {
    return new ReadBookDescriptionFile(app).parseBookDescriptionXml(SITE + "/books/" + code + ".xml");
  }

  /**
   * Queues the book, runs the service start this causes, and returns the service without waiting
   * for the download to end.
   */
  private DownloadService startDownload(long bookId) throws Exception {
    Preferences.startNewBookDownload(app, bookId, true, false);
    runStartedServices();
    return service(DownloadService.class);
  }

  /**
   * Waits until the service is idle, which happens whether the files arrived or failed.
   */
  private DownloadService download(long bookId) throws Exception {
    DownloadService service = startDownload(bookId);
    waitFor("the download", () -> !service.isActive());
    return service;
  }

  /**
   * For example, part 2 of LighthouseKeeper must land as
   * /sdcard/audiobooks/LighthouseKeeper/002.wav with the same length as
   * stubs/store/catalogue/audio/LighthouseKeeper/part2.wav.
   */
  private static void assertDownloaded(String code, int files) {
    for (int i = 1; i <= files; i++) {
      File local = new File("/sdcard/audiobooks/" + code + "/00" + i + ".wav");
      assertEquals(local.getPath(), new File("stubs/store/catalogue/audio/" + code + "/part" + i + ".wav").length(), local.length());
    }
  }

  /**
   * Only exact matches are counted, so a request logged with a Range header counts apart from the
   * plain GET.
   */
  private long count(String request) {
    return store.requests().stream().filter(request::equals).count();
  }

  /** Chooses Download on the book's store page and hands its result to the menu. */
  private Activity chooseDownload(MenuList menuList, String name) throws Exception {
    // The summary is started for a result, and the Download button either finishes it for a free
    // book or asks for a purchase.
    waitFor("the next page", () -> list(menuList).getCount() == 7);
    click(menuList, name);
    Activity summary = openForResult(menuList);
    summary.findViewById(R.id.download_book_button).performClick();
    return summary;
  }

  @Test
  public void addingAFreeBookPutsItInTheLibraryAndStartsItsDownload() throws Exception {
    MenuList menuList = openMenu(null);
    // The summary's result makes the menu add the book and start the Library.
    returnResult(menuList, chooseDownload(menuList, "The Lighthouse Keeper"));
    waitFor("the library", () -> shadowOf(app).peekNextStartedActivity() != null);

    Cursor book = BookDb.getBookByName("The Lighthouse Keeper");
    long id = book.getLong(book.getColumnIndex("_id"));
    assertEquals("LighthouseKeeper", book.getString(book.getColumnIndex("book_code")));
    book.close();
    // The description gives two files and two chapters, and the cover is saved as image.png in the
    // book's folder.
    assertEquals(2, AudioFileDb.getAudioFiles(id).getCount());
    assertEquals(2, ChapterDb.getChapters(id).getCount());
    assertTrue(new File("/sdcard/audiobooks/LighthouseKeeper/image.png").exists());
    assertEquals(id, shadowOf(app).peekNextStartedService().getLongExtra("book_id", -1));

    Activity library = openNextStarted();
    assertEquals(Library.class, library.getClass());
    assertTrue(visibleTexts(library).contains("The Lighthouse Keeper"));
    DownloadService service = service(DownloadService.class);
    waitFor("the download", () -> !service.isActive());
    assertTrue(BookDb.getAllFilesDownloaded(id));
  }

  @Test
  public void paidBookNeedsItsPurchase() throws Exception {
    logIn();
    MenuList menuList = openMenu(null);
    Activity summary = chooseDownload(menuList, "Storm Season");
    // With no purchase on record, Download shows a purchase dialog and the summary stays open.
    waitFor("the purchase dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals(app.getString(R.string.purchase_dialog_title), shadowOf(dialog).getTitle().toString());
    assertFalse(summary.isFinishing());
    // Adding the book directly is refused as well.
    assertEquals(-1, addBook("StormSeason"));

    // Once the purchase is recorded and the dialog closed, a second press passes the check and the
    // summary finishes.
    store.recordPurchase("reader", "StormSeason");
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    summary.findViewById(R.id.download_book_button).performClick();
    waitFor("the purchase check", summary::isFinishing);
    returnResult(menuList, summary);
    waitFor("the library", () -> shadowOf(app).peekNextStartedActivity() != null);
    Cursor book = BookDb.getBookByName("Storm Season");
    assertEquals(1, book.getCount());
    book.close();
  }

  @Test
  public void purchaseCheckWithTheStoreUnreachableShowsTheError() throws Exception {
    logIn();
    MenuList menuList = openMenu(null);
    waitFor("the next page", () -> list(menuList).getCount() == 7);
    click(menuList, "Storm Season");
    Intent intent = shadowOf(app).getNextStartedActivity();
    // The check URL is pointed at port 9, where the server does not listen, so the check fails
    // with a connection error.
    intent.putExtra("check_purchase_url", SITE + ":9/purchases/StormSeason");
    Activity summary = open(MenuBookSummary.class, intent);
    summary.findViewById(R.id.download_book_button).performClick();
    waitFor("the message", () -> ShadowToast.getTextOfLatestToast() != null);
    assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("Error connecting to the internet - "));
    // After the failed check the summary stays open.
    assertFalse(summary.isFinishing());
  }

  @Test
  public void downloadPutsEveryFileOnTheCardAndMarksTheBook() throws Exception {
    long id = addBook("LighthouseKeeper");
    DownloadService service = download(id);
    assertDownloaded("LighthouseKeeper", 2);
    assertEquals(2, service.getFileDownloadSuccessCount());
    assertTrue(BookDb.getAllFilesDownloaded(id));
    // A full success leaves the successful-download icon on the foreground notification.
    assertEquals(R.drawable.status_download_successful, shadowOf(service).getLastForegroundNotification().icon);
  }

  @Test
  public void interruptedFileResumesWithARange() throws Exception {
    // cutNext breaks off the next answer for PART1, and the resumed request asks for bytes from
    // 2999 on, as the expected log entry records.
    store.cutNext(PART1, 3000);
    DownloadService service = download(addBook("LighthouseKeeper"));
    assertTrue(store.requests().toString(), store.requests().contains("GET " + PART1 + " Range: bytes=2999-"));
    assertEquals(1, service.getFileDownloadResumedCount());
    assertDownloaded("LighthouseKeeper", 2);
    // The next book starts with no resumed file.
    assertEquals(0, download(addBook("HarbourLights")).getFileDownloadResumedCount());
  }

  @Test
  public void serverErrorsAreRetriedFifteenTimes() throws Exception {
    // PART1 fails 16 times, which is one try plus 15 retries, so it gives up. PART2 fails 15
    // times, so its 16th request succeeds. That makes 16 requests each, one failure and one
    // success.
    store.failNext(PART1, 16);
    store.failNext(PART2, 15);
    long id = addBook("LighthouseKeeper");
    DownloadService service = download(id);
    assertEquals(16, count("GET " + PART1));
    assertEquals(16, count("GET " + PART2));
    assertEquals(1, service.getFileDownloadFailureCount());
    assertEquals(1, service.getFileDownloadSuccessCount());
    // The error message comes from the failed file's last answer.
    assertEquals("Unexpected HTTP response code 500", service.getErrorMessage());
    assertFalse(BookDb.getAllFilesDownloaded(id));
    // Only the file that arrived counts in the play time downloaded.
    assertEquals(wavDurationMs(new FileInputStream("stubs/store/catalogue" + PART2)), service.getBookDuration());
  }

  /**
   * Replaces the mobile network's state and broadcasts the connectivity change, and idle lets the
   * receivers run on the main looper.
   */
  private void setNetwork(NetworkInfo.State state) {
    ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo.DetailedState detail = state == NetworkInfo.State.CONNECTED ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED;
    shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE,
        ShadowNetworkInfo.newInstance(detail, ConnectivityManager.TYPE_MOBILE, 0, true, state));
    app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    idle();
  }

  @Test
  public void withoutNetworkTheDownloadWaitsAndResumesWhenItReturns() throws Exception {
    download(addBook("HarbourLights"));
    setNetwork(NetworkInfo.State.DISCONNECTED);
    long id = addBook("LighthouseKeeper");
    DownloadService service = startDownload(id);
    // With no network the service pauses instead of fetching.
    assertTrue(service.isPaused());
    // Three seconds pass and still nothing has been downloaded.
    advance(3000);
    assertFalse(BookDb.getAllFilesDownloaded(id));
    // Clearing the paused notification asks the service to stop: refused while the book waits, and nothing is queued.
    NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    app.startService(shadowOf(shadowOf(notifications).getNotification(6332).deleteIntent).getSavedIntent());
    runStartedServices();
    // The book is still at the head of the queue after the refused stop.
    assertEquals(1, DownloadService.mDownloadQueue.size());
    assertEquals(id, DownloadService.mDownloadQueue.get(0).getBookId());

    // Reconnecting lets the service resume, and runStartedServices runs any start it issues.
    setNetwork(NetworkInfo.State.CONNECTED);
    runStartedServices();
    waitFor("the download", () -> BookDb.getAllFilesDownloaded(id));
    assertDownloaded("LighthouseKeeper", 2);
  }

  @Test
  public void downloadManagerShowsTheDownloadAndCancelsIt() throws Exception {
    // PART2 is held, so the download stays in progress with only the first file done.
    store.hold(PART2);
    DownloadService service = startDownload(addBook("LighthouseKeeper"));
    waitFor("the first file", () -> service.getFileDownloadSuccessCount() == 1);
    advance(1000);
    Activity manager = open(DownloadManager.class, new Intent(app, DownloadManager.class));
    assertTrue(visibleTexts(manager).toString(), visibleTexts(manager).containsAll(java.util.Arrays.asList(
        app.getString(R.string.download_in_progress), "The Lighthouse Keeper", "1", "2", "   -1",
        String.format("%,d", new File("stubs/store/catalogue" + PART1).length()))));
    assertTrue(((android.widget.TextView) manager.findViewById(R.id.download_speed)).getText().toString().endsWith(" kbps"));

    // Cancel reaches the service as a start, and releasing PART2 lets the held request end so the
    // download can stop.
    manager.findViewById(R.id.download_cancel_button).performClick();
    store.release(PART2);
    runStartedServices();
    waitFor("the cancel", () -> !service.isActive());
    // Time is advanced so the manager refreshes its status text.
    advance(1000);
    assertTrue(visibleTexts(manager).contains(app.getString(R.string.download_cancelled)));
  }

  @Test
  public void downloadManagerRetriesAFailedDownloadAndPlaysIt() throws Exception {
    // PART2 fails all 16 of its tries, so the download ends with errors.
    store.failNext(PART2, 16);
    long id = addBook("LighthouseKeeper");
    DownloadService service = download(id);
    Activity manager = open(DownloadManager.class, new Intent(app, DownloadManager.class));
    assertTrue(visibleTexts(manager).contains(app.getString(R.string.download_completed_with_errors)));

    // The retry fetches what is missing, and PART2 now succeeds because its failures are used up.
    manager.findViewById(R.id.download_retry_button).performClick();
    runStartedServices();
    waitFor("the retry", () -> BookDb.getAllFilesDownloaded(id));
    advance(1000);
    assertTrue(visibleTexts(manager).contains(app.getString(R.string.download_completed)));

    // Play closes the manager and starts BookPlayer as a service with the book's id.
    manager.findViewById(R.id.download_play_button).performClick();
    assertTrue(manager.isFinishing());
    Intent player = shadowOf(app).peekNextStartedService();
    assertEquals(BookPlayer.class.getName(), player.getComponent().getClassName());
    assertEquals(id, player.getLongExtra("book_id", -1));
    runStartedServices();
    assertEquals(id, BookPlayer.getBookPlayer().getBookId());
  }

  @Test
  public void reloadBookReadsTheDescriptionAgainAndDownloadsWhatIsMissing() throws Exception {
    long id = addBook("LighthouseKeeper");
    download(id);
    // File 2 is removed and the log is cleared, so only the reload's requests are counted.
    assertTrue(new File("/sdcard/audiobooks/LighthouseKeeper/002.wav").delete());
    store.requests().clear();

    Library library = open(Library.class, new Intent(app, Library.class));
    ListView list = library.getListView();
    // This is the context menu info for the first row of the library list.
    AdapterView.AdapterContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(list.getChildAt(0), 0, 0);
    ContextMenuBuilder menu = new ContextMenuBuilder(library);
    library.onCreateContextMenu(menu, list, info);
    MenuItem reload = null;
    // The loop finds the item titled Reload Book, keeping the last match, and reload stays null if
    // there is none.
    for (int i = 0; i < menu.size(); i++) {
      reload = "Reload Book".equals(menu.getItem(i).getTitle().toString()) ? menu.getItem(i) : reload;
    }
    // The item overrides getMenuInfo so that onContextItemSelected can read which row was chosen.
    library.onContextItemSelected(new RoboMenuItem(reload.getItemId()) {
      @Override
      public ContextMenu.ContextMenuInfo getMenuInfo() {
        return info;
      }
    });
    waitFor("the reload", () -> shadowOf(app).peekNextStartedService() != null);
    DownloadService service = service(DownloadService.class);
    runStartedServices();
    waitFor("the download", () -> !service.isActive());

    // The id is looked up again by name instead of reusing the one from before the reload.
    Cursor book = BookDb.getBookByName("The Lighthouse Keeper");
    long newId = book.getLong(book.getColumnIndex("_id"));
    book.close();
    assertTrue(BookDb.getAllFilesDownloaded(newId));
    assertDownloaded("LighthouseKeeper", 2);
    // The description is read once, PART1 is skipped because it is still on the card, and only
    // PART2 is fetched again.
    assertEquals(1, count("GET /books/LighthouseKeeper.xml"));
    assertEquals(0, count("GET " + PART1));
    assertEquals(1, count("GET " + PART2));
  }
}
