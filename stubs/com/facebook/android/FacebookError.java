// Stand-in for the Facebook SDK (a sign-in and social service that cannot be had here).
package com.facebook.android;

public class FacebookError extends RuntimeException {

  private final String mErrorType;

  public FacebookError(String message, String errorType) {
    super(message);
    mErrorType = errorType;
  }

  public String getErrorType() {
    return mErrorType;
  }
}
