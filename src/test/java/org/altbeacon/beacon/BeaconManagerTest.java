/*
 * Runs the library's BeaconManager against the shadow Bluetooth adapter. Each test registers
 * parsers, binds a consumer and starts ranging or monitoring. Scan records are then pushed into
 * the registered LE callback while main-looper time advances in 1.1 s steps, and the notifier's
 * results are collected into lists and compared whole.
 */
package org.altbeacon.beacon;

import static org.altbeacon.beacon.BeaconParserTest.ADDRESS;
import static org.altbeacon.beacon.BeaconParserTest.record;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BeaconManagerTest {
    private final BeaconManager manager = BeaconManager.getInstanceForApplication(RuntimeEnvironment.getApplication());
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    private final BeaconConsumer consumer = () -> { };

    private void scan(String hex) {
        // Expects exactly one scan running, which bind plus one started region provide; every
        // record comes from ADDRESS at RSSI -70 as service data, type 0x16.
        shadowOf(adapter).getSingleLeScanCallback().onLeScan(adapter.getRemoteDevice(ADDRESS), -70, record(0x16, hex));
    }

    private void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void rangingCycleReachesNotifierWithTelemetry() throws Exception {
        manager.getBeaconParsers().add(new BeaconParser("Eddystone-UID").setBeaconLayout(BeaconParserTest.UID));
        manager.getBeaconParsers().add(new BeaconParser("Eddystone-TLM").setBeaconLayout(BeaconParserTest.TLM));
        List<Collection<Beacon>> ranged = new ArrayList<>();
        manager.setRangeNotifier((beacons, region) -> ranged.add(beacons));
        manager.bind(consumer);
        manager.startRangingBeaconsInRegion(new Region("all", null, null, null));
        String uid = "aafe00e700112233445566778899aabbccddeeff";
        scan(uid);
        // The TLM frame between two UID frames from one address adds telemetry to the UID beacon
        // instead of forming its own. So the first cycle ranges one beacon whose data field 1 is
        // 3000, and the second cycle, hearing nothing, ranges none.
        scan("aafe20000bb8198000000064000004d2");
        scan(uid);
        idle(1100);
        idle(1100);
        assertEquals(2, ranged.size());
        Beacon beacon = ranged.get(0).iterator().next();
        assertEquals(List.of(1, 3000L, 0), List.of(ranged.get(0).size(), beacon.getDataFields().get(1), ranged.get(1).size()));
        manager.unbind(consumer);
        // Unbinding the only consumer stops scanning, leaving no callback registered.
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
    }

    @Test
    public void monitoringReportsEntryAndExit() throws Exception {
        manager.getBeaconParsers().add(new BeaconParser().setBeaconLayout(BeaconParserTest.EID));
        List<String> events = new ArrayList<>();
        manager.setMonitorNotifier(new MonitorNotifier() {
            public void didEnterRegion(Region region) {
                events.add("enter");
            }

            public void didExitRegion(Region region) {
                events.add("exit");
            }

            public void didDetermineStateForRegion(int state, Region region) {
                events.add("state " + state);
            }
        });
        manager.bind(consumer);
        manager.startMonitoringBeaconsInRegion(new Region("near", ADDRESS));
        // The region matches by Bluetooth address alone; after 11.1 s only entry and state 1 are
        // reported, and exit with state 0 follows within the next 1.1 s.
        scan("aafe30e70102030405060708");
        idle(11100);
        assertEquals(List.of("enter", "state 1"), events);
        idle(1100);
        assertEquals(List.of("enter", "state 1", "exit", "state 0"), events);
    }
}
