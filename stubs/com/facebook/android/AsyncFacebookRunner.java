// Stand-in for the Facebook SDK (a sign-in and social service that cannot be had here).
// request runs on a thread of its own, as the SDK's does, and answers through the listener
// with what the Graph stand-in makes of the call.
package com.facebook.android;

import android.os.Bundle;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

public class AsyncFacebookRunner {

  private final Facebook mFacebook;

  public interface RequestListener {
    void onComplete(String response);

    void onIOException(IOException e);

    void onFileNotFoundException(FileNotFoundException e);

    void onMalformedURLException(MalformedURLException e);

    void onFacebookError(FacebookError e);
  }

  public AsyncFacebookRunner(Facebook facebook) {
    mFacebook = facebook;
  }

  public void request(final String graphPath, final Bundle parameters, final String httpMethod,
      final RequestListener listener) {
    final String token = mFacebook.getAccessToken();
    new Thread() {
      @Override
      public void run() {
        listener.onComplete(Graph.answer(token, graphPath, parameters, httpMethod));
      }
    }.start();
  }
}
