// Working replacement of the beacon library the app calls (the maker's own, not served by any registry): a beacon layout ("m:2-3=beac,i:4-19,...") that turns advertisement bytes into beacons and back, written from the app's calls.
package org.altbeacon.beacon;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BeaconParser {
    private static final Pattern MATCH = Pattern.compile("([ms]):(\\d+)-(\\d+)=([0-9a-fA-F]+)");
    /**
     * Only the v suffix is accepted here; AltBeacon also takes b and l (byte order), which this
     * parser rejects as an unparsable term.
     */
    private static final Pattern IDENTIFIER = Pattern.compile("(i):(\\d+)-(\\d+)(v?)");
    private static final Pattern POWER = Pattern.compile("(p):(\\d+)-(\\d+)(?::(-?\\d+))?");
    private static final Pattern DATA = Pattern.compile("(d):(\\d+)-(\\d+)");

    /** One layout term (group 1 its letter): a byte range counted from the company id or service UUID at 0-1. */
    private static class Term {
        final int start;
        final int end;
        byte[] value;
        boolean variable;
        int correction;

        Term(Matcher matcher, String text) {
            start = Integer.parseInt(matcher.group(2));
            end = Integer.parseInt(matcher.group(3));
            if (end < start) {
                throw new IllegalArgumentException("Cannot parse beacon layout term: " + text + " (end before start)");
            }
        }
    }

    private final String identifier;
    /** Set by an "x" term: this layout reads an extra frame whose data fields go to the beacon of the same address. */
    boolean extraFrame;
    /** The 16-bit service UUID of an s: term, or -1 for a manufacturer data layout. */
    int serviceUuid = -1;
    private final List<Term> matches = new ArrayList<>();
    private final List<Term> identifiers = new ArrayList<>();
    private final List<Term> dataFields = new ArrayList<>();
    private Term power;

    public BeaconParser() {
        this(null);
    }

    public BeaconParser(String identifier) {
        this.identifier = identifier;
    }

    /** Parses the comma separated terms of a layout. */
    public BeaconParser setBeaconLayout(String layout) {
        for (String raw : layout.split(",", -1)) {
            String text = raw.trim();
            Matcher matcher;
            if (text.equals("x")) {
                extraFrame = true;
            } else if ((matcher = MATCH.matcher(text)).matches()) {
                Term term = new Term(matcher, text);
                String hex = matcher.group(4);
                if (hex.length() != 2 * (term.end - term.start + 1)) {
                    throw new IllegalArgumentException("Cannot parse beacon layout term: " + text + " (value does not fill the byte range)");
                }
                if (matcher.group(1).equals("s")) {
                    serviceUuid = Integer.parseInt(hex, 16);
                } else {
                    term.value = Identifier.parse("0x" + hex).toByteArray();
                    matches.add(term);
                }
            } else if ((matcher = IDENTIFIER.matcher(text)).matches()) {
                Term term = new Term(matcher, text);
                term.variable = matcher.group(4).length() > 0;
                identifiers.add(term);
            } else if ((matcher = POWER.matcher(text)).matches()) {
                power = new Term(matcher, text);
                power.correction = matcher.group(4) == null ? 0 : Integer.parseInt(matcher.group(4));
            } else if ((matcher = DATA.matcher(text)).matches()) {
                dataFields.add(new Term(matcher, text));
            } else {
                throw new IllegalArgumentException("Cannot parse beacon layout term: " + text);
            }
        }
        return this;
    }

    /** Identifier count. */
    public int getIdentifierCount() {
        return identifiers.size();
    }

    /** Byte length (the longest, for a variable one) of identifier index. */
    public int getIdentifierByteCount(int index) {
        return identifiers.get(index).end - identifiers.get(index).start + 1;
    }

    /** The bytes of the first m: term as a number, 0 without one. */
    public long getMatchingBeaconTypeCode() {
        long code = 0;
        if (!matches.isEmpty()) {
            for (byte b : matches.get(0).value) {
                code = code << 8 | (b & 0xff);
            }
        }
        return code;
    }

    /** What to add to a 1 m power to get the power byte to send: minus the p: correction. */
    public int getPowerCorrection() {
        return power == null ? 0 : -power.correction;
    }

    /** The manufacturer or service data bytes this layout gives the beacon, company id or UUID at 0-1. */
    public byte[] getBeaconAdvertisementData(Beacon beacon) {
        List<Identifier> ids = beacon.getIdentifiers();
        int length = 2;
        for (Term term : all()) {
            length = Math.max(length, term.variable ? 0 : term.end + 1);
        }
        for (int k = 0; k < identifiers.size() && k < ids.size(); k++) {
            if (identifiers.get(k).variable) {
                length = Math.max(length, identifiers.get(k).start + ids.get(k).getByteCount());
            }
        }
        byte[] out = new byte[length];
        int code = serviceUuid >= 0 ? serviceUuid : beacon.manufacturer;
        out[0] = (byte) code;
        out[1] = (byte) (code >> 8);
        for (Term term : matches) {
            System.arraycopy(term.value, 0, out, term.start, term.value.length);
        }
        for (int k = 0; k < identifiers.size() && k < ids.size(); k++) {
            Term term = identifiers.get(k);
            byte[] bytes = ids.get(k).toByteArray();
            int width = term.variable ? bytes.length : term.end - term.start + 1;
            int count = Math.min(bytes.length, width);
            System.arraycopy(bytes, 0, out, term.start + width - count, count);
        }
        if (power != null) {
            out[power.start] = (byte) beacon.getTxPower();
        }
        for (int k = 0; k < dataFields.size(); k++) {
            long value = k < beacon.getDataFields().size() ? beacon.getDataFields().get(k) : 0;
            for (int b = dataFields.get(k).end; b >= dataFields.get(k).start; b--) {
                out[b] = (byte) value;
                value >>= 8;
            }
        }
        return out;
    }

    /**
     * Walks the AD structures of a scan record and returns the beacon of the first manufacturer
     * data (0xff) or, for an s: layout, service data (0x16) with its UUID that fits this layout.
     */
    public Beacon fromScanData(byte[] scanRecord, int rssi, String address) {
        // Takes the address as a String here, where AltBeacon's fromScanData takes the
        // BluetoothDevice itself.
        int pos = 0;
        while (pos + 1 < scanRecord.length && scanRecord[pos] != 0) {
            int type = scanRecord[pos + 1] & 0xff;
            byte[] data = Arrays.copyOfRange(scanRecord, pos + 2, Math.min(pos + 1 + (scanRecord[pos] & 0xff), scanRecord.length));
            pos += (scanRecord[pos] & 0xff) + 1;
            boolean wanted = data.length >= 2 && (serviceUuid < 0 ? type == 0xff
                    : type == 0x16 && ((data[0] & 0xff) | (data[1] & 0xff) << 8) == serviceUuid);
            Beacon beacon = wanted ? parse(data, rssi, address) : null;
            if (beacon != null) {
                return beacon;
            }
        }
        return null;
    }

    private Beacon parse(byte[] data, int rssi, String address) {
        for (Term term : all()) {
            if ((term.variable ? term.start : term.end) >= data.length) {
                return null;
            }
        }
        for (Term term : matches) {
            if (!Arrays.equals(Arrays.copyOfRange(data, term.start, term.end + 1), term.value)) {
                return null;
            }
        }
        List<Identifier> ids = new ArrayList<>();
        for (Term term : identifiers) {
            ids.add(Identifier.fromBytes(data, term.start, Math.min(term.end + 1, data.length), false));
        }
        List<Long> fields = new ArrayList<>();
        for (Term term : dataFields) {
            long value = 0;
            for (int b = term.start; b <= term.end; b++) {
                value = value << 8 | (data[b] & 0xff);
            }
            fields.add(value);
        }
        int txPower = power == null ? 0 : data[power.start] + power.correction;
        int manufacturer = serviceUuid < 0 ? (data[0] & 0xff) | (data[1] & 0xff) << 8 : 0;
        return new Beacon(ids, txPower, fields, rssi, address, manufacturer, Math.max(serviceUuid, 0), identifier);
    }

    private List<Term> all() {
        List<Term> terms = new ArrayList<>(matches);
        terms.addAll(dataFields);
        if (power != null) {
            terms.add(power);
        }
        terms.addAll(identifiers);
        return terms;
    }
}
