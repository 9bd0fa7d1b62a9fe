/*
 * Sends a GET with a bearer token, reads the whole reply and takes its two string fields into an
 * EidParams. The callback is called once, on the calling thread after the connection is closed:
 * with the params and a null exception, or with null and the failure.
 */
package registration;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Fetches the ephemeral-id parameters from the beacon registry. The request runs on the
 * caller's thread, so it must not be the main thread.
 */
public class EidParamsClient {
    private static final String URL_STRING = "https://proximitybeacon.googleapis.com/v1beta1/eidparams";

    public interface Callback {
        void onResponse(EidParams params, Exception e);
    }

    /**
     * Hands the parsed parameters, or the failure, to the callback.
     */
    public void fetchParams(String authToken, Callback callback) {
        EidParams params;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(URL_STRING).openConnection();
            try {
                // No request method is set, so HttpURLConnection sends a GET.
                connection.setRequestProperty("Authorization", "Bearer " + authToken);
                String body;
                // getInputStream sends the request; for an error status it throws an IOException
                // instead of returning a body.
                try (InputStream in = connection.getInputStream()) {
                    body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                }
                JSONObject json = new JSONObject(body);
                // getString throws JSONException when either field is missing, so a partial reply
                // reaches the callback as a failure, never as half-filled params.
                params = new EidParams(json.getString("serviceEcdhPublicKey"),
                        json.getString("minRotationPeriodExponent"));
            } finally {
                connection.disconnect();
            }
        } catch (IOException | JSONException e) {
            callback.onResponse(null, e);
            return;
        }
        // Outside the try, so an exception thrown by the callback is not reported back to it as a
        // failure.
        callback.onResponse(params, null);
    }
}
