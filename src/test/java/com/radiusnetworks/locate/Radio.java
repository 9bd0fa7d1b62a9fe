/*
 * Encodes frames with the library's own BeaconParser and hands them straight to every registered
 * LE scan callback. Tests follow each batch of hear calls with cycle or idle, so that the main
 * looper runs the ranging timer.
 */
package com.radiusnetworks.locate;

import static org.altbeacon.beacon.BeaconParserTest.ADDRESS;
import static org.altbeacon.beacon.BeaconParserTest.ALT;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.Identifier;

/**
 * Plays the beacons' part in tests: builds their scan records and hands them to the scans in
 * progress on Robolectric's shadow Bluetooth adapter.
 */
final class Radio {
    static final String UUID = "2f234454-cf6d-4a0f-adf2-f4911ba9ffa6";
    static final List<Long> NO_DATA = new ArrayList<Long>();

    /** The scan record of one frame of the layout, sent with a 1 m power of -59. */
    static byte[] frame(String layout, List<Long> data, String... ids) {
        List<Identifier> identifiers = new ArrayList<Identifier>();
        for (String id : ids) {
            identifiers.add(Identifier.parse(id));
        }
        BeaconParser parser = new BeaconParser().setBeaconLayout(layout);
        // The builder's Tx power has the layout's correction added, so a parser applying the
        // correction reads exactly -59; for UID's p:3-3:-41 that puts -18 in the frame.
        byte[] bytes = parser.getBeaconAdvertisementData(new Beacon.Builder().setManufacturer(0x118).setTxPower(-59 + parser.getPowerCorrection()).setDataFields(data).setIdentifiers(identifiers).build());
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        // Service-data layouts get an extra structure first, with length 3 and AD type 3 (complete
        // list of 16-bit service UUIDs), carrying the frame's first two bytes, which these layouts
        // fill with the s:0-1 service UUID.
        if (layout.contains("s:")) {
            record.write(new byte[] {3, 3, bytes[0], bytes[1]}, 0, 4);
            record.write(bytes.length + 1);
            record.write(0x16);
        } else {
            // Other layouts become manufacturer-specific data, AD type 0xff; in both branches the
            // length byte also counts the type byte, hence the +1.
            record.write(bytes.length + 1);
            record.write(0xff);
        }
        record.write(bytes, 0, bytes.length);
        return record.toByteArray();
    }

    static byte[] altBeacon(String major) {
        return frame(ALT, Arrays.asList(0L), UUID, major, "2");
    }

    /** The beacon that a format's parser makes of a frame heard from BeaconParserTest.ADDRESS. */
    static Beacon beacon(String format, String layout, int rssi, byte[] frame) {
        return new BeaconParser(format).setBeaconLayout(layout).fromScanData(frame, rssi, ADDRESS);
    }

    static void hear(String address, int rssi, byte[] record) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Iterates a copy, so a callback that starts or stops a scan while handling the record
        // cannot disturb the loop.
        for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
            callback.onLeScan(adapter.getRemoteDevice(address), rssi, record);
        }
    }

    /** Lets one ranging cycle pass. */
    static void cycle() {
        // 1100 ms is used throughout these tests as one full ranging cycle with a little to spare.
        idle(1100);
    }

    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
