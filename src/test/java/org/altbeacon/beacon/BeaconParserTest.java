/*
 * Checks BeaconParser and UrlCompressor directly, without Android: layouts are parsed or rejected,
 * hand-written bytes are wrapped into a scan record and decoded, and beacons are encoded then
 * decoded back. Its layout constants, ADDRESS and record are reused by the other tests.
 */
package org.altbeacon.beacon;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.HexFormat;
import java.util.List;

import org.junit.Test;

public class BeaconParserTest {
    /**
     * Layout terms: m is the matched type code, i an identifier, p the power byte with an optional
     * correction, d a data field, and s the service UUID, all over inclusive byte ranges. A
     * trailing v marks a variable-length field, and TLM's leading x a frame whose fields join
     * another beacon.
     */
    public static final String ALT = "m:2-3=beac,i:4-19,i:20-21,i:22-23,p:24-24,d:25-25";
    public static final String IBEACON = "m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24";
    public static final String UID = "s:0-1=feaa,m:2-2=00,p:3-3:-41,i:4-13,i:14-19";
    public static final String URL = "s:0-1=feaa,m:2-2=10,p:3-3:-41,i:4-21v";
    public static final String TLM = "x,s:0-1=feaa,m:2-2=20,d:3-3,d:4-5,d:6-7,d:8-11,d:12-15";
    public static final String EID = "s:0-1=feaa,m:2-2=30,p:3-3:-41,i:4-11";
    static final String UUID = "2f234454cf6d4a0fadf2f4911ba9ffa6";
    /** https://tour.museum-x.org/abc compressed: the scheme byte and 17 bytes, the longest. */
    static final String FULL_URL = "03746f75722e6d757365756d2d7801616263";
    public static final String ADDRESS = "00:11:22:33:44:55";

    /** A scan record: a flags structure, then one of the given type, then zero padding. */
    static byte[] record(int type, String hex) {
        byte[] data = HexFormat.of().parseHex(hex);
        // 62 bytes, an advertisement plus scan response of 31 bytes each; bytes after the data
        // stay zero.
        byte[] record = new byte[62];
        // Flags structure of length 2, type 1, value 6, then the given structure's header, whose
        // length counts its type byte.
        System.arraycopy(new byte[] {2, 1, 6, (byte) (data.length + 1), (byte) type}, 0, record, 0, 5);
        System.arraycopy(data, 0, record, 5, data.length);
        return record;
    }

    static Beacon parse(String layout, int type, String hex) {
        return new BeaconParser(layout).setBeaconLayout(layout).fromScanData(record(type, hex), -70, ADDRESS);
    }

    @Test
    public void layoutErrorsNameTheTerm() {
        // Covers an unknown type, a reversed range, a two-byte match range given one byte, and an
        // empty term from a trailing comma. contains on the empty string holds for any message, so
        // for that term only the throw is checked.
        for (String term : new String[] {"z:1-2", "i:5-4", "m:2-3=be", ""}) {
            try {
                new BeaconParser().setBeaconLayout(ALT + "," + term);
                // Not caught below, since AssertionError is no IllegalArgumentException, so a
                // layout that parses fails the test here.
                throw new AssertionError(term);
            } catch (IllegalArgumentException e) {
                assertTrue(e.getMessage(), e.getMessage().contains(term));
            }
        }
        assertEquals(0x0215, new BeaconParser().setBeaconLayout(IBEACON).getMatchingBeaconTypeCode());
        // The layout's :-41 is reported as a correction of +41.
        assertEquals(41, new BeaconParser().setBeaconLayout(UID).getPowerCorrection());
    }

    @Test
    public void parsesFrames() throws Exception {
        // The data begins with manufacturer code 0x0118 in little-endian order; the parser
        // identifier is the layout string itself, since parse passes it to the constructor.
        Beacon alt = parse(ALT, 0xff, "1801beac" + UUID + "00010002c507");
        assertEquals("id1: 2f234454-cf6d-4a0f-adf2-f4911ba9ffa6 id2: 1 id3: 2", alt.toString());
        assertEquals(List.of(-59, -70, 7L, ALT, ADDRESS), List.of(alt.getTxPower(), alt.getRssi(), alt.getDataFields().get(0), alt.getParserIdentifier(), alt.getBluetoothAddress()));
        // Under a different type code the AltBeacon parser returns null, while the iBeacon parser
        // reads the same identifiers from those bytes.
        assertNull(parse(ALT, 0xff, "4c000215" + UUID + "00010002c5"));
        assertEquals(alt.getIdentifiers(), parse(IBEACON, 0xff, "4c000215" + UUID + "00010002c5").getIdentifiers());

        Beacon uid = parse(UID, 0x16, "aafe00e700112233445566778899aabbccddeeff0000");
        // The power byte 0xe7 read signed is -25, and the layout's -41 correction gives -66.
        assertEquals(List.of("0x00112233445566778899", "0xaabbccddeeff", -66, 0xfeaa),
                List.of(uid.getId1().toString(), uid.getId2().toString(), uid.getTxPower(), uid.getServiceUuid()));
        // A service-data layout does not match a structure of type 0xff.
        assertNull(parse(UID, 0xff, "aafe00e700112233445566778899aabbccddeeff"));
        Beacon url = parse(URL, 0x16, "aafe10e7" + FULL_URL);
        assertArrayEquals(UrlCompressor.compress("https://tour.museum-x.org/abc"), url.getId1().toByteArray());
        assertEquals("0x0102030405060708", parse(EID, 0x16, "aafe30e70102030405060708").getId1().toString());
        assertEquals(List.of(0L, 3000L, 0x1980L, 100L, 1234L), parse(TLM, 0x16, "aafe20000bb8198000000064000004d2").getDataFields());
    }

    @Test
    public void bytesOfABeaconParseBack() {
        BeaconParser alt = new BeaconParser().setBeaconLayout(ALT);
        List<Identifier> ids = List.of(Identifier.parse("0x" + UUID), Identifier.parse("1"), Identifier.parse("2"));
        // Tx power is set to -59 plus the correction so that the value read back is exactly -59.
        Beacon beacon = new Beacon.Builder().setManufacturer(0x0118).setTxPower(-59 + alt.getPowerCorrection()).setDataFields(List.of(7L)).setIdentifiers(ids).build();
        Beacon back = alt.fromScanData(record(0xff, HexFormat.of().formatHex(alt.getBeaconAdvertisementData(beacon))), -70, ADDRESS);
        assertEquals(List.of(ids, -59, List.of(7L)), List.of(back.getIdentifiers(), back.getTxPower(), back.getDataFields()));

        BeaconParser url = new BeaconParser().setBeaconLayout(URL);
        ids = List.of(Identifier.parse("0x" + FULL_URL));
        beacon = new Beacon.Builder().setTxPower(-20 + url.getPowerCorrection()).setIdentifiers(ids).build();
        back = url.fromScanData(record(0x16, HexFormat.of().formatHex(url.getBeaconAdvertisementData(beacon))), -70, ADDRESS);
        assertEquals(List.of(ids, -20), List.of(back.getIdentifiers(), back.getTxPower()));
    }

    @Test
    public void compressesUrls() throws Exception {
        assertArrayEquals(HexFormat.of().parseHex("03616201782e696f"), UrlCompressor.compress("https://ab.org/x.io"));
        try {
            UrlCompressor.compress("ftp://ab.org");
            throw new AssertionError();
        } catch (java.net.MalformedURLException expected) {
        }
    }
}
