// Working replacement of the beacon library the app calls (the maker's own, not served by any registry): a set of beacons picked by identifiers and device address for ranging and monitoring, written from the app's calls.
package org.altbeacon.beacon;

import java.util.Arrays;
import java.util.List;

/**
 * Unlike the library's Region, which counts regions with equal unique ids as equal, no equals or
 * hashCode is declared, so regions compare by identity.
 */
public class Region {
    private final String uniqueId;
    /** Identifiers 1, 2, 3 ...; a null one matches any. */
    private final List<Identifier> identifiers;
    /** The device address, or null for any. */
    private final String address;

    public Region(String uniqueId, Identifier id1, Identifier id2, Identifier id3) {
        this(uniqueId, Arrays.asList(id1, id2, id3), null);
    }

    public Region(String uniqueId, String address) {
        this(uniqueId, List.of(), address);
    }

    public Region(String uniqueId, List<Identifier> identifiers, String address) {
        this.uniqueId = uniqueId;
        this.identifiers = identifiers;
        this.address = address;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    /** True when each non-null identifier, and the address where given, equal the beacon's. */
    public boolean matchesBeacon(Beacon beacon) {
        for (int k = 0; k < identifiers.size(); k++) {
            Identifier wanted = identifiers.get(k);
            if (wanted != null && (k >= beacon.getIdentifiers().size() || !wanted.equals(beacon.getIdentifiers().get(k)))) {
                return false;
            }
        }
        return address == null || address.equals(beacon.getBluetoothAddress());
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder(String.valueOf(uniqueId));
        for (int k = 0; k < identifiers.size(); k++) {
            text.append(" id").append(k + 1).append(": ").append(identifiers.get(k));
        }
        return address == null ? text.toString() : text.append(" address: ").append(address).toString();
    }
}
