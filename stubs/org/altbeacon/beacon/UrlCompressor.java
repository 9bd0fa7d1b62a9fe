// Working replacement of the beacon library the app calls (the maker's own, not served by any registry): compresses a URL for an Eddystone-URL frame, written from the app's calls and the public Eddystone-URL specification.
package org.altbeacon.beacon;

import java.io.ByteArrayOutputStream;
import java.net.MalformedURLException;

public class UrlCompressor {
    /** Scheme prefixes, coded by their index. */
    private static final String[] SCHEMES = {"http://www.", "https://www.", "http://", "https://"};
    /** Text expansions, coded by their index. */
    private static final String[] EXPANSIONS = {".com/", ".org/", ".edu/", ".net/", ".info/", ".biz/", ".gov/",
            ".com", ".org", ".edu", ".net", ".info", ".biz", ".gov"};

    /** The scheme prefix byte, then the text with the expansion codes in place of their text. */
    public static byte[] compress(String url) throws MalformedURLException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int pos = -1;
        for (int code = 0; code < SCHEMES.length && pos < 0; code++) {
            if (url != null && url.startsWith(SCHEMES[code])) {
                out.write(code);
                pos = SCHEMES[code].length();
            }
        }
        if (pos < 0) {
            throw new MalformedURLException("URL must start with http:// or https://: " + url);
        }
        while (pos < url.length()) {
            int code = 0;
            while (code < EXPANSIONS.length && !url.startsWith(EXPANSIONS[code], pos)) {
                code++;
            }
            if (code < EXPANSIONS.length) {
                out.write(code);
                pos += EXPANSIONS[code].length();
            } else if (url.charAt(pos) > 0x20 && url.charAt(pos) < 0x7f) {
                out.write(url.charAt(pos++));
            } else {
                throw new MalformedURLException("URL character not allowed in Eddystone-URL: " + url);
            }
        }
        return out.toByteArray();
    }
}
