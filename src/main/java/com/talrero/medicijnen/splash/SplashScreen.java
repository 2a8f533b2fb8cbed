/*
 * Shows a splash layout for up to 1.5 seconds while counting today's scheduled intakes that have
 * no log or a not-taken log, then opens Main with that count. The count is computed in onResume on
 * the calling thread before a background thread does the waiting, and a touch ends the wait early.
 */
package com.talrero.medicijnen.splash;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;

import com.talrero.medicijnen.Main;
import com.talrero.medicijnen.R;
import com.talrero.medicijnen.dal.DatabaseAdapter;
import com.talrero.medicijnen.model.Intake;
import com.talrero.medicijnen.model.IntakeLog;
import com.talrero.medicijnen.model.Schema;
import com.talrero.medicijnen.util.Utilities;

import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class SplashScreen extends Activity {
	private int count;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * Cleared by a touch-down; the wait loop reads it after each 100 ms sleep and stops once it is
	 * false.
	 */
	protected boolean _active = true;
	protected int _splashTime = 1500; // Time to display splash screen in ms

	@Override
	public boolean onTouchEvent(MotionEvent evt) {
		if (evt.getAction() == MotionEvent.ACTION_DOWN)
			_active = false;

		return true;
	}

	protected void onResume() {
		super.onResume();

		setContentView(R.layout.splash);

		DatabaseAdapter dba = new DatabaseAdapter(getBaseContext());
		dba.createDatabase();

		try {
			Calendar cal = Calendar.getInstance();
			cal.clear(Calendar.MILLISECOND);
			// Together with the cleared fields this moves the calendar to midnight at the start of
			// today, the date used both to pick active schemas and for modOfDates.
			cal.set(Calendar.HOUR_OF_DAY, 0);
			cal.clear(Calendar.MINUTE);
			cal.clear(Calendar.SECOND);
			// Reset on each resume, because onResume can run more than once and the tally must not
			// grow across runs.
			count = 0;

			List<Schema> activeSchemaList = dba.getActiveSchemasForDate(cal.getTime());
	
			for (Schema schemaToConsider : activeSchemaList) {
				for (Intake intakeToConsider : schemaToConsider.getIntakes()) {
					int mod = Utilities.modOfDates(schemaToConsider.getStartDate(), cal, schemaToConsider.getInterval());
					// Check if the schema applies today and the intake is not currently active
					if (mod == 0 && !intakeToConsider.isCurrentlyActive()) {
						// Get the intakelog for this intake on today
						Date intakeDate = new Date();
						// Gives today's date at the intake's hour and minute, while seconds stay
						// from the current time.
						intakeDate.setHours(intakeToConsider.getHour());
						intakeDate.setMinutes(intakeToConsider.getMinute());
	
						IntakeLog latestLog = dba.getLastIntakeLogEntry(intakeToConsider, intakeDate);
						if (latestLog == null || latestLog.getState() == IntakeLog.MEDICINE_NOT_TAKEN) {
							// No log exists, or the logged state is not taken
							count++;
						}
					}
				}
			}
		}
		catch (SQLException e) {
			// On a database error the count keeps whatever was tallied before the failure and is
			// still passed to Main.
			e.printStackTrace();
		}
		// Thread for displaying the SplashScreen
		Thread splashTread = new Thread() {
			@Override
			public void run() {
				try {
					int waited = 0;
					// Each completed 100 ms sleep adds 100 while _active holds, so 1500 ms means
					// about 15 steps.
					while (_active && waited < _splashTime) {
						sleep(100);
						
						if (_active) {
							waited += 100;
						}
					}
				}
				catch (InterruptedException e) {
					// do nothing
				}
				finally {
					// Runs on timeout, early touch and interruption alike, so Main is started in
					// each of these cases.
					finish(); 
					
					Intent mainIntent = new Intent(SplashScreen.this, Main.class);
					mainIntent.putExtra("MissedIntakeCount", count);
					startActivity(mainIntent); 
				}
			}
		};

		splashTread.start();
	}
}
