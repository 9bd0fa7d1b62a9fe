/*
 * Shows one beacon's identifiers, signal and, for Eddystone formats, telemetry, then keeps that
 * view current while the screen is in front. onCreate reads the beacon from the launching intent
 * and draws it with updateDisplay. onResume registers with the application, binds the shared
 * BeaconManager and installs a RangeNotifier; once bound, onBeaconServiceConnect starts ranging a
 * region built from the launch beacon. Each ranging batch either redraws with a matching beacon on
 * the UI thread or, once three seconds have passed since creation, marks the beacon not detected.
 * onPause unbinds and unregisters the screen.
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

import beacon.BeaconAppState;
import filter.BeaconFilter;
import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;

/**
 * Detail screen for one beacon received as the "beacon" extra; while resumed, it refreshes from
 * ranging results whose format matches that beacon's.
 */
public class IBeaconActivity extends Activity implements BeaconConsumer {

	/**
	 * Created in a field initializer, so BeaconManager.getInstanceForApplication receives this Activity before onCreate has run.
	 */
	private BeaconManager beaconManager = BeaconManager.getInstanceForApplication(this);	
	/**
	 * Cleared in onPause and set in onResume, so bind(this) is called at most once per resume.
	 */
	boolean serviceBound = false;
	/**
	 * The beacon this screen was launched with. Ranged beacons never replace it, so it alone
	 * decides the ranging region, the format a candidate must share, and the beacon handed on to
	 * the calibration and distance screens.
	 */
	private Beacon beacon;
	/**
	 * Set when the instance is built and never reset, so the three second grace period before "not
	 * detected" runs once per instance, not once per resume.
	 */
	private Date startTime = new Date();
	/**
	 * Formats with at most two decimals and drops trailing zeros, so 2.0 prints as "2" and 1.256
	 * as "1.26". It is used only inside updateDisplay, which runs on the UI thread.
	 */
	private static final DecimalFormat distanceFormat = new DecimalFormat("#.##");
	/**
	 * Applied to every ranging batch before a candidate is chosen.
	 */
	private BeaconFilter beaconFilter = new BeaconFilter();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i("IBeaconActivity", "onCreate");
		setContentView(R.layout.activity_ibeacon);
		// Both checks guard only the lookup. Without a "beacon" extra the field stays null, yet
		// updateDisplay below and later ranging both dereference it.
		if (getIntent() != null) {
			if (getIntent().getExtras() != null) {
				// Reads the extra that RangingActivity.onListItemClick puts under "beacon" as a
				// Parcelable.
				this.beacon = (Beacon) getIntent().getExtras().getParcelable("beacon");
			}
		}
		Log.d("IBeaconActivity", "Launched beacon detail activity with beacon: "+beacon);		
		updateDisplay(beacon);
	}
	
	/**
	 * Redraws every row from detectedBeacon, which is the launch beacon when called from onCreate
	 * and the ranged candidate when posted by the RangeNotifier. The identifier rows follow
	 * detectedBeacon's format, while the extra rows follow the launch beacon's format. Extra rows
	 * are filled only for version 0 Eddystone telemetry with at least five data fields. In other
	 * Eddystone cases they keep whatever they showed before, and for non-Eddystone beacons they
	 * are blanked.
	 */
	private void updateDisplay(Beacon detectedBeacon) {
		// Its format selects the layout; any value other than the three Eddystone names is shown as uuid,
		// major and minor.
		if (detectedBeacon.getParserIdentifier().equals("Eddystone-UID")) {
			((TextView) IBeaconActivity.this
					.findViewById(R.id.iba_uuid)).setText("Beacon Type: Eddystone-UID");
			((TextView) IBeaconActivity.this
					.findViewById(R.id.iba_major))
					.setText(detectedBeacon.getId1().toString());
			((TextView) IBeaconActivity.this
					.findViewById(R.id.iba_minor))
					.setText("Instance id: "+detectedBeacon.getId2().toString());
		}
		else if (detectedBeacon.getParserIdentifier().equals("Eddystone-URL")) {
			((TextView) IBeaconActivity.this
					.findViewById(R.id.iba_uuid)).setText("Beacon Type: Eddystone-URL");
			// The decoder's text for the first identifier fills the major row, and the minor row
			// is emptied.
			final UrlDecoder decoder = new UrlDecoder();
			((TextView) IBeaconActivity.this
					.findViewById(R.id.iba_major))
					.setText(decoder.decode(detectedBeacon.getId1()));
			((TextView) IBeaconActivity.this
					.findViewById(R.id.iba_minor))
					.setText("");
		}
		else if (detectedBeacon.getParserIdentifier().equals("Eddystone-EID")) {
			((TextView) IBeaconActivity.this
					.findViewById(R.id.iba_uuid)).setText("Beacon Type: Eddystone-EID");
			((TextView) IBeaconActivity.this
					.findViewById(R.id.iba_major))
					.setText("Unresolved");
			((TextView) IBeaconActivity.this
					.findViewById(R.id.iba_minor))
					.setText(detectedBeacon.getId1().toString());
		}
		else {				
			((TextView) IBeaconActivity.this
					.findViewById(R.id.iba_uuid))
					.setText(detectedBeacon.getId1().toString());
			((TextView) IBeaconActivity.this
					.findViewById(R.id.iba_major))
					.setText("Major: "+detectedBeacon.getId2().toString());
			((TextView) IBeaconActivity.this
					.findViewById(R.id.iba_minor))
					.setText("Minor: "+detectedBeacon.getId3().toString());
		}
		((TextView) IBeaconActivity.this
					.findViewById(R.id.iba_tx_power))
					.setText("Tx Power: "+detectedBeacon.getTxPower());
		// Bands on the distance: [0,1) immediate, [1,3) near, above 3 far. Exactly 3.0 or a negative value
		// stays "unknown". For example, 0.5 is immediate, 2.9 near, 3.1 far.
		String proximityString = "unknown";
		if (detectedBeacon.getDistance() >= 0.0 && detectedBeacon.getDistance() < 1.0) {
			proximityString = "immediate";
		}
		if (detectedBeacon.getDistance() >= 1.0 && detectedBeacon.getDistance() < 3.0) {
			proximityString = "near";
		}
		if (detectedBeacon.getDistance() > 3.0) {
			proximityString = "far";
		}

		Log.d("IBeaconActivity","Ranged beacon with extraDataField count: "+detectedBeacon.getDataFields().size()+" and serviceUuid: "+detectedBeacon.getServiceUuid());
		((TextView) IBeaconActivity.this
					.findViewById(R.id.iba_rssi))
					.setText("RSSI: "+detectedBeacon.getRssi());
		((TextView) IBeaconActivity.this
					.findViewById(R.id.iba_proximity))
					.setText("proximity: "+proximityString);
		((TextView) IBeaconActivity.this
					.findViewById(R.id.iba_accuracy))
					.setText("("+distanceFormat.format(detectedBeacon.getDistance())+" meters)");
		// Tested on the launch beacon; ranged candidates are picked by equal format, so the result
		// matches testing detectedBeacon.
		if (beacon.getParserIdentifier().equals("Eddystone-UID") || beacon.getParserIdentifier().equals("Eddystone-URL") || beacon.getParserIdentifier().equals("Eddystone-EID")) {					
			// Telemetry fields: version, battery (mV), temperature, advertisement count, uptime (tenths of a second)
			if (detectedBeacon.getDataFields().size() >= 5) {
				// Only the low eight bits count, so a raw 0x100 reads as version 0.
				long telemetryVersion = detectedBeacon.getDataFields().get(0) & 0xffL;
				// Shown as volts with one decimal, so 3000 becomes "3.0 V"; a value of 0 shows
				// "N/A" further down.
				long battery = detectedBeacon.getDataFields().get(1);
				long rawTemperature = detectedBeacon.getDataFields().get(2);
				// The high byte holds whole degrees and the low byte holds 256ths of a degree. For
				// 0x1A80, 0x1A is 26 and 0x80/256 is 0.5, so the else branch gives 26.5.
				long wholeDegrees = rawTemperature >> 8;
				double temperature = 0;
				// A high byte of 128 or more reads as negative, the fraction still added: 0xFF40
				// gives 255 - 256 + 64/256 = -0.75. 0x8000 marks no reading.
				if (wholeDegrees >= 128) {
					temperature = wholeDegrees - 256 + ((detectedBeacon.getDataFields().get(2) & 0xffL)/256.0);
				}
				else {
					temperature = wholeDegrees+ ((detectedBeacon.getDataFields().get(2) & 0xffL)/256.0);
				}
				Log.d("IBeaconActivity", String.format("temperature reading %04X %.1f", detectedBeacon.getDataFields().get(2), temperature));
				long pduCount = detectedBeacon.getDataFields().get(3);
				// Tenths of a second are shown as seconds, so 12345 prints as "1234.5 secs".
				long uptime = detectedBeacon.getDataFields().get(4);
				((TextView) IBeaconActivity.this
						.findViewById(R.id.iba_extra1))
						.setText("Telemetry version: "+telemetryVersion);
				// For any other version only the version row is written.
				if (telemetryVersion == 0) {						
					if (battery == 0) {
						((TextView) IBeaconActivity.this
								.findViewById(R.id.iba_extra2))
								.setText("Battery: "+"N/A");							
					} else {
						((TextView) IBeaconActivity.this
								.findViewById(R.id.iba_extra2))
								.setText("Battery: "+String.format("%.1f", battery/1000.0)+" V");
					}
					((TextView) IBeaconActivity.this
							.findViewById(R.id.iba_extra3))
							.setText(rawTemperature == 0x8000 ? "Temperature: N/A" : String.format("Temperature: %.1f degrees C", temperature));
					((TextView) IBeaconActivity.this
							.findViewById(R.id.iba_extra4))
							.setText("Advertisement Count: "+pduCount);
					((TextView) IBeaconActivity.this
							.findViewById(R.id.iba_extra5))
							.setText("Uptime: "+String.format("%.1f", uptime/10.0)+" secs");
				}
			}
		}		
		else {
			((TextView) IBeaconActivity.this
							.findViewById(R.id.iba_extra1))
							.setText("");
			((TextView) IBeaconActivity.this
							.findViewById(R.id.iba_extra2))
							.setText("");
			((TextView) IBeaconActivity.this
							.findViewById(R.id.iba_extra3))
							.setText("");
			((TextView) IBeaconActivity.this
							.findViewById(R.id.iba_extra4))
							.setText("");
			((TextView) IBeaconActivity.this
							.findViewById(R.id.iba_extra5))
							.setText("");
		}
	}
	
	/**
	 * The library calls this after bind(this) in onResume, and ranging results then go to the
	 * RangeNotifier installed there. Each resume binds again, so this can run once per resume.
	 */
	@Override
	public void onBeaconServiceConnect() {
    	Log.i("IBeaconActivity", "onIBeaconServiceConnect");
        try {
        	Region region = null;
        	// EID beacons are ranged by address alone, without identifiers; other types use both.
        	if (beacon.getParserIdentifier().equals("Eddystone-EID")) {
        		// This region holds only the unique id and the address, so identifiers play no
        		// part in the match.
        		region = new Region("myRangingUniqueId", beacon.getBluetoothAddress());
        		Log.d("IBeaconActivity","Looking for all beacons by mac address");
        	}
        	else {
        		// Matches the launch beacon's own identifiers together with its address.
        		region = new Region("myRangingUniqueId", beacon.getIdentifiers(), beacon.getBluetoothAddress());
        	}
            // "myRangingUniqueId" is reused on every connect, so restarting ranging targets the
            // same region id.
            beaconManager.startRangingBeaconsInRegion(region);
        } catch (RemoteException e) {
            // Ranging does not start, no batches arrive, and the display keeps the launch beacon's
            // values.
            Log.e("IBeaconActivity", "Can't range beacons", e);
        }		
	}

	/**
	 * The items come from the application, reached through the locateApplication field of
	 * BeaconAppState that IBeaconLocateApplication.onCreate sets.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		BeaconAppState.getInstance().locateApplication.addMenuItems(menu,this);
		return true;
	}
	
    /**
     * Unbinds and removes this screen from the application's active set, and the application
     * re-checks monitoring one second later.
     */
    @Override 
    protected void onPause() {
      super.onPause();
    	serviceBound = false;
      beaconManager.unbind(this);      
      BeaconAppState.getInstance().locateApplication.removeActivity(this);
	}
	
	@Override 
    protected void onResume() {
      super.onResume(); 
      // addActivity re-evaluates monitoring at once, with this screen counted as active.
      BeaconAppState.getInstance().locateApplication.addActivity(this);
      if (serviceBound == false) {
    	  // The bind leads to onBeaconServiceConnect, which starts ranging.
    	  beaconManager.bind(this);
    	  serviceBound = true;
      }
      
      // The notifier is set on the application-wide manager, and RangingActivity sets its own
      // there in its onResume as well. This one is installed again on every resume, after binding.
      beaconManager.setRangeNotifier(new RangeNotifier() {
          @Override 
          public void didRangeBeaconsInRegion(final Collection<Beacon> iBeacons, Region region) {
    				Beacon candidate = null;
    				// The first filtered beacon with the launch beacon's format is shown; identifiers
    				// are not compared.
    				for (Beacon iBeacon : beaconFilter.filter(iBeacons)) {
    					if (iBeacon.getParserIdentifier().equals(beacon.getParserIdentifier())) {
    						candidate = iBeacon;
    						Log.d("IBeaconActivity","candidate beacon: "+candidate);
    						break;
    					}
    				}
    				if (candidate != null) {
	        		// candidate is reassigned in the loop, so the anonymous Runnable needs this
	        		// final copy to capture it.
	        		final Beacon finalBeacon = candidate;
		        	// runOnUiThread puts the view writes in updateDisplay on the UI thread.
		        	IBeaconActivity.this.runOnUiThread(new Runnable() {		        			
		        			@Override
		        			public void run() {
									Log.d("IBeaconActivity","updating display with: "+finalBeacon);
		        				updateDisplay(finalBeacon);
		        				
				        	}
		        	}); 
    				}
    				else {
	          	Date now = new Date();
	          	// Measures elapsed milliseconds since construction. With startTime at t, an empty
	          	// batch at t+2000 changes nothing, while one at t+3500 blanks RSSI and distance
	          	// and shows "not detected". A later matching batch redraws all rows.
	          	long duration = now.getTime()-startTime.getTime();
	          	if (duration > 3000) {
			        	IBeaconActivity.this.runOnUiThread(new Runnable() {		        			
			        			@Override
			        			public void run() {
			        				((TextView) IBeaconActivity.this
													.findViewById(R.id.iba_rssi))
													.setText("");
			        				((TextView) IBeaconActivity.this
													.findViewById(R.id.iba_proximity))
													.setText("not detected");
			        				((TextView) IBeaconActivity.this
													.findViewById(R.id.iba_accuracy))
													.setText("");
		
			        			}
			        	});
		          }
    				}
          }
          
      });        

    }

	/**
	 * Click handler that receives the clicked View. It passes the launch beacon, not the last
	 * ranged one, and the Parcelable cast picks the putExtra overload whose value getParcelable
	 * reads back.
	 */
	public void calibrationClick(View view) {
		Intent intent = new Intent(this, CalibrationActivity.class);
		intent.putExtra("beacon",(Parcelable) beacon);
		startActivity(intent);
	}

	/**
	 * Opens the EID registration screen with no beacon attached.
	 */
	public void resolveClick(View view) {
		Intent intent = new Intent(this,EddystoneEidRegistrationActivity.class);
		startActivity(intent);
	}

	/**
	 * Hands the beacon on the same way as calibrationClick, but to the distance screen.
	 */
	public void distanceClick(View view) {
		Intent intent = new Intent(this, DistanceActivity.class);
		intent.putExtra("beacon",(Parcelable) beacon);
		startActivity(intent);
	}
	
}
