/*
 * Schedules today's medicine reminder alarms from the database plus a wake-up alarm for the next
 * day. Each start runs handleStart, which reads today's schemas and registers one alarm per active
 * intake that falls due today. It then registers an id-0 alarm one second after the next midnight.
 * MedicineAlarmReceiver treats id 0 as a signal to start this service again, so the cycle repeats
 * daily, and the service stops itself once the work for a start request is done.
 */
package com.talrero.medicijnen.notifications;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteBaseService;
import com.talrero.medicijnen.dal.DatabaseAdapter;
import com.talrero.medicijnen.model.Intake;
import com.talrero.medicijnen.model.Schema;

import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class AlarmSchedulerService extends OrmLiteBaseService<DatabaseAdapter> {
	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onStart(Intent intent, int startId) {
		handleStart(startId);
	}

	@Override
	public int onStartCommand(Intent startIntent, int flags, int startId) {
		handleStart(startId);
		// Asks the system to restart the service if it is killed, without redelivering the intent.
		return START_STICKY_COMPATIBILITY;
	}

	@Deprecated
	private void cancelAlarm(Intent startIntent) {
		Intent myIntent = new Intent(getBaseContext(), MedicineAlarmReceiver.class);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(getBaseContext(), 0,myIntent, 0);
		AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
		alarmManager.cancel(pendingIntent);
	}

	private void createAlarms() {
		DatabaseAdapter dba = getHelper();

		try {
		List<Schema> activeSchemas = dba.getSchemasForToday();
		Date currentDate = new Date();
		
		if (activeSchemas != null) {
			for (Schema schema : activeSchemas) 
			{
				// Schemas with alerts switched off get no alarms for any of their intakes.
				if ( !schema.getAlert()) 
					continue;
				
				for (Intake intake : schema.getIntakes()) 
				{
					int daysBetweenIntakes = 0;
					if ( !intake.isCurrentlyActive())
						continue;
				
					// An intake with id 0 keeps the default offset of zero and so gets an alarm on
					// every active day.
					if (intake.getId() != 0)
						{
						Calendar currentCalenderDate = getToday();
						Calendar schemaStartDate = Calendar.getInstance();
						schemaStartDate.setTime(intake.getSchema().getStartDate());
						int daysBetween = daysBetween(schemaStartDate, currentCalenderDate);
						int schemaInterval = intake.getSchema().getInterval();
						// The interval is the number of rest days between intake days. With
						// interval 2 and 6 days since the start, 6 % 3 = 0, so an alarm is set; at
						// 7 days, 7 % 3 = 1 and none is. Interval 0 gives an alarm every day.
						if(schemaInterval != 0 || daysBetween != 0)
							daysBetweenIntakes = daysBetween % (schemaInterval + 1);
						}
						
					if (daysBetweenIntakes == 0)
						setupAlarm(intake);
				}
			}
		}
		}
		catch ( SQLException e) {
			// Errors are only logged; handleStart still registers the new-day alarm afterwards, so
			// the next day tries again.
			Log.e("AlarmSchedulerService", "Error retrieving scheduler data", e);
		}

		
	}
	
	/**
	 * Midnight at the start of today, so whole-day counting from the schema start date is not
	 * thrown off by the current time of day.
	 */
	private Calendar getToday() {
		Calendar currentCalenderDate = Calendar.getInstance();
		currentCalenderDate.set(Calendar.HOUR_OF_DAY, 0);
		currentCalenderDate.set(Calendar.MINUTE, 0);
		currentCalenderDate.set(Calendar.SECOND, 0);
		currentCalenderDate.set(Calendar.MILLISECOND, 0);
		return currentCalenderDate;
	}

	private void createNewDayAlarm() {
		// Midnight + 1 second
		long alarmTimeInMiliSeconds = getAlarmTimeInMilis(0, 0, 1, 1);

		// Alarm id of 0 indicates a new day alert
		registerAlarm(alarmTimeInMiliSeconds, 0);
	}

	private long getAlarmTimeInMilis(int hour, int minute, int second, int inDaysFromNow) {
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.HOUR_OF_DAY, hour);
		cal.set(Calendar.MINUTE, minute);
		cal.set(Calendar.SECOND, second);
		cal.set(Calendar.MILLISECOND, 0);
		// Adding days after setting the clock fields moves to the same time on a later day; with 1
		// this gives tomorrow at the given time.
		cal.add(Calendar.DAY_OF_YEAR, inDaysFromNow);
		return cal.getTimeInMillis();
	}

	private void handleStart(int startId) {
		// Intake alarms come first; the new-day alarm is registered even when they fail, which
		// keeps the daily cycle going.
		createAlarms();
		createNewDayAlarm();
		// Stops only if no later start request has arrived since, so overlapping starts are not
		// cut short.
		stopSelfResult(startId);
	}

	private void registerAlarm(long alarmTimeInMilis, int alarmId) {
		// The id travels in the data URI because intents that differ only in their data count as
		// different PendingIntents. Each id therefore gets its own alarm even though every request
		// code is 0, and a second alarm with the same id replaces the first.
		Uri dataUri = Uri.parse("intakealarmid:" + alarmId);
		Intent alarmIntent = new Intent("com.talrero.medicijnen.notifications.MedicineAlarmReceiver", dataUri);
		PendingIntent pendingIntent = PendingIntent.getBroadcast( this, 0, alarmIntent, 0);
		AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
		// RTC_WAKEUP uses wall-clock time and wakes the device when the alarm fires.
		alarmManager.set(AlarmManager.RTC_WAKEUP, alarmTimeInMilis, pendingIntent);
	}

	private void setupAlarm(Intake intake) {
		// Offset 0 means today, so an intake time that has already passed today is handed to
		// AlarmManager as a past time, which it delivers right away.
		long alarmTimeInMilis = getAlarmTimeInMilis(intake.getHour(), intake.getMinute(), 0, 0);
		registerAlarm(alarmTimeInMilis, intake.getId());
	}
	
	public int daysBetween(Calendar d1, Calendar d2) {
	    // Partial days are truncated by the integer division, so 36 hours gives 1. The daylight-saving
	    // offsets are added, so a day that a clock change makes 23 or 25 hours long counts as one.
	    return (int)((d2.getTimeInMillis() + d2.get(Calendar.DST_OFFSET)
	    		- d1.getTimeInMillis() - d1.get(Calendar.DST_OFFSET)) / (1000 * 60 * 60 * 24));
	}
}
