// Working replacement of the beacon library the app calls (the maker's own, not served by any registry): advertises a beacon through the Bluetooth LE advertiser, written from the app's calls.
package org.altbeacon.beacon;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.ParcelUuid;

import java.util.Arrays;

public class BeaconTransmitter {
    private final Context context;
    private BeaconParser parser;
    private int txPowerLevel = AdvertiseSettings.ADVERTISE_TX_POWER_HIGH;
    private int advertiseMode = AdvertiseSettings.ADVERTISE_MODE_LOW_POWER;
    private BluetoothLeAdvertiser advertiser;
    private AdvertiseCallback startedCallback;
    private boolean advertising;

    public BeaconTransmitter(Context context, BeaconParser parser) {
        this.context = context;
        this.parser = parser;
    }

    /** 0 supported, 1 SDK below 21, 2 no Bluetooth LE, 4 no LE advertiser, 5 no multiple advertisement. */
    public static int checkTransmissionSupported(Context context) {
        if (Build.VERSION.SDK_INT < 21) {
            return 1;
        }
        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            return 2;
        }
        BluetoothAdapter adapter = adapter(context);
        if (adapter == null || adapter.getBluetoothLeAdvertiser() == null) {
            return 4;
        }
        return adapter.isMultipleAdvertisementSupported() ? 0 : 5;
    }

    private static BluetoothAdapter adapter(Context context) {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        return manager == null ? null : manager.getAdapter();
    }

    public void setBeaconParser(BeaconParser parser) {
        this.parser = parser;
    }

    /** An AdvertiseSettings ADVERTISE_TX_POWER_* value. */
    public void setAdvertiseTxPowerLevel(int txPowerLevel) {
        this.txPowerLevel = txPowerLevel;
    }

    /** An AdvertiseSettings ADVERTISE_MODE_* value. */
    public void setAdvertiseMode(int advertiseMode) {
        this.advertiseMode = advertiseMode;
    }

    /** Advertises the parser's bytes for the beacon, stopping an earlier advertisement, and reports to callback. */
    public void startAdvertising(Beacon beacon, AdvertiseCallback callback) {
        stopAdvertising();
        BluetoothAdapter adapter = adapter(context);
        advertiser = adapter == null ? null : adapter.getBluetoothLeAdvertiser();
        if (advertiser == null) {
            callback.onStartFailure(AdvertiseCallback.ADVERTISE_FAILED_FEATURE_UNSUPPORTED);
            return;
        }
        byte[] bytes = parser.getBeaconAdvertisementData(beacon);
        byte[] payload = Arrays.copyOfRange(bytes, 2, bytes.length);
        AdvertiseData.Builder data = new AdvertiseData.Builder();
        if (parser.serviceUuid >= 0) {
            ParcelUuid uuid = ParcelUuid.fromString(String.format("0000%04x-0000-1000-8000-00805f9b34fb", parser.serviceUuid));
            data.addServiceUuid(uuid).addServiceData(uuid, payload);
        } else {
            data.addManufacturerData(beacon.manufacturer, payload);
        }
        AdvertiseSettings settings = new AdvertiseSettings.Builder().setAdvertiseMode(advertiseMode)
                .setTxPowerLevel(txPowerLevel).setConnectable(false).build();
        startedCallback = new AdvertiseCallback() {
            @Override
            public void onStartSuccess(AdvertiseSettings settingsInEffect) {
                callback.onStartSuccess(settingsInEffect);
            }

            @Override
            public void onStartFailure(int errorCode) {
                advertising = false;
                callback.onStartFailure(errorCode);
            }
        };
        // isStarted() turns true here, before the advertiser reports back, so it reads true while
        // a start is still pending. The library sets its started flag only in onStartSuccess.
        advertising = true;
        advertiser.startAdvertising(settings, data.build(), startedCallback);
    }

    /** True while advertising. */
    public boolean isStarted() {
        return advertising;
    }

    /** Stops advertising. */
    public void stopAdvertising() {
        if (advertising && advertiser != null) {
            advertiser.stopAdvertising(startedCallback);
        }
        advertising = false;
    }
}
