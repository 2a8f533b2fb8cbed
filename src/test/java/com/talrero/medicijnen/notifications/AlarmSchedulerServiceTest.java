/*
 * Checks how intake alarms are planned and delivered. boot sends the boot broadcast, runs the
 * AlarmSchedulerService that the receiver asks for and collects the alarms it set, keyed by data
 * URI. fire hands one intake alarm to MedicineAlarmReceiver and returns the notification posted
 * under that id. The tests build schemas that differ in interval, alert flag, history and end
 * date, then compare which intakes get an alarm. Alongside the intake alarms, each boot is
 * expected to set an alarm for id 0 just after the next midnight, and firing it starts the
 * scheduler again.
 */
package com.talrero.medicijnen.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.talrero.medicijnen.TestData;
import com.talrero.medicijnen.dal.DatabaseAdapter;
import com.talrero.medicijnen.intake.RegisterIntakeActivity;
import com.talrero.medicijnen.model.Schema;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class AlarmSchedulerServiceTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final DatabaseAdapter dba = new DatabaseAdapter(app);

	/** Boots, runs the service that the boot receiver starts and returns the alarm times by data URI. */
	private Map<String, Long> boot() {
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		// The started service must name the scheduler both as its action and as its component, and
		// must resolve to it through the manifest.
		Intent start = shadowOf(app).getNextStartedService();
		String scheduler = AlarmSchedulerService.class.getName();
		assertEquals(scheduler, start.getAction());
		assertEquals(scheduler, start.getComponent().getClassName());
		assertEquals(scheduler, app.getPackageManager().resolveService(start, 0).serviceInfo.name);
		// Runs the service through create, a single start command and destroy, so every alarm it
		// sets exists before they are read.
		Robolectric.buildService(AlarmSchedulerService.class, start).create().startCommand(0, 1).destroy();
		Map<String, Long> alarms = new HashMap<String, Long>();
		for (ScheduledAlarm alarm : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
			Intent intent = shadowOf(alarm.operation).getSavedIntent();
			assertEquals(MedicineAlarmReceiver.INTAKE_ALARM, intent.getAction());
			// Keys look like "intakealarmid:" plus the id, and every alarm must carry the intake
			// alarm action.
			alarms.put(intent.getData().toString(), alarm.triggerAtTime);
		}
		return alarms;
	}

	/**
	 * Delivers alarm id to the receiver that the manifest routes it to (the host registers manifest
	 * receivers by action only, so a sent intent with data reaches none); returns its notification.
	 */
	private Notification fire(int id) {
		Intent alarm = new Intent(MedicineAlarmReceiver.INTAKE_ALARM, Uri.parse("intakealarmid:" + id));
		assertEquals(MedicineAlarmReceiver.class.getName(),
				app.getPackageManager().queryBroadcastReceivers(alarm, 0).get(0).activityInfo.name);
		new MedicineAlarmReceiver().onReceive(app, alarm);
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
	}

	/**
	 * Today shifted by the given days, at the given clock time with milliseconds cleared; e.g.
	 * at(1, 0, 0, 1) is one second after the next midnight.
	 */
	private static long at(int days, int hour, int minute, int second) {
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.DAY_OF_YEAR, days);
		cal.set(Calendar.HOUR_OF_DAY, hour);
		cal.set(Calendar.MINUTE, minute);
		cal.set(Calendar.SECOND, second);
		cal.set(Calendar.MILLISECOND, 0);
		return cal.getTimeInMillis();
	}

	@Test
	public void bootSchedulesTheDayAndAnIntakeAlarmShowsItsNotification() throws Exception {
		// An intake at 23:59 lies ahead of the current time for nearly all of the day, so it gets
		// today's alarm.
		int id = TestData.saveSchema(dba, "Paracetamol", 23, 59).getIntakes().get(0).getId();
		Map<String, Long> alarms = boot();
		assertEquals(2, alarms.size());
		assertEquals(at(0, 23, 59, 0), (long) alarms.get("intakealarmid:" + id));
		// The second alarm is the id-0 one, one second past midnight.
		assertEquals(at(1, 0, 0, 1), (long) alarms.get("intakealarmid:0"));

		Notification notification = fire(id);
		assertEquals("Paracetamol", shadowOf(notification).getContentTitle().toString());
		assertEquals("1 X 500 mg Tablet ", shadowOf(notification).getContentText().toString());
		assertEquals(Notification.DEFAULT_SOUND, notification.defaults & Notification.DEFAULT_SOUND);
		// Sending the notification's content intent opens the registration screen for that intake.
		notification.contentIntent.send();
		Intent register = shadowOf(app).getNextStartedActivity();
		assertEquals(RegisterIntakeActivity.class.getName(), register.getComponent().getClassName());
		assertEquals(id, register.getIntExtra("vgz.medicijnen.intakeId", 0));

		// Firing id 0 starts the scheduler service again.
		fire(0);
		assertEquals(AlarmSchedulerService.class.getName(), shadowOf(app).getNextStartedService().getAction());
	}

	@Test
	public void onlyIntakesAheadOfDueSchemasWithAlertsGetAnAlarmAndHistoryNoNotification() throws Exception {
		// "Due" has intakes at 23:59 and 00:00. Only the 23:59 one is still ahead today, so only
		// it appears in the expected keys.
		Schema due = TestData.saveSchema(dba, "Due", 23, 59, 0, 0);
		Schema noAlerts = TestData.saveSchema(dba, "NoAlerts", 23, 59);
		noAlerts.setAlert(false);
		Schema notDue = TestData.saveSchema(dba, "NotDue", 23, 59);
		// With interval 1, the schema started yesterday is not due today while the one started two
		// days ago is, so intakes fall on every second day.
		notDue.setInterval(1);
		notDue.setStartDate(new Date(at(-1, 0, 0, 0)));
		Schema dueByInterval = TestData.saveSchema(dba, "DueByInterval", 23, 59);
		dueByInterval.setInterval(1);
		dueByInterval.setStartDate(new Date(at(-2, 0, 0, 0)));
		Schema history = TestData.saveSchema(dba, "History", 23, 59);
		history.setHistory(true);
		// The history schema ended yesterday: it gets no alarm, and firing its intake posts no
		// notification.
		history.setEndDate(new Date(at(-1, 23, 59, 59)));
		for (Schema schema : new Schema[] { noAlerts, notDue, dueByInterval, history }) {
			dba.saveSchema(schema);
		}

		int dueId = due.getIntakes().get(0).getId();
		assertEquals(new HashSet<String>(Arrays.asList("intakealarmid:" + dueId, "intakealarmid:0",
				"intakealarmid:" + dueByInterval.getIntakes().get(0).getId())), boot().keySet());
		assertNotNull(fire(dueId));
		assertNull(fire(history.getIntakes().get(0).getId()));
	}

	@Test
	public void aSchemaEndingTodayGetsItsAlarmsInTheAfternoon() throws Exception {
		// The previous default zone is kept and restored in finally, so later tests run in their
		// usual zone.
		TimeZone zone = TestData.setLocalTimeToNoon();
		try {
			Schema schema = TestData.saveSchema(dba, "Paracetamol", 23, 59);
			// An end date equal to the start date makes today the last day, and its 23:59 intake
			// must still get an alarm when scheduled at noon.
			schema.setEndDate(schema.getStartDate());
			dba.saveSchema(schema);
			assertTrue(boot().containsKey("intakealarmid:" + schema.getIntakes().get(0).getId()));
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	@Test
	public void aDaylightSavingChangeInTheSpanCountsAsAWholeDay() {
		// Amsterdam moves to summer time within these two calendar days, so they hold only 47
		// hours; daysBetween must still count 2.
		Calendar start = new GregorianCalendar(TimeZone.getTimeZone("Europe/Amsterdam"));
		start.clear();
		start.set(2024, Calendar.MARCH, 30);
		Calendar end = (Calendar) start.clone();
		end.add(Calendar.DAY_OF_YEAR, 2);
		assertEquals(2, new AlarmSchedulerService().daysBetween(start, end));
	}
}
