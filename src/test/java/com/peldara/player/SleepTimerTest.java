/*
 * Drives the player's sleep timer, the shake that extends it, and the sounds the app plays, using
 * inherited sensor and sound helpers. A test starts playback, opens the SleepTimer screen from the
 * options menu with sleepTimer, and picks a row. It then advances time and feeds sensor readings,
 * reading the service state through bookPlayer and the sounds through timesPlayed and isPlaying.
 * Row 0 is a one-minute timer, so pausedBySleepTimer advances 61000 ms to reach the pause that
 * opens the shake window.
 */
package com.peldara.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.MenuItem;
import android.widget.CheckBox;

import com.peldara.bookplayerpro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;

/**
 * The sleep timer from the player's menu, shake to extend, and the app's sounds. The app's classes
 * are instrumented so that their System.currentTimeMillis follows the test's clock.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.peldara.player")
public class SleepTimerTest extends EventsHost {

  /** The player's menu item with the title, as the menu shows it now (null when hidden). */
  private static MenuItem menuItem(PlayControl player, int titleId) {
    // A new menu is built and prepared on each call, so item visibility follows the timer's
    // current state. Items are matched by visible title, not by id.
    RoboMenu menu = new RoboMenu(player);
    player.onCreateOptionsMenu(menu);
    player.onPrepareOptionsMenu(menu);
    for (int i = 0; i < menu.size(); i++) {
      MenuItem item = menu.getItem(i);
      if (item.isVisible() && item.getTitle().equals(player.getString(titleId))) {
        return item;
      }
    }
    return null;
  }

  /** Chooses the minutes (list row) in the sleep timer screen opened from the menu. */
  private SleepTimer sleepTimer(PlayControl player, int row, boolean shake) throws Exception {
    // The chosen row index is passed as both the position and the id of the item click.
    player.onOptionsItemSelected(menuItem(player, R.string.menu_sleep_timer));
    SleepTimer screen = (SleepTimer) openNextStarted();
    CheckBox shakeToExtend = (CheckBox) screen.findViewById(R.id.shake_to_extend_checkbox);
    // A click toggles the checkbox, so it is clicked only when its state differs from the one
    // wanted.
    if (shakeToExtend.isChecked() != shake) {
      shakeToExtend.performClick();
    }
    screen.getListView().performItemClick(null, row, row);
    advance(200);
    return screen;
  }

  /** Runs the timer of one minute to its end: the sleep-timer pause. */
  private PlayControl pausedBySleepTimer() throws Exception {
    PlayControl player = playing();
    sleepTimer(player, 0, true);
    advance(61000);
    return player;
  }

  private void shakeOrientation() {
    // One level reading, then eight readings alternating 20 and 0 in the second value, which the
    // tests expect to count as a shake.
    sense(orientation, 0, 0, 0);
    for (int i = 1; i <= 8; i++) {
      sense(orientation, 0, i % 2 == 1 ? 20 : 0, 0);
    }
    advance(200);
  }

  private static void assertStatus(PlayControl player, String start) {
    assertTrue(status(player), status(player).startsWith(start));
  }

  @Test
  public void sleepTimerCountsDownBeepsNearTheEndAndPausesWithTicking() throws Exception {
    PlayControl player = openPlayer();
    SleepTimer screen = sleepTimer(player, 0, true);
    assertTrue(screen.isFinishing());
    // The screen closes once a row is chosen, and its list offers 9 durations.
    assertEquals(9, screen.getListView().getCount());
    assertTrue(bookPlayer().isActive());
    // With one minute set: at 31 s the status shows 0:2x left and no beep has played; by 46 s one
    // beep has played; at the end there are three beeps in all, the pause starts, and the clock
    // ticks.
    advance(31000);
    assertStatus(player, player.getString(R.string.sleep_timer) + " 0:2");
    assertEquals(0, timesPlayed(R.raw.beep));
    advance(15000);
    assertEquals(1, timesPlayed(R.raw.beep));
    advance(15000);
    assertEquals(3, timesPlayed(R.raw.beep));
    assertFalse(bookPlayer().isActive());
    assertStatus(player, player.getString(R.string.sleep_timer_pause) + " ");
    assertTrue(isPlaying(R.raw.clock_ticking));
  }

  @Test
  public void theShakeWindowEndsWithTheTickingStopped() throws Exception {
    PlayControl player = pausedBySleepTimer();
    // A further minute into the pause, the ticking stops and the status drops the countdown, and a
    // shake then no longer resumes play.
    advance(60000);
    assertFalse(isPlaying(R.raw.clock_ticking));
    assertEquals(player.getString(R.string.sleep_timer_pause), status(player));
    shakeOrientation();
    assertFalse(bookPlayer().isActive());
  }

  @Test
  public void aShakeInTheWindowWindsTheTimerBackAndPlays() throws Exception {
    PlayControl player = pausedBySleepTimer();
    // A shake in the window plays the winding sound once, stops the ticking and resumes play. 1 s
    // later the status shows 0:5x, so the timer is wound back to about a minute.
    int windings = timesPlayed(R.raw.clock_winding);
    shakeOrientation();
    assertEquals(windings + 1, timesPlayed(R.raw.clock_winding));
    assertFalse(isPlaying(R.raw.clock_ticking));
    assertTrue(bookPlayer().isActive());
    advance(1000);
    assertStatus(player, player.getString(R.string.sleep_timer) + " 0:5");
  }

  @Test
  public void theShakeSensorSettingChoosesTheAccelerometer() throws Exception {
    // With sensor type 2, orientation shakes are ignored, and accelerometer readings of 10 and 0
    // every 150 ms resume play.
    setting("shake_sensor_type", "2");
    pausedBySleepTimer();
    shakeOrientation();
    assertFalse(bookPlayer().isActive());
    sense(accelerometer, 0, 0, 0);
    for (int i = 1; i <= 6; i++) {
      advance(150);
      sense(accelerometer, i % 2 == 1 ? 10 : 0, 0, 0);
    }
    advance(200);
    assertTrue(bookPlayer().isActive());
  }

  @Test
  public void stopSleepTimerMenuItemStopsTheTimer() throws Exception {
    setting("pause_shuts_off_sleep_timer", false);
    PlayControl player = playing();
    // The stop item shows only while a timer runs, and the start item only while none does.
    assertTrue(menuItem(player, R.string.menu_stop_sleep_timer) == null);
    sleepTimer(player, 1, false);
    assertTrue(menuItem(player, R.string.menu_sleep_timer) == null);
    player.onOptionsItemSelected(menuItem(player, R.string.menu_stop_sleep_timer));
    advance(200);
    assertFalse(bookPlayer().sleepTimerActive());
    assertEquals(player.getString(R.string.playing), status(player));
    assertTrue(bookPlayer().isActive());
  }

  @Test
  public void aPauseKeepsTheTimerUnlessTheSettingShutsItOff() throws Exception {
    // With pause_shuts_off_sleep_timer false, a pause leaves the timer running.
    setting("pause_shuts_off_sleep_timer", false);
    PlayControl player = playing();
    sleepTimer(player, 1, false);
    player.findViewById(R.id.pause_play_button).performClick();
    advance(2000);
    assertTrue(bookPlayer().sleepTimerActive());
  }

  @Test
  public void aPauseShutsOffTheSleepTimerByDefault() throws Exception {
    // By default a pause turns the timer off, and no winding sound plays.
    PlayControl player = playing();
    sleepTimer(player, 1, false);
    player.findViewById(R.id.pause_play_button).performClick();
    advance(2000);
    assertFalse(bookPlayer().sleepTimerActive());
    assertEquals(0, timesPlayed(R.raw.clock_winding));
  }

  @Test
  public void savingABookmarkRingsTheBell() throws Exception {
    // With labels off, one click stores one bookmark and rings the bell once; the count is read
    // from the database, which is opened and closed around the query.
    setting("label_manual_bookmarks", false);
    PlayControl player = playing();
    player.findViewById(R.id.save_bookmark).performClick();
    advance(200);
    assertEquals(1, timesPlayed(R.raw.bell));
    Db.openDatabase(app);
    assertEquals(1, SavedBookmarkDb.getBookmarks(book).getCount());
    Db.closeDatabase();
  }

  @Test
  public void theBellIsSilentWhenTheSettingIsOff() throws Exception {
    setting("label_manual_bookmarks", false);
    // With the chime setting off, saving a bookmark plays no bell.
    setting("manual_bookmark_chime_enabled", false);
    PlayControl player = playing();
    player.findViewById(R.id.save_bookmark).performClick();
    advance(200);
    assertEquals(0, timesPlayed(R.raw.bell));
  }
}
