/*
 * Builds OAuth consumers from the app's consumer credentials and the access token stored in
 * Preferences, and fetches that token. retrieveAccessToken sends a signed POST that carries the
 * username and password in x_auth request properties. It reads the form-encoded reply, cuts out
 * the token and secret, and stores them. Both consumer getters return null until Preferences
 * reports the user as authenticated, so the token must be retrieved before signed requests can be
 * made. The getters report failures through Trap and return null; retrieveAccessToken throws
 * exceptions whose messages describe the failure.
 */
package com.peldara.player;

import android.app.Application;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import oauth.signpost.OAuthConsumer;
import oauth.signpost.basic.DefaultOAuthConsumer;
import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;

public class OAuthSupport {
    private static final String TAG = "oAuth";
    // OAuth consumer credentials of this application
    private static final String CONSUMER_KEY = "YOUR_CONSUMER_KEY";
    private static final String CONSUMER_SECRET = "YOUR_CONSUMER_SECRET";
    /**
     * The HTTPS token endpoint on the configured host. The plain HTTP variant below is used only
     * in debug builds when the starting menu mode is not 1.
     */
    private static final String ACCESS_TOKEN_URL = "https://" + BuildOptions.getWebSiteHostName() + "/accounts/OAuthGetAccessToken";
    private static final String TEST_ACCESS_TOKEN_URL = "http://" + BuildOptions.getWebSiteHostName() + "/accounts/OAuthGetAccessToken";
    /**
     * Markers for a reply such as "oauth_token=T&oauth_token_secret=S": the token runs between
     * them and the secret runs to the end.
     */
    private static final String TOKEN_HEADER = "oauth_token=";
    private static final String TOKEN_SECRET_HEADER = "&oauth_token_secret=";

    /**
     * Retries after the first failed attempt, so up to 9 connection attempts are made.
     */
    private static final int CONNECT_RETRY_ATTEMPTS = 8;
    private static final int CONNECT_TIMEOUT = 10000; // 10 seconds
    private static final int READ_TIMEOUT = 25000; // 25 seconds

    /**
     * The signpost basic consumer signs HttpURLConnection requests. Returns null when not
     * authenticated or on any failure.
     */
    public static OAuthConsumer getOAuthConsumer() {
        OAuthConsumer consumer = null;
        try {
            if (!Preferences.isOAuthAuthenticated()) {
                consumer = null;
            } else {
                consumer = new DefaultOAuthConsumer(CONSUMER_KEY,
                        CONSUMER_SECRET);
                consumer.setTokenWithSecret(Preferences.getOAuthToken(),
                        Preferences.getOAuthTokenSecret());
            }
        } catch (Exception e) {
            Trap.display(903, e);
            consumer = null;
        }
        return consumer;
    }

    /**
     * Same as above, but the commons-http consumer signs Apache HttpClient requests.
     */
    public static OAuthConsumer getHttpOAuthConsumer() {
        OAuthConsumer consumer = null;
        try {
            if (!Preferences.isOAuthAuthenticated()) {
                consumer = null;
            } else {
                consumer = new CommonsHttpOAuthConsumer(CONSUMER_KEY,
                        CONSUMER_SECRET);
                consumer.setTokenWithSecret(Preferences.getOAuthToken(),
                        Preferences.getOAuthTokenSecret());
            }
        } catch (Exception e) {
            Trap.display(907, e);
            consumer = null;
        }
        return consumer;
    }

    public static void retrieveAccessToken(Application application, String userName, String password)
            throws Exception {
        String urlName = ACCESS_TOKEN_URL;
        if (BuildOptions.isDebugBuild() && Preferences.startingMenuMode() != 1) {
            urlName = TEST_ACCESS_TOKEN_URL;
        }
        URL url = new URL(urlName);
        // No token is set on this consumer, because this request is the one that obtains it.
        OAuthConsumer consumer = new DefaultOAuthConsumer(CONSUMER_KEY,
                CONSUMER_SECRET);

        HttpURLConnection connection = oAuthConnectWithRetry(url, consumer, userName, password);

        int response = connection.getResponseCode();
        if (BuildOptions.isDebugBuild()) {
            Log.d(TAG, "Http response code " + response);
        }
        
        // A 500 is reported as bad credentials and any other non-200 code by number. The
        // connection is closed before either throw.
        if (response != HttpURLConnection.HTTP_OK) {
            Log.e(TAG, "Get access token error " + response);
            if (response == HttpURLConnection.HTTP_INTERNAL_ERROR) {
                connection.disconnect();
                throw new RuntimeException("Login username or password is incorrect");
            }
            connection.disconnect();
            throw new RuntimeException("Login returned error " + response);
        } else {
            InputStream inputStream = connection.getInputStream();
            if (BuildOptions.isDebugBuild()) {
                final int logResponseBody = 0;
                if (logResponseBody > 0) {
                    Utility.logResponseBody(inputStream);
                    inputStream.close();
                    connection.disconnect();
                    return;
                }
            }
            // The whole body is read in 2 KB chunks before parsing.
            byte[] chunk = new byte[2048];
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            int length;
            while ((length = inputStream.read(chunk)) != -1) {
                body.write(chunk, 0, length);
            }
            inputStream.close();
            connection.disconnect();
            if (body.size() <= 0) {
                throw new RuntimeException("Login did not return a response");
            }

            String buffer = new String(body.toByteArray(), "UTF-8");
            int tokenHeaderStart = buffer.indexOf(TOKEN_HEADER);
            int tokenSecretStart = buffer.indexOf(TOKEN_SECRET_HEADER);
            // Both markers are required, otherwise there is nothing to extract.
            if (tokenHeaderStart == -1 || tokenSecretStart == -1) {
                throw new RuntimeException(
                        "Login did not return an access token");
            }
            // For "oauth_token=abc&oauth_token_secret=xyz" the token spans 12 to 15, giving "abc",
            // and the secret starts at 15 + 20 = 35, giving "xyz".
            String token = buffer.substring(tokenHeaderStart
                    + TOKEN_HEADER.length(), tokenSecretStart);
            String secret = buffer.substring(tokenSecretStart
                    + TOKEN_SECRET_HEADER.length());

            // Once stored, the consumer getters can build signed consumers.
            Preferences.setOAuthTokenAndSecret(application, token, secret);
        }
    }

    /**
     * Each attempt rebuilds the connection, its properties and the signature, with no pause
     * between attempts. Signing comes before connect so the OAuth header is in place when the
     * request is sent. Only failures up to connect are retried; the caller reads the response
     * code.
     */
    private static HttpURLConnection oAuthConnectWithRetry(
            URL url, OAuthConsumer consumer, String userName, String password) throws Exception {
        int retryCount = 0;
        while (true) {
            try {
                HttpURLConnection connection = (HttpURLConnection) url
                        .openConnection();
                if (BuildOptions.isDebugBuild()) {
                    if (Preferences.disableLocalCache()) {
                        connection.setUseCaches(false);
                    }
                }
                connection.setRequestMethod("POST");
                connection.addRequestProperty("x_auth_username", userName);
                connection.addRequestProperty("x_auth_password", password);
                connection.addRequestProperty("x_auth_mode", "client_auth");
                Utility.addUserAgentHeader(connection);
                consumer.sign(connection);        
                connection.setConnectTimeout(CONNECT_TIMEOUT);
                connection.setReadTimeout(READ_TIMEOUT);
                connection.connect();
                return connection;
            } catch (Exception e) {
                if (BuildOptions.isDebugBuild()) {
                    Log.e(TAG, e.getMessage());
                }
                // The ninth failure is rethrown as a RuntimeException that keeps only the message.
                if (++retryCount > CONNECT_RETRY_ATTEMPTS) {
                    throw new RuntimeException(e.getMessage());
                }
            }
        }
    }
}
