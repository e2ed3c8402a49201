// Stand-in for the Facebook SDK (a sign-in and social service that cannot be had here).
package com.facebook.android;

public class DialogError extends Throwable {

  public DialogError(String message) {
    super(message);
  }
}
