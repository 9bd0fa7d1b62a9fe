/*
 * Rebuilds the URL text from the identifier's bytes in one pass, turning each byte into a scheme
 * prefix, a domain ending or the character itself.
 */
package com.radiusnetworks.locate;

import org.altbeacon.beacon.Identifier;

/**
 * Turns the compressed URL of an Eddystone-URL identifier back into text: the first byte names the
 * scheme, and the codes 0 to 13 stand for the common domain endings.
 */
public class UrlDecoder {
    private static final String[] SCHEMES = {"http://www.", "https://www.", "http://", "https://"};
    private static final String[] EXPANSIONS = {".com/", ".org/", ".edu/", ".net/", ".info/", ".biz/",
            ".gov/", ".com", ".org", ".edu", ".net", ".info", ".biz", ".gov"};

    public String decode(Identifier identifier) {
        byte[] bytes = identifier.toByteArray();
        StringBuilder url = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            int code = bytes[i] & 0xff;
            if (i == 0 && code < SCHEMES.length) {
                url.append(SCHEMES[code]);
            } else if (i > 0 && code < EXPANSIONS.length) {
                url.append(EXPANSIONS[code]);
            } else {
                url.append((char) code);
            }
        }
        return url.toString();
    }
}
