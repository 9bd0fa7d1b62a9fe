/*
 * Puts MonitoringFragment in as the whole content view and registers with the application while in
 * the foreground.
 */
package com.radiusnetworks.locate;

import android.app.Activity;
import android.os.Bundle;

import beacon.BeaconAppState;

/**
 * Shows MonitoringFragment. It registers with the application like the other screens, so that
 * monitoring changed here is not taken for monitoring in the background.
 */
public class SettingsActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation the fragment manager restores the existing fragment, so adding one only on
        // a fresh start avoids a second copy.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new MonitoringFragment()).commit();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        BeaconAppState.getInstance().locateApplication.addActivity(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        BeaconAppState.getInstance().locateApplication.removeActivity(this);
    }
}
