package com.peldara.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.peldara.bookplayerpro.R;

import java.io.File;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.robolectric.shadows.ShadowActivity;

import store.StoreServer;

/**
 * The store's side for the tests: the replacement server of stubs/store, started once per JVM on
 * this machine's ports 80 and 443 and stopped when the JVM ends, the app started as its launcher
 * starts it, and steps that wait for the app's worker threads.
 */
public abstract class StoreHost extends AppHost {

  static final String SITE = "http://" + StoreServer.HOST;
  protected static StoreServer store;

  @Before
  public void startStore() throws Exception {
    if (store == null) {
      store = new StoreServer(new File("stubs/store/catalogue"));
      store.start(new File(System.getProperty("javax.net.ssl.trustStore")));
      Runtime.getRuntime().addShutdownHook(new Thread(store::stop));
    }
    store.requests().clear();
    Preferences.initializeSettings(app);
  }

  /** Lets time pass on the main looper until the condition holds, while the app's threads work. */
  static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
    for (int i = 0; i < 1500; i++) {
      advance(20);
      if (condition.getAsBoolean()) {
        return;
      }
      Thread.sleep(20);
    }
    fail("Timed out waiting for " + what);
  }

  void logIn() throws Exception {
    Preferences.setUserName(app, "reader");
    OAuthSupport.retrieveAccessToken(app, "reader", "secret");
  }

  /** Opens a MenuList (the start menu when the intent names none) and waits for its menu. */
  MenuList openMenu(Intent intent) throws Exception {
    MenuList menuList = open(MenuList.class, intent == null ? new Intent(app, MenuList.class) : intent);
    waitFor("the menu", () -> list(menuList).getAdapter() != null);
    return menuList;
  }

  static ListView list(Activity menuList) {
    return (ListView) menuList.findViewById(R.id.list);
  }

  /** Clicks the menu entry of that name. */
  static void click(Activity menuList, String name) {
    ListView list = list(menuList);
    for (int i = 0; i < list.getCount(); i++) {
      if (name.equals(((MenuEntry) list.getItemAtPosition(i)).getName())) {
        list.performItemClick(null, i, i);
        return;
      }
    }
    fail("No entry " + name);
  }

  /** Opens the activity that the caller started for a result. */
  Activity openForResult(Activity caller) throws Exception {
    Intent intent = shadowOf(app).getNextStartedActivity();
    assertEquals(intent, shadowOf(caller).getNextStartedActivityForResult().intent);
    return open(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
  }

  /** Hands the finished activity's result back to its caller, as Android does. */
  static void returnResult(Activity caller, Activity finished) {
    ShadowActivity shadow = shadowOf(finished);
    assertTrue(finished.isFinishing());
    shadowOf(caller).receiveResult(finished.getIntent(), shadow.getResultCode(), shadow.getResultIntent());
  }
}
