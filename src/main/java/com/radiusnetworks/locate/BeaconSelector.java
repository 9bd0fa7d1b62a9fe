package com.radiusnetworks.locate;

import org.altbeacon.beacon.Beacon;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Orders the ranged beacons for the list: mode 0 by identifiers, mode 1 nearest first.
 */
public class BeaconSelector {
    public static List<Beacon> select(Collection<Beacon> beacons, int mode) {
        List<Beacon> sorted = new ArrayList<Beacon>(beacons);
        if (mode == 1) {
            Collections.sort(sorted, new Comparator<Beacon>() {
                @Override
                public int compare(Beacon first, Beacon second) {
                    return Double.compare(first.h(), second.h());
                }
            });
        } else {
            Collections.sort(sorted, new Comparator<Beacon>() {
                @Override
                public int compare(Beacon first, Beacon second) {
                    return first.q().toString().compareTo(second.q().toString());
                }
            });
        }
        return sorted;
    }
}
