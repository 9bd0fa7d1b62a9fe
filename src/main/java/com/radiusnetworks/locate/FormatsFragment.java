/*
 * Lets the user edit a list of named beacon layouts kept in a LayoutStore. onCreateView builds one
 * entry row per stored name plus a blank row for a new format, and keeps the rows in formatViews
 * so that index i maps to store slot i. The apply button rejects duplicate names and layouts that
 * fail to parse. It then writes every row back to the store and rebuilds the beacon manager's
 * parser list from the non-empty layouts. A text link opens a web search in the browser.
 */
package com.radiusnetworks.locate;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;

import beacon.LayoutStore;

public class FormatsFragment extends Fragment {
	private static final String TAG = "FormatsFragment";

    /**
     * Created in onCreateView and read by index from slot 0 until a slot has no name.
     */
    private LayoutStore formatStorage;
    /**
     * Rows in display order; a row's index is its store slot and its title number minus one.
     */
    private ArrayList<LinearLayout> formatViews = new ArrayList<LinearLayout>();

    private View.OnClickListener searchClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.google.com/search?q=%22beaconLayout%22"));
            startActivity(browserIntent);
        }
    };

    /**
     * Example: names in slots 0 and 1 give rows titled Beacon Format 1 and 2, then a blank row
     * titled Beacon Format 3 at index 2.
     */
    private void populateFormatViews(LayoutInflater inflater, View rootView) {
        int i;
        LinearLayout insertPoint = (LinearLayout)rootView.findViewById(R.id.format_entries);
        for(i = 0; formatStorage.getName(i)!=null;i++) {
            LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.fragment_format_entry, insertPoint, false);
            // The row must be in formatViews before the getters below, which look it up by index.
            insertPoint.addView(layout);
            formatViews.add(layout);
            Log.d(TAG, "mFormatViews now has size: " + formatViews.size());
            TextView title = getTitleView(i);
            title.setText("Beacon Format "+(i+1));
            TextView name = getNameEditText(i);
            TextView beaconLayout = getLayoutEditText(i);
            name.setText(formatStorage.getName(i));
            beaconLayout.setText(formatStorage.getLayout(i));
            // Mask this one particular layout in the editor
            if (formatStorage.getLayout(i)!=null && formatStorage.getLayout(i).equalsIgnoreCase("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24")) {
            	beaconLayout.setTransformationMethod(new PasswordTransformationMethod());            	
            }
            else {
            	// Clearing the transformation keeps every other row's layout readable.
            	beaconLayout.setTransformationMethod(null);            	
            }

        }
        // After the loop i equals the number of stored formats, so the blank row takes the next
        // slot.
        LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.fragment_format_entry, insertPoint, false);
        insertPoint.addView(layout);
        formatViews.add(layout);
        Log.d(TAG, "mFormatViews now has size: " + formatViews.size());

        TextView title = getTitleView(i);
        title.setText("Beacon Format "+(i+1));
        TextView name = getNameEditText(i);
        TextView beaconLayout = getLayoutEditText(i);
        name.setText("");
        beaconLayout.setText("");
    }

    private boolean validateFormats() {
        int i;
        // checkDuplicateNames shows its own dialog, so a clash returns here without checking
        // layouts.
        if (!checkDuplicateNames()) { return false; }

        String errorMessage = null;
        boolean noLayoutsSpecified = true;
        // Empty layout fields are allowed as long as at least one row has a layout.
        for(i = 0; i < formatViews.size(); i++) {
        	if (getLayoutEditText(i).getText().toString().length() != 0) {
        		noLayoutsSpecified = false;
        	}
        }
        if (noLayoutsSpecified) {
        	errorMessage = "You must specify at least one beacon layout";
        }

        //try parsing layouts to make sure they are okay
        try {
            // The first layout that fails to parse leaves the loop with i still at its index, so
            // the message names that row; i = 1 reports Beacon Format 2. A parse error also
            // replaces the empty-layout message.
            for(i = 0; i < formatViews.size(); i++) {
            	if (getLayoutEditText(i).getText().toString().length() != 0) {
	                BeaconParser parser = new BeaconParser();
	                Log.d(TAG, "parsing: "+getLayoutEditText(i).getText().toString()+" with length: "+getLayoutEditText(i).getText().length());
	                parser.setBeaconLayout(getLayoutEditText(i).getText().toString());
            	}
            }
        } catch (Exception e) {
            Log.w(TAG, "Error parsing expression", e);
            errorMessage = "Problem with Beacon Format "+(i+1)+ " Layout: "+e.getMessage();
        }

        // At most one dialog is shown, carrying the last message set.
        if (errorMessage != null) {
            showError(errorMessage);
            return false;
        } else {
            return true;
        }

    }

    private EditText getLayoutEditText(int pos) {
        return (EditText)formatViews.get(pos).findViewById(R.id.format_layout);
    }

    private EditText getNameEditText(int pos) {
        return (EditText)formatViews.get(pos).findViewById(R.id.format_name);
    }

    private TextView getTitleView(int pos) {
        return (TextView)formatViews.get(pos).findViewById(R.id.format_title);
    }

    /**
     * Every ordered pair is compared, so a clash between indices 0 and 2 is found twice, and the
     * kept message names the later pair, Format 3 with Format 1. Blank names count too, so two
     * empty name fields are a duplicate.
     */
    private boolean checkDuplicateNames() {
        String errorMessage = null;
        for(int i = 0; i < formatViews.size(); i++) {
            String name1 = getNameEditText(i).getText().toString();
            for(int j = 0; j < formatViews.size(); j++) {
                String name2 = getNameEditText(j).getText().toString();
                if (i!=j && name1.equals(name2)) { errorMessage = "Beacon Format "+(i+1)+" cannot have the same name as Beacon Format "+(j+1); }
            }
        }
        if (errorMessage != null ) {
            showError(errorMessage);
            return false;
        }
        else {
            return true;
        }
    }

    /**
     * Built on the host activity as context; OK only dismisses the dialog.
     */
    private void showError(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Error");
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, null);
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
            }
        });
        builder.show();
    }

	/**
	 * After validation the manager's parser list is cleared in place and refilled from these rows.
	 * Empty fields are stored as null, which populateFormatViews reads as the end of the list.
	 */
	public void applyTapped(View v) {
    	if (validateFormats()) {
            List<BeaconParser> beaconParsers = BeaconManager.getInstanceForApplication(getActivity()).getBeaconParsers();
            beaconParsers.clear();
	        for(int i = 0; i < formatViews.size(); i++) {
	        	formatStorage.setName(i, getNameEditText(i).getText().length()==0 ? null : getNameEditText(i).getText().toString());
	        	formatStorage.setLayout(i, getLayoutEditText(i).getText().length()==0 ? null : getLayoutEditText(i).getText().toString());
                if (getLayoutEditText(i).length() > 0) {
                    String layout = getLayoutEditText(i).getText().toString();
                    String name = getNameEditText(i).getText().toString();
                    // The row's name becomes the parser identifier, the value the other activities
                    // read back through getParserIdentifier.
                    BeaconParser newParser = new BeaconParser(name).setBeaconLayout(layout);
                    beaconParsers.add(newParser);
                }
                getActivity().finish();
	        }
    	}		
	}

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View applyButton;
	    // Created fresh on each view creation, before populateFormatViews reads it.
	    formatStorage = new LayoutStore(getActivity());
    
		// Inflate the layout for this fragment
		View rootView = inflater.inflate(R.layout.fragment_format,
				container, false);
        TextView searchTextView = (TextView) rootView.findViewById(R.id.searchTextView);
        searchTextView.setOnClickListener(searchClickListener);
		populateFormatViews(inflater, rootView);
		applyButton = rootView.findViewById(R.id.button1);
		applyButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				applyTapped(v);
			}
		});
		return rootView;
	}

    @Override
    public void onDetach() {
        super.onDetach();

    }

}
