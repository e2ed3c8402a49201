// Stand-in for the Flurry analytics SDK: an outside analytics service that cannot be had here.
// It keeps only the calls that the app makes and logs each of them.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public final class FlurryAgent {

  private static final String TAG = "FlurryAgent";

  private FlurryAgent() {
  }

  public static void onStartSession(Context context, String apiKey) {
    Log.d(TAG, "session start: " + context.getClass().getSimpleName());
  }

  public static void onEndSession(Context context) {
    Log.d(TAG, "session end: " + context.getClass().getSimpleName());
  }

  public static void onEvent(String eventId) {
    onEvent(eventId, null);
  }

  public static void onEvent(String eventId, Map<String, String> parameters) {
    Log.d(TAG, "event: " + eventId + (parameters == null ? "" : " " + parameters));
  }
}
