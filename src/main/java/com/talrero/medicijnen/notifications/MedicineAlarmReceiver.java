/*
 * Reacts to alarms set by AlarmSchedulerService, each carrying an id in its data URI. Id 0 starts
 * the scheduler service again to plan the new day. Any other id is looked up as an intake; when
 * its schema is not history, a notification naming the medicine and dose is shown, and tapping it
 * opens RegisterIntakeActivity.
 */
package com.talrero.medicijnen.notifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;

import com.talrero.medicijnen.R;
import com.talrero.medicijnen.dal.DatabaseAdapter;
import com.talrero.medicijnen.intake.RegisterIntakeActivity;
import com.talrero.medicijnen.model.Intake;

import java.sql.SQLException;
import java.util.Date;

public class MedicineAlarmReceiver extends BroadcastReceiver {

	/**
	 * Same action string that AlarmSchedulerService puts on its alarm intents.
	 */
	public static final String INTAKE_ALARM = "com.talrero.medicijnen.notifications.MedicineAlarmReceiver";
	NotificationManager notificationManager;

	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			int intakeId = retrieveIdFromDataUri(intent);
			if (intakeId == 0) {
				// Every day we set a alarm for the next day at midnight + 1
				// seconds
				Intent startSchedulerServiceIntent = new Intent(context, AlarmSchedulerService.class);
				startSchedulerServiceIntent.setAction("com.talrero.medicijnen.notifications.AlarmSchedulerService");
				context.startService(startSchedulerServiceIntent);
			} else {
				// Handle standard intake
				createAndDisplayIntakeNotification(context, intakeId);
			}
		} catch (Exception e) {
			// Any failure, including a malformed data URI, is logged and the alarm is dropped.
			Log.e("MedicineAlarmReciever", "Error creating notification", e);
		}
	}

	private void createAndDisplayIntakeNotification(Context context, int intakeId) throws SQLException {
		DatabaseAdapter dba = new DatabaseAdapter(context);

		try {
			Intake currentIntake = dba.getIntakeById(intakeId);
			
			notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

			if (currentIntake.getSchema().getHistory() == false) { // only take
																	// scheduled
																	// med's
																	// into
																	// account
				CharSequence medicineName = currentIntake.getSchema().getMedicine().getName();
				// Builds the intake amount, X, the concentration amount, its unit and the intake
				// type; an intake of 2 at 500 mg reads 2 X 500 mg followed by the type.
				CharSequence medicineMessage = String.format("%s X %s %s %s ", currentIntake.getAmount(),
						currentIntake.getSchema().getConcentration().getAmount(),
						currentIntake.getSchema().getConcentration().getUnit(),
						currentIntake.getSchema().getConcentration().getIntakeType());

				Notification medicineNotification = new Notification(R.drawable.icon, medicineName,
						System.currentTimeMillis());

				// Sound stays on unless the enableSound preference has been turned off.
				Boolean soundEnabled = PreferenceManager.getDefaultSharedPreferences(context).getBoolean(
						"enableSound", true);
				if (soundEnabled)
					medicineNotification.defaults |= Notification.DEFAULT_ALL;
				else {
					medicineNotification.defaults |= Notification.DEFAULT_VIBRATE;
					medicineNotification.defaults |= Notification.DEFAULT_LIGHTS;
					// With sound off, a silent bundled asset is set as the sound while vibration
					// and lights stay on.
					medicineNotification.sound = Uri.parse("file:///android_asset/snd/silence.mp3");
				}

				// Init the intent
				Uri dataUri = Uri.parse("intakenotificationid:" + intakeId);
				// The per-intake data URI keeps each intake's pending intent separate even with
				// request code 0. FLAG_UPDATE_CURRENT refreshes its extras, so a tap always
				// carries the latest intake id and alarm time.
				Intent notificationClickIntent = new Intent(
						"com.talrero.medicijnen.notifications.MedicineAlarmReceiver", dataUri, context,
						RegisterIntakeActivity.class);
				notificationClickIntent.putExtra("vgz.medicijnen.intakeId", intakeId);
				// Records when the reminder fired, not the time it was scheduled for.
				notificationClickIntent.putExtra("vgz.medicijnen.intakeDate", new Date());

				PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationClickIntent,
						PendingIntent.FLAG_UPDATE_CURRENT);
				medicineNotification.setLatestEventInfo(context, medicineName, medicineMessage, contentIntent);
				// Using the intake id as the notification id means a new alarm for the same intake
				// replaces its earlier notification instead of adding another.
				notificationManager.notify(intakeId, medicineNotification);
			}
		} catch (Exception e) {
			// Failures in the lookup or while building the notification end here, so no
			// notification is shown and onReceive's handler never sees them.
			e.printStackTrace();
		}
	}

	private int retrieveIdFromDataUri(Intent intent) {
		String intakeIdString = intent.getData().toString();
		// Parses what follows the first colon: intakealarmid:12 gives index 14 and id 12. Without
		// a colon the index becomes 0, the whole string is parsed, and the resulting
		// NumberFormatException is caught in onReceive.
		int dilimiterIndex = intakeIdString.indexOf(":") + 1;
		return Integer.parseInt(intakeIdString.substring(dilimiterIndex));

	}
}
