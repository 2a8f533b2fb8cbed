package com.talrero.medicijnen.reports;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.View;
import android.widget.Button;

import com.talrero.medicijnen.R;
import com.talrero.medicijnen.prefs.DatePreference;

import java.util.Calendar;
import java.util.Date;

/**
 * Preference screen for choosing a report period. Starts ReportIntakeActivity with the chosen
 * dates and then closes.
 */
public class NewIntakeReportActivity extends PreferenceActivity implements
		SharedPreferences.OnSharedPreferenceChangeListener {
	private final View.OnClickListener saveButtonOnClickListener = new View.OnClickListener() {
		public void onClick(final View v) {

			// Start an activity to chart the medicine data
			final NewIntakeReportActivity nira = NewIntakeReportActivity.this;
			final Intent reportIntakeActivity = new Intent(
					NewIntakeReportActivity.this.getBaseContext(),
					ReportIntakeActivity.class);
			// create startDate on a week before current date when startDate is
			// empty
			if (nira.startDate == null) {
				// Defaults are computed at click time and written back to the fields.
				final Calendar tmpDate = Calendar.getInstance();
				tmpDate.add(Calendar.DAY_OF_YEAR, -7);
				nira.startDate = tmpDate.getTime();
			}
			// create endDate on a week from current date when endDate is empty
			if (nira.endDate == null) {
				final Calendar tmpDate = Calendar.getInstance();
				tmpDate.add(Calendar.DAY_OF_YEAR, 7);
				nira.endDate = tmpDate.getTime();
			}
			// put the periode for which the report should be shown in the intent
			reportIntakeActivity.putExtra(START_DATE, nira.startDate);
			reportIntakeActivity.putExtra(END_DATE, nira.endDate);
			// start the activity
			nira.startActivity(reportIntakeActivity);
			// destroy this activity
			NewIntakeReportActivity.this.finish();

		}
	};
	/**
	 * These keys are both preference keys in the XML form and intent extra names.
	 */
	public static final String END_DATE = "endDate";
	public static final String START_DATE = "startDate";

	private Date startDate;
	private Date endDate;

	public void onSharedPreferenceChanged(
			final SharedPreferences sharedPreferences, final String key) {
		final Preference p = findPreference(key);

		if (p != null) {
			// Changes arrive only while the screen is resumed, between registration in onResume
			// and removal in onPause.
			if (key.equals(START_DATE)) {
				updateStartDate(p);
			} else if (key.equals(END_DATE)) {
				updateEndDate(p);
			}
		}
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// register preferences
		addPreferencesFromResource(R.xml.intake_date_select_form);

		// set view
		setContentView(R.layout.new_report_intake_view);

		// get a reference to the shared preferences
		final DatePreference sdp = (DatePreference) findPreference(START_DATE);
		final DatePreference edp = (DatePreference) findPreference(END_DATE);
		
		//put the startDate and endDate in the correct type
		if (sdp.getDate() != null) {
			startDate = sdp.getDate().getTime();
		}
		if (edp.getDate() != null) {
			endDate = edp.getDate().getTime();
		}

		//register the handler for the report button
		registerButtonClickHandlers();
	}

	private void registerButtonClickHandlers() {
		final Button reportButton = (Button) findViewById(R.id.saveButton);
		reportButton.setOnClickListener(saveButtonOnClickListener);
	}

	@Override
	protected void onPause() {
		super.onPause();
		getPreferenceScreen().getSharedPreferences()
				.unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registered here and removed in onPause, so stored changes update the fields only while
		// the screen is visible.
		getPreferenceScreen().getSharedPreferences()
				.registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	// Intentionally left blank: no instance state is saved.
	protected void onSaveInstanceState(final Bundle savedInstanceState) {
		return;
	}

	@Override
	// Intentionally left blank: no instance state is restored.
	public void onRestoreInstanceState(final Bundle savedInstanceState) {
		return;
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	private void updateStartDate(final Preference p) {
		final DatePreference dp = (DatePreference) p;

		startDate = dp.getDate().getTime();
	}

	private void updateEndDate(final Preference p) {
		final DatePreference dp = (DatePreference) p;

		endDate = dp.getDate().getTime();
	}
}
