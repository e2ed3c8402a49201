/*
 * Tests the app's Facebook integration under Robolectric, from the user turning it on to posts
 * reaching the Graph class. The setting is turned on through the Library's menu and the
 * Preferences screen, which starts the FacebookActivity prompt. Yes stores the token and expiry
 * both in Preferences and in the default shared preferences and opens a privacy screen, while No
 * clears the setting. The posting tests call connect first, which builds on turnOnFacebookSetting,
 * then run the started services and poll with waitFor for the Graph post list and the FacebookDb
 * queue to change.
 */
package com.peldara.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import com.facebook.android.Graph;
import com.peldara.bookplayerpro.R;

import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Connecting to Facebook and posting listening events through the stand-in SDK. */
@RunWith(RobolectricTestRunner.class)
public class FacebookTest extends AppHost {

  /**
   * Sets the emulated device clock to the host's current time, so the expiry the app stores and
   * System.currentTimeMillis() in the assertions use one time base.
   */
  @Before
  public void deviceClockAtTodaysDate() {
    SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
  }

  @Test
  public void turningFacebookOnAsksAndYesAuthorizesAndShowsPrivacyInformation() throws Exception {
    FacebookActivity prompt = turnOnFacebookSetting();
    assertTrue(visibleTexts(prompt).contains(app.getString(R.string.facebook_integration_question)));
    prompt.findViewById(R.id.facebook_yes_button).performClick();

    assertTrue(prompt.isFinishing());
    assertTrue(Preferences.isFacebookAuthenticated());
    assertTrue(Preferences.getFacebookExpires() > System.currentTimeMillis());
    SharedPreferences stored = PreferenceManager.getDefaultSharedPreferences(app);
    // The token and expiry must also be persisted under facebook_token and facebook_expires; the
    // null and -1 defaults make a missing value fail the comparison.
    assertEquals(Preferences.getFacebookToken(), stored.getString("facebook_token", null));
    assertEquals(Preferences.getFacebookExpires(), stored.getLong("facebook_expires", -1));
    Activity privacy = openNextStarted();
    assertTrue(privacy instanceof InformationActivity);
    assertEquals(app.getString(R.string.facebook_privacy_information_heading), privacy.getTitle().toString());
    assertTrue(visibleTexts(privacy).contains(app.getString(R.string.facebook_privacy_information_body)));
  }

  @Test
  public void noTurnsTheSettingOff() throws Exception {
    FacebookActivity prompt = turnOnFacebookSetting();
    prompt.findViewById(R.id.facebook_no_button).performClick();

    assertTrue(prompt.isFinishing());
    assertFalse(Preferences.getFacebookEnable());
    // The default of true means this check passes only if false was actually stored under
    // facebook_enable.
    assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("facebook_enable", true));
    assertFalse(Preferences.isFacebookAuthenticated());
  }

  @Test
  public void listeningToABookPostsItsStartToTheFeedAndRemovesTheRecord() throws Exception {
    connect();
    // Makes a book of two 60-second files and sets it to play from the start.
    long dune = BookFixture.makeBook("Dune", 2, 60000);
    BookFixture.setLastPlayed(dune, 0);
    // Counting the posts first lets the test pick out only the post that this playback adds.
    int before = Graph.posts().size();
    PlayControl player = open(PlayControl.class, new Intent(Intent.ACTION_MAIN));
    player.findViewById(R.id.pause_play_button).performClick();
    advance(31000);
    runStartedServices();
    // Waits for both the new post and an empty FacebookDb queue, so the record is known to be
    // removed once posted.
    waitFor(() -> Graph.posts().size() > before && FacebookDb.getNextRecord() == null);
    // A second run handles any service started during the wait, so the count check below would see
    // an extra post.
    runStartedServices();

    Graph.Post post = Graph.posts().get(before);
    assertEquals("feed", post.mPath);
    assertEquals("Started listening to the audio book 'Dune' by An Author", post.mParameters.getString("message"));
    assertEquals(Preferences.getFacebookToken(), post.mToken);
    assertEquals(before + 1, Graph.posts().size());
  }

  @Test
  public void anAnswerThatTheTokenIsInvalidClearsIt() throws Exception {
    long bookId = connect();
    Graph.revoke(Preferences.getFacebookToken());
    int before = Graph.posts().size();
    FacebookService.bookFinished(app, bookId, TestBooks.TITLE, null, TestBooks.AUTHOR);
    runStartedServices();
    waitFor(() -> FacebookDb.getNextRecord() == null);

    // A rejected token adds no post and is cleared both in memory and in storage.
    assertEquals(before, Graph.posts().size());
    assertFalse(Preferences.isFacebookAuthenticated());
    assertNull(PreferenceManager.getDefaultSharedPreferences(app).getString("facebook_token", null));
    // The service asks for a new session.
    assertTrue(openNextStarted() instanceof FacebookActivity);
  }

  @Test
  public void chapterPostingTakesTheChoiceOverBookPosting() throws Exception {
    connect();
    assertEquals(Preferences.FACEBOOK_POST_BOOK, Preferences.getFacebookPostBeginType());
    Preferences settings = open(Preferences.class, new Intent(app, Preferences.class));
    ((CheckBoxPreference) settings.findPreference("facebook_post_chapter_begin")).setChecked(true);
    // The settings screen is paused, stopped and destroyed, as when the user leaves it, before the
    // post types are read.
    activities.get(activities.size() - 1).pause().stop().destroy();

    assertEquals(Preferences.FACEBOOK_POST_CHAPTER, Preferences.getFacebookPostBeginType());
    // Only the begin type follows the chapter checkbox; the finish type stays on book posting.
    assertEquals(Preferences.FACEBOOK_POST_BOOK, Preferences.getFacebookPostFinishType());
  }

  @Test
  public void aLoginAnswerThatReachesTheTurnedScreenIsTakenWithoutACrash() throws Exception {
    turnOnFacebookSetting();
    // recreate() rebuilds the prompt as a configuration change does, and the cast takes the new
    // instance.
    FacebookActivity prompt = (FacebookActivity) activities.get(activities.size() - 1).recreate().get(); // the screen turned
    // Delivers a cancelled login result to the rebuilt screen; the test passes if nothing throws
    // and the screen stays open.
    shadowOf(prompt).callOnActivityResult(32665, Activity.RESULT_CANCELED, null);
    assertFalse(prompt.isFinishing());
  }

  /** The user turns Facebook on in the settings, opened from the Library's menu. */
  private FacebookActivity turnOnFacebookSetting() throws Exception {
    Library library = open(Library.class, new Intent(app, Library.class));
    // Dismisses the dialog the Library shows on opening, so that the menu click reaches the
    // screen.
    ShadowDialog.getLatestDialog().dismiss();
    shadowOf(library).clickMenuItem(6);
    Preferences settings = (Preferences) openNextStarted();
    ((CheckBoxPreference) settings.findPreference("facebook_enable")).setChecked(true);
    activities.get(activities.size() - 1).pause().stop().destroy();
    // Checking facebook_enable and then leaving the settings must start the FacebookActivity
    // prompt.
    return (FacebookActivity) openNextStarted();
  }

  /** Facebook turned on and authorized (the privacy screen shown); a store book made, database open. */
  private long connect() throws Exception {
    turnOnFacebookSetting().findViewById(R.id.facebook_yes_button).performClick();
    // Takes the privacy screen off the queue of started activities, so later openNextStarted calls
    // only see what the tests start.
    openNextStarted();
    long bookId = TestBooks.storeBook(app);
    // The database is left open for the FacebookDb and BookDb calls that the tests make
    // afterwards.
    Db.openDatabase(app);
    return bookId;
  }

  private static void waitFor(BooleanSupplier condition) throws InterruptedException {
    // Polls up to 100 times, 50 ms apart, for about 5 s in all, without running the main looper;
    // the final assert fails the test if the condition still does not hold.
    for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
      Thread.sleep(50);
    }
    assertTrue(condition.getAsBoolean());
  }
}
