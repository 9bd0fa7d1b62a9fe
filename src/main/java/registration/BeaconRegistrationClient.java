/*
 * Builds a JSON body with the registry key and rotation exponent under ephemeralIdRegistration,
 * POSTs it with a bearer token and parses the reply into a RegistrationResponse. The callback is
 * called once per request, on the calling thread, after the connection is closed. On success it
 * gets the response and a null exception; on failure it gets null and the IOException or
 * JSONException.
 */
package registration;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Registers an ephemeral-id beacon with the beacon registry. The request runs on the caller's
 * thread, so it must not be the main thread.
 */
public class BeaconRegistrationClient {
    private static final String URL_STRING = "https://proximitybeacon.googleapis.com/v1beta1/beacons:register";

    public interface Callback {
        void onResponse(RegistrationResponse response, Exception e);
    }

    /**
     * Sends the registry's key (firstParam) and rotation exponent (secondParam) as the beacon's
     * ephemeral-id registration, and hands the parsed answer, or the failure, to the callback.
     */
    public void registerBeacon(String authToken, String firstParam, String secondParam, Callback callback) {
        RegistrationResponse response;
        try {
            JSONObject registration = new JSONObject()
                    .put("serviceEcdhPublicKey", firstParam)
                    .put("rotationPeriodExponent", secondParam);
            // Example body:
            // {"ephemeralIdRegistration":{"serviceEcdhPublicKey":"k","rotationPeriodExponent":"10"}}.
            // The exponent goes out as a JSON string, exactly as given.
            byte[] request = new JSONObject().put("ephemeralIdRegistration", registration)
                    .toString().getBytes(StandardCharsets.UTF_8);
            HttpURLConnection connection = (HttpURLConnection) new URL(URL_STRING).openConnection();
            try {
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Authorization", "Bearer " + authToken);
                connection.setRequestProperty("Content-Type", "application/json");
                // Without this, getOutputStream throws.
                connection.setDoOutput(true);
                // The body is written and its stream closed before reading, because getInputStream
                // completes the request and waits for the reply.
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(request);
                }
                String body;
                // For an error status such as 401, getInputStream throws an IOException, which
                // reaches the callback as the failure.
                try (InputStream in = connection.getInputStream()) {
                    body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                }
                response = new RegistrationResponse(new JSONObject(body));
            } finally {
                connection.disconnect();
            }
        } catch (IOException | JSONException e) {
            callback.onResponse(null, e);
            return;
        }
        // Called outside the try, so an exception thrown by the callback itself is not caught here
        // and cannot lead to a second call reporting failure.
        callback.onResponse(response, null);
    }
}
