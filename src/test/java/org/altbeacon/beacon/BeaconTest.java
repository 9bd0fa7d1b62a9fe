/*
 * Checks, under Robolectric, that a Beacon made by BeaconParserTest.parse from a hex payload comes
 * back from a Parcel round trip with the same values. It also checks that Region matching follows
 * the identifiers and the address the region is given.
 */
package org.altbeacon.beacon;

import static org.altbeacon.beacon.BeaconParserTest.ADDRESS;
import static org.altbeacon.beacon.BeaconParserTest.ALT;
import static org.altbeacon.beacon.BeaconParserTest.UUID;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BeaconTest {
    /**
     * Both tests share this beacon. The Region assertions below depend on its first identifier
     * being UUID and its third being 2.
     */
    private final Beacon beacon = BeaconParserTest.parse(ALT, 0xff, "1801beac" + UUID + "00010002c507");

    @Test
    public void travelsThroughAParcel() {
        Parcel parcel = Parcel.obtain();
        beacon.writeToParcel(parcel, 0);
        // Rewinds the parcel so that createFromParcel reads from the first value written; without
        // this step the read would start after the data.
        parcel.setDataPosition(0);
        Beacon copy = Beacon.CREATOR.createFromParcel(parcel);
        // Beacon.equals compares only identifiers, and the address too when hardware equality is
        // on. So the other getters are listed beside it, which lets one assertion cover every
        // value that must survive the parcel.
        assertEquals(List.of(beacon, beacon.getTxPower(), beacon.getRssi(), beacon.getDataFields(), beacon.getBluetoothAddress(), beacon.getParserIdentifier(), beacon.getDistance()),
                List.of(copy, copy.getTxPower(), copy.getRssi(), copy.getDataFields(), copy.getBluetoothAddress(), copy.getParserIdentifier(), copy.getDistance()));
    }

    @Test
    public void regionsMatchOnGivenIdentifiersAndAddress() {
        // The null second identifier leaves that position unconstrained, so only the UUID and the
        // third identifier (2) decide the match.
        assertTrue(new Region("r", Identifier.parse("0x" + UUID), null, Identifier.parse("2")).matchesBeacon(beacon));
        assertFalse(new Region("r", null, null, Identifier.parse("3")).matchesBeacon(beacon));
        assertTrue(new Region("r", beacon.getIdentifiers(), ADDRESS).matchesBeacon(beacon));
        // A region built from an address alone fails here only because this address differs from
        // the beacon's ADDRESS.
        assertFalse(new Region("r", "00:00:00:00:00:01").matchesBeacon(beacon));
    }
}
