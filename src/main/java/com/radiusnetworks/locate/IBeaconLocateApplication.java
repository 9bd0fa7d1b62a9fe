/*
 * Holds the app-wide beacon setup and decides when region monitoring runs. onCreate loads parsers
 * from the stored layouts, installs the monitor notifier, registers a preference listener and
 * publishes the instance through BeaconAppState, where activities reach it. Activities report
 * resume and pause through addActivity and removeActivity. These calls, preference changes and the
 * service connection all lead into manageMonitoring, which weighs the monitor settings against
 * whether any screen is active and then binds, starts monitoring, or stops and unbinds. Its
 * progress is kept in serviceConnected and monitoringStarted.
 */
package com.radiusnetworks.locate;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import java.util.HashSet;
import java.util.Set;

import beacon.BeaconAppState;
import beacon.LayoutStore;
import beacon.RegionNotifier;
import helper.ServiceHelper;
import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.Region;

/**
 * This class is the implementation of the android Application, this
 * is where we initialize the Beacon Manager and connect it to the Service
 */
public class IBeaconLocateApplication extends Application implements BeaconConsumer  {
    /**
     * The same application-wide instance the activities get from getInstanceForApplication.
     */
    private BeaconManager beaconManager;
    /**
     * Supplies the monitor switches, the region filter and the parser layouts.
     */
    private LayoutStore settings;
    private ServiceHelper serviceHelper;

    /**
     * Holds the screens currently resumed; an empty set means the app is in the background as far
     * as manageMonitoring is concerned. A HashSet ignores a repeated add and keeps no order.
     */
    private Set<Activity> activeActivities = new HashSet<Activity>();
    /**
     * True from onBeaconServiceConnect until manageMonitoring unbinds.
     */
    private boolean serviceConnected = false;

    /**
     * Becomes true once startMonitoringBeaconsInRegion succeeds, and is cleared on stop, on unbind
     * and when a filter key changes.
     */
    private boolean monitoringStarted = false;

    /**
     * Kept in a field so it stays reachable, because SharedPreferences holds registered listeners
     * only weakly.
     */
    SharedPreferences.OnSharedPreferenceChangeListener preferenceListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            Log.d("LocateApplication", "preference changed: "+key);
            // A changed filter starts monitoring again with the new region under the same id.
            if ("proximity_uuid".equals(key) || "major".equals(key) || "minor".equals(key)) {
                monitoringStarted = false;
            }
            // Runs for every key, so toggling the entry, exit or background switches takes effect
            // at once.
            manageMonitoring();
        }
    };

    /**
     * Reached after bind(this) in manageMonitoring; with the flag now set, the re-check can start
     * monitoring.
     */
    @Override
    public void onBeaconServiceConnect() {
        serviceConnected = true;
        Log.d("LocateApplication","service connected");
        manageMonitoring();
    }

    /**
     * Re-checks at once, so a resumed screen can bring back monitoring that the background rule
     * had stopped.
     */
    public void addActivity(Activity activity) {
    	activeActivities.add(activity);
        manageMonitoring();
    }

    /**
     * Returns null when no screen is resumed, otherwise an arbitrary member, since the set keeps
     * no order. manageMonitoring uses only the null test.
     */
    public Activity getActiveActivity() {
        Activity result = null;
        if (activeActivities.size() == 0) {
            Log.d("LocateApplication","no active activities");
        }
        else {
            Log.d("LocateApplication","active activity count: "+activeActivities.size());
            result = activeActivities.iterator().next();
        }
        return result;
    }

	/**
	 * context is the calling activity, and it starts both intents. SHOW_AS_ACTION_NEVER keeps both
	 * entries in the overflow menu, and each listener returns true to mark the click as handled.
	 */
	public void addMenuItems(Menu menu, final Context context) {
		MenuItem settingsMenu = menu.add("Settings");
		settingsMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

        settingsMenu.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                Intent intent = new Intent(context, SettingsActivity.class);
                context.startActivity(intent);

                return true;
            }
        });

		MenuItem helpMenu = menu.add("Help");
		helpMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

        helpMenu.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://docs.beacons.example/altbeacon/locate_app/help.html"));
                context.startActivity(intent);

                return true;
            }
        });
	}

	/**
	 * Monitoring is wanted if entry or exit is enabled, but not in the background unless that
	 * setting is on. When wanted and connected, it starts once; when not connected, it binds, and
	 * onBeaconServiceConnect() calls back here. When not wanted, it stops, unbinds and clears
	 * serviceConnected.
	 */
	public void manageMonitoring() {
        Log.d("LocateApplication","in manage Monitoring");
        boolean shouldMonitor = false;
        if (settings.isMonitorEntry() || settings.isMonitorExit()) {
            shouldMonitor = true;
        }
        Log.d("LocateApplication","monitor entry: "+settings.isMonitorEntry() + " monitor exit:" + settings.isMonitorExit());
        if (getActiveActivity() == null) {
            Log.d("LocateApplication","no activities are active");
            // There is no active activity (we are in the background);
            if (!settings.isMonitorBackground()) {
                Log.d("LocateApplication","and we have not set to monitor in the background.  so we will not monitor anymore");
                // we don't want to monitor anyway if the background switch is off
                shouldMonitor = false;
            }
            else {
                Log.d("LocateApplication","but we have set to monitor in the background.  so we will still monitor");
            }
        }
        if (shouldMonitor) {
            Log.d("LocateApplication","we should monitor");
            if (serviceConnected) {
                Log.i("LocateApplication", "***** Starting monitoring: "+settings.isMonitorEntry()+","+settings.isMonitorExit());
                // Guards against starting twice; a swallowed RemoteException leaves it false, so
                // the next call retries.
                if (!monitoringStarted) {
                	try {
                        // A null setting gives a null identifier, which matches any value, so a
                        // filter with only a uuid covers every major and minor under it. Major and
                        // minor are turned into strings before parsing.
                        Identifier uuid = settings.getProximityUuid() == null ? null : Identifier.parse(settings.getProximityUuid());
                        Identifier major = settings.getMajor() == null ? null : Identifier.parse("" + settings.getMajor());
                        Identifier minor = settings.getMinor() == null ? null : Identifier.parse("" + settings.getMinor());

    					// RangingActivity ranges under this same unique id.
    					beaconManager.startMonitoringBeaconsInRegion(new Region("myMonitoringUniqueId", uuid, major, minor));                	
    					monitoringStarted = true;
    				} catch (RemoteException e) {   }                	
                }
            }
            else {
                Log.d("LocateApplication","binding application to service");
            	// onBeaconServiceConnect calls back here once the service connects, and monitoring
            	// then starts.
            	beaconManager.bind(this);
            }
        }
        else {   
            Log.d("LocateApplication","we should not monitor");
        	if (serviceConnected) {
                Log.i("LocateApplication", "***** Stopping monitoring: "+settings.isMonitorEntry()+","+settings.isMonitorExit());
                if (monitoringStarted) {
                	try {
                        // The region is rebuilt from the current settings under the same unique id
                        // used at start.
                        Identifier uuid = settings.getProximityUuid() == null ? null : Identifier.parse(settings.getProximityUuid());
                        Identifier major = settings.getMajor() == null ? null : Identifier.parse("" + settings.getMajor());
                        Identifier minor = settings.getMinor() == null ? null : Identifier.parse("" + settings.getMinor());

                        beaconManager.stopMonitoringBeaconsInRegion(new Region("myMonitoringUniqueId", uuid, major, minor));                	
    					monitoringStarted = false;
    				} catch (RemoteException e) {   }                	
                }            		            	    
                if (serviceConnected) {
                	Log.d("LocateApplication","unbinding application from service");
	            	// Clearing both flags means the next time monitoring is wanted, the app binds
	            	// again and starts afresh.
	            	serviceConnected = false;
	            	monitoringStarted = false;
	            	beaconManager.unbind(this);
                }
        	}
        }
		
	}

	/**
	 * Each screen calls this from its onPause.
	 */
	public void removeActivity(Activity activity) {
    	activeActivities.remove(activity);
        // Re-evaluate monitoring after a one second delay
        Handler h = new Handler();
        Runnable r = new Runnable() {

            @Override
            public void run() {
                manageMonitoring();
            }
        };
        // The Handler is tied to the calling thread, which is the UI thread when called from
        // onPause. If another screen resumes within that second, addActivity has refilled the set
        // by the time the check runs, so monitoring is not stopped in between.
        h.postDelayed(r, 1000);
    }

    @Override
    public void onCreate() {

        super.onCreate();
        // settings must exist before anything below reads it, including manageMonitoring.
        settings = new LayoutStore(this);
        beaconManager = BeaconManager.getInstanceForApplication(this);

        // With this on, the library also compares the Bluetooth address, so two devices sending
        // the same identifiers count as different beacons.
        Beacon.setHardwareEqualityEnforced(true);

        beaconManager.setDebug(true);

        serviceHelper = new ServiceHelper(this);

        settings.setVersion("2.3");

        // Clearing first leaves only the stored layouts active.
        beaconManager.getBeaconParsers().clear();
        for (int i = 0; i < settings.getCount(); i++) {
            // Null or empty layouts are skipped, so a blank slot adds no parser.
            if (settings.getLayout(i) != null && settings.getLayout(i).length() > 0) {
            	// The stored name becomes the parser identifier that getParserIdentifier returns.
            	// IBeaconActivity chooses its Eddystone layouts by comparing that identifier with
            	// "Eddystone-UID", "Eddystone-URL" and "Eddystone-EID".
            	BeaconParser parser = new BeaconParser(settings.getName(i)).setBeaconLayout(settings.getLayout(i)); 
                beaconManager.getBeaconParsers().add(parser);
                Log.d("LocateApplication","looking for beacons matching expression: "+settings.getLayout(i));
            }
        }

        // RegionNotifier is installed only when getMonitorNotifier() is still null.
        if (beaconManager.getMonitorNotifier() == null) {
            beaconManager.setMonitorNotifier(new RegionNotifier(this));
        }

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        sp.registerOnSharedPreferenceChangeListener(preferenceListener);
        
        // No screen is active yet at this point, so manageMonitoring binds here only when
        // background monitoring is also on.
        if (this.settings.isMonitorEntry() || this.settings.isMonitorExit()) {
            manageMonitoring();
        }
        // Activities read this field to call addActivity, removeActivity and addMenuItems.
        BeaconAppState.getInstance().locateApplication = this;
    }

}
