/*
 * Shows the estimated distance to one beacon passed in the intent extra "beacon". onResume binds
 * to the beacon service once per foreground period and installs a notifier that feeds the first
 * ranged beacon's distance into updateDistance. The service connect callback then starts ranging a
 * region built from that beacon. Before the first sighting, or after 3 s without one, the display
 * shows "--". A click handler passes the same beacon on to CalibrationActivity.
 */
package com.radiusnetworks.locate;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.RemoteException;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.util.Collection;
import java.util.Date;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;

import beacon.BeaconAppState;

public class DistanceActivity extends Activity implements BeaconConsumer {
	private BeaconManager iBeaconManager = BeaconManager.getInstanceForApplication(this);
	/**
	 * Stops a second bind while already bound; reset in onPause when the service is unbound.
	 */
	private boolean rangingStarted = false;
	/**
	 * Time of the last non-empty ranging result, used for the 3 s grace period before showing no
	 * distance.
	 */
	private Date lastDetectionTime = null;
	private Beacon beacon;
	
    @Override
    public void onBeaconServiceConnect() {
        Log.i("DistanceActivity", "onIBeaconServiceConnect");
        try {
        	Region region = null; 	          
	        // Same region rule as in CalibrationActivity: address only for EID, identifiers plus
	        // address for every other format.
	        if (beacon.getParserIdentifier().equals("Eddystone-EID")) {
	            // With Eddystone EID scanning, you must look for the beacon by BluetoothAddress
	            region = new Region("myRangingUniqueId", beacon.getBluetoothAddress());
	            Log.d("DistanceActivity", "Looking for all beacons by mac address");
	        }
	        else {
	            region = new Region("myRangingUniqueId", beacon.getIdentifiers(), beacon.getBluetoothAddress());
	        }
        	iBeaconManager.startRangingBeaconsInRegion(region);
        } catch (RemoteException e) {
            Log.e("DistanceActivity", "Can't range beacons", e);
        }
    }
    
    public void calibrationClick(View v) {
    	Intent i = new Intent(this, CalibrationActivity.class);
    	// The cast selects the Parcelable overload of putExtra, which CalibrationActivity reads
    	// back with getParcelable.
    	i.putExtra("beacon", (Parcelable) beacon);
    	this.startActivity(i);
    }
    /**
     * Negative values mean no reading and show "--". Values under 10 keep at most one decimal and
     * larger ones are whole numbers, e.g. 3.46 gives "3.5", 2.0 gives "2", 12.7 gives "13".
     */
    public void updateDistance(final Double distance) {
        Log.i("DistanceActivity", "update with distance");
    	this.findViewById(R.id.progressBar1);
    	final TextView distanceView = (TextView) this.findViewById(R.id.distance);
    	String distanceString = null;
    	if (distance < 0.0)
    		distanceString = "--";
    	else {
	    	DecimalFormat df;
	    	if (distance < 10.0)
	    		df = new DecimalFormat("#.#");
	    	else
	    		df = new DecimalFormat("#");
	    	distanceString = df.format(distance);
    	}    	
    	final String finalDistanceString = distanceString;
    	
    	// Called from the ranging thread, so the text is set on the UI thread.
    	DistanceActivity.this.runOnUiThread(new Runnable() {
        	@Override
        	public void run() {
        		distanceView.setText(finalDistanceString);
        	}
        });
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("DistanceActivity", "onCreate");
        setContentView(R.layout.activity_distance);
        if (getIntent() != null) {
        	if (getIntent().getExtras() != null) {
                beacon = (Beacon) getIntent().getExtras().getParcelable("beacon");
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        BeaconAppState baState = BeaconAppState.getInstance();
        baState.locateApplication.addMenuItems(menu, this);
        return true;
    }

	@Override
	protected void onPause() {
		super.onPause();
		
		rangingStarted = false;
		iBeaconManager.unbind(this);
		BeaconAppState baState = BeaconAppState.getInstance();
		baState.locateApplication.removeActivity(this);
		
	}

	@Override
	protected void onResume() {
		super.onResume();
        BeaconAppState baState = BeaconAppState.getInstance();
		baState.locateApplication.addActivity(this);
		
		if (!rangingStarted) {
			iBeaconManager.bind(this);
			rangingStarted = true;
		}

		iBeaconManager.setRangeNotifier(new RangeNotifier() {
            @Override
            public void didRangeBeaconsInRegion(Collection<Beacon> iBeacons, Region region) {
            	if (iBeacons.size() > 0) {
            		// Only the first beacon of each non-empty result is used; it shadows the field
            		// of the same name.
            		Beacon beacon = iBeacons.iterator().next();
                    DistanceActivity.this.updateDistance(beacon.getDistance());
                    lastDetectionTime = new Date();
            	}
            	else {
                	// An empty result shows "--" only before any detection or once more than 3000
                	// ms have passed since the last one, so short gaps keep the last distance on
                	// screen.
                	if (lastDetectionTime == null || new Date().getTime() - lastDetectionTime.getTime() > 3000)
                		DistanceActivity.this.updateDistance(-1.0);
            	}
	        }

        });

	}
}
