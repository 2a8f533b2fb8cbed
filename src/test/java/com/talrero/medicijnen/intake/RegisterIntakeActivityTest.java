/*
 * Tests the intake registration screen under Robolectric, against a database built through
 * DatabaseAdapter. open launches the activity for an intake and today's date and waits for its
 * background load. click presses a button, checks that the screen finishes and reads back the
 * state of today's log entry. The main test takes one intake through not taken, snoozed and taken
 * in that order, so each step sees the notes, preferences and alarms the previous step left. The
 * other two tests cover an intake deleted before the screen opens and the one-log-per-day rule of
 * registerLogEntryForIntake.
 */
package com.talrero.medicijnen.intake;

import static com.talrero.medicijnen.intake.ActiveIntakeListActivityTest.waitForLoad;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.TextView;

import com.talrero.medicijnen.Preferences;
import com.talrero.medicijnen.R;
import com.talrero.medicijnen.TestData;
import com.talrero.medicijnen.dal.DatabaseAdapter;
import com.talrero.medicijnen.model.Intake;
import com.talrero.medicijnen.model.Schema;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class RegisterIntakeActivityTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final DatabaseAdapter dba = new DatabaseAdapter(app);

	/**
	 * The date extra is today's date in dd-MM-yyyy form, so the screen always registers for today.
	 * waitForLoad, shared with the intake list test, lets the activity's load finish before the
	 * caller reads its views.
	 */
	private RegisterIntakeActivity open(Intake intake) throws InterruptedException {
		Intent intent = new Intent(app, RegisterIntakeActivity.class)
				.putExtra("vgz.medicijnen.intakeId", intake.getId())
				.putExtra("vgz.medicijnen.intakeDate", new SimpleDateFormat("dd-MM-yyyy").format(new Date()));
		RegisterIntakeActivity register = Robolectric.buildActivity(RegisterIntakeActivity.class, intent).setup().get();
		waitForLoad();
		return register;
	}

	private static String text(RegisterIntakeActivity register, int id) {
		return ((TextView) register.findViewById(id)).getText().toString();
	}

	/**
	 * The assertTrue fails the test if the button did not close the screen. The returned value is
	 * the state of the newest entry logged for the intake today.
	 */
	private int click(RegisterIntakeActivity register, int id, Intake intake) {
		register.findViewById(id).performClick();
		assertTrue(register.isFinishing());
		return dba.getLastIntakeLogEntry(intake, new Date()).getState();
	}

	@Test
	public void registeringShowsTheIntakeLogsItsStateAndSetsOrCancelsTheAlarm() throws Exception {
		// Builds a Paracetamol schema with one intake at 08:30. The remark is set afterwards and
		// saved again so the screen has one to show.
		Schema schema = TestData.saveSchema(dba, "Paracetamol", 8, 30);
		schema.setRemarks("Na het eten");
		dba.saveSchema(schema);
		Intake intake = schema.getIntakes().get(0);
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// A notification posted under the intake's id, so the test can check that opening the
		// screen removes it.
		notifications.notify(intake.getId(), new Notification());
		AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);

		RegisterIntakeActivity register = open(intake);
		assertNull(shadowOf(notifications).getNotification(intake.getId()));
		// The title is the intake time, a fixed suffix and a trailing space, as in "08:30 -
		// <suffix> ".
		assertEquals("08:30 - " + app.getString(R.string.register_intake_title_suffix) + " ",
				text(register, R.id.register_intake_title));
		assertEquals("Paracetamol", text(register, R.id.register_intake_medicine_name));
		assertEquals("1 X 500 mg Tablet ", text(register, R.id.register_intake_description));
		assertEquals("Na het eten", text(register, R.id.register_intake_remarks));
		((EditText) register.findViewById(R.id.register_intakes_notes)).setText("Misselijk");
		// Not taken is logged as -1. The notes typed before the click are stored with it, which
		// the second open reads back.
		assertEquals(-1, click(register, R.id.register_intake_not_taken_btn, intake));

		// snoozeTime "10" counts as minutes: the alarm expected below is 10 * 60000 = 600000 ms
		// after now, with 2000 ms of slack for the time the click takes.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("snoozeTime", "10").commit();
		register = open(intake);
		assertEquals("Misselijk", text(register, R.id.register_intakes_notes));
		long now = System.currentTimeMillis();
		// Snoozing logs -2 and schedules an alarm whose data URI carries the intake id.
		assertEquals(-2, click(register, R.id.register_intake_snooze_btn, intake));
		ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
		assertEquals(now + 10 * 60000, alarm.getTriggerAtMs(), 2000);
		assertEquals("intakealarmid:" + intake.getId(), shadowOf(alarm.operation).getSavedIntent().getDataString());

		register = open(intake);
		// The settings item starts Preferences but leaves this screen open, so the taken button
		// can still be pressed afterwards.
		shadowOf(register).clickMenuItem(R.id.settingsMenuTab);
		assertEquals(Preferences.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		// Taken logs 1 and removes the snooze alarm, so no alarm is left scheduled.
		assertEquals(1, click(register, R.id.register_intake_taken_btn, intake));
		assertEquals(0, shadowOf(alarms).getScheduledAlarms().size());
	}

	@Test
	public void anIntakeRemovedFromItsSchemaClosesTheScreen() throws Exception {
		Intake intake = TestData.saveSchema(dba, "Paracetamol", 8, 30).getIntakes().get(0);
		dba.deleteIntakes(new ArrayList<Intake>(Arrays.asList(intake)));
		// Once the intake's row is gone, the screen finishes as soon as it opens.
		assertTrue(open(intake).isFinishing());
	}

	@Test
	public void anIntakeHasOneLogPerDayThatASecondRegistrationOverwrites() throws Exception {
		Intake intake = TestData.saveSchema(dba, "Paracetamol", 8, 30).getIntakes().get(0);
		Date today = new Date();
		// 24 * 3600000 ms = 86400000 ms, one day back.
		Date yesterday = new Date(today.getTime() - 24 * 3600000L);
		dba.registerLogEntryForIntake(intake, -2, "", today);
		dba.registerLogEntryForIntake(intake, -1, "", yesterday);
		// A second registration on the same day as the first overwrites it. That leaves two rows,
		// one per day, with today's row holding state 1 and the new remark.
		dba.registerLogEntryForIntake(intake, 1, "Ingenomen", today);
		assertEquals(2, dba.getIntakeLogDao().countOf());
		assertEquals("Ingenomen", dba.getLastIntakeLogEntry(intake, today).getRemarks());
		assertEquals(-1, dba.getLastIntakeLogEntry(intake, yesterday).getState());
	}
}
