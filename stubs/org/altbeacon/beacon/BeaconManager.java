// Working replacement of the beacon library the app calls (the maker's own, not served by any registry): scans with the Bluetooth adapter, parses records with the beacon layouts and reports ranging and monitoring results, written from the app's calls.
package org.altbeacon.beacon;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.os.SystemClock;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class BeaconManager {
    private static final String TAG = "BeaconManager";
    private static final long CYCLE_MILLIS = 1100;
    private static final long EXIT_MILLIS = 10000;

    private static BeaconManager instance;

    /** The application this manager serves, null while only activities without a base context asked. */
    private Application application;
    /**
     * Starts empty here, while AltBeacon's manager already holds its AltBeacon layout parser, so
     * any layout must be added before scanning finds anything.
     */
    private final List<BeaconParser> parsers = new ArrayList<>();
    private final Set<BeaconConsumer> consumers = new LinkedHashSet<>();
    private final Map<String, Region> rangedRegions = new LinkedHashMap<>();
    private final Map<String, Region> monitoredRegions = new LinkedHashMap<>();
    /** When a matching beacon was last seen, per monitored region unique id; present while inside. */
    private final Map<String, Long> lastSeenInRegion = new HashMap<>();
    /** Data fields of the last extra frame per device address. */
    private final Map<String, List<Long>> extraFields = new HashMap<>();
    /** The distinct beacons of the current cycle, the latest sighting as value. */
    private final Map<Beacon, Beacon> cycleBeacons = new LinkedHashMap<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final BluetoothAdapter.LeScanCallback scanCallback = (device, rssi, record) -> {
        String address = device.getAddress();
        handler.post(() -> onScanRecord(record, rssi, address));
    };
    private final Runnable cycleEnd = this::endCycle;
    private RangeNotifier rangeNotifier;
    private MonitorNotifier monitorNotifier;
    private boolean debug;
    private boolean scanning;

    private BeaconManager(Application application) {
        this.application = application;
    }

    /** One manager per application; asks nothing of the context, which may have no base context yet. */
    public static synchronized BeaconManager getInstanceForApplication(Context context) {
        Application application = context instanceof Application ? (Application) context : null;
        // Another Application replaces the manager with a fresh one, dropping parsers, regions and
        // consumers. AltBeacon builds its singleton once, from getApplicationContext().
        if (instance == null || (application != null && instance.application != null && instance.application != application)) {
            instance = new BeaconManager(application);
        } else if (application != null) {
            instance.application = application;
        }
        return instance;
    }

    /** The live list of parsers used for scanning. */
    public List<BeaconParser> getBeaconParsers() {
        return parsers;
    }

    /** Binds the consumer and calls its onBeaconServiceConnect() on the main looper. */
    public void bind(BeaconConsumer consumer) {
        consumers.add(consumer);
        handler.post(() -> {
            if (consumers.contains(consumer)) {
                consumer.onBeaconServiceConnect();
            }
        });
        updateScan();
    }

    /** Unbinds the consumer and ends all ranging. */
    public void unbind(BeaconConsumer consumer) {
        consumers.remove(consumer);
        rangedRegions.clear();
        updateScan();
    }

    /** Starts ranging the region, replacing one with the same unique id. */
    public void startRangingBeaconsInRegion(Region region) throws RemoteException {
        rangedRegions.put(region.getUniqueId(), region);
        updateScan();
    }

    public void startMonitoringBeaconsInRegion(Region region) throws RemoteException {
        monitoredRegions.put(region.getUniqueId(), region);
        updateScan();
    }

    public void stopMonitoringBeaconsInRegion(Region region) throws RemoteException {
        monitoredRegions.remove(region.getUniqueId());
        lastSeenInRegion.remove(region.getUniqueId());
        updateScan();
    }

    public void setRangeNotifier(RangeNotifier notifier) {
        rangeNotifier = notifier;
    }

    public void setMonitorNotifier(MonitorNotifier notifier) {
        monitorNotifier = notifier;
    }

    public MonitorNotifier getMonitorNotifier() {
        return monitorNotifier;
    }

    public void setDebug(boolean debug) {
        // An instance setting here, while AltBeacon's setDebug is static.
        this.debug = debug;
    }

    private void updateScan() {
        boolean wanted = !consumers.isEmpty() && !(rangedRegions.isEmpty() && monitoredRegions.isEmpty());
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (wanted && !scanning && adapter != null) {
            // Uses BluetoothAdapter.startLeScan on every Android version, where AltBeacon switches
            // to BluetoothLeScanner from Android 5.0 on.
            scanning = adapter.startLeScan(scanCallback);
            if (scanning) {
                handler.postDelayed(cycleEnd, CYCLE_MILLIS);
            }
        } else if (!wanted && scanning) {
            adapter.stopLeScan(scanCallback);
            handler.removeCallbacks(cycleEnd);
            cycleBeacons.clear();
            scanning = false;
        }
        if (debug) {
            Log.d(TAG, "scanning: " + scanning);
        }
    }

    private void onScanRecord(byte[] record, int rssi, String address) {
        for (BeaconParser parser : parsers) {
            Beacon beacon = parser.fromScanData(record, rssi, address);
            if (beacon != null) {
                if (debug) {
                    Log.d(TAG, "parsed " + beacon + " from " + address);
                }
                if (parser.extraFrame) {
                    extraFields.put(address, beacon.getDataFields());
                } else {
                    cycleBeacons.put(beacon, beacon);
                }
                return;
            }
        }
    }

    private void endCycle() {
        List<Beacon> beacons = new ArrayList<>(cycleBeacons.values());
        cycleBeacons.clear();
        for (Beacon beacon : beacons) {
            if (extraFields.containsKey(beacon.getBluetoothAddress())) {
                beacon.dataFields = extraFields.get(beacon.getBluetoothAddress());
            }
        }
        for (Region region : new ArrayList<>(rangedRegions.values())) {
            List<Beacon> matching = new ArrayList<>();
            for (Beacon beacon : beacons) {
                if (region.matchesBeacon(beacon)) {
                    matching.add(beacon);
                }
            }
            if (rangeNotifier != null) {
                rangeNotifier.didRangeBeaconsInRegion(matching, region);
            }
        }
        long now = SystemClock.elapsedRealtime();
        for (Region region : new ArrayList<>(monitoredRegions.values())) {
            boolean inside = false;
            for (Beacon beacon : beacons) {
                inside |= region.matchesBeacon(beacon);
            }
            Long lastSeen = lastSeenInRegion.get(region.getUniqueId());
            if (inside) {
                lastSeenInRegion.put(region.getUniqueId(), now);
                if (lastSeen == null && monitorNotifier != null) {
                    monitorNotifier.didEnterRegion(region);
                    monitorNotifier.didDetermineStateForRegion(1, region);
                }
            } else if (lastSeen != null && now - lastSeen >= EXIT_MILLIS) {
                lastSeenInRegion.remove(region.getUniqueId());
                if (monitorNotifier != null) {
                    monitorNotifier.didExitRegion(region);
                    monitorNotifier.didDetermineStateForRegion(0, region);
                }
            }
        }
        if (scanning) {
            handler.postDelayed(cycleEnd, CYCLE_MILLIS);
        }
    }
}
