package com.peldara.player;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

// Used to periodically check up on whether download is active in a background thread
public class AsyncLibraryDownloadStatusUpdater {
    protected static final int UPDATE_DOWNLOAD_STATUS = 1;
    
    // Callback interface you need to implement
    public interface LibraryDownloadStatusCallback {
    	// Return with whether another update should be scheduled
        boolean updateDownloadStatus(boolean allFilesDownloaded, boolean isBeingDownloaded, boolean continueToUpdateView);
    }
    
    /**
     * Holds the last value returned by the callback. It is reset to true on every
     * checkDownloadStatus call.
     */
    private boolean mContinueToUpdateView = true;

    public void release() {
    }

    /**
     * Polls once a second on a background thread and posts each result to the caller's looper
     * thread. Polling ends when the book is no longer downloading, or when the callback returns
     * false.
     */
    public void checkDownloadStatus(final LibraryItem libraryItem, final LibraryDownloadStatusCallback libraryDownloadUpdateCallback) {
        mContinueToUpdateView = true;
        // Create a handler used to enqueue the main activity processing on the main application thread
        final Handler handler = new Handler() {
            public void handleMessage(Message message) {
            	Bundle bundle = message.getData();
            	boolean allFilesDownloaded = bundle.getBoolean("all_files_downloaded");
            	boolean isBeingDownloaded = bundle.getBoolean("is_being_downloaded");
            	boolean continueToUpdateView = bundle.getBoolean("download_status_update_scheduled");
            	// The worker thread reads this value at its next poll, so stopping can take one
            	// more message.
            	mContinueToUpdateView = libraryDownloadUpdateCallback.updateDownloadStatus(allFilesDownloaded, isBeingDownloaded, continueToUpdateView);
            }
        };
        // Spin off a new thread to do the background work
        new Thread() {
            public void run() {
            	boolean continueWithUpdate = true;
            	while (continueWithUpdate) {
	                boolean allFilesDownloaded = false;
	                boolean isBeingDownloaded = false;
	                if (DownloadService.isBookBeingDownloaded(libraryItem.getSeriesOrBookId()))
	                	isBeingDownloaded = true;
	                else if (BookDb.getAllFilesDownloaded(libraryItem.getSeriesOrBookId()))
	                	allFilesDownloaded = true;
	                // Because of the else-if, allFilesDownloaded is only checked when no download
	                // is running. While a download runs it stays false, so the loop continues only
	                // while downloading.
	                continueWithUpdate = mContinueToUpdateView && !allFilesDownloaded && isBeingDownloaded;
	                Message message = Message.obtain();
	                message.what = UPDATE_DOWNLOAD_STATUS;
	                Bundle bundle = new Bundle();
	                bundle.putBoolean("all_files_downloaded", allFilesDownloaded);
	                bundle.putBoolean("is_being_downloaded", isBeingDownloaded);
	                // Tells the callback whether another status message will follow.
	                bundle.putBoolean("download_status_update_scheduled", continueWithUpdate);
	                message.setData(bundle);
	                handler.sendMessage(message);
	                
	                try {
	                	if (continueWithUpdate)
	                		sleep(1000);
	                	else
		                    return;  // done with this thread
	                }
	                catch (Exception e) {  // ignore error at this point (should never happen)
	                	return;  // done with this thread
	    			}
            	}
            }
        }.start();
    }
}
