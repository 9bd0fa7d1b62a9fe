/*
 * Exercises the beacon-format editing screen under Robolectric by filling in name and layout
 * fields, pressing apply, and reading the result. The result comes either from the newest alert
 * dialog or from the stored formats and the shared BeaconManager. JUnit makes a new instance per
 * test, so each test starts from a freshly set-up activity with its seven rows.
 */
package com.radiusnetworks.locate;

import static org.altbeacon.beacon.BeaconParserTest.IBEACON;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.EditText;

import org.altbeacon.beacon.BeaconManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import beacon.LayoutStore;

@RunWith(RobolectricTestRunner.class)
public class FormatsTest {
    private final Activity activity = Robolectric.buildActivity(FormatsActivity.class).setup().get();
    /**
     * Looked up in the activity built on the line above, so these two fields must keep this order.
     */
    private final ViewGroup entries = (ViewGroup) activity.findViewById(R.id.format_entries);

    private void edit(int entry, String name, String layout) {
        ((EditText) entries.getChildAt(entry).findViewById(R.id.format_name)).setText(name);
        ((EditText) entries.getChildAt(entry).findViewById(R.id.format_layout)).setText(layout);
    }

    /**
     * Clicks apply and returns the newest alert dialog's message, so successive calls in one test
     * each read the dialog raised by their own press.
     */
    private String applyError() {
        activity.findViewById(R.id.button1).performClick();
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void rejectsDuplicateNamesMissingLayoutsAndBadLayouts() {
        assertEquals(7, entries.getChildCount());
        // Row numbers in the messages are one-based: the seventh row taking the first row's name
        // is reported as Format 7 against Format 1.
        edit(6, "AltBeacon", IBEACON);
        assertEquals("Beacon Format 7 cannot have the same name as Beacon Format 1", applyError());

        for (int i = 0; i < 7; i++) {
            edit(i, "Format " + i, "");
        }
        assertEquals("You must specify at least one beacon layout", applyError());

        // Row 1 gets an unknown q term; the message must name the row as Beacon Format 2 and quote
        // the offending term.
        edit(1, "Broken", "m:2-3=0215,q:4-19");
        String error = applyError();
        assertTrue(error, error.startsWith("Problem with Beacon Format 2 Layout: ") && error.contains("q:4-19"));
    }

    @Test
    public void applyStoresTheFormatsAndReplacesTheParsers() {
        edit(0, "Mine", IBEACON);
        edit(6, "Extra", "m:2-3=1234,i:4-5");
        activity.findViewById(R.id.button1).performClick();

        // Reading back through a new LayoutStore shows the formats were persisted, not just held
        // by the activity.
        LayoutStore store = new LayoutStore(activity);
        assertEquals(7, store.getCount());
        assertEquals("Mine", store.getName(0));
        assertEquals("m:2-3=1234,i:4-5", store.getLayout(6));
        assertEquals(7, BeaconManager.getInstanceForApplication(activity).getBeaconParsers().size());
        assertTrue(activity.isFinishing());
    }
}
