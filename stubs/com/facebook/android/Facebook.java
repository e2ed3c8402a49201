// Stand-in for the Facebook SDK (a sign-in and social service that cannot be had here).
// authorize hands back a new session at once through the listener, as a user who agrees would.
package com.facebook.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.UUID;

public class Facebook {

  /** How long a session that authorize hands back lasts. */
  static final long SESSION_LENGTH_MS = 60L * 24 * 60 * 60 * 1000;

  private final String mAppId;
  private String mAccessToken = null;
  private long mAccessExpires = 0;

  public interface DialogListener {
    void onComplete(Bundle values);

    void onFacebookError(FacebookError e);

    void onError(DialogError e);

    void onCancel();
  }

  public Facebook(String appId) {
    if (appId == null) {
      throw new IllegalArgumentException("an application id is needed");
    }
    mAppId = appId;
  }

  public void authorize(Activity activity, String[] permissions, DialogListener listener) {
    mAccessToken = mAppId + "|" + UUID.randomUUID();
    mAccessExpires = System.currentTimeMillis() + SESSION_LENGTH_MS;
    Bundle values = new Bundle();
    values.putString("access_token", mAccessToken);
    values.putString("expires_in", String.valueOf(SESSION_LENGTH_MS / 1000));
    listener.onComplete(values);
  }

  public void authorizeCallback(int requestCode, int resultCode, Intent data) {
  }

  public String logout(Context context) {
    Graph.revoke(mAccessToken);
    mAccessToken = null;
    mAccessExpires = 0;
    return "true";
  }

  public boolean isSessionValid() {
    return mAccessToken != null && (mAccessExpires == 0 || System.currentTimeMillis() < mAccessExpires);
  }

  public String getAccessToken() {
    return mAccessToken;
  }

  public void setAccessToken(String token) {
    mAccessToken = token;
  }

  public long getAccessExpires() {
    return mAccessExpires;
  }

  public void setAccessExpires(long time) {
    mAccessExpires = time;
  }
}
