/*
 * Configures and runs a Bluetooth LE beacon transmission through the AltBeacon library's
 * BeaconTransmitter. onCreate wires the views and listeners and checks whether the device can
 * transmit, and onResume rebuilds the format list from a LayoutStore and restores the identifiers
 * saved for the selected format. Turning the switch on posts startAdvertising 100 ms later. It
 * validates the three identifier fields and the power field, saves the identifiers back to the
 * LayoutStore, builds a Beacon and starts the static advertiser with the chosen power level and
 * frequency. While the switch is on, edits and spinner changes enable the apply button, whose
 * handler restarts the transmission. Because the advertiser is static it outlives one activity
 * instance, so onCreate syncs the switch to its state.
 */
package com.radiusnetworks.locate;

import org.altbeacon.beacon.UrlCompressor;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseSettings;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import beacon.AnalyticsRequest;
import beacon.LayoutStore;
import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.BeaconTransmitter;
import org.altbeacon.beacon.Identifier;

public class TransmitterActivity extends Activity {
    private BluetoothAdapter bluetoothAdapter;
    private BluetoothManager bluetoothManager;
    /**
     * Set to true by the watchers and spinner listeners only while the switch is checked, and
     * reset to false by applyTapped.
     */
    private boolean dirty = false;
    /**
     * Created with no looper argument, so it is bound to the thread that constructs the activity.
     * The delayed start, stop and restart runnables run on that thread.
     */
    private Handler handler = new Handler();
    /**
     * Shared by every instance of this activity. It stays null until the first startAdvertising
     * that gets past validation, and stopAdvertising does nothing while it is null.
     */
    private static BeaconTransmitter advertiser;
    private Spinner formatSpinner;
    private EditText uuidEditText;
    private EditText majorEditText;
    private EditText minorEditText;
    private EditText powerEditText;
    private Switch enableSwitch;
    private Spinner frequencySpinner;
    private Spinner powerSpinner;
    private Button applyButton;

    /**
     * Only afterTextChanged acts. Edits made while the switch is off change nothing, because
     * startAdvertising reads every field afresh when the switch is next turned on.
     */
    private TextWatcher uuidWatcher = new TextWatcher() {
        public void afterTextChanged(Editable s) {
            Log.d("TransmitterActivity", "some text changed");
            if (enableSwitch.isChecked()) {
                dirty = true;
                applyButton.setEnabled(true);
            }
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
    };
    /**
     * One instance is registered on both the major and the minor field, so edits to either take
     * the same path.
     */
    private TextWatcher identifierWatcher = new TextWatcher() {
        public void afterTextChanged(Editable s) {
            Log.d("TransmitterActivity", "major or minor text changed");
            if (enableSwitch.isChecked()) {
                dirty = true;
                applyButton.setEnabled(true);
            }
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
    };
    /**
     * Same rule as the identifier watchers: the power text only marks a change while the switch is
     * checked.
     */
    private TextWatcher powerWatcher = new TextWatcher() {
        public void afterTextChanged(Editable s) {
            Log.d("TransmitterActivity", "power text changed");
            if (enableSwitch.isChecked()) {
                dirty = true;
                applyButton.setEnabled(true);
            }
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

    };
    /**
     * Created in onCreate. Here it supplies an indexed list of format names and layout strings,
     * the selected format name, and the ID1 to ID3 text saved under each format name.
     */
    private LayoutStore layoutStore;
    /**
     * Opens a fixed web page through an ACTION_VIEW intent, which the system hands to whatever app
     * handles that link.
     */
    private View.OnClickListener buyClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent viewIntent =
                    new Intent(Intent.ACTION_VIEW,
                            Uri.parse("http://developer.vendor.example/locate_app/buy.html"));
            startActivity(viewIntent);
        }
    };
    /**
     * Shared by the frequency and power spinners. A selection made while the switch is off changes
     * nothing, and that includes the initial selection a spinner reports after its adapter is set.
     */
    private AdapterView.OnItemSelectedListener spinnerListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
            Log.d("TransmitterActivity", "item selected changed");
            if (enableSwitch.isChecked()) {
                dirty = true;
                applyButton.setEnabled(true);
            }

        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {
        }
    };

    /**
     * Keeps the LayoutStore's selected format and the three ID fields in step with the format
     * spinner.
     */
    private AdapterView.OnItemSelectedListener formatListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

            // The last entry that getFormatNames appends is a command, not a format. Picking it
            // opens FormatsActivity, and onResume rebuilds the list when the user returns.
            if (formatSpinner.getSelectedItem().toString().equals("add new format")) {
                Intent intent = new Intent(TransmitterActivity.this, FormatsActivity.class);
                startActivity(intent);
            }
            else {
                Log.d("TransmitterActivity", "format changed");
                String layout = formatSpinner.getSelectedItem().toString();
                // Computed before setSelectedFormat stores the new name. If it were compared after
                // storing, the result would always be false.
                boolean formatChanged = !layout.equals(layoutStore.getSelectedFormat());
                layoutStore.setSelectedFormat(layout);
                Log.d("TransmitterActivity", "Saved format as " + layout);

                // getSelectedFormat reads the spinner, which already holds the new item, so these
                // fields load the IDs saved under the newly chosen format.
                uuidEditText.setText(layoutStore.getId1(getSelectedFormat()));
                majorEditText.setText(layoutStore.getId2(getSelectedFormat()));
                minorEditText.setText(layoutStore.getId3(getSelectedFormat()));

                if (enableSwitch.isChecked()) {
                    dirty = true;
                    // Changing the format while transmitting unchecks the switch and stops the
                    // advertiser, because the running beacon was built from the previous format's
                    // layout and identifiers. The setText calls above fire the watchers, which
                    // enable the apply button while the switch is still checked. This block must
                    // run after them so the button ends up disabled.
                    // onResume selecting the same format again keeps the advertiser running.
                    if (formatChanged) {
                        enableSwitch.setChecked(false);
                        stopAdvertising();
                    }
                    applyButton.setEnabled(false);
                }
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {
        }
    };

    /**
     * id is the zero-based slot, with 0 for ID1. Returns true when the text fits the layout.
     * Otherwise it unchecks the switch, shows a dialog titled with the one-based slot number, and
     * returns false. Any exception thrown while parsing or compressing lands in the same catch, so
     * its message becomes the dialog text.
     */
    private boolean validateIdentifier(int id, BeaconParser layout, String identifierString) {
        boolean result = true;
        try {
            // When the layout has no more than id identifiers, this slot is unused. It passes only if
            // the text is null or empty.
            if (layout.getIdentifierCount() < id+1) {
                // Example: a layout with two identifiers checked at id 2 gives 2 < 3, so the minor
                // field must be empty here or validation fails with the count message.
                if (identifierString != null && identifierString.length() != 0) {
                    throw new RuntimeException("Too many identifiers specified.  This beacon format only uses "+layout.getIdentifierCount()+" identifiers.");
                }
            }
            else if (getSelectedFormat().equals("Eddystone-URL") || getSelectedFormat().equals("Eddystone Url")) {
                byte[] bytes = UrlCompressor.compress(identifierString);
                // A null result from UrlCompressor.compress is treated the same as a parse exception.
                if (bytes == null) {
                    throw new RuntimeException("The URL specified in ID1 cannot be parsed  Please verify it is a well-formed URL for use with the Eddystone-URL format.");
                }
                // The final false keeps the bytes in the order the compressor produced them,
                // rather than reading them as little-endian.
                Identifier identifier = Identifier.fromBytes(bytes, 0, bytes.length, false);

                Log.d("TransmitterActivity", "identifier "+id+" has "+identifier.getByteCount()+" bytes, and must have less than "+layout.getIdentifierByteCount(id));
                // Equal lengths pass. For example, 12 compressed bytes against a 17-byte slot
                // gives 12 > 17, which is false, so the identifier is accepted.
                if (identifier.getByteCount() > layout.getIdentifierByteCount(id)) {
                    throw new RuntimeException("The URL specified in ID1 is too long.  Once compressed, it is "+identifier.getByteCount()+" bytes, and may not be over "+layout.getIdentifierByteCount(id));
                }
            }
            else {
                // Parsed without a target length, so the identifier keeps its natural byte count
                // for the comparison below. Text that cannot be parsed throws into the catch
                // below.
                Identifier identifier = Identifier.parse(identifierString);


                Log.d("TransmitterActivity", "identifier "+id+" has "+identifier.getByteCount()+" bytes, and must have less than "+layout.getIdentifierByteCount(id));
                // Example: text that parses to 6 bytes in a 4-byte slot gives 6 > 4, so it fails
                // with the message "Must be 4 bytes".
                if (identifier.getByteCount() > layout.getIdentifierByteCount(id)) {
                    throw new RuntimeException("Must be "+layout.getIdentifierByteCount(id)+" bytes");
                }

            }
        }
        catch (Exception e) {
            // setChecked does not fire the switch's click listener. This call only changes how the
            // switch looks, and no stop runnable is posted.
            enableSwitch.setChecked(false);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Invalid Id"+(id+1));
            String message = e.getMessage();
            // Each known format is matched by two spellings of its name. Any other name gets a
            // generic hint that names the format.
            if (getSelectedFormat().equals("Eddystone-UID") || getSelectedFormat().equals("Eddystone")) {
                message = message+" (Eddystone-UID must have a 10-byte namespace identifier as ID1, a 6 byte instance identifier as ID2.  ID3 is unused and may be left blank.)";
            }
            else if (getSelectedFormat().equals("Eddystone-URL") || getSelectedFormat().equals("Eddystone Url")) {
                message = message+" (Eddystone-URL must have a valid short URL as ID1.  ID2 and ID3 are unused and may be left blank.)";
            }
            else if (getSelectedFormat().equals("iBeacon") || getSelectedFormat().equals("AltBeacon")) {
                message = message+" (AltBeacon and iBeacon must have a 16-byte ProximityUUID as ID1, a 4 byte major as ID2 and a 4 byte minor as ID3.)";
            }
            else {
                message = message+" (This is required by the layout of the "+getSelectedFormat()+" beacon format.)";
            }
            builder.setMessage(message);
            builder.setPositiveButton(android.R.string.ok, null);
            builder.setOnDismissListener(new DialogInterface.OnDismissListener() {

                @Override
                public void onDismiss(DialogInterface dialog) {
                }

            });
            builder.show();
            result = false;

        }
        return result;
    }

    /**
     * Stays null until createAdvertiseCallback runs, which replaces it with a new instance just
     * before each start.
     */
    private AdvertiseCallback advertiseCallback = null;


    /**
     * Every step of the setup runs inside one try. An exception is logged and not rethrown, so the
     * fields assigned after the failing step stay unset.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d("TransmitterActivity", "onCreate()");
        super.onCreate(savedInstanceState);

        // Created before any listener is attached, because the format listener reads and writes it
        // as soon as a selection is reported.
        layoutStore = new LayoutStore(this);

        try {
            setContentView(R.layout.activity_transmitter);

            powerEditText = (EditText) findViewById(R.id.powerEditText);
            enableSwitch = (Switch) findViewById(R.id.enableSwitch);
            applyButton = (Button) findViewById(R.id.applyButton);
            // The apply button starts disabled. Only a change made while the switch is checked
            // enables it.
            applyButton.setEnabled(false);

            frequencySpinner = (Spinner) findViewById(R.id.frequencySpinner);
            powerSpinner = (Spinner) findViewById(R.id.transmitterPowerSpinner);

            formatSpinner = (Spinner) findViewById(R.id.beaconFormatSpinner);
            // This listener is attached here, but its spinner gets its adapter and selection in
            // onResume, so the first format callback follows onResume.
            formatSpinner.setOnItemSelectedListener(formatListener);

            uuidEditText = (EditText) findViewById(R.id.uuidEditText);
            majorEditText = (EditText) findViewById(R.id.majorEditText);
            minorEditText = (EditText) findViewById(R.id.minorEditText);


            // The watchers are added before onResume calls setText, so those calls fire them too.
            // With the switch already checked, they enable apply until the format listener
            // disables it again.
            uuidEditText.addTextChangedListener(uuidWatcher);
            majorEditText.addTextChangedListener(identifierWatcher);
            minorEditText.addTextChangedListener(identifierWatcher);
            powerEditText.addTextChangedListener(powerWatcher);

            ArrayAdapter<CharSequence> frequencyAdapter = ArrayAdapter.createFromResource(this,
                    R.array.frequency_array, android.R.layout.simple_spinner_item);
            frequencyAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            frequencySpinner.setAdapter(frequencyAdapter);
            frequencySpinner.setOnItemSelectedListener(spinnerListener);
            ArrayAdapter<CharSequence> powerAdapter = ArrayAdapter.createFromResource(this,
                    R.array.power_array, android.R.layout.simple_spinner_item);
            powerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            powerSpinner.setAdapter(powerAdapter);
            powerSpinner.setOnItemSelectedListener(spinnerListener);


            // Keeps the soft keyboard hidden when the screen opens, even though the screen has
            // text fields.
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

            // checkBluetoothSupport shows its own dialog on failure. Disabling the switch here
            // means no start can be requested on such a device.
            if (!checkBluetoothSupport()) {
                Log.d("TransmitterActivity", "Transmitter is not supported.  setting switch to disabled.");
                enableSwitch.setFocusable(false);
                enableSwitch.setEnabled(false);
            }
            else {
                bluetoothManager = (BluetoothManager) getApplicationContext().getSystemService(Context.BLUETOOTH_SERVICE);
                bluetoothAdapter = bluetoothManager.getAdapter();
                enableSwitch.setFocusable(true);
                enableSwitch.setEnabled(true);
                // Sync the switch with a transmitter left over from an earlier instance. Without
                // this, the switch would show off while the static advertiser is still started.
                if (advertiser != null && advertiser.isStarted()) {
                    enableSwitch.setChecked(true);
                    Log.d("TransmitterActivity", "Transmitter is already enabled.  setting switch to match.");
                }
                else {
                    enableSwitch.setChecked(false);
                    Log.d("TransmitterActivity", "Transmitter is not already enabled.  setting switch to match.");
                }
            }


            // A click listener reads the switch state after the toggle, so checked means the user
            // just turned it on. Start and stop run 100 ms later on the handler, not inside the
            // click.
            enableSwitch.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    boolean checked = ((Switch) view).isChecked();
                    Log.d("TransmitterActivity", "onClick of switch with checked value of "+checked);
                    if (checked) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                startAdvertising();
                            }
                        }, 100);
                    }
                    else {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                stopAdvertising();
                            }
                        }, 100);
                    }
                }
            });

        } catch (Exception e) {
            Log.e("TransmitterActivity", "Error starting up",e);
        }
    }

    /**
     * Formats each byte as two lowercase hex digits separated by single spaces. Negative bytes
     * print unsigned, so {0x0a, -1} gives "0a ff". trim drops the trailing space, and an empty
     * array gives an empty string.
     */
    private String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (int i=0;i<bytes.length;i++) {
            sb.append(String.format("%02x", bytes[i]));
            sb.append(" ");
        }
        return sb.toString().trim();
    }

    /**
     * Returns false, with a dialog, for result codes 1, 2, 4 and 5 of checkTransmissionSupported
     * and for a disabled adapter. Every other case returns true. Each failure except the disabled
     * adapter also sends an analytics request naming the reason.
     */
    private boolean checkBluetoothSupport() {
        int code = BeaconTransmitter.checkTransmissionSupported(this);
        if (code == 1) { // operating system too old
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            new AnalyticsRequest(this, "https://data.vendor.example/transmitter-analytics?result=fail&reason=SDK_INT_LT_21").send();
            builder.setTitle("Bluetooth LE transmitting not supported by this device's operating system");
            builder.setMessage("You will not be able to transmit as a beacon");
            builder.setPositiveButton(android.R.string.ok, null);
            builder.setOnDismissListener(new DialogInterface.OnDismissListener() {

                @Override
                public void onDismiss(DialogInterface dialog) {
                }

            });
            builder.show();
            return false;
        } else if (code == 2) { // no Bluetooth LE feature
            new AnalyticsRequest(this, "https://data.vendor.example/transmitter-analytics?result=fail&reason=FEATURE_BLUETOOTH_LE").send();
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Bluetooth LE not supported by this device");
            builder.setMessage("You will not be able to transmit as a beacon");
            builder.setPositiveButton(android.R.string.ok, null);
            builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                }

            });
            builder.show();
            return false;
        } else {
            BluetoothManager btManager = (BluetoothManager) getApplicationContext().getSystemService(Context.BLUETOOTH_SERVICE);
            BluetoothAdapter btAdapter = btManager.getAdapter();
            // This check runs for every code other than 1 and 2, before codes 4 and 5 are tested.
            // A device with Bluetooth switched off gets the enable prompt instead of those
            // dialogs.
            if (!btAdapter.isEnabled()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("Bluetooth not enabled");
                builder.setMessage("Please enable Bluetooth and restart this app.");
                builder.setPositiveButton(android.R.string.ok, null);
                builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                    }

                });
                builder.show();
                return false;
            }

            if (code == 4) { // no LE advertiser available
                new AnalyticsRequest(this, "https://data.vendor.example/transmitter-analytics?result=fail&reason=getBluetoothLeAdvertiser").send();
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("Bluetooth LE advertising unavailable");
                builder.setMessage("Sorry, the this device model does not support Bluetooth LE advertising.  Only select Android 5+ devices including the Nexus 6 and Nexus 9 support this capability.  Google has not enabled this capability on Nexus 5 and Nexus 7 devices.");
                builder.setPositiveButton(android.R.string.ok, null);
                builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                    }

                });
                builder.show();
                return false;
            }
            else if (code == 5) { // multiple advertisement not supported
                new AnalyticsRequest(this, "https://data.vendor.example/transmitter-analytics?result=fail&reason=isMultipleAdvertisementSupported").send();
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("Bluetooth LE advertising unavailable");
                builder.setMessage("Sorry, the operating system on this device does not support Bluetooth LE advertising.  Only select Android 5+ devices including the Nexus 6 and Nexus 9 support this capability.  Google has not enabled this capability on Nexus 5 and Nexus 7 devices.");
                builder.setPositiveButton(android.R.string.ok, null);
                builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                    }

                });
                builder.show();
                return false;
            }

        }
        // Reached only when no branch above returned false, including code 0 and any unlisted code
        // with the adapter enabled.
        new AnalyticsRequest(this, "https://data.vendor.example/transmitter-analytics?result=pass").send();
        return true;
    }



    /**
     * The spinner adapter is rebuilt on every resume, so formats added or removed in
     * FormatsActivity show up when the user comes back.
     */
    @Override
    public void onResume() {
        Log.d("TransmitterActivity", "onResume()");
        super.onResume();

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, getFormatNames());
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        formatSpinner.setAdapter(adapter);

        int position = adapter.getPosition(layoutStore.getSelectedFormat());
        Log.d("TransmitterActivity", "setting up selection for "+layoutStore.getSelectedFormat()+" with position "+position);
        // getPosition gives -1 when the saved name is not in the list, such as a skipped name, and
        // the first entry is used instead. If the store has no names to show, entry 0 is the add
        // entry, and the format listener then opens FormatsActivity.
        if (position < 0) {
            position = 0;
        }
        formatSpinner.setSelection(position);

        // These set the fields from the selected format straight away. The format listener sets
        // them again when it reports the selection.
        uuidEditText.setText(layoutStore.getId1(getSelectedFormat()));
        majorEditText.setText(layoutStore.getId2(getSelectedFormat()));
        minorEditText.setText(layoutStore.getId3(getSelectedFormat()));

    }

    /**
     * The match ignores case and the first matching index wins. It returns null when no stored
     * name matches, including the add entry unless a stored format has that name.
     */
    private String findLayoutByName(String name) {
        for (int i = 0; i < layoutStore.getCount(); i++) {
            if (name.equalsIgnoreCase(layoutStore.getName(i))) {
                return layoutStore.getLayout(i);
            }
        }
        return null;
    }

    /**
     * Keeps the store's order, drops null or empty names and names starting with either telemetry
     * prefix, and keeps duplicates. It always appends the add entry last, so the result is never
     * empty.
     */
    private String[] getFormatNames() {
        ArrayList<String> names = new ArrayList<String>();
        for (int i = 0; i < layoutStore.getCount(); i++) {
            if (layoutStore.getName(i) == null || layoutStore.getName(i).length() == 0) {
                    // skip
            }
            else if (layoutStore.getName(i).startsWith("Eddystone Telemetry")) {
                // skip
            }
            else if (layoutStore.getName(i).startsWith("Eddystone-TLM")) {
                // skip
            }
            else {
                names.add(layoutStore.getName(i));
            }
        }

        names.add("add new format");
        String[] namesArray = names.toArray(new String[0]);

        return namesArray;
    }

    /**
     * This text is the key for the IDs saved in the LayoutStore and decides the format-specific
     * branches. It needs a spinner adapter with a selected item.
     */
    private String getSelectedFormat() {
        return formatSpinner.getSelectedItem().toString();
    }

    /**
     * Goes from the spinner's display name back to the stored layout string, which is null when no
     * name matches.
     */
    private String getSelectedLayout() {
        return findLayoutByName(formatSpinner.getSelectedItem().toString());
    }
    /**
     * Each early return leaves the switch unchecked, either directly or through validateIdentifier
     * or showErrorDialog. The throws for an unknown power or frequency label do not.
     */
    public void startAdvertising() {
        Log.d("TransmitterActivity","startAdvertising");

        BeaconParser parser = null;
        String selectedLayout = getSelectedLayout();
        if (selectedLayout == null) {
            Log.d("TransmitterActivity", "Selected layout string is null");
            enableSwitch.setChecked(false);
            return;
        }
        Log.d("TransmitterActivity", "validating...");
        parser = new BeaconParser().setBeaconLayout(selectedLayout);

        // Checked in order from ID1 to ID3 and stopping at the first failure, so only one dialog
        // appears at a time.
        if (!validateIdentifier(0, parser, uuidEditText.getText().toString()))
            return;
        if (!validateIdentifier(1, parser, majorEditText.getText().toString()))
            return;
        if (!validateIdentifier(2, parser, minorEditText.getText().toString()))
            return;

        // The accepted power range is -128 to 0 inclusive. For example, -59 passes, while 1,
        // -129, an empty field and any other non-number are rejected.
        try {
            Integer.parseInt(powerEditText.getText().toString());
        }
        catch (NumberFormatException e) {
            showErrorDialog("Invalid power", "Must be a number.");
            return;
        }
        // Both bounds are checked only after the parse above has shown that the text is a number.
        if (Integer.parseInt(powerEditText.getText().toString()) > 0) {
            showErrorDialog("Invalid power", "Must be less than zero.");
            return;
        }
        if (Integer.parseInt(powerEditText.getText().toString()) < -128) {
            showErrorDialog("Invalid power", "Cannot be less than -128");
            return;
        }

        Log.d("TransmitterActivity", "done validating");

        // The lowercased IDs are saved under the format name only after every check has passed.
        // They are saved before the beacon is built, so a later return, such as the URL
        // compression failure, keeps them.
        layoutStore.setId1(getSelectedFormat(), uuidEditText.getText().toString().toLowerCase());
        layoutStore.setId2(getSelectedFormat(), majorEditText.getText().toString().toLowerCase());
        layoutStore.setId3(getSelectedFormat(), minorEditText.getText().toString().toLowerCase());

        int manufacturer;
        // Only a beacon type code of 0x215 selects 0x4c; every other value gets 0x118.
        if (parser.getMatchingBeaconTypeCode() == 0x215) {
            manufacturer = 0x4c;
        }
        else {
            manufacturer = 0x118;
        }

        // The transmit power is the field value plus the layout's power correction. For example,
        // -59 with a correction of 0 gives -59. A single data field of 0 is attached.
        Beacon.Builder builder = new Beacon.Builder().setManufacturer(manufacturer).
                setTxPower(Integer.parseInt(powerEditText.getText().toString())+parser.getPowerCorrection()).
                setDataFields(Arrays.asList(new Long[]{0l}));

        List<Identifier> identifierList = new ArrayList<Identifier>();
        // For the URL formats, ID1 is the compressed form of the text as typed, without the
        // lowercasing used for the saved copy.
        if (getSelectedFormat().equals("Eddystone-URL") || getSelectedFormat().equals("Eddystone Url")) {
            byte[] bytes = null;
            try {
                bytes = UrlCompressor.compress(uuidEditText.getText().toString());
            }
            catch (MalformedURLException e) {
                showErrorDialog("Invalid URL", "The URL in the ID1 field cannot be parsed.");
                return;
            }
            Log.d("TransmitterActivity", "Converted url: "+uuidEditText.getText().toString()+" to bytes: "+bytesToHex(bytes));
            Identifier identifier = Identifier.fromBytes(bytes, 0, bytes.length, false);
            identifierList.add(identifier);
            Log.d("TransmitterActivity", "now it is an identifier with bytes: "+bytesToHex(identifier.toByteArray()));
        }
        else {
            // ID1 is always added. ID2 and ID3 are added below only when the identifier count is at least 2
            // or 3, so the list length follows the layout.
            identifierList.add(Identifier.parse(uuidEditText.getText().toString().toLowerCase(), parser.getIdentifierByteCount(0)));
        }

        // ID2 and ID3 are parsed to the exact byte widths the layout gives for slots 1 and 2.
        if (parser.getIdentifierCount() >= 2)
            identifierList.add(Identifier.parse(majorEditText.getText().toString(), parser.getIdentifierByteCount(1)));
        if (parser.getIdentifierCount() >= 3)
            identifierList.add(Identifier.parse(minorEditText.getText().toString(), parser.getIdentifierByteCount(2)));

        builder.setIdentifiers(identifierList);



        Beacon beacon = builder.build();

        // The advertiser is created once with the current parser. Later starts reuse it and pass
        // the newly selected parser through setBeaconParser().
        if (advertiser == null) {
            advertiser = new BeaconTransmitter(this, parser);
        }
        else {
            advertiser.setBeaconParser(parser);
        }
        String frequency = frequencySpinner.getSelectedItem().toString();
        String power = powerSpinner.getSelectedItem().toString();

        // The label must match one of these four strings exactly. Any other label throws after the
        // identifiers have already been saved.
        if (power.equals("High")) {
            advertiser.setAdvertiseTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH);
        }
        else if (power.equals("Medium")) {
            advertiser.setAdvertiseTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_MEDIUM);
        }
        else if (power.equals("Low")) {
            advertiser.setAdvertiseTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_LOW);
        }
        else if (power.equals("Ultra Low")) {
            advertiser.setAdvertiseTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_ULTRA_LOW);
        }
        else {
            throw new RuntimeException("unknown power level: "+power);
        }

        // The frequency labels are matched by their position in the frequency_array resource:
        // entry 0 gives low latency, entry 1 gives balanced and entry 2 gives low power.
        String[] frequencyArray = getResources().getStringArray(R.array.frequency_array);
        if (frequency.equals(frequencyArray[2])) {
            advertiser.setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_POWER);
        }
        else if (frequency.equals(frequencyArray[1])) {
            advertiser.setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_BALANCED);
        }
        else if (frequency.equals(frequencyArray[0])) {
            advertiser.setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY);
        }
        else {
            throw new RuntimeException("unknown frequency: "+frequency);
        }

        Log.d("TransmitterActivity", "ID1 size is "+identifierList.get(0).getByteCount()+" Advertisement packet size is: "+parser.getBeaconAdvertisementData(beacon).length);
        Log.d("TransmitterActivity", "Advertisement packet is: "+bytesToHex(parser.getBeaconAdvertisementData(beacon)));
        // A new callback is built for each start. Because createAdvertiseCallback always assigns
        // one, the null check below always passes.
        createAdvertiseCallback();
        if (advertiseCallback != null) {
            advertiser.startAdvertising(beacon, advertiseCallback);
        }
    }

    /**
     * Stops the shared advertiser if one exists. The switch is left alone.
     */
    public void stopAdvertising() {
        if (advertiser != null) {
            Log.d("TransmitterActivity", "Stopping advertising");
            advertiser.stopAdvertising();
        }
    }


    /**
     * Maps the five failure constants of AdvertiseCallback to short text. Any other code returns
     * "Unknown".
     */
    private static String describeAdvertiseError(int errorCode) {
        String errorMessage = "Unknown";
        if (errorCode == AdvertiseCallback.ADVERTISE_FAILED_ALREADY_STARTED)
            errorMessage = "Advertising already started";
        else if (errorCode == AdvertiseCallback.ADVERTISE_FAILED_DATA_TOO_LARGE)
            errorMessage = "Advertisment data too large";
        else if (errorCode == AdvertiseCallback.ADVERTISE_FAILED_FEATURE_UNSUPPORTED)
            errorMessage = "Device does not support advertising";
        else if (errorCode == AdvertiseCallback.ADVERTISE_FAILED_INTERNAL_ERROR)
            errorMessage = "Internal Error";
        else if (errorCode == AdvertiseCallback.ADVERTISE_FAILED_TOO_MANY_ADVERTISERS)
            errorMessage = "Too many advertisers";
        return errorMessage;
    }

    /**
     * The failure path goes through showErrorDialog, which uses runOnUiThread, so the dialog and
     * the unchecking of the switch work on whichever thread delivers the callback. Both paths send
     * an analytics request, and a failure request carries the error code.
     */
    private void createAdvertiseCallback() {
        advertiseCallback = new AdvertiseCallback() {

            @Override
            public void onStartFailure(int errorCode) {
                advertiser.isStarted();
                Log.e("TransmitterActivity", "Advertisement start failed.");
                showErrorDialog("Failed to start beacon", describeAdvertiseError(errorCode)+" - error code "+errorCode);
                new AnalyticsRequest(TransmitterActivity.this, "https://data.vendor.example/transmitter-analytics?result=fail&reason=start_error_"+errorCode).send();
            }

            @Override
            public void onStartSuccess(AdvertiseSettings settingsInEffect) {

                // The log reads isStarted when the callback runs, so the word it prints follows
                // the advertiser's state at that moment.
                Log.i("TransmitterActivity", "Advertisement "+(advertiser.isStarted() ? "start" : "stop")+" succeeded.");
                new AnalyticsRequest(TransmitterActivity.this, "https://data.vendor.example/transmitter-analytics?result=success").send();

            }
        };
    }

    /**
     * Stops at once, then starts again 100 ms later, so the new beacon and settings replace the
     * old ones.
     */
    private void scheduleAdvertising() {
        stopAdvertising();
        Log.d("TransmitterActivity", "starting advetising in 100 ms");
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                startAdvertising();
            }
        }, 100);
    }

    /**
     * The switch is unchecked first, so the screen never shows transmitting while an error is on
     * display. runOnUiThread runs the body at once on the UI thread and otherwise posts it there.
     */
    private void showErrorDialog(final String title, final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                enableSwitch.setChecked(false);
                AlertDialog.Builder builder = new AlertDialog.Builder(TransmitterActivity.this);
                builder.setTitle(title);
                builder.setMessage(message);
                builder.setPositiveButton(android.R.string.ok, null);
                builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                    }
                });
                builder.show();
            }
        });


    }

    public void applyTapped(View v) {
        Log.d("TransmitterActivity", "apply tapped");
        dirty = false;
        applyButton.setEnabled(false);
        // dirty and the button are cleared before the delayed work. If the advertiser is missing
        // or not started, it starts directly. Otherwise it restarts through
        // scheduleAdvertising, which adds a second 100 ms delay.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // isStarted is read when the delayed runnable runs, not when apply is tapped.
                if (advertiser == null || !advertiser.isStarted())
                    startAdvertising();
                else
                    scheduleAdvertising();
            }
        }, 100);
    }

}
