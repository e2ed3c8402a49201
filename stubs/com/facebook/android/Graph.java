// Stand-in for Facebook's Graph service (a social service that cannot be had here): it keeps
// every post it accepts, as the service's feed would, and answers in the service's JSON form.
package com.facebook.android;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class Graph {

  /** One accepted post: the path, the method and the parameters as sent. */
  public static final class Post {
    public final String mToken;
    public final String mPath;
    public final String mMethod;
    public final Bundle mParameters;

    Post(String token, String path, String method, Bundle parameters) {
      mToken = token;
      mPath = path;
      mMethod = method;
      mParameters = parameters;
    }
  }

  private static final List<Post> sPosts = new ArrayList<Post>();
  private static final Set<String> sRevokedTokens = new HashSet<String>();

  private Graph() {
  }

  /** Ends a session on the service's side, as the user removing the app would. */
  public static synchronized void revoke(String token) {
    if (token != null) {
      sRevokedTokens.add(token);
    }
  }

  public static synchronized List<Post> posts() {
    return new ArrayList<Post>(sPosts);
  }

  static synchronized String answer(String token, String path, Bundle parameters, String method) {
    if (token == null || sRevokedTokens.contains(token)) {
      return "{\"error\":{\"type\":\"OAuthException\",\"message\":\"Error validating access token.\"}}";
    }
    if (!"POST".equals(method) || !"feed".equals(path)) {
      return "{\"error\":{\"type\":\"GraphMethodException\",\"message\":\"Unsupported request.\"}}";
    }
    sPosts.add(new Post(token, path, method, new Bundle(parameters)));
    return "{\"id\":\"" + sPosts.size() + "\"}";
  }
}
