/*
 * Shows the monitoring settings from R.xml.monitoring_preferences, and PreferenceFragment saves
 * changes to the default shared preferences the application listens to.
 */
package com.radiusnetworks.locate;

import android.os.Bundle;
import android.preference.PreferenceFragment;

public class MonitoringFragment extends PreferenceFragment {
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.monitoring_preferences);
    }
}
