/*
 * Checks, under Robolectric, how the app starts and monitors: parsers built from stored formats,
 * the settings switches driving region monitoring, background entry and exit reports, and
 * navigation from the main screen. Beacons and the passing of time come from the Radio test
 * helper. Results are read back from shadows of dialogs, notifications, started activities and the
 * Bluetooth adapter.
 */
package com.radiusnetworks.locate;

import static org.altbeacon.beacon.BeaconParserTest.ADDRESS;
import static org.altbeacon.beacon.BeaconParserTest.IBEACON;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.preference.EditTextPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;

import org.altbeacon.beacon.BeaconManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import beacon.LayoutStore;
import beacon.RegionNotifier;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    /**
     * Robolectric creates the application and runs its onCreate before each test, so each test
     * starts from the default setup.
     */
    private final IBeaconLocateApplication app = (IBeaconLocateApplication) RuntimeEnvironment.getApplication();

    @Test
    public void startBuildsAParserPerStoredFormatAndInstallsRegionNotifier() {
        BeaconManager manager = BeaconManager.getInstanceForApplication(app);
        // Six parsers, one per default format, because nothing is stored yet.
        assertEquals(6, manager.getBeaconParsers().size());
        assertTrue(manager.getMonitorNotifier() instanceof RegionNotifier);

        LayoutStore store = new LayoutStore(app);
        // Writing index 0 sets the stored flag, so only this one format counts from now on: the
        // count becomes 1 and the six defaults are hidden.
        store.setName(0, "Mine");
        store.setLayout(0, IBEACON);
        // Runs the application's start again so that it rebuilds the parsers from the store.
        app.onCreate();
        assertEquals(1, manager.getBeaconParsers().size());
        // The parser built from index 0 must report the stored name, shown by parsing an iBeacon
        // frame with it.
        assertEquals("Mine", manager.getBeaconParsers().get(0)
                .fromScanData(Radio.frame(IBEACON, Radio.NO_DATA, Radio.UUID, "1", "2"), -60, ADDRESS).getParserIdentifier());
    }

    @Test
    public void monitoringSettingsStartAndStopMonitoringTheFilterRegion() {
        // setup takes the activity to resumed, so its fragment is attached and the screen is
        // registered with the application.
        Activity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
        ((EditTextPreference) fragment.findPreference("major")).setText("7");
        ((SwitchPreference) fragment.findPreference("monitor_entry")).setChecked(true);
        Radio.idle(100);
        ((EditTextPreference) fragment.findPreference("major")).setText("8");

        // Major was changed to 8 while monitoring was on, so a beacon built with "7" must raise no
        // dialog and one built with "8" must: the monitored region follows the latest filter.
        Radio.hear(ADDRESS, -60, Radio.altBeacon("7"));
        Radio.cycle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        Radio.hear(ADDRESS, -60, Radio.altBeacon("8"));
        Radio.cycle();
        assertEquals("Beacons detected", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

        ((SwitchPreference) fragment.findPreference("monitor_entry")).setChecked(false);
        // With the only switch turned off, no LE scan callback may remain.
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
    }

    @Test
    public void entryAndExitInTheBackgroundNotifyAndLaunchRanging() {
        // commit writes synchronously, so all four flags are in place before time advances.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("monitor_background", true)
                .putBoolean("launch_activity", true).putBoolean("monitor_exit", true).putBoolean("monitor_entry", true).commit();
        Radio.idle(100);
        Radio.hear(ADDRESS, -60, Radio.altBeacon("1"));
        Radio.cycle();

        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // With no screen in the foreground, entry must be reported as one notification and, with
        // launch_activity on, by starting RangingActivity with an "entered" extra.
        assertEquals(1, shadowOf(notifications).size());
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(RangingActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("matching the region filter", started.getStringExtra("entered"));

        // After 11000 with no beacon heard, the exit must be reported the same way, now with an
        // "exited" extra.
        Radio.idle(11000);
        started = shadowOf(app).getNextStartedActivity();
        assertEquals("matching the region filter", started.getStringExtra("exited"));
        // Opening RangingActivity with that intent must show the exit dialog.
        Robolectric.buildActivity(RangingActivity.class, started).setup();
        assertEquals("Beacons no longer detected", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    @Test
    public void mainScreenButtonsAndSettingsItemOpenTheirScreens() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // buttons and screens are parallel: the button at index i must open the screen at index i.
        int[] buttons = {R.id.rangingButton, R.id.transmitButton, R.id.surveyButton};
        Class<?>[] screens = {RangingActivity.class, TransmitterActivity.class, RssiSurveyActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            main.findViewById(buttons[i]).performClick();
            assertEquals(screens[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }

        // The first menu item the application adds must open SettingsActivity.
        RoboMenu menu = new RoboMenu(main);
        main.onCreateOptionsMenu(menu);
        ((RoboMenuItem) menu.getItem(0)).click();
        assertEquals(SettingsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
