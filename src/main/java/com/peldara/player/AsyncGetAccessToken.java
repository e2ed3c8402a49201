package com.peldara.player;

import android.app.Application;
import android.os.Handler;
import android.os.Message;

// Used to get the OAuth access token in a background thread
public class AsyncGetAccessToken {
    // Callback interface you need to implement
    public interface AccessTokenReadCallback {
        void accessTokenLoaded(String errorMessage);
    }

    /**
     * The retrieval runs on a new thread. The callback runs through a Handler bound to the looper
     * of the calling thread, so this must be called from a thread that has a Looper.
     */
    public void getAccessToken(final Application application, final String userName, final String password,
    		final AccessTokenReadCallback accessTokenCallback) {
        // Create a handler used to enqueue the main activity processing on the main application thread
        final Handler handler = new Handler() {
            public void handleMessage(Message message) {
                String errorMessage = (String)message.obj;
                accessTokenCallback.accessTokenLoaded(errorMessage);
            }
        };
        // Spin off a new thread to do the background work
        new Thread() {
            public void run() {
                String errorMessageText = null;
                try {
					// Get the access token
					OAuthSupport.retrieveAccessToken(application, userName, password);
                }
                catch (Exception e) {
                    errorMessageText = e.getMessage() != null ? e.getMessage() : e.toString();
                }
                // obj is null when retrieval succeeded, otherwise the exception's message or description.
                Message message = handler.obtainMessage(0, errorMessageText);
                handler.sendMessage(message);
            }
        }.start();
    }
}
