/*
 * Shows no screen of its own: on create it starts the medicine search with the "schema" extra
 * false, then finishes, so Back from the search skips it.
 */
package com.talrero.medicijnen.wiki;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.talrero.medicijnen.medicine.SearchMedicine;

/**
 * The menu's Wiki: opens the medicine search in wiki mode.
 */
public class WikiActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent searchIntent = new Intent(getBaseContext(), SearchMedicine.class);
		searchIntent.putExtra("schema", false);
		startActivity(searchIntent);
		finish();
	}
}
