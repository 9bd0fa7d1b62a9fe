/*
 * Fires one GET at the given URL on a new thread and logs the status code or the IOException, so
 * the caller gets neither a result nor a signal that it finished. Each send starts its own thread,
 * so repeated calls run at the same time.
 */
package beacon;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reports one outcome by a GET of its URL, off the main thread. Nothing comes back to the caller;
 * a failure is only logged.
 */
public class AnalyticsRequest {
    private String url;

    public AnalyticsRequest(Context context, String url) {
        this.url = url;
    }

    public void send() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection connection = null;
                try {
                    connection = (HttpURLConnection) new URL(url).openConnection();
                    // Both limits are in milliseconds: a server that does not answer ends the
                    // thread with an IOException after about ten seconds for connecting or
                    // reading, instead of leaving it waiting.
                    connection.setConnectTimeout(10000);
                    connection.setReadTimeout(10000);
                    // getResponseCode is what sends the request and waits for the reply;
                    // openConnection alone does not contact the server.
                    Log.d("AnalyticsRequest", "response " + connection.getResponseCode() + " from " + url);
                } catch (IOException e) {
                    Log.w("AnalyticsRequest", "request failed: " + url, e);
                } finally {
                    // connection stays null when the URL cannot be parsed or openConnection
                    // throws, hence the check.
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }
        }).start();
    }
}
