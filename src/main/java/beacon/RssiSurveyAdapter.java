/*
 * Shows survey distances as list rows. Each row shows the distance in meters and whether that
 * point is done. An incomplete row is clickable as a whole; a completed row shows a redo button
 * instead. Both actions hand the SurveyPoint to the adapter's activity through selectSurveyPoint.
 */
package beacon;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.radiusnetworks.locate.R;
import com.radiusnetworks.locate.RssiSurveyActivity;

import java.util.ArrayList;

public class RssiSurveyAdapter extends ArrayAdapter<SurveyPoint> {
    private ArrayList<SurveyPoint> items;
    private Activity activity;


    public RssiSurveyAdapter(Activity activity, int textViewResourceId,ArrayList<SurveyPoint> list) {
        super(activity, textViewResourceId, list);
        this.items = list;
        this.activity = activity;
    }

    /**
     * Caches a row's child views so a recycled row skips the findViewById lookups.
     */
    public static class RowViewHolder {
        public TextView distanceText;
        public CheckBox completedCheckBox;
        public Button redoButton;
    }

    /**
     * The activity passed in is only used for inflating. Both click handlers cast the adapter's
     * own activity to RssiSurveyActivity, so it must be one.
     */
    public View bindRow(Activity activity,View convertView,final SurveyPoint point) {
        // click handlers go to the adapter's own activity, not the one passed in
        final Activity surveyActivity = this.activity;
        RowViewHolder rowHolder;
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.view_rssi_survey_row, null);
            rowHolder = new RowViewHolder();

            rowHolder.distanceText = (TextView) convertView.findViewById(R.id.distanceTV);
            rowHolder.completedCheckBox = (CheckBox) convertView.findViewById(R.id.completedCB);
            rowHolder.redoButton = (Button) convertView.findViewById(R.id.redoButton);
            convertView.setTag(rowHolder);
        } else {
            rowHolder = (RowViewHolder) convertView.getTag();
        }
        if (point != null) {
            // For example, a distance of "2" is shown as "2 meters".
            rowHolder.distanceText.setText(point.getDistance()+" meters");
            if (point.isCompleted()) {
                rowHolder.completedCheckBox.setChecked(true);
                rowHolder.redoButton.setVisibility(View.VISIBLE);
                // Rows are recycled, so each branch resets every click and visibility setting a
                // previous binding may have left.
                convertView.setOnClickListener(null);
                rowHolder.redoButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ((RssiSurveyActivity) surveyActivity).selectSurveyPoint(point);
                    }
                });
                // setOnClickListener makes a view clickable even when given null, so clickability
                // is turned off only after it.
                convertView.setClickable(false);
            }
            else {
                rowHolder.completedCheckBox.setChecked(false);
                // The redo button keeps any old listener, but it is hidden, so a tap on the row is
                // the only action.
                rowHolder.redoButton.setVisibility(View.GONE);
                convertView.setClickable(true);
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Log.d("RssiSurveyAdapter", "onClick. ");
                        ((RssiSurveyActivity) surveyActivity).selectSurveyPoint(point);
                    }
                });
            }
        }

        return convertView;
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final SurveyPoint point = items.get(position);
        View row = bindRow(activity, convertView, point);
        return row;
    }

}
