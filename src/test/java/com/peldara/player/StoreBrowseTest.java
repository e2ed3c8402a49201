/*
 * Drives the store's screens under Robolectric against the StoreServer that StoreHost starts:
 * logging in, the start menu and its paging, search, a book's summary page, messages and logging
 * out. Each test opens an activity, clicks its views, and then uses waitFor until the app's worker
 * threads have answered. Only then does it assert on toasts, started intents, Preferences and the
 * request log that the server keeps. Started activities are not launched on their own, so tests
 * read the next started intent and open it themselves, and results travel back through
 * returnResult.
 */
package com.peldara.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;

import com.peldara.bookplayerpro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

/** The store: logging in, browsing its menus, searching, a book's page, messages, logging out. */
@RunWith(RobolectricTestRunner.class)
public class StoreBrowseTest extends StoreHost {

  /**
   * Fills both fields of a new Login and presses its button, then returns at once, so any answer
   * from the server must be awaited by the caller.
   */
  private Login openLogin(String name, String password) throws Exception {
    Login login = open(Login.class, new Intent(app, Login.class));
    ((EditText) login.findViewById(R.id.user_name_edit_text)).setText(name);
    ((EditText) login.findViewById(R.id.password_edit_text)).setText(password);
    login.findViewById(R.id.login_button).performClick();
    return login;
  }

  @Test
  public void loginStoresTheTokenAndOpensTheStore() throws Exception {
    Login login = openLogin("reader", "secret");
    // Login starts the next activity only after the server answers, so the token and the finishing
    // state are checked after this wait.
    waitFor("the store", () -> shadowOf(app).peekNextStartedActivity() != null);
    assertTrue(Preferences.isOAuthAuthenticated());
    assertTrue(login.isFinishing());
    // peekNextStartedActivity left the intent queued, so it is still there to be opened here.
    assertEquals(MenuList.class, openNextStarted().getClass());
  }

  @Test
  public void wrongPasswordShowsTheLoginError() throws Exception {
    Login login = openLogin("reader", "wrong");
    // The refusal arrives as a toast once the server has answered, so the test waits for any toast
    // first.
    waitFor("the message", () -> ShadowToast.getTextOfLatestToast() != null);
    assertEquals("Login username or password is incorrect", ShadowToast.getTextOfLatestToast());
    assertFalse(Preferences.isOAuthAuthenticated());
    // Login stays open after a refused password, so the user can try again.
    assertFalse(login.isFinishing());
  }

  @Test
  public void blankNameOrPasswordIsRefused() throws Exception {
    // A name of a single space counts as blank, and the refusal is shown without waiting because
    // no server answer is involved.
    openLogin(" ", "secret");
    assertEquals(app.getString(R.string.user_name_cannot_be_blank), ShadowToast.getTextOfLatestToast());
    openLogin("reader", "");
    assertEquals(app.getString(R.string.password_cannot_be_blank), ShadowToast.getTextOfLatestToast());
    // Neither refusal reached the server, since the log was cleared before the test.
    assertTrue(store.requests().isEmpty());
  }

  @Test
  public void libraryStoreButtonOpensLoginThenTheStore() throws Exception {
    Preferences.setShowLibraryTip(app, false);
    Library library = open(Library.class, new Intent(app, Library.class));
    // Without a stored token the store button leads to Login, and once logIn has stored one, the
    // same button goes straight to MenuList.
    library.findViewById(R.id.book_store_button).performClick();
    // getNextStartedActivity removes the intent it returns, so the second click's intent is the
    // next one read.
    assertEquals(Login.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    logIn();
    library.findViewById(R.id.book_store_button).performClick();
    assertEquals(MenuList.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
  }

  @Test
  public void skipOpensTheStoreWithoutLoggingIn() throws Exception {
    Login login = open(Login.class, new Intent(app, Login.class));
    login.findViewById(R.id.skip_button).performClick();
    assertEquals(MenuList.class, openNextStarted().getClass());
    assertFalse(Preferences.isOAuthAuthenticated());
  }

  @Test
  public void startMenuListsItsEntriesAndLoadsTheNextPageAtItsEnd() throws Exception {
    MenuList menuList = openMenu(null);
    assertTrue(store.requests().toString(), store.requests().contains("GET /menus/" + BuildOptions.getStartingMenuString() + ".xml"));
    ListView list = list(menuList);
    // With page 2 held, the list stops at five rows, as the next test shows, so seven rows means
    // page 2 has been appended.
    waitFor("the next page", () -> list.getCount() == 7);
    assertTrue(store.requests().contains("GET /menus/" + BuildOptions.getStartingMenuString() + ".xml?page=2"));
    assertTrue(visibleTexts(menuList).toString(), visibleTexts(menuList).containsAll(java.util.Arrays.asList("Book Store", "Audiobooks to download",
        "Welcome to the store", "Free Books", "Coast Tales", "The Lighthouse Keeper", "Mara Quill")));
    // The row's cover arrives after the row itself, so the test waits until its ImageView holds a
    // BitmapDrawable.
    View row = list.getChildAt(3);
    waitFor("the cover", () -> ((ImageView) row.findViewById(R.id.image_view)).getDrawable() instanceof BitmapDrawable);
  }

  @Test
  public void leavingWhileTheNextPageLoadsIgnoresItsAnswer() throws Exception {
    String page2 = "/menus/" + BuildOptions.getStartingMenuString() + ".xml?page=2";
    // hold keeps page 2 unanswered until release, so the menu can be left while that request is in
    // flight.
    store.hold(page2);
    MenuList menuList = openMenu(null);
    waitFor("the loading row", () -> list(menuList).getCount() == 5);
    menuList.onBackPressed();
    // The newest activity the host tracks is taken through pause, stop and destroy, as Android
    // does after back.
    activities.get(activities.size() - 1).pause().stop().destroy();
    // The release waits until the server has received the request, so it answers one that is
    // really pending.
    waitFor("the request", () -> store.requests().contains("GET " + page2));
    store.release(page2);
    // This gives the worker up to 100 × 20 ms = 2 s to post its answer, and it stops as soon as
    // the main looper has work queued.
    for (int i = 0; i < 100 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
      Thread.sleep(20);
    }
    idle();
    // The late answer must not start anything for the menu that is gone.
    assertNull(shadowOf(app).getNextStartedActivity());
  }

  @Test
  public void menuThatCannotBeReadShowsTheError() throws Exception {
    // The server answers 404 for this menu, and that code ends up in the toast's text.
    open(MenuList.class, new Intent(app, MenuList.class).putExtra("menu_url", SITE + "/menus/none.xml"));
    waitFor("the message", () -> ShadowToast.getTextOfLatestToast() != null);
    assertEquals("Error connecting to the internet - Server returned unexpected response 404", ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void subMenuOpensItsListAndSeriesShowItsSequence() throws Exception {
    // Coast Tales is a series, so its MenuList lists two books, each shown with its number in the
    // series.
    click(openMenu(null), "Coast Tales");
    Activity series = openMenu(shadowOf(app).getNextStartedActivity());
    assertEquals(2, list(series).getCount());
    assertTrue(visibleTexts(series).containsAll(java.util.Arrays.asList("Coast Tales", "1", "Harbour Lights", "2", "Storm Season")));
  }

  @Test
  public void backToLibrary() throws Exception {
    MenuList menuList = openMenu(null);
    menuList.findViewById(R.id.back_to_library_button).performClick();
    Intent library = shadowOf(app).getNextStartedActivity();
    assertEquals(Library.class.getName(), library.getComponent().getClassName());
    assertTrue(menuList.isFinishing());
  }

  /**
   * The search screen is started for a result. Its button finishes it, returnResult gives the
   * result to the menu, and the menu then starts a results MenuList. The by argument is the
   * spinner position of the search type: 3 is used for narrator and 0 elsewhere.
   */
  private Activity search(String text, int by) throws Exception {
    MenuList menuList = openMenu(null);
    menuList.findViewById(R.id.search_button).performClick();
    Activity search = openForResult(menuList);
    ((Spinner) search.findViewById(R.id.search_type_spinner)).setSelection(by);
    ((EditText) search.findViewById(R.id.search_string)).setText(text);
    search.findViewById(R.id.search_button).performClick();
    returnResult(menuList, search);
    return openMenu(shadowOf(app).getNextStartedActivity());
  }

  @Test
  public void searchByNarratorShowsItsBooks() throws Exception {
    Activity results = search("tom birch", 3);
    assertEquals(2, list(results).getCount());
    assertTrue(visibleTexts(results).containsAll(java.util.Arrays.asList("Search results", "The Lighthouse Keeper", "The Clockmaker's Daughter")));
  }

  @Test
  public void searchWithNoMatchShowsTheEmptyMessage() throws Exception {
    Activity results = search("nothing like it", 0);
    assertEquals(0, list(results).getCount());
    assertTrue(visibleTexts(results).contains(app.getString(R.string.empty_search_result)));
  }

  @Test
  public void bookPageIsSignedOffersItsSeriesAndPlaysItsSample() throws Exception {
    logIn();
    MenuList menuList = openMenu(null);
    // The test waits for both pages so that click can find the entry wherever it sits.
    waitFor("the next page", () -> list(menuList).getCount() == 7);
    click(menuList, "Storm Season");
    Activity summary = openForResult(menuList);
    String loaded = shadowOf((WebView) summary.findViewById(R.id.book_summary)).getLastLoadedUrl();
    // Because the user is logged in, the summary URL the WebView loads carries an OAuth signature.
    assertTrue(loaded, loaded.startsWith(SITE + "/books/StormSeason/summary?") && loaded.contains("oauth_signature="));

    Button sample = (Button) summary.findViewById(R.id.listen_to_sample_button);
    sample.performClick();
    // The button reads pause only once the sample is playing.
    waitFor("the sample", () -> sample.getText().toString().equals(app.getString(R.string.pause_sample)));
    idle();
    // A second click stops the sample and puts the listen label back.
    sample.performClick();
    assertEquals(app.getString(R.string.listen_to_sample), sample.getText().toString());

    Button series = (Button) summary.findViewById(R.id.view_series_button);
    assertEquals("See all books in Coast Tales", series.getText().toString());
    series.performClick();
    // The series button finishes the summary with a result, and the menu answers it by opening the
    // series list.
    returnResult(menuList, summary);
    Activity seriesMenu = openMenu(shadowOf(app).getNextStartedActivity());
    assertEquals(2, list(seriesMenu).getCount());
  }

  @Test
  public void messageOpensItsPage() throws Exception {
    click(openMenu(null), "Welcome to the store");
    Activity message = openNextStarted();
    assertEquals(BrowserMessage.class, message.getClass());
    assertEquals(SITE + "/pages/welcome.html", shadowOf((WebView) message.findViewById(R.id.myWebView1)).getLastLoadedUrl());
  }

  @Test
  public void logoutClearsTheTokenAndOffersLogin() throws Exception {
    logIn();
    MenuList menuList = openMenu(null);
    // onPrepareOptionsMenu fills this RoboMenu, and its item at index 1 shows the login state.
    RoboMenu menu = new RoboMenu(app);
    menuList.onPrepareOptionsMenu(menu);
    assertEquals("Logout reader", menu.getItem(1).getTitle());
    menuList.onOptionsItemSelected(menu.getItem(1));
    assertFalse(Preferences.isOAuthAuthenticated());
    assertNull(Preferences.getOAuthToken());
    // Preparing the same menu again gives that item a new title after logout.
    menuList.onPrepareOptionsMenu(menu);
    assertEquals("Login", menu.getItem(1).getTitle());
  }
}
