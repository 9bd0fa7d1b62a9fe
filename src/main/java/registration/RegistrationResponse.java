/*
 * Wraps the parsed JSON reply without reading or checking any of its fields.
 */
package registration;

import org.json.JSONObject;

/**
 * The beacon registry's answer to a registration: the registered beacon as JSON.
 */
public class RegistrationResponse {
    private final JSONObject body;

    public RegistrationResponse(JSONObject body) {
        this.body = body;
    }
}
