/*
 * Exercises the RSSI survey list: clicking a point's row starts sampling, twenty cycles of frames
 * from ADDRESS complete the point, and the status line reports the mean. The redo button on a
 * completed row samples the same point over again.
 */
package com.radiusnetworks.locate;

import static org.altbeacon.beacon.BeaconParserTest.ADDRESS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import beacon.SurveyPoint;

@RunWith(RobolectricTestRunner.class)
public class RssiSurveyTest {
    private final RssiSurveyActivity activity = Robolectric.buildActivity(RssiSurveyActivity.class).setup().get();
    private final ListAdapter points = activity.getListAdapter();

    private View row(int position) {
        return points.getView(position, null, activity.getListView());
    }

    /**
     * Samples run from firstRssi down to firstRssi - 19, so the mean is firstRssi - 9.5: -60 gives
     * -69.5.
     */
    private void sampleTwentyCycles(int firstRssi) {
        for (int i = 0; i < 20; i++) {
            Radio.hear(ADDRESS, firstRssi - i, Radio.altBeacon("1"));
            Radio.cycle();
        }
    }

    @Test
    public void samplesAPendingPointAndRedoesACompletedOne() {
        Radio.idle(100);
        // Row 1 is the one-meter point, as the status text shows.
        row(1).performClick();
        sampleTwentyCycles(-60);
        assertTrue(((SurveyPoint) points.getItem(1)).isCompleted());
        assertTrue(((CheckBox) row(1).findViewById(R.id.completedCB)).isChecked());
        assertEquals("Mean RSSI at 1 meters: -69.5",
                ((TextView) activity.findViewById(R.id.surveyStatus)).getText().toString());

        row(1).findViewById(R.id.redoButton).performClick();
        // Before the redo's twenty cycles, one cycle hears two beacons at -70. The asserted -59.5
        // is the mean of the later twenty alone, so that cycle adds no sample.
        Radio.hear(ADDRESS, -70, Radio.altBeacon("1"));
        Radio.hear("00:11:22:33:44:66", -70, Radio.altBeacon("2"));
        Radio.cycle();
        sampleTwentyCycles(-50);
        assertEquals("Mean RSSI at 1 meters: -59.5",
                ((TextView) activity.findViewById(R.id.surveyStatus)).getText().toString());
    }
}
