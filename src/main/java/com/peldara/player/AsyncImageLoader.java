/*
 * Downloads a menu entry's image on a new background thread. It hands the resulting Drawable back
 * to the caller's thread through a Handler, which then invokes the callback. A failed download is
 * delivered to the callback as a null Drawable.
 */
package com.peldara.player;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;

public class AsyncImageLoader {
	public interface ImageCallback {
		public void imageLoaded(Drawable imageDrawable);
	}

	public void loadDrawable(final MenuEntry menuEntry,
			final ImageCallback imageCallback) {
		// The Handler is created on the calling thread, so that thread needs a Looper, and
		// imageLoaded runs there rather than on the download thread.
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message message) {
				imageCallback.imageLoaded((Drawable) message.obj);
			}
		};

		new Thread() {
			@Override
			public void run() {
				Drawable drawable = loadImageFromUrl(menuEntry.getImageUrl());
				Message msg = handler.obtainMessage(0, drawable);
				handler.sendMessage(msg);
			}
		}.start();
	}

	private static Drawable loadImageFromUrl(String urlStr) {
		Drawable drawable = null;
		try {
			Bitmap bitmap = Utility.downloadImage(urlStr);
			drawable = new BitmapDrawable(bitmap);
		} catch (Exception e) {
			drawable = null;
		}
		return drawable;
	}
}
