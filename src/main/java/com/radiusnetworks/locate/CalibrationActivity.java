/*
 * Measures the signal strength of one chosen beacon and turns it into a transmit power calibration
 * value. onCreate reads the beacon from the intent extra "beacon" and shows its identifiers.
 * onResume binds to the beacon service, and the connect callback installs a notifier that shows
 * the live RSSI and starts ranging a region built from that beacon. Pressing the calibrate button
 * clears the sample list and sets calibrationStart, which lets the ranging thread append readings.
 * A check that reposts itself every 200 ms then keeps waiting, reports failure, or reports a
 * trimmed average. calibrationStart is shared between threads and guarded by the activity's
 * monitor.
 */
package com.radiusnetworks.locate;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;

import beacon.BeaconAppState;

public class CalibrationActivity extends Activity implements BeaconConsumer {
	/**
	 * Runs as a field initializer, before onCreate; bind in onResume and unbind in onPause both go
	 * through this manager.
	 */
	private BeaconManager iBeaconManager = BeaconManager.getInstanceForApplication(this);
	private Beacon beacon;

	/**
	 * Set only while a calibration run is in progress; the notifier adds samples only while it is
	 * set.
	 */
	private Date calibrationStart = null;
	/**
	 * Time of the last result holding exactly one beacon; "not detected" appears only once more
	 * than 5 s have passed since then.
	 */
	private Date lastSeen = null;
	/**
	 * Readings from one run, replaced by a new list on each button press.
	 */
	private ArrayList<Integer> calibrationRssiSamples = null;

	/**
	 * Posts one check 200 ms later on a Handler bound to the calling thread's looper. The check
	 * reposts itself until 20 samples arrive or one minute has passed since calibrationStart.
	 */
	private void scheduleCalibrationCheck() {
		Handler h = new Handler();

		h.postDelayed(new Runnable() {
			@Override
			public void run() {
				final Date now = new Date();
				// Both conditions must hold to keep waiting, so reaching 20 samples ends the run
				// early, and 60,000 ms is the hard limit.
				if (calibrationRssiSamples.size() < 20 && now.getTime()-calibrationStart.getTime() < 60*1000*1) {
					CalibrationActivity.this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							TextView textView = (TextView)CalibrationActivity.this.findViewById(R.id.calibrationInstructions);
							// now/200 changes parity every 200 ms, so the label blinks. For
							// example, 1000 ms gives 5 (odd, blank) and 1200 ms gives 6
							// (CALIBRATING).
							textView.setText((now.getTime()/200 % 2 == 0) ? "CALIBRATING" : "");
						}
					});
					// Re-arms the next tick; without it the run would never reach a result.
					scheduleCalibrationCheck();
				}
				else {
					// Reached only when the one-minute limit ran out with fewer than 20 samples.
					if (calibrationRssiSamples.size() < 20) {
						// Copied to a final local so the UI runnable can capture the count.
						final int sampleCount = calibrationRssiSamples.size();
	
						CalibrationActivity.this.runOnUiThread(new Runnable() {
	                    	@Override
	                    	public void run() {
	     	                    TextView textView = (TextView)CalibrationActivity.this.findViewById(R.id.calibrationInstructions);
								textView.setText("Calibration Failed.  Only "+sampleCount+" beacon packets seen, but 20 are required.  Please verify your beacon is transmitting and you are in range.");
								View calibrateButton = CalibrationActivity.this.findViewById(R.id.calibrate_button);
								// The button was hidden when the run started; showing it again
								// allows another attempt.
								calibrateButton.setVisibility(View.VISIBLE);
							}
	                    });
					}
					else {
						synchronized (CalibrationActivity.this) {
							// Clearing under the same lock the notifier takes before adding means
							// no sample is appended once sorting and averaging begin.
							calibrationStart = null;
						}
						// Ascending sort puts the two smallest values first and the two largest
						// last, so the sublist below drops those extremes.
						Collections.sort(calibrationRssiSamples);
						int sum = 0;
						int count = 0;
						// Average the samples, leaving out the two lowest and two highest
						for (Integer sample : calibrationRssiSamples.subList(2, calibrationRssiSamples.size()-2)) {
							sum += sample;
							count++;
						}
						// At least 20 samples leave at least 16 after trimming, so count is never
						// zero. Integer division truncates toward zero: a sum of -1000 over 16
						// samples gives -62, not -62.5.
						final int average = sum / (count);
						CalibrationActivity.this.runOnUiThread(new Runnable() {
	                    	@Override
	                    	public void run() {
	     	                    TextView textView = (TextView)CalibrationActivity.this.findViewById(R.id.calibrationInstructions);
								textView.setText("Calibration complete.  Tx Power value: "+average+".  Configure your beacon with this power value to optimize the distance measurement accuracy.");
								View calibrateButton = CalibrationActivity.this.findViewById(R.id.calibrate_button);
								calibrateButton.setVisibility(View.VISIBLE);
	                    	}
	                    });
					}
				}
		}
		}, 200);

	}
	
    @Override
    public void onBeaconServiceConnect() {
        iBeaconManager.setRangeNotifier(new RangeNotifier() {
            @Override
            public void didRangeBeaconsInRegion(Collection<Beacon> iBeacons, Region region) {
            	// Looked up on the ranging thread but only written through runOnUiThread below.
            	final TextView distanceView = (TextView) CalibrationActivity.this.findViewById(R.id.distanceReading);
            	String rssiString = null;

            	// Only a result with exactly one beacon counts as a reading; an empty result or
            	// one with several beacons adds no sample.
            	if (iBeacons.size() == 1) {
					lastSeen = new Date();
            		Beacon iBeacon = iBeacons.iterator().next();
					rssiString = "RSSI: "+iBeacon.getRssi(); 
					synchronized (CalibrationActivity.this) {
						if (calibrationStart != null) {
							calibrationRssiSamples.add(iBeacon.getRssi());
						}
					}
            	}
            	else {
					// Otherwise rssiString stays null, so before the first sighting and within 5 s
					// of the last one the label is set to null, which TextView shows as empty.
					if (lastSeen != null && new Date().getTime()-lastSeen.getTime() > 5000) {
						rssiString = "not detected";
					}
            	}
            	final String finalRssiString = rssiString;
            	
                CalibrationActivity.this.runOnUiThread(new Runnable() {
                	@Override
                	public void run() {
                       distanceView.setText(finalRssiString);
                	}
                });
            }

        });
        try {
			Region region = null; 	          
	        // The region matches an EID beacon by Bluetooth address only; every other format must
	        // match both its identifiers and its address.
	        if (beacon.getParserIdentifier().equals("Eddystone-EID")) {
	            // With Eddystone EID scanning, you must look for the beacon by BluetoothAddress
	            region = new Region("myRangingUniqueId", beacon.getBluetoothAddress());
	            Log.d("CalibrationActivity", "Looking for all beacons by mac address");
	        }
	        else {
	            region = new Region("myRangingUniqueId", beacon.getIdentifiers(), beacon.getBluetoothAddress());
	        }
			BeaconManager.getInstanceForApplication(this).startRangingBeaconsInRegion(region);
        } catch (RemoteException e) {   }
    }

    /**
     * Assigns the fresh list before calibrationStart, so the notifier never adds to the list of an
     * earlier run. Hiding the button stops a second run from overlapping until a result is shown.
     */
    public void onCalibrateClicked(View v) {
    	calibrationRssiSamples = new ArrayList<Integer>();
    	calibrationStart = new Date();
    	View calibrateButton = findViewById(R.id.calibrate_button);
		calibrateButton.setVisibility(View.INVISIBLE);
    	scheduleCalibrationCheck();
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calibrate);
        if (getIntent() != null) {
        	if (getIntent().getExtras() != null) {
                // The beacon arrives as a Parcelable under the key "beacon", as put there by
                // DistanceActivity.calibrationClick.
                beacon = (Beacon) getIntent().getExtras().getParcelable("beacon");
            }
        }
        TextView beaconIdentifiersView = ((TextView) findViewById(R.id.beaconIdentifiers));

        
        TextView instructionsView = ((TextView)findViewById(R.id.calibrationInstructions));
        
        String displayString;
        // Eddystone formats are labelled by type (UID also shows namespace and instance). Beacons
        // with fewer than three identifiers fall back to toString, and the rest show id1, major,
        // minor and the advertised txPower.
        if (beacon.getParserIdentifier().equals("Eddystone-EID")) {
        	displayString = "Eddystone-EID Beacon";
        }
        else if (beacon.getParserIdentifier().equals("Eddystone-UID")) {
        	displayString = "Eddystone-UID\nNamespace: "+beacon.getId1()+"\nInstance: "+beacon.getId2();
        }
        else if (beacon.getParserIdentifier().equals("Eddystone-URL")) {
        	displayString = "Eddystone-URL Beacon ";
        } 
        else if (beacon.getIdentifiers().size() < 3) {
        	displayString = beacon.toString();
        }
        else {
        	displayString = beacon.getId1().toString()+"\nMajor: "+beacon.getId2().toString()+
        	                               "\nMinor: "+beacon.getId3().toString()+
        	                               "\ntxPower: "+beacon.getTxPower();
        }
        beaconIdentifiersView.setText(displayString);
        instructionsView.setText("If you are setting up this beacon, you can get its transmit power calibration value by holding this device one meter away, pressing the button below, and holding this device steady for 30 seconds to one minute.");

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Menu items come from a shared application object, which also tracks this activity
        // between onResume and onPause.
        BeaconAppState baState = BeaconAppState.getInstance();
        baState.locateApplication.addMenuItems(menu, this);
        return true;
    }

	@Override
	protected void onPause() {
		super.onPause();

		// Pairs with bind in onResume so ranging callbacks are tied to the foreground period.
		iBeaconManager.unbind(this);
		BeaconAppState baState = BeaconAppState.getInstance();
		baState.locateApplication.removeActivity(this);
		
	}

	@Override
	protected void onResume() {
		super.onResume();

        iBeaconManager.bind(this);
        BeaconAppState baState = BeaconAppState.getInstance();
		baState.locateApplication.addActivity(this);
	}
}
