/*
 * Returns a new sorted list built from the ranged beacons and leaves the input collection
 * untouched. Mode 1 sorts by estimated distance, nearest first. Any other mode, not only 0, sorts
 * by identifiers.
 */
package com.radiusnetworks.locate;

import org.altbeacon.beacon.Beacon;

import java.util.ArrayList;
import java.util.Arrays;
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
                    // Double.compare gives a total order, NaN included, which sorts last.
                    return Double.compare(first.getDistance(), second.getDistance());
                }
            });
        } else {
            Collections.sort(sorted, new Comparator<Beacon>() {
                @Override
                public int compare(Beacon first, Beacon second) {
                    // Goes identifier by identifier. A shorter byte array sorts first; arrays of
                    // equal length compare as unsigned bytes, so 0x80 comes after 0x7f. If every
                    // shared position ties, the beacon with fewer identifiers comes first.
                    for (int k = 0; k < Math.min(first.getIdentifiers().size(), second.getIdentifiers().size()); k++) {
                        byte[] one = first.getIdentifiers().get(k).toByteArray(), other = second.getIdentifiers().get(k).toByteArray();
                        int order = one.length != other.length ? Integer.compare(one.length, other.length) : Arrays.compareUnsigned(one, other);
                        if (order != 0) {
                            return order;
                        }
                    }
                    return Integer.compare(first.getIdentifiers().size(), second.getIdentifiers().size());
                }
            });
        }
        return sorted;
    }
}
