/*
 * Drives the ranging list and the per-beacon screens end to end. Radio feeds encoded frames to the
 * shadow Bluetooth scans, the main looper is advanced to run ranging cycles, and assertions read
 * the list adapter or the views. The ten-second and three-second expiries are crossed with
 * Thread.sleep rather than looper idling, so those tests take real time. Detail screens receive
 * their beacon through the "beacon" intent extra.
 */
package com.radiusnetworks.locate;

import static org.altbeacon.beacon.BeaconParserTest.ADDRESS;
import static org.altbeacon.beacon.BeaconParserTest.EID;
import static org.altbeacon.beacon.BeaconParserTest.IBEACON;
import static org.altbeacon.beacon.BeaconParserTest.TLM;
import static org.altbeacon.beacon.BeaconParserTest.UID;
import static org.altbeacon.beacon.BeaconParserTest.URL;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Date;

import org.altbeacon.beacon.Beacon;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class RangingTest {
    private static final String OTHER_ADDRESS = "00:11:22:33:44:66";
    /**
     * Template beacon for the detail screens: major 1, minor 2, sent with power -59 and heard at
     * RSSI -60 from ADDRESS.
     */
    private final Beacon iBeacon = Radio.beacon("iBeacon", IBEACON, -60,
            Radio.frame(IBEACON, Radio.NO_DATA, Radio.UUID, "1", "2"));

    private RangingActivity ranging() {
        RangingActivity activity = Robolectric.buildActivity(RangingActivity.class).setup().get();
        // The 100 ms of looper time runs work the activity posted during setup before the test
        // hears anything.
        Radio.idle(100);
        return activity;
    }

    /**
     * Opens a detail screen through the same "beacon" extra that a list click sends, as the first
     * test checks.
     */
    private <T extends Activity> T show(Class<T> screen, Beacon beacon) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("beacon", beacon);
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        Radio.idle(100);
        return activity;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void listsBeaconsInRangeAndDropsOneUnseenForTenSeconds() throws Exception {
        RangingActivity activity = ranging();
        ListAdapter list = activity.getListAdapter();
        Radio.hear(ADDRESS, -60, Radio.altBeacon("1"));
        Radio.hear(OTHER_ADDRESS, -60, Radio.altBeacon("2"));
        Radio.cycle();
        assertEquals(2, list.getCount());

        // Just over ten seconds of real time pass; only ADDRESS is heard again, so only its row
        // survives and the OTHER_ADDRESS row is dropped.
        Thread.sleep(10100);
        Radio.hear(ADDRESS, -60, Radio.altBeacon("1"));
        Radio.cycle();
        assertEquals(1, list.getCount());
        assertEquals(ADDRESS, ((Beacon) list.getItem(0)).getBluetoothAddress());

        activity.getListView().performItemClick(null, 0, 0);
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(IBeaconActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(list.getItem(0), detail.getParcelableExtra("beacon"));
    }

    @Test
    public void listDropsOldEidsAndShowsUrls() throws Exception {
        RangingActivity activity = ranging();
        // Two EIDs from one address in successive cycles: the later replaces the earlier instead
        // of adding a row, so the list ends with the newer EID and the URL beacon.
        Radio.hear(ADDRESS, -60, Radio.frame(EID, Radio.NO_DATA, "0x0102030405060708"));
        Radio.hear(OTHER_ADDRESS, -60, Radio.frame(URL, Radio.NO_DATA, "0x036578616d706c6500"));
        Radio.cycle();
        Radio.hear(ADDRESS, -60, Radio.frame(EID, Radio.NO_DATA, "0x1112131415161718"));
        Radio.cycle();

        ListAdapter list = activity.getListAdapter();
        assertEquals(2, list.getCount());
        for (int i = 0; i < 2; i++) {
            Beacon beacon = (Beacon) list.getItem(i);
            View row = list.getView(i, null, activity.getListView());
            // Rows show an EID's raw hex identifier, but a URL beacon's identifier expanded into
            // URL text.
            assertEquals(beacon.getParserIdentifier().equals("Eddystone-EID") ? "0x1112131415161718" : "https://example.com/",
                    ((TextView) row.findViewById(R.id.rowIdentifiers)).getText().toString());
        }
    }

    /** Majors 12, 25 and 3, at RSSI -70, -60 and -80; the list's majors after one cycle. */
    private static String hearMajors(RangingActivity activity) {
        Radio.hear(ADDRESS, -70, Radio.altBeacon("12"));
        Radio.hear(OTHER_ADDRESS, -60, Radio.altBeacon("25"));
        Radio.hear("00:11:22:33:44:77", -80, Radio.altBeacon("3"));
        Radio.cycle();
        StringBuilder majors = new StringBuilder();
        for (int i = 0; i < activity.getListAdapter().getCount(); i++) {
            majors.append(((Beacon) activity.getListAdapter().getItem(i)).getId2()).append(' ');
        }
        return majors.toString().trim();
    }

    @Test
    public void toggleSortsNearestFirst() {
        RangingActivity activity = ranging();
        // 3 12 25 is the order of rising RSSI and of rising major alike; after the toggle, 25 12 3
        // follows RSSI -60, -70, -80, strongest first.
        assertEquals("3 12 25", hearMajors(activity));

        activity.findViewById(R.id.sortToggleButton).performClick();
        assertEquals("25 12 3", hearMajors(activity));
    }

    @Test
    public void hintShowsAfterFiveSecondsNamingTheFilter() {
        // The major filter of 7 must be committed before ranging() builds the activity; the hint
        // then prints the filter, with unset fields shown as null.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putString("major", "7").commit();
        RangingActivity activity = ranging();
        // With the 100 ms from ranging(), 4.1 s have passed and the hint is still hidden; the next
        // second takes it past five seconds.
        Radio.idle(4000);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.rangingSeeNothing).getVisibility());
        Radio.idle(1000);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rangingSeeNothing).getVisibility());
        assertTrue(text(activity, R.id.rangingSeeNothing).contains("proximityUUID: null major: 7 minor: null"));
    }

    @Test
    public void detailShowsAnIBeaconThenNotDetectedAfterThreeSeconds() throws Exception {
        // The values trace back to the template: Tx power -59 from Radio.frame, RSSI -60 from the
        // beacon() call, and from those two a near proximity at 1.12 m.
        IBeaconActivity activity = show(IBeaconActivity.class, iBeacon);
        assertEquals(Radio.UUID, text(activity, R.id.iba_uuid));
        assertEquals("Major: 1", text(activity, R.id.iba_major));
        assertEquals("Minor: 2", text(activity, R.id.iba_minor));
        assertEquals("Tx Power: -59", text(activity, R.id.iba_tx_power));
        assertEquals("RSSI: -60", text(activity, R.id.iba_rssi));
        assertEquals("proximity: near", text(activity, R.id.iba_proximity));
        assertEquals("(1.12 meters)", text(activity, R.id.iba_accuracy));

        // A cycle soon after opening still shows near; after three more seconds of real time with
        // no frame, the next cycle reports not detected.
        Radio.cycle();
        assertEquals("proximity: near", text(activity, R.id.iba_proximity));
        Thread.sleep(3000);
        Radio.cycle();
        assertEquals("not detected", text(activity, R.id.iba_proximity));
    }

    /** One telemetry frame of the given temperature, then the UID frame, from one address; one cycle passes. */
    private static void hearTelemetry(byte[] uid, long temperature) {
        // The TLM frame carries no identifiers; it is sent first from the same address so that its
        // data fields attach to the UID beacon heard next.
        Radio.hear(ADDRESS, -59, Radio.frame(TLM, Arrays.asList(0L, 3012L, temperature, 1000L, 12345L)));
        Radio.hear(ADDRESS, -59, uid);
        Radio.cycle();
    }

    @Test
    public void detailShowsEddystoneUidWithTelemetry() {
        byte[] uid = Radio.frame(UID, Radio.NO_DATA, "0x00010203040506070809", "0x0a0b0c0d0e0f");
        IBeaconActivity activity = show(IBeaconActivity.class, Radio.beacon("Eddystone-UID", UID, -59, uid));
        assertEquals("Beacon Type: Eddystone-UID", text(activity, R.id.iba_uuid));
        assertEquals("0x00010203040506070809", text(activity, R.id.iba_major));
        assertEquals("Instance id: 0x0a0b0c0d0e0f", text(activity, R.id.iba_minor));

        // Per the assertions, data field 3012 is shown as 3.0 V, 1000 as the advertisement count,
        // and 12345 as 1234.5 secs.
        hearTelemetry(uid, 0x1980L);
        assertEquals("Telemetry version: 0", text(activity, R.id.iba_extra1));
        assertEquals("Battery: 3.0 V", text(activity, R.id.iba_extra2));
        assertEquals("Temperature: 25.5 degrees C", text(activity, R.id.iba_extra3));
        assertEquals("Advertisement Count: 1000", text(activity, R.id.iba_extra4));
        assertEquals("Uptime: 1234.5 secs", text(activity, R.id.iba_extra5));

        // 0xFE80 must come out negative and 0x8000 as N/A.
        hearTelemetry(uid, 0xFE80L);
        assertEquals("Temperature: -1.5 degrees C", text(activity, R.id.iba_extra3));
        hearTelemetry(uid, 0x8000L);
        assertEquals("Temperature: N/A", text(activity, R.id.iba_extra3));
    }

    @Test
    public void distanceShowsTheLiveDistance() {
        // Until a frame is heard after opening, the distance reads --; the beacon from the intent
        // alone does not fill it.
        DistanceActivity activity = show(DistanceActivity.class, iBeacon);
        Radio.cycle();
        assertEquals("--", text(activity, R.id.distance));
        // With the same -59 power, a weaker RSSI gives a larger distance: -70 shows 3.5 and -81
        // shows 13.
        Radio.hear(ADDRESS, -70, Radio.frame(IBEACON, Radio.NO_DATA, Radio.UUID, "1", "2"));
        Radio.cycle();
        assertEquals("3.5", text(activity, R.id.distance));
        Radio.hear(ADDRESS, -81, Radio.frame(IBEACON, Radio.NO_DATA, Radio.UUID, "1", "2"));
        Radio.cycle();
        assertEquals("13", text(activity, R.id.distance));
    }

    @Test
    public void calibrationAveragesTwentySamplesOrFailsAfterAMinute() {
        CalibrationActivity activity = show(CalibrationActivity.class, iBeacon);
        activity.findViewById(R.id.calibrate_button).performClick();
        // Twenty cycles, one frame each, at RSSI -50 down to -69; their mean is -59.5, and the
        // result text reports -59.
        for (int i = 0; i < 20; i++) {
            Radio.hear(ADDRESS, -50 - i, Radio.frame(IBEACON, Radio.NO_DATA, Radio.UUID, "1", "2"));
            Radio.cycle();
        }
        // Extra looper time after the last cycle, before the result text is read.
        Radio.idle(200);
        assertTrue(text(activity, R.id.calibrationInstructions).startsWith("Calibration complete.  Tx Power value: -59."));

        activity.findViewById(R.id.calibrate_button).performClick();
        Radio.hear(ADDRESS, -60, Radio.frame(IBEACON, Radio.NO_DATA, Radio.UUID, "1", "2"));
        Radio.cycle();
        // Moves the start back 60001 ms, one millisecond past a minute, so the next check finds
        // the time limit passed with only one packet collected.
        ReflectionHelpers.setField(activity, "calibrationStart", new Date(System.currentTimeMillis() - 60001));
        Radio.idle(200);
        assertTrue(text(activity, R.id.calibrationInstructions).startsWith("Calibration Failed.  Only 1 beacon packets seen"));
    }
}
