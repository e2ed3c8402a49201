package com.peldara.player;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The device's part for the tests: storage at /sdcard, MediaPlayer facts read from the files
 * themselves, started services and activities run as Android would run them, and a fresh
 * process's static state for each test.
 */
public abstract class AppHost {

  /** Where /sdcard links to when the machine has no /sdcard of its own. */
  private static final File SDCARD = new File("target/sdcard").getAbsoluteFile();

  // The app's static fields as a new process has them, taken once per class loader.
  private static final Map<Field, Object> sFreshStatics = new HashMap<Field, Object>();

  protected Application app;
  private final Map<Class<?>, ServiceController<? extends Service>> mServices =
      new HashMap<Class<?>, ServiceController<? extends Service>>();
  protected final List<ActivityController<? extends Activity>> activities =
      new ArrayList<ActivityController<? extends Activity>>();

  @Before
  public void setUpHost() throws Exception {
    app = RuntimeEnvironment.getApplication();
    restoreFreshStatics();
    provideStorage();
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    ShadowMediaPlayer.setMediaInfoProvider(AppHost::mediaInfo);
  }

  @After
  public void tearDownHost() {
    for (ServiceController<? extends Service> controller : mServices.values()) {
      try {
        controller.destroy();
      } catch (RuntimeException ignored) {
        // a service that already stopped itself
      }
    }
    mServices.clear();
    // No error reached the app's error screen.
    for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Trap")) {
      throw new AssertionError(item.msg, item.throwable);
    }
  }

  /** A new process: every static field of the app's classes back to its first value. */
  static void restoreFreshStatics() throws Exception {
    if (sFreshStatics.isEmpty()) {
      File classes = new File("target/classes/com/peldara/player");
      for (String name : classes.list()) {
        if (!name.endsWith(".class")) {
          continue;
        }
        Class<?> c = Class.forName("com.peldara.player." + name.replace(".class", "").replace('/', '.'));
        for (Field f : c.getDeclaredFields()) {
          int m = f.getModifiers();
          if (Modifier.isStatic(m) && !Modifier.isFinal(m) && !f.isSynthetic()) {
            f.setAccessible(true);
            sFreshStatics.put(f, f.get(null));
          }
        }
      }
    }
    for (Map.Entry<Field, Object> e : sFreshStatics.entrySet()) {
      Object value = e.getValue();
      if (value instanceof Collection) {
        value = value.getClass().getDeclaredConstructor().newInstance();
      }
      e.getKey().set(null, value);
    }
  }

  /** /sdcard, emptied, as the device's storage; where the machine has none, a link to this run's folder. */
  private static void provideStorage() throws IOException {
    Path link = Paths.get("/sdcard");
    if (!Files.exists(link)) {
      Files.deleteIfExists(link);
      SDCARD.mkdirs();
      Files.createSymbolicLink(link, SDCARD.toPath());
    }
    File[] children = new File("/sdcard/").listFiles();
    for (File child : children) {
      deleteTree(child);
    }
  }

  static void deleteTree(File f) {
    File[] children = f.listFiles();
    if (children != null && !Files.isSymbolicLink(f.toPath())) {
      for (File child : children) {
        deleteTree(child);
      }
    }
    f.delete();
  }

  /** What the device reports for a file: its length from its own header (WAV). */
  static ShadowMediaPlayer.MediaInfo mediaInfo(DataSource source) {
    String path = sourceOf(source);
    try (InputStream in = path.startsWith("http") ? new URL(path).openStream()
        : path.startsWith("android.resource:")
            ? RuntimeEnvironment.getApplication().getContentResolver().openInputStream(Uri.parse(path))
            : new FileInputStream(path.replaceFirst("^file://", ""))) {
      return new ShadowMediaPlayer.MediaInfo(wavDurationMs(in), 0);
    } catch (IOException e) {
      return new ShadowMediaPlayer.MediaInfo(-1, 0);
    }
  }

  /** The path or URI that the player was given: DataSource keeps it in a private field, with no accessor. */
  static String sourceOf(DataSource source) {
    try {
      Field field = DataSource.class.getDeclaredField("dataSource");
      field.setAccessible(true);
      return (String) field.get(source);
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException(e);
    }
  }

  /** The length of a PCM WAV stream in milliseconds, from its header; -1 when it is none. */
  static int wavDurationMs(InputStream in) throws IOException {
    byte[] header = new byte[44];
    if (in.readNBytes(header, 0, 44) < 44 || header[0] != 'R' || header[8] != 'W') {
      return -1;
    }
    return (int) (le(header, 40) * 1000L / le(header, 28));
  }

  private static int le(byte[] b, int at) {
    return (b[at] & 0xff) | (b[at + 1] & 0xff) << 8 | (b[at + 2] & 0xff) << 16 | (b[at + 3] & 0xff) << 24;
  }

  /** Writes a silent PCM WAV file of the given length (8 kHz, 8 bit, mono). */
  public static File writeWav(File file, int durationMs) throws IOException {
    file.getParentFile().mkdirs();
    int dataSize = durationMs * 8;
    byte[] b = new byte[44 + dataSize];
    System.arraycopy("RIFF".getBytes(), 0, b, 0, 4);
    putLe(b, 4, 36 + dataSize);
    System.arraycopy("WAVEfmt ".getBytes(), 0, b, 8, 8);
    putLe(b, 16, 16);
    b[20] = 1;
    b[22] = 1;
    putLe(b, 24, 8000);
    putLe(b, 28, 8000);
    b[32] = 1;
    b[34] = 8;
    System.arraycopy("data".getBytes(), 0, b, 36, 4);
    putLe(b, 40, dataSize);
    java.util.Arrays.fill(b, 44, b.length, (byte) 0x80);
    Files.write(file.toPath(), b);
    return file;
  }

  private static void putLe(byte[] b, int at, int v) {
    b[at] = (byte) v;
    b[at + 1] = (byte) (v >> 8);
    b[at + 2] = (byte) (v >> 16);
    b[at + 3] = (byte) (v >> 24);
  }

  /** Runs the main looper's due work. */
  public static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Lets the clock run on by the given time, running what comes due on the main looper. */
  public static void advance(long millis) {
    ShadowLooper.idleMainLooper(millis, java.util.concurrent.TimeUnit.MILLISECONDS);
  }

  /** Runs, as the device would, every service that has been started since the last call. */
  @SuppressWarnings("unchecked")
  public void runStartedServices() throws Exception {
    Intent intent;
    while ((intent = shadowOf(app).getNextStartedService()) != null) {
      Class<? extends Service> c =
          (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
      ServiceController<? extends Service> controller = mServices.get(c);
      if (controller == null) {
        controller = Robolectric.buildService(c, intent).create();
        mServices.put(c, controller);
      }
      controller.withIntent(intent).startCommand(0, 1);
      idle();
    }
  }

  /** The running service of the class, or null. */
  @SuppressWarnings("unchecked")
  public <T extends Service> T service(Class<T> c) {
    ServiceController<? extends Service> controller = mServices.get(c);
    return controller == null ? null : (T) controller.get();
  }

  /** Opens an activity as the launcher or another app would. */
  public <T extends Activity> T open(Class<T> c, Intent intent) throws Exception {
    ActivityController<T> controller = Robolectric.buildActivity(c, intent).setup();
    activities.add(controller);
    idle();
    runStartedServices();
    return controller.get();
  }

  /**
   * Runs what has been started (services first, as they start before the next activity shows)
   * and opens the next started activity; returns it, or null when none was started.
   */
  @SuppressWarnings("unchecked")
  public Activity openNextStarted() throws Exception {
    runStartedServices();
    Intent intent = shadowOf(app).getNextStartedActivity();
    if (intent == null) {
      return null;
    }
    return open((Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent);
  }

  /** The texts that a person sees on the screen of the activity. */
  public static List<String> visibleTexts(Activity activity) {
    return visibleTexts(activity.getWindow().getDecorView());
  }

  /** The texts that a person sees in the view and the views within it. */
  public static List<String> visibleTexts(View root) {
    List<String> texts = new ArrayList<String>();
    collectTexts(root, texts);
    return texts;
  }

  private static void collectTexts(View view, List<String> texts) {
    if (view.getVisibility() != View.VISIBLE) {
      return;
    }
    if (view instanceof TextView) {
      CharSequence text = ((TextView) view).getText();
      if (text != null && text.length() > 0) {
        texts.add(text.toString());
      }
    }
    if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      for (int i = 0; i < group.getChildCount(); i++) {
        collectTexts(group.getChildAt(i), texts);
      }
    }
  }
}
