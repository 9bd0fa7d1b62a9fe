/*
 * Looks up the four text views of a list row once, then fills them from a ranged beacon on each
 * bind, so a reused row needs only a new bind call.
 */
package com.radiusnetworks.locate;

import android.view.View;
import android.widget.TextView;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.Identifier;

import java.text.DecimalFormat;

/**
 * The views of one view_ranging_row, filled from a beacon.
 */
public class BeaconRowHolder {
    /**
     * Up to two decimals, with no trailing zeros: 3.14159 shows as "3.14" and 2.0 as "2".
     */
    private static final DecimalFormat distanceFormat = new DecimalFormat("#.##");
    private TextView formatView;
    private TextView identifiersView;
    private TextView rssiView;
    private TextView distanceView;

    public BeaconRowHolder(View row) {
        formatView = (TextView) row.findViewById(R.id.rowFormat);
        identifiersView = (TextView) row.findViewById(R.id.rowIdentifiers);
        rssiView = (TextView) row.findViewById(R.id.rowRssi);
        distanceView = (TextView) row.findViewById(R.id.rowDistance);
    }

    public void bind(Beacon beacon) {
        formatView.setText(beacon.getParserIdentifier());
        StringBuilder identifiers = new StringBuilder();
        // Eddystone-URL rows show the URL decoded from the first identifier instead of the raw
        // ids. All other rows list every identifier, separated by two spaces, with no separator
        // before the first.
        if ("Eddystone-URL".equals(beacon.getParserIdentifier())) {
            identifiers.append(new UrlDecoder().decode(beacon.getId1()));
        } else {
            for (Identifier identifier : beacon.getIdentifiers()) {
                identifiers.append(identifiers.length() == 0 ? "" : "  ").append(identifier);
            }
        }
        identifiersView.setText(identifiers.toString());
        rssiView.setText("RSSI: " + beacon.getRssi());
        distanceView.setText(distanceFormat.format(beacon.getDistance()) + " meters");
    }
}
