package com.peldara.player;

import android.app.Application;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;
import android.widget.RemoteViews;

import com.peldara.bookplayerpro.R;

/**
 * Home screen widget provider. Its buttons send broadcasts back to this same class, which acts on
 * the player and then redraws every widget instance.
 */
public class AmblingAppWidgetProvider extends AppWidgetProvider {
	private static final String TAG = "AmblingApWidgetProvider";

	private static final ComponentName MY_COMPONENT_NAME = new ComponentName(
			BuildOptions.getComponentName(),
			"com.peldara.player.AmblingAppWidgetProvider");

	/**
	 * Button ids travel as the scheme-specific part of a "custom:" data uri and are parsed back
	 * with Integer.parseInt in onReceive, so each value must stay distinct.
	 */
	private static final int BUTTON_PLAY_CONTROLS = 0;
	private static final int BUTTON_BACK_15_SECONDS = 1;
	private static final int BUTTON_PAUSE_PLAY = 2;

	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		try {
			updateWidget(context);
		}
		catch (Exception e) {
			Trap.display(838, e);
		}
	}

	public void onReceive(Context context, Intent intent) {
		try {
			// Let the base class dispatch the standard widget broadcasts (such as updates to
			// onUpdate) before checking for button clicks.
			super.onReceive(context, intent);
			// A fresh process has no settings loaded yet; the play/pause button reads the last book.
			Preferences.initializeSettings((Application) context.getApplicationContext());

			// Button clicks arrive as broadcasts with the button id in the data uri
			if (intent.hasCategory(Intent.CATEGORY_ALTERNATIVE)) {
				Uri data = intent.getData();
				// For "custom:2" the scheme-specific part is "2", which selects pause/play. An id
				// matching no case falls through the switch and does nothing.
				int buttonId = Integer.parseInt(data.getSchemeSpecificPart());
				switch (buttonId) {
					case BUTTON_PLAY_CONTROLS: PlayControl.activatePlayControl(context, true);
						break;
					case BUTTON_BACK_15_SECONDS: jumpBack15Seconds();
						break;
					case BUTTON_PAUSE_PLAY: togglePausePlay(context);
						break;
				}
			}
			// Always update the widget with the book data
			updateWidget(context);
		}
		catch (Exception e) {
			Trap.display(839, e);
		}
	}

	public static void updateWidget(Context context) {
		try {
			RemoteViews updatedViews = buildUpdate(context);

			// Push the update to all instances of this widget
			final AppWidgetManager manager = AppWidgetManager.getInstance(context);
			// Updating by component name pushes the same views to every instance, whatever ids
			// onUpdate was given.
			manager.updateAppWidget(MY_COMPONENT_NAME, updatedViews);  /* causes update on Home screen */
		}
		catch (Exception e) {
			Trap.display(845, e);
		}
	}

	private static RemoteViews buildUpdate(Context context) {
		RemoteViews updateViews = null;
		try {
			// Build an update that holds the updated widget contents
			updateViews = new RemoteViews(context.getPackageName(), R.layout.ambling_app_widget);

			// Connect clicks on widget layouts to methods that affect the widget
			updateViews.setOnClickPendingIntent(R.id.play_controls, getLaunchPendingIntent(context, BUTTON_PLAY_CONTROLS));
			updateViews.setOnClickPendingIntent(R.id.back_15_seconds, getLaunchPendingIntent(context, BUTTON_BACK_15_SECONDS));
			updateViews.setOnClickPendingIntent(R.id.pause_play_button, getLaunchPendingIntent(context, BUTTON_PAUSE_PLAY));
			updateButtons(updateViews);
		}
		catch (Exception e) {
			Trap.display(840, e);
			// On failure the caller receives null instead of a partly built view set.
			updateViews = null;
		}
		return updateViews;
	}

	// Build the broadcast sent back to this provider when a widget button is clicked
	private static PendingIntent getLaunchPendingIntent(Context context, int buttonId) {
		PendingIntent pendingIntent = null;
		try {
			Intent launchIntent = new Intent();
			launchIntent.setClass(context, AmblingAppWidgetProvider.class);
			launchIntent.addCategory(Intent.CATEGORY_ALTERNATIVE);
			// Each button gets its own data uri, so the three intents do not match one another and
			// each button keeps its own PendingIntent, even though the requestCode and flags are
			// the same.
			launchIntent.setData(Uri.parse("custom:" + buttonId));
			pendingIntent = PendingIntent.getBroadcast(context, 0 /* no requestCode */, launchIntent, 0 /* no flags */);
		}
		catch (Exception e) {
			Trap.display(841, e);
		}
		return pendingIntent;
	}

	private static void updateButtons(RemoteViews updateViews) {
		try {
			BookPlayer bookPlayer = BookPlayer.getBookPlayer();
			// The icon shows what a tap will do: pause while the player is active, play otherwise.
			if ((bookPlayer != null) && bookPlayer.isActive())
				updateViews.setImageViewResource(R.id.pause_play_button, R.drawable.widget_pause);
			else
				updateViews.setImageViewResource(R.id.pause_play_button, R.drawable.widget_play);

			// Display book cover image for widget background (if requested)
			if (BuildOptions.showCoverImageOnWidget() &&
					(bookPlayer != null)) {

				if (BuildOptions.isDebugBuild() && bookPlayer.bookCoverImageHasChanged())
					Log.v("WIDGET", "book cover image has changed");
				Bitmap bookCoverImage = bookPlayer.getBookCoverImage();
				if (bookCoverImage != null) {
					// Book has a cover image - display it
					if (BuildOptions.isDebugBuild())
						Log.v("WIDGET", "book has a cover image");
					updateViews.setImageViewBitmap(R.id.play_controls, bookCoverImage);
				}
				else {
					if (BuildOptions.isDebugBuild())
						Log.v("WIDGET", "use generic image");
					// Book does not have a cover image - substitute a generic one
					updateViews.setImageViewResource(R.id.play_controls, R.drawable.widget_ambling_books);
				}
			}
		}
		catch (Exception e) {
			Trap.display(842, e);
		}
	}

	/**
	 * Handles three cases. With no player running, it starts the service for the last playing book
	 * or opens the library. While playing, it pauses. While paused, it resumes from the current
	 * position.
	 */
	private static void togglePausePlay(Context context) {
		try {
			BookPlayer bookPlayer = BookPlayer.getBookPlayer();
			if (bookPlayer == null) {
				// BookPlayer not running - start the last playing book, or open the library if there is none
				long bookId = Preferences.getPlayingBookId();
				// -1 means no playing book is stored.
				if (bookId == -1)
					// No book selected - open the library to allow user to select a book
					Library.displayAudiobookLibrary(context, -1, true);
				else {
					Intent intent = new Intent(context, BookPlayer.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.putExtra("book_id", bookId);
					intent.putExtra("start_playing_immediately", true);
					context.startService(intent);
				}
			}
			else {
				// Book is selected - toggle play/pause
				Trace.log1("AmblingApWidgetProvider", "widget togglePausePlay isActive " + bookPlayer.isActive());
				if (bookPlayer.isActive())
					// Book currently playing - pause it
					bookPlayer.pausePlay(context.getString(R.string.paused), true);
				else {
					// Book currently paused - start it playing
					boolean rewindABit = true;
					int currentPosition = bookPlayer.getCurrentBookPosition();
					// Resumes from the stored position with rewindABit set to true.
					bookPlayer.startPlaying(currentPosition, rewindABit, true);
				}
			}
		}
		catch (Exception e) {
			Trap.display(843, e);
		}
	}

	/**
	 * 15 * 1000 = 15000 ms. Does nothing when no player is running.
	 */
	private static void jumpBack15Seconds() {
		try {
			BookPlayer bookPlayer = BookPlayer.getBookPlayer();
			if (bookPlayer != null)
				bookPlayer.jumpBackward(15 * 1000);
		}
		catch (Exception e) {
			Trap.display(844, e);
		}
	}

}
