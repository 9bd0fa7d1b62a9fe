/*
 * Maintains the ranged beacon list shown on screen. Each updateBeacons call merges the latest scan
 * with recently seen beacons, drops any that EidFilter flags, orders the rest with BeaconSelector
 * using the current mode, and refills the adapter. getView then binds each row through a holder
 * kept in the view's tag.
 */
package beacon;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.radiusnetworks.locate.BeaconRowHolder;
import com.radiusnetworks.locate.BeaconSelector;
import com.radiusnetworks.locate.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import org.altbeacon.beacon.Beacon;
import filters.EidFilter;

public class BeaconListAdapter extends ArrayAdapter<Beacon> {
    private ArrayList<Beacon> beaconList;
    private Activity activity;
    /**
     * Last sighting time per beacon, keyed by Beacon equality. A beacon reported twice in one scan
     * collapses to one entry.
     */
    private HashMap<Beacon,Date> lastSeen = new HashMap<Beacon,Date>();
    private int mode = 0;
	private EidFilter eidFilter = new EidFilter();

    /**
     * getView reads the list passed here, which ArrayAdapter also uses as its backing list for
     * clear and addAll.
     */
    public BeaconListAdapter(Activity activity, int resourceId, ArrayList<Beacon> p_beaconList) {
        super(activity, resourceId, p_beaconList);
        beaconList = p_beaconList;
        this.activity = activity;
    }

    /**
     * Recycles convertView when given one and reuses its holder from the tag; otherwise it
     * inflates a new row and holder.
     */
    public static View bindBeaconRow(Activity activity, View convertView, Beacon beacon) {
        BeaconRowHolder bRow;
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.view_ranging_row, null);
            bRow = new BeaconRowHolder(convertView);
        } else {
            bRow = (BeaconRowHolder) convertView.getTag();
        }
        if (beacon != null) {
            Log.d("BeaconAdapter", "Getting formatted beacon");
            bRow.bind(beacon);
            // Storing the holder in the tag lets the next recycle of this view skip the inflate.
            convertView.setTag(bRow);
        }

        return convertView;
    }

    /**
     * Mode is only read in updateBeacons, so a change shows on the next update.
     */
    public void setMode(int mode) {
        this.mode = mode;
    }

    /**
     * Every beacon in this scan is stamped with the same current time.
     */
    public void updateBeacons(Collection<Beacon> iBeacons) {
        Date now = new Date();
        HashMap<Beacon, Date> newlastSeen = new HashMap<Beacon,Date>();
        for (Iterator<Beacon> i = iBeacons.iterator(); i.hasNext(); ) {
            Beacon b = i.next();
            Log.d("IBeaconAdapter", "adding iBeacon to list: " + b);
            newlastSeen.put(b, now);
        }
        // add in any that were seen within the last 10 seconds
        for (Beacon b: lastSeen.keySet()) {
            // A missing beacon keeps its original timestamp, not now, so it ages out. For example,
            // seen at 0 s and missing at 4 s gives 4000 ms, so it is kept; missing again at 12 s
            // gives 12000 ms, so it is dropped.
            if (newlastSeen.get(b) == null) {
                // we did not see this iBeacon this time
                Date lastSeenDate = lastSeen.get(b);
                long now_millis = now.getTime();
                long lastSeenDate_millis = lastSeenDate.getTime();
                long elapsedMillis = now_millis - lastSeenDate_millis;
                if (elapsedMillis < 10000) {
                    // keep this entry in
                    newlastSeen.put(b, lastSeenDate);
                }
            }
        }
		//filter out the old EIDs
		Collection<Beacon> oldEidBeacons = eidFilter.filter(newlastSeen.keySet());
		// The beacons returned by the filter are the ones removed; the map is rebuilt only when
		// there is something to remove.
		if (!oldEidBeacons.isEmpty()) {
			//create a map without the old EID entries
			HashMap<Beacon, Date> filteredlastSeen = new HashMap<Beacon, Date>();
			for (Beacon beacon: newlastSeen.keySet()) {
				if (oldEidBeacons.contains(beacon)) {
					Log.d("BeaconAdapter", "filtering out old eid beacon: "+beacon);
				} else {
					filteredlastSeen.put(beacon, newlastSeen.get(beacon));
				}
			}
			newlastSeen = filteredlastSeen;
		}
        // Replacing lastSeen before sorting means the next call ages entries from this filtered
        // set.
        lastSeen = newlastSeen;
        this.clear();
        Collection<Beacon> sortedIBeacons = BeaconSelector.select(lastSeen.keySet(), mode);
        this.addAll(sortedIBeacons);
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Log.d("BeaconAdapter","Get view called");
        Beacon b = beaconList.get(position);
        View row = bindBeaconRow(activity, convertView, b);
        return row;
    }

}
