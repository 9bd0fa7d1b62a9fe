// Working replacement of the beacon library the app calls (the maker's own, not served by any registry): a screen or the application that binds to the beacon manager, written from the app's calls.
package org.altbeacon.beacon;

/**
 * AltBeacon's BeaconConsumer also declares getApplicationContext(), bindService() and
 * unbindService(); this one has only the callback.
 */
public interface BeaconConsumer {
    /** Called on the main looper once the manager has bound this consumer. */
    void onBeaconServiceConnect();
}
