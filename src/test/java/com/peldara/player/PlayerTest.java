/*
 * Drives the player screen PlayControl and the BookPlayer service under Robolectric against one
 * two-chapter book. The tests check what the screen shows, where the book position lands after
 * each control, and how playback reacts to file failures, book ends and series. Before each test,
 * aBookLastPlayed makes the book and sets its resume point. Each test then opens the player with
 * openPlayer and steers it through clicks, drags, menu items and keys, mostly followed by a short
 * advance of time so that posted work runs before the asserts. Positions are read from the
 * BookPlayer singleton in milliseconds across the whole book, so 75000 means 15 s into the second
 * 60 s chapter.
 */
package com.peldara.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.peldara.bookplayerpro.R;

import java.io.File;
import java.io.RandomAccessFile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The player screen and the playback service, on a book in the library with its files on /sdcard. */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest extends AppHost {

  /**
   * Id of the book made in aBookLastPlayed, which makes a new one before every test.
   */
  private long book;

  @Before
  public void aBookLastPlayed() throws Exception {
    // The first-run player tip is turned off so that no tip dialog sits over the screen the tests
    // drive; SettingsTest covers the tip itself.
    setting("show_player_tip_1", false);
    // The tests expect two chapters of 60000 ms each: chapter 2 begins at 60000 and the book ends
    // at 120000.
    book = BookFixture.makeBook("Dune", 2, 60000);
    // The resume point 75000 is 15 s into chapter 2, which the first test reads back as 1:15
    // elapsed, -0:45 remaining and 0:15 into the chapter.
    BookFixture.setLastPlayed(book, 75000);
  }

  /**
   * Writes one default-preferences entry: a Boolean is stored as a boolean and anything else is
   * cast to String, so any other type throws ClassCastException. commit writes synchronously, so
   * the value is stored before the screen under test opens and reads it.
   */
  private void setting(String key, Object value) {
    android.content.SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(app).edit();
    if (value instanceof Boolean) {
      editor.putBoolean(key, (Boolean) value);
    } else {
      editor.putString(key, (String) value);
    }
    editor.commit();
  }

  /**
   * An ACTION_MAIN intent names no book, so the player takes up the book last played; the 200 ms
   * advance lets it load before the caller asserts.
   */
  private PlayControl openPlayer() throws Exception {
    PlayControl player = open(PlayControl.class, new Intent(Intent.ACTION_MAIN));
    advance(200);
    return player;
  }

  /**
   * The cast fails if the id belongs to a view that is not a TextView.
   */
  private static String text(Activity screen, int id) {
    return ((TextView) screen.findViewById(id)).getText().toString();
  }

  /**
   * Advances 200 ms after the click so that work posted by the click handler has run.
   */
  private static void click(Activity screen, int id) {
    screen.findViewById(id).performClick();
    advance(200);
  }

  /**
   * Position in ms from the start of the whole book, not from the start of the chapter.
   */
  private static int position() {
    return BookPlayer.getBookPlayer().getCurrentBookPosition();
  }

  /**
   * Takes the first notification posted and throws if there is none; the tests expect the book
   * name followed by the play state.
   */
  private String notificationTitle() {
    NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    Notification n = shadowOf(manager).getAllNotifications().get(0);
    return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE));
  }

  @Test
  public void resumesTheLastPlayedBookPaused() throws Exception {
    PlayControl player = openPlayer();
    assertEquals("Dune", text(player, R.id.book_name));
    assertEquals("Chapter 2", text(player, R.id.chapter_name));
    assertEquals("1:15", text(player, R.id.book_elapsed_time));
    assertEquals("-0:45", text(player, R.id.book_remaining_time).trim());
    assertEquals("0:15", text(player, R.id.chapter_elapsed_time));
    assertEquals("Paused", text(player, R.id.play_status));
    // Opening the player does not start playback. The book bar counts from the start of the book
    // and the chapter bar from the chapter start, so 75000 gives 75000 and 15000.
    assertEquals(75000, ((SeekBar) player.findViewById(R.id.book_seek_bar)).getProgress());
    assertEquals(15000, ((SeekBar) player.findViewById(R.id.chapter_seek_bar)).getProgress());
  }

  @Test
  public void aDamagedBookOpensTheLibraryWithTheInformationScreen() throws Exception {
    // Removing the book's audio-file rows leaves a book entry with no files; the database is
    // closed again before the player opens.
    Db.openDatabase(app);
    AudioFileDb.deleteAudioFiles(book);
    Db.closeDatabase();
    PlayControl player = openPlayer();
    // The information screen is started first and the library second, so the order of the two
    // getNextStartedActivity calls matters.
    Intent info = shadowOf(app).getNextStartedActivity();
    assertEquals(InformationActivity.class.getName(), info.getComponent().getClassName());
    assertEquals("Audiobook damaged", info.getStringExtra("info_title"));
    assertEquals(Library.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    // The expected -1 shows that the playing book was cleared.
    assertEquals(-1, Preferences.getPlayingBookId());
    assertTrue(player.isFinishing());
  }

  @Test
  public void playAndPauseFollowTheButtonAndSaveThePosition() throws Exception {
    PlayControl player = openPlayer();
    ImageButton button = (ImageButton) player.findViewById(R.id.pause_play_button);
    // The first press starts playback, and the status, the button image and the notification title
    // all change.
    click(player, R.id.pause_play_button);
    assertEquals("Playing", text(player, R.id.play_status));
    assertEquals(R.drawable.s01_pause, shadowOf(button.getDrawable()).getCreatedFromResId());
    assertEquals("Dune - Playing", notificationTitle());
    int start = position();
    advance(3000);
    // While playing, the position is saved to the book's record as time passes: after 3000 ms the
    // saved value is at least 2000 past the start.
    assertTrue(BookFixture.lastPlayPosition(book) >= start + 2000);
    // onKeyDown is called directly, and DPAD_CENTER is expected to toggle playback as the button
    // does.
    player.onKeyDown(KeyEvent.KEYCODE_DPAD_CENTER, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
    advance(200);
    assertEquals("Paused", text(player, R.id.play_status));
    assertEquals(R.drawable.s01_play, shadowOf(button.getDrawable()).getCreatedFromResId());
    assertEquals("Dune - Paused", notificationTitle());
    // Pausing saves exactly the current position, which has moved by about 3000 ms, within 300.
    assertEquals(position(), BookFixture.lastPlayPosition(book));
    assertEquals(start + 3000, position(), 300);
  }

  @Test
  public void resumingAfterAPauseBacksUpByTheSmartAmount() throws Exception {
    PlayControl player = openPlayer();
    click(player, R.id.pause_play_button);
    advance(10000);
    click(player, R.id.pause_play_button);
    // The second click pauses; after a two-minute pause, the third click resumes behind the paused
    // point. The expected back-up is 3000 + 2 * 116 = 3232 ms, within 200.
    int paused = position();
    advance(2 * 60 * 1000);
    click(player, R.id.pause_play_button);
    assertEquals(paused - (3000 + 2 * 116), position(), 200);
  }

  @Test
  public void smartRewindStopsAtTheChapterStart() throws Exception {
    // 61000 is 1 s into chapter 2. After the two-minute wait, a 3232 ms back-up would reach 57768
    // in chapter 1, but the position is expected to stop at 60000, the chapter start.
    BookFixture.setLastPlayed(book, 61000);
    PlayControl player = openPlayer();
    advance(2 * 60 * 1000);
    click(player, R.id.pause_play_button);
    assertEquals(60000, position(), 200);
  }

  @Test
  public void playFromAPlaceChosenWhilePausedDoesNotBackUp() throws Exception {
    PlayControl player = openPlayer();
    advance(2 * 60 * 1000);
    // Moving the seek bar while paused sets a new place, and play then starts there without the
    // back-up seen above.
    drag((SeekBar) player.findViewById(R.id.book_seek_bar), 30000);
    click(player, R.id.pause_play_button);
    assertEquals(30000, position(), 200);
  }

  @Test
  public void theFourJumpButtonsUseTheTimesFromTheSettings() throws Exception {
    // Jump times are ms values stored as strings. The button ids name 15 seconds and 1 minute, but
    // the jumps follow these settings.
    setting("forward_short_jump_time", "30000");
    setting("backward_short_jump_time", "10000");
    setting("forward_long_jump_time", "20000");
    setting("backward_long_jump_time", "5000");
    PlayControl player = openPlayer();
    // From 75000: +30000 = 105000, -10000 = 95000, +20000 = 115000, and -5000 = 110000, shown as
    // 1:50.
    click(player, R.id.forward_15_seconds);
    assertEquals(105000, position());
    click(player, R.id.back_15_seconds);
    assertEquals(95000, position());
    click(player, R.id.forward_1_minute);
    assertEquals(115000, position());
    click(player, R.id.back_1_minute);
    assertEquals(110000, position());
    assertEquals("1:50", text(player, R.id.book_elapsed_time));
  }

  @Test
  public void dpadKeysJumpWhenTheSettingSaysSo() throws Exception {
    // With the setting on, DPAD right moves 75000 to 90000, and two DPAD left presses bring it to
    // 60000; no advance is needed before these checks.
    setting("dpad_buttons_jump", true);
    PlayControl player = openPlayer();
    player.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
    assertEquals(90000, position());
    player.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
    player.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
    assertEquals(60000, position());
  }

  @Test
  public void aJumpBackPastTheStartOfABookOutsideASeriesStopsAtZero() throws Exception {
    // From 40000 the back jump would go below zero, and with no series to step into, the position
    // clamps at 0.
    BookFixture.setLastPlayed(book, 40000);
    PlayControl player = openPlayer();
    click(player, R.id.back_1_minute);
    assertEquals(0, position());
    assertEquals("0:00", text(player, R.id.book_elapsed_time));
  }

  @Test
  public void jumpsCrossIntoTheNextAndPreviousBookOfASeries() throws Exception {
    // Adds a one-chapter, 60000 ms second book after the first in the same series.
    long second = BookFixture.makeBook("Dune Messiah", 1, 60000);
    BookFixture.putInSeries(book, "Dune", 1);
    BookFixture.putInSeries(second, "Dune", 2);
    BookFixture.setLastPlayed(book, 110000);
    PlayControl player = openPlayer();
    // From 110000, a 15000 jump reaches 125000, which is 5000 past the 120000 end, so the player
    // moves to the second book at 5000.
    click(player, R.id.forward_15_seconds);
    assertEquals(second, BookPlayer.getBookPlayer().getBookId());
    assertEquals(5000, position());
    assertEquals("Dune Messiah", text(player, R.id.book_name));
    // Back from 5000, the jump overshoots that book's start. The expected 120000 - 55000 - 2 =
    // 64998 takes the 55000 overshoot from the first book's end.
    click(player, R.id.back_1_minute);
    assertEquals(book, BookPlayer.getBookPlayer().getBookId());
    assertEquals(120000 - 55000 - 2, position());
  }

  @Test
  public void jumpsStopAtTheBookEndsWhenTheSettingIsOff() throws Exception {
    long second = BookFixture.makeBook("Dune Messiah", 1, 60000);
    BookFixture.putInSeries(book, "Dune", 1);
    BookFixture.putInSeries(second, "Dune", 2);
    // With moving between books off, the same forward jump stops at the book's end, 120000.
    setting("move_between_books_in_series", false);
    BookFixture.setLastPlayed(book, 110000);
    PlayControl player = openPlayer();
    click(player, R.id.forward_15_seconds);
    assertEquals(book, BookPlayer.getBookPlayer().getBookId());
    assertEquals(120000, position());
  }

  @Test
  public void previousAndNextChapter() throws Exception {
    PlayControl player = openPlayer();
    // The first press returns to the start of chapter 2, and the second, made at that start, goes
    // to chapter 1 at 0.
    click(player, R.id.previous_chapter);
    assertEquals(60000, position());
    click(player, R.id.previous_chapter);
    assertEquals(0, position());
    assertEquals("Chapter 1", text(player, R.id.chapter_name));
    click(player, R.id.next_chapter);
    assertEquals(60000, position());
    assertEquals("Chapter 2", text(player, R.id.chapter_name));
  }

  @Test
  public void chapterButtonsCrossIntoTheNextAndPreviousBookOfASeries() throws Exception {
    long second = BookFixture.makeBook("Dune Messiah", 1, 60000);
    BookFixture.putInSeries(book, "Dune", 1);
    BookFixture.putInSeries(second, "Dune", 2);
    PlayControl player = openPlayer();
    // Next chapter from the last chapter opens the second book at 0, and previous chapter at its
    // start returns to the first book's chapter 2.
    click(player, R.id.next_chapter);
    assertEquals(second, BookPlayer.getBookPlayer().getBookId());
    assertEquals(0, position());
    click(player, R.id.previous_chapter);
    assertEquals(book, BookPlayer.getBookPlayer().getBookId());
    assertEquals("Chapter 2", text(player, R.id.chapter_name));
  }

  @Test
  public void theChapterListSeeksToTheChosenChapter() throws Exception {
    PlayControl player = openPlayer();
    // Tapping the chapter name opens the chapter list; choosing row 0 closes the list and seeks to
    // chapter 1.
    click(player, R.id.chapter_name);
    ChapterSelection list = (ChapterSelection) openNextStarted();
    assertEquals("Chapters", text(list, R.id.screen_title));
    ListView rows = list.getListView();
    assertEquals(2, rows.getCount());
    shadowOf(rows).performItemClick(0);
    advance(200);
    assertTrue(list.isFinishing());
    assertEquals(0, position());
    assertEquals("Chapter 1", text(player, R.id.chapter_name));
  }

  /**
   * Imitates a touch drag by calling the bar's own listener for the start and stop of tracking
   * around setProgress, then advances 200 ms.
   */
  private static void drag(SeekBar bar, int progress) {
    SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
    listener.onStartTrackingTouch(bar);
    bar.setProgress(progress);
    listener.onStopTrackingTouch(bar);
    advance(200);
  }

  @Test
  public void theBookAndChapterSeekBars() throws Exception {
    PlayControl player = openPlayer();
    // The book bar uses whole-book ms, so 30000 lands in chapter 1. The chapter bar then counts
    // from chapter 1's start at 0, so 50000 is also 50000 in the book.
    drag((SeekBar) player.findViewById(R.id.book_seek_bar), 30000);
    assertEquals(30000, position());
    assertEquals("Chapter 1", text(player, R.id.chapter_name));
    drag((SeekBar) player.findViewById(R.id.chapter_seek_bar), 50000);
    assertEquals(50000, position());
  }

  @Test
  public void theEndOfAFileMovesToTheNext() throws Exception {
    // 55000 is 5 s before chapter 1 ends, and playing on to 65000 must cross into chapter 2
    // without stopping.
    BookFixture.setLastPlayed(book, 55000);
    PlayControl player = openPlayer();
    click(player, R.id.pause_play_button);
    int start = position();
    advance(65000 - start);
    assertEquals("Playing", text(player, R.id.play_status));
    assertEquals("Chapter 2", text(player, R.id.chapter_name));
    assertEquals(65000, position(), 500);
  }

  @Test
  public void theEndOfTheBookShowsEndOfBook() throws Exception {
    // 115000 is 5 s before the book's end, so 10000 ms of play runs past it. With no series, the
    // player stops with End of book.
    BookFixture.setLastPlayed(book, 115000);
    PlayControl player = openPlayer();
    click(player, R.id.pause_play_button);
    advance(10000);
    assertEquals("End of book", text(player, R.id.play_status));
    assertFalse(BookPlayer.getBookPlayer().isActive());
  }

  @Test
  public void theEndOfTheBookPlaysTheNextInItsSeries() throws Exception {
    long second = BookFixture.makeBook("Dune Messiah", 1, 60000);
    BookFixture.putInSeries(book, "Dune", 1);
    BookFixture.putInSeries(second, "Dune", 2);
    // In a series, reaching the end loads the next book and keeps playing instead.
    BookFixture.setLastPlayed(book, 115000);
    PlayControl player = openPlayer();
    click(player, R.id.pause_play_button);
    advance(10000);
    assertEquals(second, BookPlayer.getBookPlayer().getBookId());
    assertTrue(BookPlayer.getBookPlayer().isActive());
    assertEquals("Dune Messiah", text(player, R.id.book_name));
    assertEquals("Playing", text(player, R.id.play_status));
  }

  /**
   * Opens the player, presses play and returns the status line, where a file failure is reported.
   */
  private String statusAfterPlay() throws Exception {
    PlayControl player = openPlayer();
    click(player, R.id.pause_play_button);
    return text(player, R.id.play_status);
  }

  @Test
  public void aMissingFileIsNotPresent() throws Exception {
    // Deleting the second file, where play from 75000 starts, gives File not present.
    new File("/sdcard/Dune/part2.wav").delete();
    assertEquals("File not present", statusAfterPlay());
  }

  @Test
  public void aShortFileIsNotDownloaded() throws Exception {
    // Cutting the file to 1000 bytes keeps it on disk but gives File not downloaded rather than
    // File not present.
    try (RandomAccessFile f = new RandomAccessFile("/sdcard/Dune/part2.wav", "rw")) {
      f.setLength(1000);
    }
    assertEquals("File not downloaded", statusAfterPlay());
  }

  @Test
  public void aFileOnAnAbsentCardIsNoSdCard() throws Exception {
    new File("/sdcard/Dune/part2.wav").delete();
    // With the file gone and the storage state set to removed, the status names the card rather
    // than the file.
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
    assertEquals("SD card not present", statusAfterPlay());
  }

  @Test
  public void aFileThePlayerRefusesIsNotPlayable() throws Exception {
    // Robolectric's MediaPlayer shadow throws this IOException when the path is set as a data
    // source, which gives File not playable.
    ShadowMediaPlayer.addException(DataSource.toDataSource("/sdcard/Dune/part2.wav"), new java.io.IOException("bad"));
    assertEquals("File not playable", statusAfterPlay());
  }

  @Test
  public void coverAndTitleOpenTheLibraryAtTheSeries() throws Exception {
    BookFixture.putInSeries(book, "Dune", 1);
    // Under skin 1, the cover and the title both open the library with the same series id extra;
    // -1 is the value when the extra is absent.
    setting("skin_selection", "1");
    PlayControl player = openPlayer();
    click(player, R.id.book_cover_image);
    Intent library = shadowOf(app).getNextStartedActivity();
    assertEquals(Library.class.getName(), library.getComponent().getClassName());
    long series = library.getLongExtra("series_id", -1);
    assertTrue(series != -1);
    click(player, R.id.book_name);
    assertEquals(series, shadowOf(app).getNextStartedActivity().getLongExtra("series_id", -1));
  }

  /**
   * Clicks an options-menu item by its numeric id and returns the next started activity's intent,
   * which is null when the item starts none.
   */
  private Intent menu(PlayControl player, int id) {
    shadowOf(player).clickMenuItem(id);
    advance(200);
    return shadowOf(app).getNextStartedActivity();
  }

  @Test
  public void theOptionsMenu() throws Exception {
    PlayControl player = openPlayer();
    // By these asserts, item 3 opens the library, 7 the settings, 6 the About dialog, and 4 the
    // summary of this book. Item 5 finishes the player and stops the BookPlayer service.
    assertEquals(Library.class.getName(), menu(player, 3).getComponent().getClassName());
    assertEquals(Preferences.class.getName(), menu(player, 7).getComponent().getClassName());
    menu(player, 6);
    assertTrue(ShadowDialog.getLatestDialog() instanceof AboutDialog);
    assertTrue(ShadowDialog.getLatestDialog().isShowing());
    Intent summary = menu(player, 4);
    assertEquals(BookSummary.class.getName(), summary.getComponent().getClassName());
    assertEquals(book, summary.getLongExtra("book_id", -1));
    menu(player, 5);
    assertTrue(player.isFinishing());
    assertEquals(BookPlayer.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
  }

  /**
   * Opens the player in the given skin and checks that play starts and the position passes 75000
   * within 2000 ms.
   */
  private void skinPlays(String skin) throws Exception {
    setting("skin_selection", skin);
    PlayControl player = openPlayer();
    assertEquals("Dune", text(player, R.id.book_name));
    click(player, R.id.pause_play_button);
    advance(2000);
    assertEquals("Playing", text(player, R.id.play_status));
    assertTrue(position() > 75000);
  }

  @Test
  public void skinOnePlays() throws Exception {
    skinPlays("1");
  }

  @Test
  public void skinTwoPlaysAndOpensItsDrawer() throws Exception {
    skinPlays("2");
    // skinPlays keeps no reference to the screen, so it is fetched through the static accessor.
    PlayControl player = (PlayControl) PlayControl.getPlayControlActivity();
    android.widget.SlidingDrawer drawer = (android.widget.SlidingDrawer) player.findViewById(R.id.drawer);
    assertFalse(drawer.isOpened());
    // In skin 2, a long click on the play button opens the drawer and leaves playback running.
    player.findViewById(R.id.pause_play_button).performLongClick();
    advance(1000);
    assertTrue(drawer.isOpened());
    assertEquals("Playing", text(player, R.id.play_status));
  }

  @Test
  public void skinThreePlays() throws Exception {
    skinPlays("3");
  }
}
