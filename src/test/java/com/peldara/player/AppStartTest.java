/*
 * Opens the launcher activity with the same steps a device takes, then opens each activity it
 * starts, one after another, until none is left. The screen it ends on is printed as text and
 * drawn into target/start.png, and then it is checked to be the empty library. The second test
 * causes an error on purpose and checks that the Trap screen shows it and that OK closes that
 * screen. Storage and static state are reset before each test by AppHost.
 */
package com.peldara.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;
import java.util.List;

import com.peldara.bookplayerpro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: the launcher activity opened as the device opens it, what it starts run in turn.
 * It prints what the screen then shows and saves a picture of it in target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest extends AppHost {

  @Test
  public void launcherWithNoBookOpensTheEmptyLibrary() throws Exception {
    Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        .setClassName(app, "com.peldara.player.PlayControl");
    Activity screen = open(PlayControl.class, launch);
    Activity next;
    // openNextStarted runs the started services before it opens each new activity. The last
    // activity that is not null is the one on screen. If PlayControl starts nothing, the screen
    // stays PlayControl and the class assertion fails.
    while ((next = openNextStarted()) != null) {
      screen = next;
    }

    System.out.println("Screen: " + screen.getClass().getSimpleName());
    for (String text : visibleTexts(screen)) {
      System.out.println("  " + text);
    }
    View root = screen.getWindow().getDecorView();
    // A view that was never measured and laid out has zero size and draws nothing. The exact 480
    // by 800 specs make the layout match the bitmap.
    root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
    root.layout(0, 0, 480, 800);
    Bitmap picture = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
    root.draw(new Canvas(picture));
    try (FileOutputStream out = new FileOutputStream("target/start.png")) {
      picture.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    System.out.println("Picture: target/start.png");

    assertEquals(Library.class, screen.getClass());
    assertEquals(0, ((Library) screen).getListView().getCount());
    // visibleTexts skips any view that is not VISIBLE, and everything inside it. So this only
    // passes if the empty-list text is actually shown.
    assertTrue(visibleTexts(screen).contains(screen.getString(R.string.empty_book_list)));
  }

  @Test
  public void anErrorShowsTheTrapScreenAndOkClosesIt() throws Exception {
    open(PlayControl.class, new Intent());
    // Drains every activity the player started, so that only the InformationActivity failure
    // remains to be opened.
    while (openNextStarted() != null) {
    }
    // InformationActivity reads its extras unchecked: started without any, it fails.
    open(InformationActivity.class, new Intent(app, InformationActivity.class));
    Activity trap = openNextStarted();

    assertEquals(Trap.class, trap.getClass());
    List<String> texts = visibleTexts(trap);
    assertTrue(texts.contains("437"));
    assertTrue(texts.toString(), texts.stream().anyMatch(t -> t.contains("NullPointerException")));
    trap.findViewById(R.id.trap_ok_button).performClick();
    assertTrue(trap.isFinishing());
    // tearDownHost turns every log item under the Trap tag into an AssertionError. Without this
    // clear, the error this test causes on purpose would fail the test.
    ShadowLog.clear(); // the error was this test's own
  }
}
