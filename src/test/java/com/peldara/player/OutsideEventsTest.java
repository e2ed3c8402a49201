/*
 * Drives the playing book from outside the app and checks how the player reacts: media-button
 * intents, headset, power, noisy-audio and widget broadcasts or clicks, phone call states, and
 * audio-focus changes through the listener the player registered. Each test first reaches a
 * playing state through the shared host, then fires one event through a helper that advances the
 * clock by a fixed time so the player can react. Expected positions add that waited time to any
 * jump, because playback keeps running while the clock moves. They are compared within 300 ms.
 */
package com.peldara.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import com.peldara.bookplayerpro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * Outside events reaching the playing book: media buttons, headset, power, calls, audio focus, the
 * widget. The app's classes are instrumented so that their System.currentTimeMillis follows the
 * test's clock.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.peldara.player", shadows = EventsHost.WidgetHost.class)
public class OutsideEventsTest extends EventsHost {

  /**
   * Reads the playback position in ms from the player service that the shared host exposes.
   */
  private static int position() {
    return bookPlayer().getCurrentBookPosition();
  }

  /** A media button pressed, sent as the system sends it to the receiver that the player registered. */
  private void press(int keyCode) {
    // The 1100 ms default wait keeps successive presses far enough apart that each counts, which
    // the skip test relies on. The shorter wait in the repeat-interval test makes the second press
    // too close.
    press(keyCode, 1100);
  }

  private void press(int keyCode, int thenWait) {
    Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON)
        .setComponent(new ComponentName(app, MediaBroadcastReceiver.class))
        .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
    app.sendOrderedBroadcast(intent, null);
    // Advancing the clock lets the player handle the key and also plays thenWait ms of the book,
    // so callers add that time to expected positions.
    advance(thenWait);
  }

  private void broadcast(Intent intent) {
    app.sendBroadcast(intent);
    advance(200);
  }

  private void focusChange(int change) {
    AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
    // Uses the listener from the player's last focus request, so the player must have asked for
    // focus (playing) before this is called.
    shadowOf(audio).getLastAudioFocusRequest().listener.onAudioFocusChange(change);
    advance(200);
  }

  private void callState(int state) {
    TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
    // The 200 ms advance after each state gives the player's listener time to act before the test
    // checks isActive.
    shadowOf(phone).setCallState(state);
    advance(200);
  }

  @Test
  public void mediaNextAndPreviousJumpByTheSettingsTimes() throws Exception {
    setting("media_button_forward_skip_time", "30000");
    setting("media_button_backward_skip_time", "10000");
    playing();
    int start = position();
    press(KeyEvent.KEYCODE_MEDIA_NEXT);
    // Worked example: a 30000 ms forward skip plus 1100 ms played gives start+31100. The back
    // press then removes 10000 and adds 1100 more, giving start+20000+2200.
    assertEquals(start + 30000 + 1100, position(), 300);
    press(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
    assertEquals(start + 20000 + 2200, position(), 300);
  }

  @Test
  public void mediaPressesCloserThanTheRepeatIntervalAreIgnored() throws Exception {
    playing();
    int start = position();
    press(KeyEvent.KEYCODE_MEDIA_NEXT, 300);
    press(KeyEvent.KEYCODE_MEDIA_NEXT, 300);
    // With no skip setting, the expected value is a single 15000 ms jump plus the 600 ms of two
    // 300 ms waits. The second press, 300 ms after the first, must have been dropped.
    assertEquals(start + 15000 + 600, position(), 300);
  }

  @Test
  public void mediaPlayPauseAndHeadsetHookToggleAndStopPauses() throws Exception {
    PlayControl player = playing();
    press(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
    // Play/pause and headset hook each flip the state, and stop only pauses. The sequence checks
    // every toggle in turn.
    assertFalse(bookPlayer().isActive());
    assertEquals(player.getString(R.string.paused), status(player));
    press(KeyEvent.KEYCODE_HEADSETHOOK);
    assertTrue(bookPlayer().isActive());
    press(KeyEvent.KEYCODE_HEADSETHOOK);
    assertFalse(bookPlayer().isActive());
    press(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
    assertTrue(bookPlayer().isActive());
    press(KeyEvent.KEYCODE_MEDIA_STOP);
    assertFalse(bookPlayer().isActive());
  }

  @Test
  public void headsetButtonBookmarkSavesABookmarkAndKeepsPlaying() throws Exception {
    setting("headset_button_bookmark", true);
    playing();
    press(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
    assertTrue(bookPlayer().isActive());
    // With headset_button_bookmark on, the play/pause key does not pause. It rings the bell once
    // and stores one bookmark, checked straight in the database, which is opened and closed around
    // the count.
    assertEquals(1, timesPlayed(R.raw.bell));
    Db.openDatabase(app);
    assertEquals(1, SavedBookmarkDb.getBookmarks(book).getCount());
    Db.closeDatabase();
  }

  @Test
  public void headsetUnplugPausesAndPlugPlays() throws Exception {
    playing();
    // Waiting 3000 ms first puts the unplug after the start of playback. The next test shows that
    // an unplug sent at once is ignored.
    advance(3000);
    broadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
    assertFalse(bookPlayer().isActive());
    broadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
    assertTrue(bookPlayer().isActive());
  }

  @Test
  public void theHeadsetStateSentAtTheStartIsIgnored() throws Exception {
    playing();
    broadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
    assertTrue(bookPlayer().isActive());
    // The same unplug, sent a second time, now pauses, so only the first headset state after
    // playing began is skipped.
    broadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
    assertFalse(bookPlayer().isActive());
  }

  @Test
  public void powerConnectPlaysAndDisconnectPausesWhereTheSettingsSaySo() throws Exception {
    setting("pause_on_power_disconnected", true);
    setting("play_on_power_connected", true);
    PlayControl player = playing();
    broadcast(new Intent(Intent.ACTION_POWER_DISCONNECTED));
    assertFalse(bookPlayer().isActive());
    assertEquals(player.getString(R.string.power_disconnected_pause), status(player));
    broadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
    assertTrue(bookPlayer().isActive());
  }

  @Test
  public void powerChangesAreIgnoredByDefault() throws Exception {
    playing();
    // Without the two power settings, a disconnect leaves the book playing.
    broadcast(new Intent(Intent.ACTION_POWER_DISCONNECTED));
    assertTrue(bookPlayer().isActive());
  }

  @Test
  public void aRingingPhonePausesAndPlayResumesAfterTheSetDelay() throws Exception {
    PlayControl player = playing();
    callState(TelephonyManager.CALL_STATE_RINGING);
    assertFalse(bookPlayer().isActive());
    assertEquals(player.getString(R.string.paused_for_phone_call), status(player));
    callState(TelephonyManager.CALL_STATE_IDLE);
    // After the call ends, 3200 ms in total (200 from callState plus 3000) is not yet enough to
    // resume. At 6200 ms play has resumed, so the set delay falls between them.
    advance(3000);
    assertFalse(bookPlayer().isActive());
    advance(3000);
    assertTrue(bookPlayer().isActive());
  }

  @Test
  public void transientFocusLossPausesAndTheRegainResumes() throws Exception {
    PlayControl player = playing();
    focusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
    assertFalse(bookPlayer().isActive());
    assertEquals(player.getString(R.string.audio_focus_pause), status(player));
    focusChange(AudioManager.AUDIOFOCUS_GAIN);
    // Resumes within 1700 ms of the regain (200 from focusChange plus 1500).
    advance(1500);
    assertTrue(bookPlayer().isActive());
  }

  @Test
  public void permanentFocusLossPausesAndStopsTheService() throws Exception {
    PlayControl player = playing();
    focusChange(AudioManager.AUDIOFOCUS_LOSS);
    assertFalse(bookPlayer().isActive());
    assertTrue(player.isFinishing());
    // Permanent loss both finishes the player screen and stops the BookPlayer service, read from
    // the next stopped service that Robolectric recorded.
    assertEquals(BookPlayer.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
  }

  @Test
  public void becomingNoisyPauses() throws Exception {
    playing();
    broadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
    assertFalse(bookPlayer().isActive());
  }

  /** The home-screen widget as the launcher shows it. */
  private View widget() {
    ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
    int id = widgets.createWidget(AmblingAppWidgetProvider.class, R.layout.ambling_app_widget);
    return widgets.getViewFor(id);
  }

  private static int image(View widget, int id) {
    // Compares drawables by the resource id they were created from, which is how the play and
    // pause icons are told apart.
    return shadowOf(((ImageView) widget.findViewById(id)).getDrawable()).getCreatedFromResId();
  }

  @Test
  public void widgetStartsTheLastBookPlayingAndOpensThePlayer() throws Exception {
    setting("playing_book_id", book);
    View widget = widget();
    widget.findViewById(R.id.pause_play_button).performClick();
    // The click only sends the widget's pending intent. idle and runStartedServices deliver it and
    // start the service, and the 200 ms advance lets it load the book named by playing_book_id.
    idle();
    runStartedServices();
    advance(200);
    assertEquals(book, bookPlayer().getBookId());
    assertTrue(bookPlayer().isActive());
    assertEquals(R.drawable.widget_pause, image(widget, R.id.pause_play_button));
    widget.findViewById(R.id.play_controls).performClick();
    idle();
    assertEquals(PlayControl.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
  }

  @Test
  public void aServiceRestartedByTheSystemReloadsTheLastBook() throws Exception {
    setting("playing_book_id", book);
    ServiceController<BookPlayer> restarted = Robolectric.buildService(BookPlayer.class, null).create();
    // A null intent stands for a restart by the system. The service must reload the last book yet
    // stay paused, and the controller is destroyed at the end.
    restarted.get().onStart(null, 1);
    advance(200);
    assertEquals(book, bookPlayer().getBookId());
    assertFalse(bookPlayer().isActive());
    restarted.destroy();
  }

  @Test
  public void widgetButtonsJumpBackAndTogglePlay() throws Exception {
    playing();
    View widget = widget();
    int start = position();
    widget.findViewById(R.id.back_15_seconds).performClick();
    advance(200);
    // The widget's back button jumps back 15000 ms. The 200 ms played after it falls within the
    // 300 ms tolerance.
    assertEquals(start - 15000, position(), 300);
    widget.findViewById(R.id.pause_play_button).performClick();
    advance(200);
    assertFalse(bookPlayer().isActive());
    assertEquals(R.drawable.widget_play, image(widget, R.id.pause_play_button));
    widget.findViewById(R.id.pause_play_button).performClick();
    advance(200);
    assertTrue(bookPlayer().isActive());
    assertEquals(R.drawable.widget_pause, image(widget, R.id.pause_play_button));
  }
}
