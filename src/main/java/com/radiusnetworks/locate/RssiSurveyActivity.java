/*
 * Lists one survey point per entry of survey_distances. Once a point is selected, it collects RSSI
 * readings from ranging until 20 are in, then replaces the point with a completed one and shows
 * the mean. The region has no identifiers, so every beacon is ranged, but a cycle counts only when
 * it saw exactly one beacon. samples doubles as the measuring flag: null means no point is being
 * measured. The bind to the beacon service in onResume is undone in onPause.
 */
package com.radiusnetworks.locate;

import android.app.ListActivity;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.Menu;
import android.widget.TextView;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;

import java.util.ArrayList;
import java.util.Collection;

import beacon.BeaconAppState;
import beacon.RssiSurveyAdapter;
import beacon.SurveyPoint;

/**
 * Measures the RSSI at each survey distance. A selected point takes the RSSI of each ranging cycle
 * that holds exactly one beacon; at 20 samples the point is completed and the mean is shown.
 */
public class RssiSurveyActivity extends ListActivity implements BeaconConsumer {
    private static final int SAMPLE_COUNT = 20;
    private BeaconManager beaconManager = BeaconManager.getInstanceForApplication(this);
    private ArrayList<SurveyPoint> points = new ArrayList<SurveyPoint>();
    private RssiSurveyAdapter adapter;
    private SurveyPoint selectedPoint;
    /**
     * Null until a point is selected and null again once it is completed; the range callback
     * checks it before adding.
     */
    private ArrayList<Integer> samples;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rssi_survey);
        for (String distance : getResources().getStringArray(R.array.survey_distances)) {
            points.add(new SurveyPoint(distance));
        }
        adapter = new RssiSurveyAdapter(this, R.layout.view_rssi_survey_row, points);
        setListAdapter(adapter);
    }

    @Override
    public void onBeaconServiceConnect() {
        try {
            // A region whose three identifiers are null matches every beacon.
            beaconManager.startRangingBeaconsInRegion(new Region("surveyRangingUniqueId", null, null, null));
        } catch (RemoteException e) {
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        BeaconAppState.getInstance().locateApplication.addMenuItems(menu, this);
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        BeaconAppState.getInstance().locateApplication.addActivity(this);
        beaconManager.bind(this);
        // The notifier is set after bind and replaced each time the screen resumes.
        beaconManager.setRangeNotifier(new RangeNotifier() {
            @Override
            public void didRangeBeaconsInRegion(Collection<Beacon> beacons, Region region) {
                // A cycle with zero or several beacons adds nothing, so 20 samples need at least
                // 20 cycles that saw a single beacon.
                if (samples != null && beacons.size() == 1) {
                    samples.add(beacons.iterator().next().getRssi());
                    if (samples.size() == SAMPLE_COUNT) {
                        completeSelectedPoint();
                    }
                }
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        beaconManager.unbind(this);
        BeaconAppState.getInstance().locateApplication.removeActivity(this);
    }

    /**
     * Selecting any point, the same one included, restarts from an empty list, and readings
     * already taken are dropped.
     */
    public void selectSurveyPoint(SurveyPoint point) {
        selectedPoint = point;
        samples = new ArrayList<Integer>();
        setStatus("Measuring at " + point.getDistance() + " meters.  Hold this device steady.");
    }

    private void completeSelectedPoint() {
        int sum = 0;
        for (Integer sample : samples) {
            sum += sample;
        }
        // Dividing as double keeps the fraction: 20 readings summing to -1230 give -61.5.
        double mean = sum / (double) samples.size();
        // Cleared before anything else, so later range callbacks add nothing to a finished point.
        samples = null;
        // The completed point takes the selected one's place in the list. selectedPoint still
        // refers to the old instance, which the status line below uses for its distance.
        points.set(points.indexOf(selectedPoint), new SurveyPoint(selectedPoint.getDistance(), SAMPLE_COUNT));
        adapter.notifyDataSetChanged();
        setStatus(String.format("Mean RSSI at %s meters: %.1f", selectedPoint.getDistance(), mean));
    }

    private void setStatus(String status) {
        ((TextView) findViewById(R.id.surveyStatus)).setText(status);
    }
}
