package com.talrero.medicijnen.reports;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.talrero.medicijnen.Main;
import com.talrero.medicijnen.Preferences;
import com.talrero.medicijnen.R;
import com.talrero.medicijnen.call.CallActivity;
import com.talrero.medicijnen.dal.DatabaseAdapter;
import com.talrero.medicijnen.info.InfoListActivity;
import com.talrero.medicijnen.model.Intake;
import com.talrero.medicijnen.model.Mood;
import com.talrero.medicijnen.model.Schema;
import com.talrero.medicijnen.schema.SchemaTabActivity;
import com.talrero.medicijnen.shared.Utils;
import com.talrero.medicijnen.wiki.WikiActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Lists intake of all schemas for report
 */
public class ReportIntakeActivity extends Activity implements Runnable,
		AdapterView.OnItemSelectedListener, View.OnClickListener {

	CustomGalleryItem customGalleryItem;
	private int numberOfPages;
	private ListView intakeListView;
	private List<Mood> moodlist;
	private DatabaseAdapter dba;
	private List<Schema> schemaList = new ArrayList<Schema>();
	private ArrayList<ReportIntake> intakeList = new ArrayList<ReportIntake>();
	private ProgressDialog loadingDialog;

	/**
	 * Event fired as soon as the loading completes.
	 */
	public Handler loadingCompletedHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// The Handler is created on the UI thread, so this runs there after the worker thread
			// has finished and can set the adapter on the list.
			setupIntakeReport();
			if (loadingDialog.isShowing()) {
				loadingDialog.dismiss();
			}
		}
	};

	// ***********************************************************************
	//
	// Public methods
	//
	// ***********************************************************************

	/**
	 * Returns the amount of moods available
	 */
	public int getMoodListSize() {
		return moodlist.size();
	}

	/**
	 * Returns moods that fall within the specified indexes
	 */
	public List<Mood> getMoodListSubSet(int firstItem, int lastItem) {
		return moodlist.subList(firstItem, lastItem);
	}

	/**
	 * Returns the number of pages to display in this view.
	 */
	public int getNumberOfPages() {
		return numberOfPages;
	}

	/**
	 * Fired as soon as the user hits the backbutton. Returns the user to the
	 * report list.
	 */
	@Override
	public void onBackPressed() {
		// Starts a new report list and finishes this screen, rather than returning through the
		// back stack.
		Intent intent = new Intent(getBaseContext(), ReportsListActivity.class);
		startActivity(intent);
		finish();
	}

	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.report_intake_view);

		try {
			// Get references to the controls on the view
			intakeListView = (ListView) findViewById(R.id.reportintakelist);
			// Setup the database adapter
			dba = new DatabaseAdapter(getBaseContext());

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu, menu);
		return true;
	}

	public void onItemSelected(AdapterView parent, View v, int position,
			long id) {
	}

	public void onNothingSelected(AdapterView parent) {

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
		case R.id.reportMenuTab:
			newActivity = new Intent(getBaseContext(), ReportsListActivity.class);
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

		// Every handled menu item opens its screen and finishes this one, so only one screen from
		// the menu stays on the stack.
		if (returnValue) {
			startActivity(newActivity);
			finish();
		}

		return returnValue;
	}

	@Override
	public void onPause() {
		super.onPause();
		// loadingDialog is created in onResume, which always runs before onPause.
		if (loadingDialog.isShowing()) {
			loadingDialog.dismiss();
		}

	}

	/**
	 * Runs on a background thread that each onResume starts, so the report is rebuilt on every
	 * resume. The list is cleared first so repeated runs do not duplicate entries.
	 */
	public void run() {
		try {
			// Init intakelist, empty list
			intakeList.clear();

			// Get startevents from calling intent
			Intent riaIntent = getIntent();
			// Both extras must be Dates. If either is missing, the exception is caught below and
			// the list stays empty.
			Date firstDate = (Date) riaIntent.getExtras().get("startDate");
			Date lastDate = (Date) riaIntent.getExtras().get("endDate");

			// Validate extra values
			if(lastDate.before(firstDate)) {				
				// A reversed range is only logged. Clamping then gives every schema a start after
				// its end, so no intakes are produced.
				Log.e("ReportIntakeActivity", "StartDate cannot be before EndDate");
			}
			
			// Get all active Schemas with intakes
			schemaList = dba.getActiveSchemas();

			// loop through all schemas
			for (Schema schema : schemaList) {
				// A schema without an end date runs up to now.
				Date endDate;
				if (null != schema.getEndDate()) {
					endDate = schema.getEndDate();
				} else {
					endDate = new Date();
				}

				// Limit the schema period to the requested report period
				Date startDate = schema.getStartDate();
				// Limits the schema period to the report period. For example, a schema starting on
				// the 1st with a report from the 10th is sampled from the 10th.
				if (!startDate.after(firstDate))
					startDate = firstDate;

				if (!endDate.before(lastDate))
					endDate = lastDate;

				// Setup a samplecalender that starts on the first reported day of a schema
				Calendar sampleDate = Calendar.getInstance();
				sampleDate.setTime(startDate);

				// Sampled moments after the current time are never reported, even when the report
				// end lies in the future.
				Date currentDate = new Date();
				List<ReportIntake> tmpList = new ArrayList<ReportIntake>();
				int intervalDays = 0;

				// add new day onto schema until end date is reached
				while (!sampleDate.getTime().after(currentDate)
						&& !sampleDate.getTime().after(endDate)) {
					// loop through all intakes in the schema
					for (Intake intake : schema.getIntakes()) {
						// Create new report intake based from schema intake

						// reset calendar to start date
						sampleDate.setTime(startDate);
						// The calendar is rebuilt from startDate for every intake. For example,
						// intervalDays 2 with a start on the 10th gives the 12th at the intake's
						// hour and minute.
						sampleDate.set(Calendar.HOUR_OF_DAY, 0);
						sampleDate.set(Calendar.MINUTE, 0);
						sampleDate.add(Calendar.DAY_OF_MONTH, intervalDays);
						sampleDate.set(Calendar.HOUR_OF_DAY, intake.getHour());
						sampleDate.set(Calendar.MINUTE, intake.getMinute());

						// sampleDate is reused, so each report intake gets its own clone.
						ReportIntake ri = new ReportIntake(
								(Calendar) sampleDate.clone(), intake);
						if (!sampleDate.getTime().after(currentDate))
							tmpList.add(ri);
					}
					intervalDays++;
					// The next day is tested from its midnight, so no day after the end date or today
					// is sampled.
					sampleDate.setTime(new Utils().setTimeToMidnight(startDate));
					sampleDate.add(Calendar.DAY_OF_MONTH, intervalDays);
				}
				if (tmpList.isEmpty()) {
					Log.e("ReportIntakeActivity",
							"No intakes where found.");
				}
				// Entries are appended schema by schema, so the list is not sorted by time across
				// schemas.
				intakeList.addAll(tmpList);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		// Sent even after a failure, so the list is always set and the dialog always closed.
		loadingCompletedHandler.sendEmptyMessage(0);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Show loading dialog, as the update of group contents may take a while
		loadingDialog = ProgressDialog.show(this,
				getString(R.string.loadingTitle),
				getString(R.string.LoadingIntakeMessage));

		// Start loading data
		Thread dbThread = new Thread(this);
		dbThread.start();

	}

	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
	}

	private void setupIntakeReport() {
		try {
			IntakeAdapter adapter = new IntakeAdapter(this,
					R.layout.report_intake_list_item, intakeList, this);
			intakeListView.setAdapter(adapter);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void onClick(View v) {
		// A tapped text opens or closes its row's remark, as a tap on the row does
		View row = v;
		while (row.getParent() != intakeListView) {
			row = (View) row.getParent();
		}
		row.performClick();
	}

}
