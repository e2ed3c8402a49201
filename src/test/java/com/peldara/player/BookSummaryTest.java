/*
 * Tests the book summary screen through the same steps a user would take: opening it from the
 * library or the player menu, the download button, the rating bars, the review and the library and
 * play buttons. Each test starts from one book stored by TestBooks.storeBook in @Before. This runs
 * after AppHost's own @Before, so the statics and /sdcard are already fresh. Some tests add a
 * fully downloaded book with BookFixture.makeBook. Results are read from TextViews through text(),
 * from the book's database row and from whichever activity openNextStarted opens next.
 */
package com.peldara.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.peldara.bookplayerpro.R;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The summary of a book in the library, its download, ratings and review. */
@RunWith(RobolectricTestRunner.class)
public class BookSummaryTest extends AppHost {

  private long mBookId;

  @Before
  public void makeBook() throws Exception {
    mBookId = TestBooks.storeBook(app);
  }

  @Test
  public void tapOnABookNotFullyDownloadedShowsItsSummary() throws Exception {
    Library library = open(Library.class, new Intent(app, Library.class));
    // Opening the library is expected to show a dialog. It is dismissed before the list is
    // clicked.
    ShadowDialog.getLatestDialog().dismiss();
    // The book from makeBook is the only stored book, so it is expected at position 0.
    shadowOf(library.getListView()).performItemClick(0);
    BookSummary summary = (BookSummary) openNextStarted();

    List<String> texts = visibleTexts(summary);
    assertTrue(texts.contains(TestBooks.TITLE));
    assertTrue(texts.contains(TestBooks.AUTHOR));
    assertTrue(texts.contains(TestBooks.NARRATOR));
    assertEquals("0:06", text(summary, R.id.duration_of_book));
    assertEquals("0.0 MB", text(summary, R.id.book_size));
    assertEquals("3", text(summary, R.id.number_of_chapters));
    assertEquals("3", text(summary, R.id.number_of_audio_files));
    ImageView cover = (ImageView) summary.findViewById(R.id.cover);
    assertEquals(30, ((BitmapDrawable) cover.getDrawable()).getBitmap().getWidth());
  }

  @Test
  public void thePlayersMenuShowsThePlayingBooksSummary() throws Exception {
    // Two files of 60000 ms each give a book of 120000 ms, which the summary shows as "2:00".
    // Position 0 makes the player start at the beginning.
    BookFixture.setLastPlayed(BookFixture.makeBook("Dune", 2, 60000), 0);
    PlayControl player = open(PlayControl.class, new Intent(Intent.ACTION_MAIN));
    // Lets work the player posted on the main looper run before its menu is used.
    advance(200);
    shadowOf(player).clickMenuItem(4);
    BookSummary summary = (BookSummary) openNextStarted();

    assertEquals("Dune", text(summary, R.id.book_title));
    assertEquals("An Author", text(summary, R.id.author_name));
    assertEquals("2:00", text(summary, R.id.duration_of_book));
    assertEquals("2", text(summary, R.id.number_of_chapters));
    // makeBook marks all files downloaded, so no download controls are expected.
    assertEquals(View.GONE, summary.findViewById(R.id.download_block).getVisibility());
  }

  @Test
  public void downloadStatusCountsFilesAndTheButtonStartsAndCancelsTheDownload() throws Exception {
    // With no active network, the download is expected to report paused once it starts, rather
    // than progress.
    shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    BookSummary summary = openSummary();
    assertEquals("3", text(summary, R.id.download_total_files));
    assertEquals("1", text(summary, R.id.download_completed_files));
    assertEquals("1", text(summary, R.id.download_partial_files));
    assertEquals("1", text(summary, R.id.download_remaining_files));
    assertEquals(app.getString(R.string.start_download), text(summary, R.id.download_button));

    summary.findViewById(R.id.download_button).performClick();
    // The click only queues the start of DownloadService. runStartedServices creates the service
    // and delivers the command, and advance lets the summary refresh its views.
    runStartedServices();
    advance(1000);
    assertTrue(DownloadService.isBookBeingDownloaded(mBookId));
    assertEquals(app.getString(R.string.download_paused), text(summary, R.id.download_status));
    assertEquals(app.getString(R.string.cancel_download), text(summary, R.id.download_button));

    summary.findViewById(R.id.download_button).performClick();
    // service returns the instance runStartedServices created, so this checks the same service the
    // first click started.
    assertTrue(service(DownloadService.class).wasCancelled());
    runStartedServices();
    // The looper is not run inside this loop, so the state can only change off the main thread.
    // The loop waits in real time, up to 50 × 100 ms = 5 s, and stops early once the book is no
    // longer being downloaded.
    for (int i = 0; i < 50 && DownloadService.isBookBeingDownloaded(mBookId); i++) {
      Thread.sleep(100);
    }
    advance(1000);
    assertFalse(DownloadService.isBookBeingDownloaded(mBookId));
    assertEquals(app.getString(R.string.start_download), text(summary, R.id.download_button));
  }

  @Test
  public void playOpensTheBookInThePlayerAndLibraryReturnsToTheLibrary() throws Exception {
    BookSummary summary = openSummary();
    summary.findViewById(R.id.library).performClick();
    assertTrue(openNextStarted() instanceof Library);
    assertTrue(summary.isFinishing());

    long dune = BookFixture.makeBook("Dune", 2, 60000);
    // A second book is opened by passing its id as the "book_id" extra.
    summary = open(BookSummary.class, new Intent(app, BookSummary.class).putExtra("book_id", dune));
    summary.findViewById(R.id.play).performClick();
    assertTrue(summary.isFinishing());
    PlayControl player = (PlayControl) openNextStarted();
    advance(200);
    assertEquals(dune, BookPlayer.getBookPlayer().getBookId());
    assertTrue(visibleTexts(player).contains("Dune"));
  }

  @Test
  public void ratingsAreStoredInTheBooksRowAndResetToNone() throws Exception {
    BookSummary summary = openSummary();
    // Each press sends one DPAD_RIGHT key down. The test relies on each press raising the rating
    // by one star, so 4 presses give 4.
    press((RatingBar) summary.findViewById(R.id.book_rating), 4);
    press((RatingBar) summary.findViewById(R.id.author_rating), 3);
    press((RatingBar) summary.findViewById(R.id.narrator_rating), 5);
    summary.findViewById(R.id.reset_author_rating_button).performClick();

    Cursor row = BookDb.getBookRatingsAndReview(mBookId);
    assertEquals(4f, row.getFloat(row.getColumnIndex("book_rating")), 0f);
    assertEquals(0f, row.getFloat(row.getColumnIndex("author_rating")), 0f);
    assertEquals(5f, row.getFloat(row.getColumnIndex("narrator_rating")), 0f);
    row.close();
    assertEquals(0f, ((RatingBar) summary.findViewById(R.id.author_rating)).getRating(), 0f);
  }

  @Test
  public void reviewIsSavedByEditReviewAndShownInTheSummary() throws Exception {
    BookSummary summary = openSummary();
    // This build does not offer review editing on the summary.
    assertEquals(View.GONE, summary.findViewById(R.id.edit_review_button).getVisibility());
    assertEquals(View.GONE, summary.findViewById(R.id.review_text).getVisibility());
    // open adds each controller to the end of activities, so the last one is the summary's.
    ActivityController<? extends Activity> summaryController = activities.get(activities.size() - 1);
    // Pausing here lets resume below run the summary's resume step again. That is when it is
    // expected to show the saved review.
    summaryController.pause();

    EditReview edit = open(EditReview.class, new Intent(app, EditReview.class).putExtra("book_id", mBookId));
    ((EditText) edit.findViewById(R.id.review_body)).setText("  A calm, fine reading.  ");
    edit.findViewById(R.id.save_review_button).performClick();
    assertTrue(edit.isFinishing());
    summaryController.resume();

    // The body was typed with spaces at both ends, so the saved review is expected to be trimmed.
    assertEquals("A calm, fine reading.", text(summary, R.id.review_text));
    assertEquals(View.VISIBLE, summary.findViewById(R.id.review_text).getVisibility());
  }

  @Test
  public void aBookNoLongerInTheLibraryClosesTheSummary() throws Exception {
    // Only one book was stored, so mBookId + 1 names no book.
    Intent intent = new Intent(app, BookSummary.class).putExtra("book_id", mBookId + 1);
    // Only create is run, not open's full setup, so the summary is expected to be finishing by the
    // end of onCreate.
    assertTrue(Robolectric.buildActivity(BookSummary.class, intent).create().get().isFinishing());
  }

  private BookSummary openSummary() throws Exception {
    return open(BookSummary.class, new Intent(app, BookSummary.class).putExtra("book_id", mBookId));
  }

  private static void press(RatingBar bar, int stars) {
    for (int i = 0; i < stars; i++) {
      bar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
    }
  }

  /**
   * Throws ClassCastException if the view is not a TextView. Buttons pass, since Button extends
   * TextView.
   */
  private static String text(Activity activity, int id) {
    return ((TextView) activity.findViewById(id)).getText().toString();
  }
}
