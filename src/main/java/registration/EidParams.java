/*
 * Holds the two strings read from the registry's parameters reply and passes them on unchanged to
 * the registration call; no check is made on either.
 */
package registration;

/**
 * The beacon registry's ephemeral-id parameters, as BeaconRegistrationClient.registerBeacon
 * takes them.
 */
public class EidParams {
    private final String firstParam;
    private final String secondParam;

    public EidParams(String firstParam, String secondParam) {
        this.firstParam = firstParam;
        this.secondParam = secondParam;
    }

    /**
     * The registry's public key ("serviceEcdhPublicKey").
     */
    public String getFirstParam() {
        return firstParam;
    }

    /**
     * The smallest rotation period exponent the registry accepts ("minRotationPeriodExponent").
     */
    public String getSecondParam() {
        return secondParam;
    }
}
