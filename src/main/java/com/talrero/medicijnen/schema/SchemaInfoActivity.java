/*
 * Shows a screen built from the info_detail layout, with no logic beyond inflating it.
 */
package com.talrero.medicijnen.schema;

import android.app.Activity;
import android.os.Bundle;

import com.talrero.medicijnen.R;

public class SchemaInfoActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.info_detail);
	}
}
