// Working replacement of the beacon library the app calls (the maker's own, not served by any registry): receives region entry and exit, written from the app's calls.
package org.altbeacon.beacon;

/**
 * Unlike the library's MonitorNotifier, no INSIDE or OUTSIDE constants are declared, so the state
 * is the bare 1 or 0.
 */
public interface MonitorNotifier {
    void didEnterRegion(Region region);

    void didExitRegion(Region region);

    /** state is 1 inside the region, 0 outside. */
    void didDetermineStateForRegion(int state, Region region);
}
