/*
 * Shows the settings screen, built from R.xml.preferences inside the preferences layout, and
 * offers the same options menu as Main.
 */
package com.talrero.medicijnen;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.talrero.medicijnen.call.CallActivity;
import com.talrero.medicijnen.info.InfoListActivity;
import com.talrero.medicijnen.reports.ReportsListActivity;
import com.talrero.medicijnen.schema.SchemaTabActivity;
import com.talrero.medicijnen.wiki.WikiActivity;

public class Preferences extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceBundle) {
		super.onCreate(savedInstanceBundle);
		setContentView(R.layout.preferences);
		addPreferencesFromResource(R.xml.preferences);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.menu, menu);
		return true;
	}

	/**
	 * Each entry other than settings starts its screen and then finishes this one, so Back from
	 * there doesn't return to settings; the intake entry therefore opens a new Main.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent newActivity = null;
		Boolean returnValue = true;
		switch (item.getItemId()) {
			case R.id.intakeMenuTab:
				newActivity = new Intent(getBaseContext(), Main.class);
				break;
			case R.id.callMenuTab:
				newActivity = new Intent(getBaseContext(), CallActivity.class);
				break;
			case R.id.schemeMenuTab:
				newActivity = new Intent(getBaseContext(), SchemaTabActivity.class);
				break;
			case R.id.wikiMenuTab:
				newActivity = new Intent(getBaseContext(), WikiActivity.class);
				break;
			case R.id.reportMenuTab:
				newActivity = new Intent(getBaseContext(), ReportsListActivity.class);
				break;
			case R.id.settingsMenuTab:
				// Settings is this screen, so nothing starts and false is returned.
				returnValue = false;
				break;
			case R.id.infoMenuTab:
				newActivity = new Intent(getBaseContext(), InfoListActivity.class);
				break;
			default:
				// Unknown items are passed to the superclass, and this screen stays open.
				return super.onOptionsItemSelected(item);
		}

		if (returnValue) {
			startActivity(newActivity);
			finish();
		}
		return returnValue;
	}
}
