/*
 * Asks EidFilter which Eddystone-EID beacons are superseded and returns a new list of the rest, in
 * input order. Every non-EID beacon passes through.
 */
package filter;

import org.altbeacon.beacon.Beacon;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import filters.EidFilter;

/**
 * Keeps the beacons worth showing: all but the old Eddystone-EID identifiers of a device.
 */
public class BeaconFilter {
    private EidFilter eidFilter = new EidFilter();

    public Collection<Beacon> filter(Collection<Beacon> beacons) {
        Collection<Beacon> oldEidBeacons = eidFilter.filter(beacons);
        List<Beacon> result = new ArrayList<Beacon>();
        for (Beacon beacon : beacons) {
            // contains uses Beacon equality, so a beacon equal to a superseded one is dropped as
            // well.
            if (!oldEidBeacons.contains(beacon)) {
                result.add(beacon);
            }
        }
        return result;
    }
}
