package com.talrero.medicijnen.reports;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.talrero.medicijnen.Main;
import com.talrero.medicijnen.Preferences;
import com.talrero.medicijnen.R;
import com.talrero.medicijnen.call.CallActivity;
import com.talrero.medicijnen.info.InfoListActivity;
import com.talrero.medicijnen.schema.SchemaTabActivity;
import com.talrero.medicijnen.wiki.WikiActivity;

import java.util.Arrays;

/**
 * List activity containing all reports
 */
public class ReportsListActivity extends ListActivity {

	/**
	 * Array containing the items displayed in the list
	 */
	static String REPORT_ITEMS[];

	/**
	 * This method will be called when an item in the list is selected.
	 */
	private final AdapterView.OnItemClickListener listItemClickListener = new AdapterView.OnItemClickListener() {

		// REPORT_ITEMS comes from the reportTitles array loaded in onCreate. Position 0 opens the
		// mood report and 1 the intake report, so reordering that resource changes which screen
		// opens. Any other position starts nothing but still finishes this list.
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Typing filters the list, so the position is taken back to the title's place in REPORT_ITEMS.
			position = Arrays.asList(REPORT_ITEMS).indexOf(parent.getItemAtPosition(position));
			// Get a reference to the selected Title String
			final String tmpTitle = REPORT_ITEMS[position];

			// Start the activity for the selected item
			switch (position) {
			case 0:
				Intent moodReportIntent = new Intent(
						ReportsListActivity.this, ReportMoodsActivity.class);
				moodReportIntent.putExtra("titleString", tmpTitle);
				startActivity(moodReportIntent);
				break;
			case 1:
				Intent reportIntent = new Intent(ReportsListActivity.this,
						NewIntakeReportActivity.class);
				reportIntent.putExtra("titleString", tmpTitle);
				startActivity(reportIntent);
				break;
			}

			// Finish the current activity
			finish();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Load the String array resource
		REPORT_ITEMS = getResources().getStringArray(R.array.reportTitles);

		// Set the layout
		setContentView(R.layout.reports);

		// Set the list items
		setListAdapter(new ArrayAdapter<String>(this, R.layout.listview_row,
				REPORT_ITEMS));

		// Get the list view
		ListView lv = getListView();
		// Typing filters the list by title text.
		lv.setTextFilterEnabled(true);

		// Add the list listener
		lv.setOnItemClickListener(listItemClickListener);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu, menu);
		return true;
	}


	/* Handles item selections */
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
		// Choosing reports here starts nothing and returns false, leaving this screen open.
		case R.id.reportMenuTab:
			// Reports are already selected
			returnValue = false;
			break;
		case R.id.settingsMenuTab:
			newActivity = new Intent(getBaseContext(), Preferences.class);
			break;
		case R.id.infoMenuTab:
			newActivity = new Intent(getBaseContext(), InfoListActivity.class);
			break;
		default:
			return super.onOptionsItemSelected(item);
		}

		// newActivity is set whenever returnValue is true, because only the reports case leaves it
		// null.
		if (returnValue) {
			startActivity(newActivity);
			finish();
		}

		return returnValue;
	}
}
