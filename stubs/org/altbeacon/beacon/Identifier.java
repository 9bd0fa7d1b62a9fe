// Working replacement of the beacon library the app calls (the maker's own, not served by any registry): one beacon identifier held as bytes, written from the app's calls.
package org.altbeacon.beacon;

import java.util.Arrays;
import java.util.regex.Pattern;

public class Identifier {
    private static final Pattern HEX = Pattern.compile("0x[0-9a-fA-F]+");
    private static final Pattern UUID = Pattern.compile(
            "[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}");
    private static final Pattern DECIMAL = Pattern.compile("[0-9]{1,5}");

    private final byte[] bytes;

    private Identifier(byte[] bytes) {
        this.bytes = bytes;
    }

    /** Parses "0x" hex, a UUID with dashes (16 bytes) or a decimal 0..65535 (2 bytes). */
    public static Identifier parse(String text) {
        if (text != null && HEX.matcher(text).matches()) {
            return new Identifier(hexToBytes(text.substring(2)));
        }
        if (text != null && UUID.matcher(text).matches()) {
            return new Identifier(hexToBytes(text.replace("-", "")));
        }
        if (text != null && DECIMAL.matcher(text).matches() && Integer.parseInt(text) <= 0xffff) {
            int value = Integer.parseInt(text);
            return new Identifier(new byte[] {(byte) (value >> 8), (byte) value});
        }
        // A null text fails every test and ends here in IllegalArgumentException, while the
        // library's parse throws NullPointerException for null.
        throw new IllegalArgumentException("Identifier must be 0x followed by hex digits, a UUID with dashes or a number from 0 to 65535: " + text);
    }

    /** Like parse(String), left-padded with zeros to exactly length bytes. */
    public static Identifier parse(String text, int length) {
        byte[] parsed = parse(text).bytes;
        if (parsed.length > length) {
            throw new IllegalArgumentException("Identifier " + text + " has " + parsed.length + " bytes, more than " + length);
        }
        byte[] padded = new byte[length];
        System.arraycopy(parsed, 0, padded, length - parsed.length, parsed.length);
        return new Identifier(padded);
    }

    /** The bytes from index from up to, not including, to; reversed when littleEndian. */
    public static Identifier fromBytes(byte[] source, int from, int to, boolean littleEndian) {
        byte[] copy = Arrays.copyOfRange(source, from, to);
        if (littleEndian) {
            for (int k = 0; k < copy.length / 2; k++) {
                byte b = copy[k];
                copy[k] = copy[copy.length - 1 - k];
                copy[copy.length - 1 - k] = b;
            }
        }
        return new Identifier(copy);
    }

    /** Byte count. */
    public int getByteCount() {
        return bytes.length;
    }

    /** A copy of the bytes. */
    public byte[] toByteArray() {
        return bytes.clone();
    }

    private static byte[] hexToBytes(String hex) {
        if (hex.length() % 2 == 1) {
            hex = "0" + hex;
        }
        byte[] result = new byte[hex.length() / 2];
        for (int k = 0; k < result.length; k++) {
            result[k] = (byte) Integer.parseInt(hex.substring(2 * k, 2 * k + 2), 16);
        }
        return result;
    }

    @Override
    public String toString() {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02x", b));
        }
        if (bytes.length == 16) {
            return hex.substring(0, 8) + "-" + hex.substring(8, 12) + "-" + hex.substring(12, 16) + "-"
                    + hex.substring(16, 20) + "-" + hex.substring(20);
        }
        // A 1-byte identifier prints as a decimal here, for example byte 0x0a as "10". The library
        // prints only 2-byte identifiers as decimals and 1-byte ones in "0x" hex form.
        if (bytes.length == 1 || bytes.length == 2) {
            return Integer.toString(Integer.parseInt(hex.toString(), 16));
        }
        return "0x" + hex;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Identifier && Arrays.equals(bytes, ((Identifier) other).bytes);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(bytes);
    }
}
