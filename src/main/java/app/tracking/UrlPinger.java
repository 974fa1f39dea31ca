package app.tracking;

import android.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Requests a URL once and drops the answer. It runs on the ping threads, which have no one to
 * report to, so a failure or a non-2xx answer is logged, never thrown.
 */
final class UrlPinger {
    private static final String TAG = "UrlPinger";

    private UrlPinger() {
    }

    static void ping(String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                Log.w(TAG, "Ping answered " + code + ": " + url);
            }
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "Ping failed: " + url, e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
