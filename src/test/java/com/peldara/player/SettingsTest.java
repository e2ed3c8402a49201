/*
 * Opens the library, the settings, the About dialog and the information screen under Robolectric,
 * and checks what each shows and what settings changes leave stored. The first-run tips are left
 * on here, so opening the library or the player shows a tip dialog. The tests check that the tip
 * appears once and comes back only when the reset setting is checked. close takes an activity
 * through pause, stop and destroy via its controller, so that a later open starts a new instance
 * that reads the stored preferences.
 */
package com.peldara.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.peldara.bookplayerpro.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The settings screen, the About dialog, the information screen and dialog, the first-run tips. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends AppHost {

  /**
   * Ids of the library screen's options-menu items, passed to clickMenuItem.
   */
  private static final int LIBRARY_ABOUT_MENU_ID = 5;
  private static final int LIBRARY_PREFERENCES_MENU_ID = 6;

  @Test
  public void settingsShowThisEditionsEntriesAndChangesAreReadBackOnClose() throws Exception {
    Library library = open(Library.class, new Intent(app, Library.class));
    shadowOf(library).clickMenuItem(LIBRARY_PREFERENCES_MENU_ID);
    Preferences settings = (Preferences) openNextStarted();

    // The settings screen leaves out the first two keys and shows the other four.
    assertNull(settings.findPreference("debug_settings"));
    assertNull(settings.findPreference("disable_pro_messages"));
    assertNotNull(settings.findPreference("maximum_play_history_bookmarks"));
    assertNotNull(settings.findPreference("move_between_books_in_series"));
    assertNotNull(settings.findPreference("shake_sensor_type"));
    assertNotNull(settings.findPreference("label_manual_bookmarks"));

    ((ListPreference) settings.findPreference("forward_short_jump_time")).setValue("30000");
    ((ListPreference) settings.findPreference("skin_selection")).setValue("2");
    ((ListPreference) settings.findPreference("skin_orientation_selection")).setValue("3");
    ((ListPreference) settings.findPreference("maximum_play_history_bookmarks")).setValue("25");
    // Setting a ListPreference value stores it, but the getter still gives the default 15000 until
    // the screen closes and the values are read back.
    assertEquals(15000, Preferences.getForwardShortJumpTime());
    close(settings);

    assertEquals(30000, Preferences.getForwardShortJumpTime());
    assertEquals(2, Preferences.getSkinSelection());
    // Orientation value 3 is read back as landscape, and the skin value 2 and history size 25 come
    // back as ints.
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, Preferences.getSkinOrientation());
    assertEquals(25, Preferences.getMaximumPlayHistoryBookmarks());
  }

  @Test
  public void aboutShowsNameVersionProTextAndCopyrightAndOkCloses() throws Exception {
    Library library = open(Library.class, new Intent(app, Library.class));
    shadowOf(library).clickMenuItem(LIBRARY_ABOUT_MENU_ID);
    Dialog about = ShadowDialog.getLatestDialog();

    assertTrue(about instanceof AboutDialog);
    assertEquals(app.getString(R.string.app_name), text(about, R.id.application_name));
    assertEquals("Version 2.13", text(about, R.id.application_version));
    assertEquals(app.getString(R.string.app_about_message_pro), text(about, R.id.about_message));
    assertEquals(app.getString(R.string.app_copyright_notice), text(about, R.id.about_copyright));
    about.findViewById(R.id.about_ok_button).performClick();
    assertFalse(about.isShowing());
  }

  @Test
  public void informationScreenShowsItsTitleAndMessagesAndOkCloses() throws Exception {
    // Only two of the three messages are given, so the third message view is expected to be GONE;
    // the title becomes the activity title.
    Intent intent = new Intent(app, InformationActivity.class)
        .putExtra(Extra.INFO_TITLE, "Heading").putExtra(Extra.INFO_MESSAGE_1, "First")
        .putExtra(Extra.INFO_MESSAGE_2, "Second");
    InformationActivity info = open(InformationActivity.class, intent);

    assertEquals("Heading", info.getTitle().toString());
    List<String> texts = visibleTexts(info);
    assertTrue(texts.contains("First"));
    assertTrue(texts.contains("Second"));
    assertEquals(View.GONE, info.findViewById(R.id.message_three).getVisibility());
    info.findViewById(R.id.ok_button).performClick();
    assertTrue(info.isFinishing());
  }

  @Test
  public void libraryTipShowsOnceAndNotAgain() throws Exception {
    Library library = open(Library.class, new Intent(app, Library.class));
    // No tip setting is stored yet, so the first library open shows the tip dialog.
    Dialog tip = ShadowDialog.getLatestDialog();

    assertTrue(tip instanceof InformationDialog);
    assertEquals(app.getString(R.string.navigation_tip_heading), text(tip, R.id.title));
    assertEquals(app.getString(R.string.library_tip_message_1), text(tip, R.id.message_one));
    assertEquals(app.getString(R.string.library_tip_message_3), text(tip, R.id.message_three));
    tip.findViewById(R.id.ok_button).performClick();
    assertFalse(tip.isShowing());
    close(library);

    // After OK and a close, another open adds no dialog, and show_library_tip_1 is stored as false
    // against a lookup default of true.
    int shown = ShadowDialog.getShownDialogs().size();
    open(Library.class, new Intent(app, Library.class));
    assertEquals(shown, ShadowDialog.getShownDialogs().size());
    assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("show_library_tip_1", true));
  }

  @Test
  public void playerTipShowsOnceAndNotAgain() throws Exception {
    // The player resumes the last played book, so a book must exist first; show_player_tip_1 is
    // not set here, so the tip shows.
    BookFixture.setLastPlayed(BookFixture.makeBook("Dune", 1, 60000), 0);
    PlayControl player = open(PlayControl.class, new Intent(Intent.ACTION_MAIN));
    advance(200);
    Dialog tip = ShadowDialog.getLatestDialog();

    assertTrue(tip instanceof InformationDialog);
    assertEquals(app.getString(R.string.player_tip_message_1), text(tip, R.id.message_one));
    assertEquals(app.getString(R.string.player_tip_message_2), text(tip, R.id.message_two));
    tip.findViewById(R.id.ok_button).performClick();
    assertFalse(tip.isShowing());
    close(player);

    int shown = ShadowDialog.getShownDialogs().size();
    open(PlayControl.class, new Intent(Intent.ACTION_MAIN));
    advance(200);
    assertEquals(shown, ShadowDialog.getShownDialogs().size());
  }

  @Test
  public void showTipsAgainSettingBringsTheLibraryTipBack() throws Exception {
    Library library = open(Library.class, new Intent(app, Library.class));
    // The tip from the first open is dismissed before going to the settings.
    ShadowDialog.getLatestDialog().dismiss();
    shadowOf(library).clickMenuItem(LIBRARY_PREFERENCES_MENU_ID);
    Preferences settings = (Preferences) openNextStarted();
    ((CheckBoxPreference) settings.findPreference("reset_show_tips")).setChecked(true);
    // After reset_show_tips is checked, the settings and then the library are closed, so the next
    // library open shows the tip again.
    close(settings);
    close(library);

    int shown = ShadowDialog.getShownDialogs().size();
    open(Library.class, new Intent(app, Library.class));
    assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());
    assertTrue(ShadowDialog.getLatestDialog() instanceof InformationDialog);
    // reset_show_tips itself is stored as false afterwards, so the reset acts once.
    assertFalse(((CheckBoxPreference) settings.findPreference("reset_show_tips")).getSharedPreferences()
        .getBoolean("reset_show_tips", true));
  }

  private static String text(Dialog dialog, int id) {
    return ((TextView) dialog.findViewById(id)).getText().toString();
  }

  /** Closes the activity as the Back key would: paused, stopped and destroyed. */
  private void close(Activity activity) {
    // Iterates over a copy so that removing a controller from activities inside the loop does not
    // disturb the iteration.
    for (ActivityController<? extends Activity> controller : new ArrayList<>(activities)) {
      if (controller.get() == activity) {
        controller.pause().stop().destroy();
        activities.remove(controller);
      }
    }
  }
}
