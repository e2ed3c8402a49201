package com.peldara.player;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.peldara.bookplayerpro.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.util.DataSource;

/**
 * The device's part for the outside events: an accelerometer and an orientation sensor, the raw
 * sounds' lengths read from the app's own files, and a record of the sounds that were played.
 */
public abstract class EventsHost extends AppHost {

  protected long book;
  protected Sensor accelerometer;
  protected Sensor orientation;
  private final List<ShadowMediaPlayer> mPlayers = new ArrayList<ShadowMediaPlayer>();

  @Before
  public void setUpEvents() {
    SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
    accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
    orientation = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
    shadowOf(sensors).addSensor(accelerometer);
    shadowOf(sensors).addSensor(orientation);
    ShadowMediaPlayer.setMediaInfoProvider(EventsHost::mediaInfoWithRaw);
    ShadowMediaPlayer.setCreateListener((player, shadow) -> mPlayers.add(shadow));
  }

  /** A raw resource ("android.resource://package/id") is its WAV in res/raw; all else as AppHost reads it. */
  static ShadowMediaPlayer.MediaInfo mediaInfoWithRaw(DataSource source) {
    ShadowMediaPlayer.MediaInfo info = mediaInfo(source);
    if (sourceOf(source).startsWith("android.resource://")) {
      // The shadow's own end of play schedules a looping sound twice per round (2, 4, 8 ... at
      // once); at its end a looping sound starts again from 0, as a device plays it.
      info.events.clear();
      info.scheduleEventAtOffset(info.duration, (player, shadow) -> {
        if (player.isLooping()) {
          shadow.setCurrentPosition(0);
          shadow.setCurrentPosition(-shadow.getCurrentPositionRaw());
        } else {
          shadow.doStop();
          shadow.invokeCompletionListener();
        }
      });
    }
    return info;
  }

  /** How many times the raw sound has been started. */
  protected int timesPlayed(int rawId) {
    int n = 0;
    for (ShadowMediaPlayer p : mPlayers) {
      if (p.getSourceResId() == rawId) {
        n++;
      }
    }
    return n;
  }

  /** Whether the raw sound is playing now. */
  protected boolean isPlaying(int rawId) {
    for (ShadowMediaPlayer p : mPlayers) {
      if (p.getSourceResId() == rawId && p.getState() == ShadowMediaPlayer.State.STARTED) {
        return true;
      }
    }
    return false;
  }

  /** Stores settings as the settings screen would, before the app loads them. */
  protected void setting(String key, Object value) {
    android.content.SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(app).edit();
    if (value instanceof Boolean) {
      e.putBoolean(key, (Boolean) value);
    } else if (value instanceof Long) {
      e.putLong(key, (Long) value);
    } else {
      e.putString(key, String.valueOf(value));
    }
    e.commit();
  }

  /** A two-file book (2 x 2 min) in the library. */
  @Before
  public void aBook() throws Exception {
    setting("show_player_tip_1", false);
    book = BookFixture.makeBook("Dune", 2, 120000);
  }

  /** The player screen on the book, last played at 1:15. */
  protected PlayControl openPlayer() throws Exception {
    BookFixture.setLastPlayed(book, 75000);
    PlayControl player = open(PlayControl.class, new Intent(Intent.ACTION_MAIN));
    advance(200);
    return player;
  }

  /** The player screen on the book, playing. */
  protected PlayControl playing() throws Exception {
    PlayControl player = openPlayer();
    player.findViewById(R.id.pause_play_button).performClick();
    advance(200);
    return player;
  }

  protected static BookPlayer bookPlayer() {
    return BookPlayer.getBookPlayer();
  }

  /** The status line that the player screen shows. */
  protected static String status(Activity screen) {
    return ((TextView) screen.findViewById(R.id.play_status)).getText().toString();
  }

  /** The launcher's widget host: an update for the provider reaches each of its widgets, as on a device. */
  @Implements(AppWidgetManager.class)
  public static class WidgetHost extends ShadowAppWidgetManager {
    @Implementation
    protected void updateAppWidget(ComponentName provider, RemoteViews views) {
      updateAppWidget(getAppWidgetIds(provider), views);
    }
  }

  /** One sensor reading delivered to the listeners registered for the sensor. */
  protected void sense(Sensor sensor, float x, float y, float z) {
    SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
    shadowOf(sensors).sendSensorEventToListeners(
        SensorEventBuilder.newBuilder().setSensor(sensor).setValues(new float[] {x, y, z}).build());
  }
}
