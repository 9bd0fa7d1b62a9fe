// Working replacement of the beacon library the app calls (the maker's own, not served by any registry): receives the beacons of each ranging cycle, written from the app's calls.
package org.altbeacon.beacon;

import java.util.Collection;

public interface RangeNotifier {
    void didRangeBeaconsInRegion(Collection<Beacon> beacons, Region region);
}
