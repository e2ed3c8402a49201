package com.peldara.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;

import com.peldara.bookplayerpro.R;

import java.io.File;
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

/** Creating a book from audio files on the device, from the Library's "Add Book From SD Card". */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AddBookTest extends AppHost {

  private static final String DIR = "/sdcard/Books/Dune";

  private final List<Intent> mStarted = new ArrayList<Intent>();

  @Before
  public void setUpMedia() {
    MediaStoreHost.install();
    org.robolectric.shadows.ShadowLog.stream = System.out;
    Trap.initializeContext(app);
    Db.openDatabase(app);
  }

  @After
  public void noErrorShown() {
    for (Intent intent : started()) {
      assertNotEquals("error screen " + intent.getExtras(), Trap.class.getName(), intent.getComponent().getClassName());
    }
    Db.closeDatabase();
  }

  @Test
  public void loadingCreatesTheBookAndAddsTheRestByTagTitle() throws Exception {
    wav("01.wav", 1000, "INAM", "Arrival", "IART", "Frank Herbert", "IPRD", "Dune");
    wav("02.wav", 2000, "INAM", "The Test");
    wav("03.wav", 3000);
    AddAudioFiles picker = openPicker();
    pickFolder(picker, "Books");
    pickFolder(picker, "Dune");
    picker.findViewById(R.id.add_files_to_book_button).performClick();

    AddAudioFilesProgress progress = next(AddAudioFilesProgress.class);
    assertTrue(visibleTexts(progress).contains("Adding Audio Files"));
    AddNewLocalBook newBook = next(AddNewLocalBook.class);
    assertEquals("Dune", text(newBook, R.id.book_name_edit_text));
    assertEquals("Frank Herbert", text(newBook, R.id.author_name_edit_text));
    assertEquals(View.GONE, newBook.findViewById(R.id.chapter_heading_edit_text).getVisibility());
    newBook.findViewById(R.id.edit_done_button).performClick();
    progress = next(AddAudioFilesProgress.class);
    advance(1000);

    long bookId = bookId("Dune");
    assertEquals("Part 1|Arrival|1000; Part 2|The Test|2000; Part 3|03|3000",
        rows("select chapter_heading, chapter_title, duration from chapters where book_id = ? order by sequence", bookId));
    assertEquals(DIR + "/01.wav|1|1000; " + DIR + "/02.wav|2|2000; " + DIR + "/03.wav|3|3000",
        rows("select local_name, sequence, duration from audio_files where book_id = ? order by sequence", bookId));
    Intent edit = nextIntent();
    assertEquals(EditLocalBook.class.getName(), edit.getComponent().getClassName());
    assertEquals(bookId, edit.getLongExtra("book_id", -1));
  }

  // ---- helpers

  private static File wav(String name, int ms, String... tags) throws Exception {
    File file = writeWav(new File(DIR, name), ms);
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
        folders.performItemClick(null, i, i);
        return;
      }
    }
    throw new AssertionError("no folder " + name);
  }

  private static void menu(Activity activity, String title) {
    RoboMenu menu = new RoboMenu(activity);
    activity.onCreateOptionsMenu(menu);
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
    Intent intent = nextIntent();
    assertEquals(String.valueOf(intent == null ? null : intent.getExtras()), c.getName(), intent == null ? null : intent.getComponent().getClassName());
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
  private Intent nextIntent() throws Exception {
    do {
      runStartedServices();
      MediaStoreHost.settle();
    } while (shadowOf(app).peekNextStartedService() != null);
    List<Intent> started = started();
    return started.isEmpty() ? null : started.remove(0);
  }

  /** The activities started and not yet opened, first started first. */
  private List<Intent> started() {
    Intent intent;
    List<Intent> newer = new ArrayList<Intent>();
    while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
      newer.add(0, intent);
    }
    mStarted.addAll(newer);
    return mStarted;
  }

  private static String text(Activity activity, int id) {
    return ((android.widget.TextView) activity.findViewById(id)).getText().toString();
  }

  private static long bookId(String name) {
    return Long.parseLong(rows("select _id from books where book_name = ?", name));
  }

  /** The rows of a query as "a|b; c|d". */
  private static String rows(String sql, Object... args) {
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
    return String.join("; ", rows);
  }
}
