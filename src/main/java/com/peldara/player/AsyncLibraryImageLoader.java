package com.peldara.player;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;

// Controller that lazy loads images on a background thread
public class AsyncLibraryImageLoader {
	private static final String TAG = "AsyncLibraryImageLoader";
	private static final String THUMBNAIL_FILE_NAME_SUFFIX = "-thumbnail-";
	private static final String THUMBNAIL_FILE_NAME_EXTENSION = ".png";

	// Callback interface you need to implement
	public interface LibraryImageCallback {
		void imageLoaded(Drawable imageDrawable);
	}

	public void release() {
		sThumbNailExtension = null;
	}

	/**
	 * This field is static, so it is shared by all instances. The latest constructor sets it and
	 * release clears it for every instance.
	 */
	private static String sThumbNailExtension = null;

	public AsyncLibraryImageLoader() {
		// For a 64 x 64 thumbnail the suffix is "-thumbnail-64x64.png". Putting the size in the
		// name keeps a thumbnail of another size from being reused.
		sThumbNailExtension = THUMBNAIL_FILE_NAME_SUFFIX + LibraryAdapter.getThumbNailWidth() + "x" +
				LibraryAdapter.getThumbNailHeight() + THUMBNAIL_FILE_NAME_EXTENSION;
	}

	public void loadDrawable(final LibraryItem libraryItem, final LibraryImageCallback imageCallback) {
		// Create a handler used to enqueue the main activity processing on the main application thread
		final Handler handler = new Handler() {
			public void handleMessage(Message message) {
				imageCallback.imageLoaded((Drawable) message.obj);
			}
		};
		// Spin off a new thread to do the background work
		new Thread() {
			public void run() {
				Drawable drawable = loadImageFromFile(libraryItem.getImageFileName());
				Message message = handler.obtainMessage(0, drawable);
				handler.sendMessage(message);
			}
		}.start();
	}

	/**
	 * Returns null when there is no file name, the file is missing, or any step throws. A cached
	 * thumbnail is tried before the full image is decoded and scaled.
	 */
	private static Drawable loadImageFromFile(String imageFileName) {
		Drawable loadedImageDrawable;
		try {
			// Early out if no image file defined
			if (imageFileName == null)
				loadedImageDrawable = null;
			else {
				loadedImageDrawable = getCachedThumbNailImage(imageFileName);
				if (loadedImageDrawable == null) {
					File file = new File(imageFileName);

					if (!file.exists())
						loadedImageDrawable = null;
					else {
						Bitmap bitmap = Utility.getScaledBitmap(imageFileName, LibraryAdapter.getThumbNailWidth(),
								LibraryAdapter.getThumbNailHeight(), true);

						// Cache what we loaded
						saveCachedThumbNailImage(imageFileName, bitmap);

						loadedImageDrawable = new BitmapDrawable(bitmap);
					}
				}
			}
		}
		catch (Exception e) {
			if (BuildOptions.isDebugBuild()) {
				String errorFunc = "Exception " + e.getMessage() + " reading file " + imageFileName;
				Log.w(TAG, errorFunc);
			}
			loadedImageDrawable = null;
		}
		return loadedImageDrawable;
	}

	// Return an image from the cache directory that is currently at the right
	// size (or null if not found)
	private static Drawable getCachedThumbNailImage(String imageFileName) {
		Drawable loadedImageDrawable;
		try {
			String resizedImageFileName = getThumbNailFileName(imageFileName);
			File file = new File(resizedImageFileName);
			if (!file.exists())
				loadedImageDrawable = null;
			else {
				// Note: if the image file is corrupted then decodeFile may return null instead of throwing exception
				Bitmap bitmap = BitmapFactory.decodeFile(resizedImageFileName);
				if (bitmap == null)
					loadedImageDrawable = null;
				else
					loadedImageDrawable = new BitmapDrawable(bitmap);
			}
		}
		catch (Exception e) {
			if (BuildOptions.isDebugBuild()) {
				String errorFunc = "Exception " + e.getMessage() + " reading thumbnail image file for " + imageFileName;
				Log.w(TAG, errorFunc);
			}
			loadedImageDrawable = null;
		}
		return loadedImageDrawable;
	}

	// Copy an image into the cache directory
	private static void saveCachedThumbNailImage(String imageFileName, Bitmap bitmap) {
		try {
			
			String resizedImageFileName = getThumbNailFileName(imageFileName);
			File file = new File(resizedImageFileName);
			// Remove any old thumbnail so the new file is written from scratch.
			if (file.exists())
				file.delete();
			
			FileOutputStream out = new FileOutputStream(file);
			try {
				if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) {
					if (BuildOptions.isDebugBuild())
						Log.w(TAG, "Could not save thumbnail image");
					// The stream must be closed before the partial file can be deleted, so no
					// half-written thumbnail is left in the cache. The finally block closes the
					// stream again, which has no effect once it is closed.
					out.close();
					if (file.exists())
						file.delete();
				}
			}
			catch (Exception e) {
				if (BuildOptions.isDebugBuild()) {
					String errorFunc = "Exception " + e.getMessage() + " saving bitmap thumbnail " + resizedImageFileName;
					Log.w(TAG, errorFunc);
				}
			}
			finally {
				out.close();
			}
		}
		catch (Exception e) {
			if (BuildOptions.isDebugBuild()) {
				String errorFunc = "Exception " + e.getMessage() + " preparing to save bitmap thumbnail";
				Log.w(TAG, errorFunc);
			}
		}
	}

	private static String getThumbNailFileName(String imageFileName) {
		// If removeFileExtension strips ".jpg", "/books/cover.jpg" becomes
		// "/books/cover-thumbnail-64x64.png".
		String resizedImageFileName =
				Utility.removeFileExtension(imageFileName) + sThumbNailExtension;
		return resizedImageFileName;
	}
}
