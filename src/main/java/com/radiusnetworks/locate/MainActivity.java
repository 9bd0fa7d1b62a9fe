/*
 * Shows the start screen, whose buttons open the ranging, transmitter and RSSI survey screens. No
 * listener is attached in this class, so the click methods are reached from the layout, and their
 * names and View parameter must stay as they are. Like the other screens, it takes its options
 * menu from the application object and registers with it while in the foreground.
 */
package com.radiusnetworks.locate;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;

import beacon.BeaconAppState;

/**
 * The launcher: opens the ranging, transmitter and RSSI survey screens.
 */
public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        BeaconAppState.getInstance().locateApplication.addMenuItems(menu, this);
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Added here and removed in onPause, so the application counts this screen only while it
        // is in the foreground; the two calls must stay paired.
        BeaconAppState.getInstance().locateApplication.addActivity(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        BeaconAppState.getInstance().locateApplication.removeActivity(this);
    }

    public void rangingClick(View view) {
        startActivity(new Intent(this, RangingActivity.class));
    }

    public void transmitClick(View view) {
        startActivity(new Intent(this, TransmitterActivity.class));
    }

    public void surveyClick(View view) {
        startActivity(new Intent(this, RssiSurveyActivity.class));
    }
}
