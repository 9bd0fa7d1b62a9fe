/*
 * Remembers, across calls, the order in which each EID beacon was first seen. On each call it
 * picks, for every Bluetooth address, the EID beacon first seen most recently, and returns every
 * other EID beacon at that address as old. Non-EID beacons are never returned.
 */
package filters;

import org.altbeacon.beacon.Beacon;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An Eddystone-EID beacon changes its identifier over time. Of the EID beacons that share a device
 * address, only the one first seen most recently is current; the others are the ones to drop.
 */
public class EidFilter {
    /**
     * The order in which each EID beacon was first seen.
     */
    private Map<Beacon, Long> firstSeen = new HashMap<Beacon, Long>();
    /**
     * Hands out the order numbers and only grows. Entries in firstSeen stay for the life of this
     * filter, so a beacon keeps its number even after it leaves range and returns.
     */
    private long sightings = 0;

    public Collection<Beacon> filter(Collection<Beacon> beacons) {
        Map<String, Beacon> newestByAddress = new HashMap<String, Beacon>();
        for (Beacon beacon : beacons) {
            if ("Eddystone-EID".equals(beacon.getParserIdentifier())) {
                if (!firstSeen.containsKey(beacon)) {
                    firstSeen.put(beacon, sightings++);
                }
                Beacon newest = newestByAddress.get(beacon.getBluetoothAddress());
                // Example: A first seen as 0 and B as 3 at one address makes B the newest, and A
                // is returned as old.
                if (newest == null || firstSeen.get(beacon) > firstSeen.get(newest)) {
                    newestByAddress.put(beacon.getBluetoothAddress(), beacon);
                }
            }
        }
        List<Beacon> oldBeacons = new ArrayList<Beacon>();
        for (Beacon beacon : beacons) {
            // The comparison is by identity, so only the exact instance chosen above is kept.
            if ("Eddystone-EID".equals(beacon.getParserIdentifier()) && newestByAddress.get(beacon.getBluetoothAddress()) != beacon) {
                oldBeacons.add(beacon);
            }
        }
        return oldBeacons;
    }
}
