/*
 * Wraps the default SharedPreferences with typed reads and writes for the monitoring switches, the
 * region-filter fields, the list of beacon formats and the per-format transmitter identifiers.
 * Every write uses apply, so it is visible at once and reaches disk later. Formats are indexed
 * name and layout pairs. Until the first format write, reads fall back to the built-in defaults;
 * after it only stored entries count, so writing one format hides all six defaults.
 */
package beacon;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The app's settings, kept in the default SharedPreferences: the monitoring switches and region
 * filter of monitoring_preferences, the beacon formats and the transmitter's identifiers per
 * format.
 */
public class LayoutStore {
    /**
     * Parallel to DEFAULT_LAYOUTS: index i of each array gives one default format, so the two must
     * keep the same length and order.
     */
    private static final String[] DEFAULT_NAMES = {
            "AltBeacon", "iBeacon", "Eddystone-UID", "Eddystone-URL", "Eddystone-TLM", "Eddystone-EID"};
    private static final String[] DEFAULT_LAYOUTS = {
            "m:2-3=beac,i:4-19,i:20-21,i:22-23,p:24-24,d:25-25",
            "m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24",
            "s:0-1=feaa,m:2-2=00,p:3-3:-41,i:4-13,i:14-19",
            "s:0-1=feaa,m:2-2=10,p:3-3:-41,i:4-21v",
            "x,s:0-1=feaa,m:2-2=20,d:3-3,d:4-5,d:6-7,d:8-11,d:12-15",
            "s:0-1=feaa,m:2-2=30,p:3-3:-41,i:4-11"};
    /**
     * Set once any format is stored; until then the default formats stand in for the stored ones.
     */
    private static final String FORMATS_STORED = "formats_stored";

    private SharedPreferences preferences;

    public LayoutStore(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public boolean isMonitorEntry() {
        // All four switches read false until something has written them.
        return preferences.getBoolean("monitor_entry", false);
    }

    public boolean isMonitorExit() {
        return preferences.getBoolean("monitor_exit", false);
    }

    public boolean isMonitorBackground() {
        return preferences.getBoolean("monitor_background", false);
    }

    public boolean isLaunchActivityEnabled() {
        return preferences.getBoolean("launch_activity", false);
    }

    public String getProximityUuid() {
        return getText("proximity_uuid");
    }

    public Integer getMajor() {
        // An empty or blank field gives null, not zero; text that is not a decimal integer, such
        // as "7a", makes Integer.valueOf throw NumberFormatException.
        String major = getText("major");
        return major == null ? null : Integer.valueOf(major);
    }

    public Integer getMinor() {
        String minor = getText("minor");
        return minor == null ? null : Integer.valueOf(minor);
    }

    public void setVersion(String version) {
        preferences.edit().putString("version", version).apply();
    }

    /**
     * Counts formats from index 0 up to the first one without a name.
     */
    public int getCount() {
        // Stops at the first gap: with names stored at 0, 1 and 3 the count is 2. While the
        // defaults are in force it is 6.
        int count = 0;
        while (getName(count) != null) {
            count++;
        }
        return count;
    }

    public String getName(int index) {
        return getFormatValue("format_name_" + index, DEFAULT_NAMES, index);
    }

    public String getLayout(int index) {
        return getFormatValue("format_layout_" + index, DEFAULT_LAYOUTS, index);
    }

    public void setName(int index, String name) {
        setFormatValue("format_name_" + index, name);
    }

    public void setLayout(int index, String layout) {
        setFormatValue("format_layout_" + index, layout);
    }

    public String getSelectedFormat() {
        return preferences.getString("selected_format", null);
    }

    public void setSelectedFormat(String format) {
        preferences.edit().putString("selected_format", format).apply();
    }

    /**
     * Identifiers are keyed by the format string passed in, so each format keeps its own three
     * ids, and a different string finds none.
     */
    public String getId1(String format) {
        return preferences.getString("id1_" + format, null);
    }

    public String getId2(String format) {
        return preferences.getString("id2_" + format, null);
    }

    public String getId3(String format) {
        return preferences.getString("id3_" + format, null);
    }

    public void setId1(String format, String id) {
        preferences.edit().putString("id1_" + format, id).apply();
    }

    public void setId2(String format, String id) {
        preferences.edit().putString("id2_" + format, id).apply();
    }

    public void setId3(String format, String id) {
        preferences.edit().putString("id3_" + format, id).apply();
    }

    /**
     * An empty filter field reads as null.
     */
    private String getText(String key) {
        String value = preferences.getString(key, null);
        // The trimmed value is used both for the emptiness test and as the result, so "  7 " reads
        // as "7".
        return value == null || value.trim().length() == 0 ? null : value.trim();
    }

    private String getFormatValue(String key, String[] defaults, int index) {
        // Once the flag is set, a key that was never stored reads as null even where a default
        // exists at that index.
        if (preferences.getBoolean(FORMATS_STORED, false)) {
            return preferences.getString(key, null);
        }
        // Indexes past the defaults give null, which is what ends getCount at 6.
        return index < defaults.length ? defaults[index] : null;
    }

    /**
     * A null value clears the entry.
     */
    private void setFormatValue(String key, String value) {
        // The flag goes into the same edit as the value, so both are applied together; even
        // removing a value switches the store away from the defaults.
        SharedPreferences.Editor editor = preferences.edit().putBoolean(FORMATS_STORED, true);
        if (value == null) {
            editor.remove(key);
        } else {
            editor.putString(key, value);
        }
        editor.apply();
    }
}
