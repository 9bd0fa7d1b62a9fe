/*
 * Lists every ranged beacon that passes the stored region filter, and opens IBeaconActivity for a
 * tapped row. onCreate wraps the shared BeaconAppState beacon list in the adapter and shows any
 * entered or exited dialog carried in the intent. Each onResume clears the list, inflates the
 * layout, binds the shared manager and installs a RangeNotifier that feeds every batch to the
 * adapter on the UI thread. onBeaconServiceConnect then starts ranging. If no non-empty batch
 * arrives within five seconds, a message explains what to check.
 */
package com.radiusnetworks.locate;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.os.RemoteException;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.util.Collection;

import beacon.BeaconAppState;
import beacon.BeaconListAdapter;
import beacon.LayoutStore;
import beacon.MonitorDialogs;
import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;

public class RangingActivity extends ListActivity implements BeaconConsumer {
    /**
     * The same application-wide manager used by the rest of the app.
     */
    private BeaconManager beaconManager = BeaconManager.getInstanceForApplication(this);
    private BeaconListAdapter adapter;
    LayoutStore settings;
    /**
     * Reset on each resume, set by the first non-empty batch, and read by the five second check.
     */
    private boolean foundBeacons = false;

    /**
     * Runs after bind(this) in onResume. Null identifiers match any value, so with no filter set
     * every beacon is ranged. The region shares its unique id with the application's monitoring
     * region.
     */
    @Override
    public void onBeaconServiceConnect() {
        try {

            Identifier uuid = settings.getProximityUuid() == null ? null : Identifier.parse(settings.getProximityUuid());
            Identifier major = settings.getMajor() == null ? null : Identifier.parse("" + settings.getMajor());
            Identifier minor = settings.getMinor() == null ? null : Identifier.parse("" + settings.getMinor());

            Region region = new Region("myMonitoringUniqueId", uuid, major, minor);
            Log.i("RangingActivity", "Looking for beacons in a region: " + region);
            // If this throws, nothing is ranged, and after five seconds the screen shows its
            // "None" message.
            beaconManager.startRangingBeaconsInRegion(region);
        }
        catch(RemoteException e) {

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.settings = new LayoutStore(this);

        // Backed by the shared BeaconAppState list.
        adapter = new BeaconListAdapter(this, R.id.rangingRow,BeaconAppState.getInstance().beacons);
        setListAdapter(adapter);

        if (getIntent() != null) {
            if (getIntent().getExtras() != null) {
                Log.d("RangingActivity","Got an intent in onCreate");
                // Both extras are cast to String, and when both "entered" and "exited" are
                // present, both dialogs are shown.
                String entered = (String)getIntent().getExtras().get("entered");
                Log.d("RangingActivity","with entered="+entered);
                if (entered != null) {
                    new MonitorDialogs(RangingActivity.this).showEnteredDialog(entered); 
                }
                String exited = (String)getIntent().getExtras().get("exited");
                Log.d("RangingActivity","with exited="+exited);
                if (exited != null) {
                    new MonitorDialogs(RangingActivity.this).showExitedDialog(exited); 
                }
            }
        }

    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		BeaconAppState.getInstance().locateApplication.addMenuItems(menu,this);
		return true;
	}

    @Override
    public void onListItemClick(final ListView l, View view,
                               int position, long id) {
        // The row's beacon goes out as the Parcelable "beacon" extra that IBeaconActivity.onCreate
        // reads.
        Beacon beacon = adapter.getItem(position);
        Intent intent = new Intent(this, IBeaconActivity.class);
        intent.putExtra("beacon",(Parcelable) beacon);
        startActivity(intent);
    }
    @Override
    protected void onPause() {
      super.onPause();
      // Cleared so that the next onResume binds again.
      serviceBound = false;
      beaconManager.unbind(this);
      BeaconAppState.getInstance().locateApplication.removeActivity(this);
    }

    private void hideSeeNothingView() {
        // Posted to the UI thread because the ranging callback calls it.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                RangingActivity.this.findViewById(R.id.rangingSeeNothing).setVisibility(View.INVISIBLE);
            }
        });
    }

    private void showSeeNothingView() {
        // Called from the five second Handler timer set in onResume.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                TextView seeNothing = (TextView)RangingActivity.this.findViewById(R.id.rangingSeeNothing);
                seeNothing.setVisibility(View.VISIBLE);

                // Read fresh so the message reflects the filter as currently saved.
                LayoutStore regionStore = new LayoutStore(RangingActivity.this);

                String nothing = "None.  If you believe a beacon is nearby, please move within range and/or verify they are transmitting.  \n" +
                        "If you believe a transmitting beacon is within range, please check settings to make sure you have a Beacon Parser configured for your beacon type.";

                String hasFilters = "proximityUUID: "+regionStore.getProximityUuid() +
                        " major: "+regionStore.getMajor() +
                        " minor: "+regionStore.getMinor();

                // Setting any one filter value switches to the filter message; for example, a
                // major of 5 alone shows "proximityUUID: null major: 5 minor: null".
                if (regionStore.getProximityUuid() != null || regionStore.getMajor() != null || regionStore.getMinor() != null){
                    nothing = "None matching the active beacon Region Filter ("+hasFilters+")." +
                            "  Please verify that the filter matches the identifiers of the beacon you expect to see and adjust them in settings as needed." +
                            "  You can clear out all identifiers in the filter to see all beacons.  \n" +
                            "Note:  This app will only detect AltBeacons.";
                }

                seeNothing.setText(nothing);
            }
        });
    }

    private boolean serviceBound = false;
    @Override
    protected void onResume() {
      super.onResume();
      // Clears the list so beacons from before the pause are not shown until the next batch
      // arrives.
      adapter.clear();
      // The layout is inflated on every resume, so the toggle listener is attached again and the
      // "see nothing" view restarts from its state in the layout.
      setContentView(R.layout.activity_ranging);

      ToggleButton button = (ToggleButton)findViewById(R.id.sortToggleButton);
      Log.e("RangingActivity","Toggle button is "+button);
      button.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
          @Override
          public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
              // Sets mode 1 when checked and 0 otherwise; the adapter decides what each mode
              // means.
              adapter.setMode(isChecked ? 1 : 0);
          }
      });

      // Counts this screen as active before binding.
      BeaconAppState.getInstance().locateApplication.addActivity(this);
      if (serviceBound == false) {
    	  beaconManager.bind(this);
          serviceBound = true;
      }

      foundBeacons = false;
      Handler h = new Handler();
      Runnable r = new Runnable() {

          @Override
          public void run() {
              if (foundBeacons == false) {
                  showSeeNothingView();
              }
          }
      };
      // There is one check per resume, 5000 ms after it, and a batch with beacons before then
      // prevents the message.
      h.postDelayed(r, 5000);

      beaconManager.setRangeNotifier(new RangeNotifier() {
          @Override 
          public void didRangeBeaconsInRegion(final Collection<Beacon> beacons, Region region) {

                 RangingActivity.this.runOnUiThread(new Runnable() {
                      @Override
                      public void run() {
                          // Every batch is handed to the adapter, empty ones included.
                          adapter.updateBeacons(beacons);
                      }
                  });
              Log.i("RangingActivity","I see: " + beacons.size() + " Beacons");
              // The message is hidden once per resume, and later empty batches do not bring it
              // back.
              if (beacons.size() > 0 && foundBeacons == false) {
                  hideSeeNothingView(); 
                  foundBeacons = true;
              }
          }
      });         
 }   
}
