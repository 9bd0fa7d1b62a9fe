/*
 * Keeps app-wide state in one lazily created instance: a shared beacon list and the application
 * object that monitoring code asks for the active activity.
 */
package beacon;

import com.radiusnetworks.locate.IBeaconLocateApplication;

import java.util.ArrayList;

import org.altbeacon.beacon.Beacon;

public class BeaconAppState {
    private static BeaconAppState instance = null;
    public ArrayList<Beacon> beacons = new ArrayList<Beacon>();
    /**
     * Region callbacks read this field directly, so it must be set before monitoring starts.
     */
    public IBeaconLocateApplication locateApplication;

    public void log(String line) {

    }

    private BeaconAppState() {

    }
    /**
     * Builds the instance on the first call and returns that same one afterwards.
     */
    public static BeaconAppState getInstance() {
        if (instance == null) {
            instance = new BeaconAppState();
        }
        return instance;
    }

}
