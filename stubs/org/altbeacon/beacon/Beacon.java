// Working replacement of the beacon library the app calls (the maker's own, not served by any registry): one beacon sighting (identifiers, power, RSSI, data fields, address), written from the app's calls.
package org.altbeacon.beacon;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class Beacon implements Parcelable {
    private static boolean addressInEquality = false;

    private final List<Identifier> identifiers;
    private final int txPower;
    /** Replaced by the manager with the data fields of an extra frame from the same address. */
    List<Long> dataFields;
    private final int rssi;
    private final String address;
    final int manufacturer;
    private final int serviceUuid;
    private final String parserIdentifier;

    Beacon(List<Identifier> identifiers, int txPower, List<Long> dataFields, int rssi, String address,
            int manufacturer, int serviceUuid, String parserIdentifier) {
        this.identifiers = identifiers;
        this.txPower = txPower;
        this.dataFields = dataFields;
        this.rssi = rssi;
        this.address = address;
        this.manufacturer = manufacturer;
        this.serviceUuid = serviceUuid;
        this.parserIdentifier = parserIdentifier;
    }

    /** While true, equals and hashCode also use the device address. */
    public static void setHardwareEqualityEnforced(boolean useAddress) {
        addressInEquality = useAddress;
    }

    /** The identifier of the parser that made this beacon. */
    public String getParserIdentifier() {
        return parserIdentifier;
    }

    public List<Identifier> getIdentifiers() {
        return identifiers;
    }

    public Identifier getId1() {
        return identifier(0);
    }

    public Identifier getId2() {
        return identifier(1);
    }

    public Identifier getId3() {
        return identifier(2);
    }

    /**
     * A missing identifier gives null in this stub. AltBeacon's getId1() to getId3() index the
     * list directly, so there a missing one throws.
     */
    private Identifier identifier(int index) {
        return index < identifiers.size() ? identifiers.get(index) : null;
    }

    /** Tx power: the RSSI expected at 1 m. */
    public int getTxPower() {
        return txPower;
    }

    public int getRssi() {
        return rssi;
    }

    /** Distance in meters by log-distance path loss with exponent 2; -1 when the RSSI is unknown (0). */
    public double getDistance() {
        // AltBeacon instead derives distance from a curve fitted per device model, so its values
        // differ from this formula.
        if (rssi == 0) {
            return -1.0;
        }
        return Math.pow(10, (txPower - rssi) / 20.0);
    }

    /**
     * AltBeacon keeps an extra frame's fields apart, in getExtraDataFields(). Here the manager
     * overwrites these fields with them.
     */
    public List<Long> getDataFields() {
        return dataFields;
    }

    /** The 16-bit service UUID, 0 for manufacturer data. */
    public int getServiceUuid() {
        return serviceUuid;
    }

    public String getBluetoothAddress() {
        return address;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof Beacon)) {
            return false;
        }
        Beacon that = (Beacon) other;
        return identifiers.equals(that.identifiers)
                && (!addressInEquality || Objects.equals(address, that.address));
    }

    @Override
    public int hashCode() {
        return identifiers.hashCode() * 31 + (addressInEquality ? Objects.hashCode(address) : 0);
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder();
        for (int k = 0; k < identifiers.size(); k++) {
            text.append(k == 0 ? "" : " ").append("id").append(k + 1).append(": ").append(identifiers.get(k));
        }
        return text.toString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(identifiers.size());
        for (Identifier identifier : identifiers) {
            out.writeByteArray(identifier.toByteArray());
        }
        out.writeInt(txPower);
        out.writeInt(dataFields.size());
        for (Long field : dataFields) {
            out.writeLong(field);
        }
        out.writeInt(rssi);
        out.writeString(address);
        out.writeInt(manufacturer);
        out.writeInt(serviceUuid);
        out.writeString(parserIdentifier);
    }

    public static final Creator<Beacon> CREATOR = new Creator<Beacon>() {
        @Override
        public Beacon createFromParcel(Parcel in) {
            List<Identifier> identifiers = new ArrayList<>();
            for (int k = in.readInt(); k > 0; k--) {
                byte[] bytes = in.createByteArray();
                identifiers.add(Identifier.fromBytes(bytes, 0, bytes.length, false));
            }
            int txPower = in.readInt();
            List<Long> dataFields = new ArrayList<>();
            for (int k = in.readInt(); k > 0; k--) {
                dataFields.add(in.readLong());
            }
            return new Beacon(identifiers, txPower, dataFields, in.readInt(), in.readString(), in.readInt(),
                    in.readInt(), in.readString());
        }

        @Override
        public Beacon[] newArray(int size) {
            return new Beacon[size];
        }
    };

    public static class Builder {
        private int manufacturer;
        private int txPower;
        private List<Long> dataFields = new ArrayList<>();
        private List<Identifier> identifiers = new ArrayList<>();

        /** Manufacturer (company) code. */
        public Builder setManufacturer(int manufacturer) {
            this.manufacturer = manufacturer;
            return this;
        }

        public Builder setTxPower(int txPower) {
            this.txPower = txPower;
            return this;
        }

        public Builder setDataFields(List<Long> dataFields) {
            this.dataFields = dataFields;
            return this;
        }

        public Builder setIdentifiers(List<Identifier> identifiers) {
            this.identifiers = identifiers;
            return this;
        }

        public Beacon build() {
            return new Beacon(identifiers, txPower, dataFields, 0, null, manufacturer, 0, null);
        }
    }
}
