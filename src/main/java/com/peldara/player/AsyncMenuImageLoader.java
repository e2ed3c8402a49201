package com.peldara.player;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;

// Controller that lazy loads images on a background thread
public class AsyncMenuImageLoader {
	// Callback interface you need to implement
	public interface MenuImageCallback {
		void imageLoaded(Drawable imageDrawable);
	}

	/**
	 * Downloads on a new thread and delivers the result on the caller's looper thread. The
	 * drawable may be null.
	 */
	public void loadDrawable(final MenuEntry menuEntry, final MenuImageCallback imageCallback) {
		// Create a handler used to enqueue the main activity processing on the main application thread
		final Handler handler = new Handler() {
			public void handleMessage(Message message) {
				imageCallback.imageLoaded((Drawable) message.obj);
			}
		};
		// Spin off a new thread to do the background work
		new Thread() {
			public void run() {
				Drawable drawable = loadImageFromUrl(menuEntry.getImageUrl());
				Message message = handler.obtainMessage(0, drawable);
				handler.sendMessage(message);
			}
		}.start();
	}

	/**
	 * Any failure while downloading or wrapping yields null, so the callback never sees an
	 * exception.
	 */
	private static Drawable loadImageFromUrl(String url) {
		Drawable loadedImageDrawable;
		try {
			Bitmap bitmap = Utility.downloadImage(url);
			loadedImageDrawable = new BitmapDrawable(bitmap);
		}
		catch (Exception e) {
			loadedImageDrawable = null;
		}
		return loadedImageDrawable;
	}
}
