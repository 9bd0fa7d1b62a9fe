/*
 * Checks the transmitter screen against the shadow LE advertiser. switchOn fills the id and power
 * fields and flips the switch; the test then reads the last advertised data or the dialog that
 * rejected the input. The advertiser lives in a static field of TransmitterActivity, so a new
 * activity instance sees a running transmitter, and setup clears it before each test.
 */
package com.radiusnetworks.locate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.AdvertiseData;
import android.content.pm.PackageManager;
import android.os.ParcelUuid;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.altbeacon.beacon.BeaconTransmitter;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import beacon.AnalyticsRequest;

@RunWith(RobolectricTestRunner.class)
public class TransmitterTest {
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    private TransmitterActivity activity;

    @Before
    public void bluetoothOnWithLeAdvertising() {
        // Clearing the static first keeps a transmitter started by an earlier test from appearing
        // as already running.
        ReflectionHelpers.setStaticField(TransmitterActivity.class, "advertiser", null);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setIsMultipleAdvertisementSupported(true);
    }

    private void switchOn(String id1, String id2, String id3, String power) {
        // The activity is built once and reused, so repeated calls in one test edit and toggle the
        // same screen.
        if (activity == null) {
            activity = Robolectric.buildActivity(TransmitterActivity.class).setup().get();
        }
        ((EditText) activity.findViewById(R.id.uuidEditText)).setText(id1);
        ((EditText) activity.findViewById(R.id.majorEditText)).setText(id2);
        ((EditText) activity.findViewById(R.id.minorEditText)).setText(id3);
        ((EditText) activity.findViewById(R.id.powerEditText)).setText(power);
        activity.findViewById(R.id.enableSwitch).performClick();
        // The 200 ms of looper time runs whatever the click posted before the test inspects the
        // result.
        Radio.idle(200);
    }

    private AdvertiseData advertised() {
        return shadowOf(adapter.getBluetoothLeAdvertiser()).getLastAdvertisingData();
    }

    private boolean switchChecked() {
        return ((Switch) activity.findViewById(R.id.enableSwitch)).isChecked();
    }

    @Test
    public void transmitsAltBeaconAndEddystoneUrl() {
        switchOn(Radio.UUID, "1", "2", "-59");
        byte[] altBeacon = Radio.altBeacon("1");
        // Radio.altBeacon starts with length, type 0xff and the two manufacturer code bytes;
        // skipping those four leaves what the advertiser stores under key 0x118.
        assertArrayEquals(java.util.Arrays.copyOfRange(altBeacon, 4, altBeacon.length),
                advertised().getManufacturerSpecificData().get(0x118));
        assertTrue(switchChecked());
        // A second activity must come up with the switch on and the static advertiser still
        // started.
        activity = Robolectric.buildActivity(TransmitterActivity.class).setup().get();
        Radio.idle(100);
        assertTrue(switchChecked());
        assertTrue(((BeaconTransmitter) ReflectionHelpers.getStaticField(TransmitterActivity.class, "advertiser")).isStarted());

        Spinner formats = (Spinner) activity.findViewById(R.id.beaconFormatSpinner);
        formats.setSelection(3);
        Radio.idle(100);
        assertEquals("Eddystone-URL", formats.getSelectedItem());
        // Changing the format to Eddystone-URL at spinner position 3 turns the switch off.
        assertFalse(switchChecked());
        switchOn("https://example.com/", "", "", "-59");
        // Frame type 0x10, then power byte -18 (which is -59 plus the layout's 41 correction),
        // then the compressed URL, keyed by the 16-bit feaa UUID in the Bluetooth base UUID.
        assertArrayEquals(new byte[] {0x10, -18, 3, 'e', 'x', 'a', 'm', 'p', 'l', 'e', 0},
                advertised().getServiceData().get(ParcelUuid.fromString("0000feaa-0000-1000-8000-00805f9b34fb")));
    }

    @Test
    public void badIdentifierAndPowerEachShowTheirDialogAndLeaveTheSwitchOff() {
        switchOn("not-an-id", "1", "2", "-59");
        assertEquals("Invalid Id1", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertFalse(switchChecked());

        // Power 1 is refused with its own title, and an empty field yields the Must be a number
        // message instead.
        switchOn(Radio.UUID, "1", "2", "1");
        assertEquals("Invalid power", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertFalse(switchChecked());

        switchOn(Radio.UUID, "1", "2", "");
        assertEquals("Must be a number.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertFalse(switchChecked());
    }

    @Test
    public void withoutBluetoothLeTheSwitchIsDisabled() {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        activity = Robolectric.buildActivity(TransmitterActivity.class).setup().get();
        assertEquals("Bluetooth LE not supported by this device",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertFalse(activity.findViewById(R.id.enableSwitch).isEnabled());
    }

    @Test
    public void analyticsRequestGetsItsUrl() throws Exception {
        BlockingQueue<String> requests = new ArrayBlockingQueue<String>(1);
        // Port 0 takes a free port; the handler records method and path, replies 204 with no body,
        // and closes the exchange.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI());
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        server.start();
        try {
            new AnalyticsRequest(RuntimeEnvironment.getApplication(),
                    "http://127.0.0.1:" + server.getAddress().getPort() + "/transmitter-analytics?result=pass").send();
            // poll waits up to ten seconds, so the check holds whether send delivers the request
            // before or after it returns.
            assertEquals("GET /transmitter-analytics?result=pass", requests.poll(10, TimeUnit.SECONDS));
        } finally {
            server.stop(0);
        }
    }
}
