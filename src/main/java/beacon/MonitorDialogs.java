/*
 * Shows simple alert dialogs with an OK button for region entry and exit on a given activity.
 */
package beacon;

import android.app.Activity;
import android.app.AlertDialog;
import android.util.Log;

public class MonitorDialogs {
    Activity activity;
    public MonitorDialogs(Activity activity) {

        this.activity = activity;
    }
    public void showDialog(final String title, final String message) {
        // Building and showing the dialog is routed to the activity's UI thread, so callers on
        // other threads can use this.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(title);
                builder.setMessage(message);
                // A null listener means OK only dismisses the dialog.
                builder.setPositiveButton(android.R.string.ok, null);
                builder.show();
            }
        });
    }

    public void showEnteredDialog(String regionName) {
        Log.d("MonitorDialogs", "**** showed entered dialog");
        showDialog("Beacons detected", regionName);
    }

    public void showExitedDialog(String regionName) {
        showDialog("Beacons no longer detected", regionName);
        Log.d("MonitorDialogs", "**** showed exited dialog");
    }

}
