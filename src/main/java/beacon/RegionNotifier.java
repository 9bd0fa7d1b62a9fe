/*
 * Reacts to beacon region entry and exit when the matching setting in LayoutStore is on. If an
 * activity is in the foreground, it shows an alert dialog there. Otherwise it posts a system
 * notification and, when the launch option is enabled, starts RangingActivity with an "entered" or
 * "exited" extra.
 */
package beacon;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.radiusnetworks.locate.MainActivity;
import com.radiusnetworks.locate.R;
import com.radiusnetworks.locate.RangingActivity;

import org.altbeacon.beacon.MonitorNotifier;
import org.altbeacon.beacon.Region;

public class RegionNotifier implements MonitorNotifier {
    private Context appContext;
    private LayoutStore settings;

    public RegionNotifier(Context c) {
        // The application context is kept because it outlives any single activity, and the
        // notification and startActivity calls use it.
        appContext = c.getApplicationContext();
        settings = new LayoutStore(c);
    }
    @Override
    public void didDetermineStateForRegion(int i, Region region) {
    }

    @Override
    public void didExitRegion(Region region) {
    	// When exit monitoring is off, the callback returns before logging or any UI.
    	if (!settings.isMonitorExit()) {
    		return;
    	}
        Log.i("MonitorHandler", "************** EXITED REGION ****************");
        // A non-null active activity selects the in-app dialog path. The notification and launch
        // happen only when no activity is active.
        if (BeaconAppState.getInstance().locateApplication.getActiveActivity() != null) {
            Log.i("MonitorHandler", "not null");
            Activity activity = BeaconAppState.getInstance().locateApplication.getActiveActivity();
            new MonitorDialogs(activity).showExitedDialog(describeRegion(region));
        } else {
            showNotification("Locate stopped detecting beacons", region);
            if (settings.isLaunchActivityEnabled()) {
                Log.i("MonitorHandler","null.  sending intent");
                // The extra key ("exited" here, "entered" on entry) tells RangingActivity which
                // event started it. The value is the region description.
                Intent intent = new Intent(appContext, RangingActivity.class);
                intent.putExtra("exited", describeRegion(region));
                // NEW_TASK is needed to start an activity from a non-activity context. CLEAR_TOP
                // brings an existing RangingActivity forward instead of stacking another one.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                appContext.startActivity(intent);
            }
        }

    }

    @Override
    public void didEnterRegion(Region region) {
        Log.i("MonitorHandler", "************** ENTERED REGION ****************");
    	// Unlike exit, the entry log line is written even when entry monitoring is off.
    	if (!settings.isMonitorEntry()) {
    		return;
    	}
        if (BeaconAppState.getInstance().locateApplication.getActiveActivity() != null) {
            Log.i("MonitorHandler", "not null");
            Activity activity = BeaconAppState.getInstance().locateApplication.getActiveActivity();
            new MonitorDialogs(activity).showEnteredDialog(describeRegion(region));
        }
        else {
            showNotification("Locate started detecting beacons", region);
            if (settings.isLaunchActivityEnabled()) {
                Log.i("MonitorHandler","null.  sending intent");
                Intent intent = new Intent(appContext, RangingActivity.class);
                intent.putExtra("entered", describeRegion(region));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                appContext.startActivity(intent);
            }
        }
    }

    /**
     * Any region with a unique id gets "matching the region filter"; only a null id gives
     * "matching any identifier".
     */
    private String describeRegion(Region region) {
        String description;
        if (region.getUniqueId() != null && region.getUniqueId().toString() != null) {
            description = "matching the region filter";
        }
        else {
            description = "matching any identifier";
        }
        return description;
    }

    private void showNotification(String title, Region region) {
        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(appContext)
                .setContentTitle(title)
                .setContentText(describeRegion(region))
                .setSmallIcon(R.drawable.ic_launcher);

        // Tapping the notification opens MainActivity through a task stack, and
        // FLAG_UPDATE_CURRENT refreshes an existing matching pending intent.
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(appContext);
        stackBuilder.addNextIntent(new Intent(appContext, MainActivity.class));
        PendingIntent resultPendingIntent =
                stackBuilder.getPendingIntent(
                        0,
                        PendingIntent.FLAG_UPDATE_CURRENT
                );
        builder.setContentIntent(resultPendingIntent);
        NotificationManager notificationManager =
                (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = builder.build();
        // Adds the default vibration and sound on top of whatever defaults the builder set.
        notification.defaults |= Notification.DEFAULT_VIBRATE;
        notification.defaults |= Notification.DEFAULT_SOUND;
        // A fixed id of 1 means each entry or exit notification replaces the previous one instead
        // of adding another.
        notificationManager.notify(1, notification);

    }
}
