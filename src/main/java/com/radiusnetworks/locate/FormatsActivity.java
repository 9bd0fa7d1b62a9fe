/*
 * Hosts FormatsFragment in formatsContainer, adding it only when savedInstanceState is null so a
 * recreated activity does not stack a second copy.
 */
package com.radiusnetworks.locate;

import android.app.Activity;
import android.os.Bundle;

public class FormatsActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_formats);

		if (savedInstanceState == null) {
			getFragmentManager().beginTransaction()
					.add(R.id.formatsContainer, new FormatsFragment()).commit();
		}
	}

}
