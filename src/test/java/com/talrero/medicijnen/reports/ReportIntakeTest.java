/*
 * Tests the intake reports. The report list opens a period form, the form's button starts
 * ReportIntakeActivity with startDate and endDate extras, and that activity lists intake rows for
 * the days in the period. list builds a report and polls until its adapter appears, because rows
 * are computed off the main thread. rows renders every item, and row and text flatten a row into
 * one string so it can be compared. day and time build times relative to today, so the
 * expectations follow the current date.
 */
package com.talrero.medicijnen.reports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.talrero.medicijnen.R;
import com.talrero.medicijnen.TestData;
import com.talrero.medicijnen.dal.DatabaseAdapter;
import com.talrero.medicijnen.model.Schema;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ReportIntakeTest {
	private static final long WEEK = 7 * 24 * 3600 * 1000L;
	private final Application app = RuntimeEnvironment.getApplication();
	private final DatabaseAdapter dba = new DatabaseAdapter(app);

	@Test
	public void periodFormOpensTheReportOfEachIntakeWithItsLog() throws Exception {
		// Intakes at 00:00 and 00:01. Only the first is logged, as taken with a remark.
		Schema schema = TestData.saveSchema(dba, "Paracetamol", 0, 0, 0, 1);
		dba.registerLogEntryForIntake(schema.getIntakes().get(0), 1, "Met water", new Date());
		ReportsListActivity list = Robolectric.buildActivity(ReportsListActivity.class).setup().get();
		// Position 1 in the reports list opens the intake-period form.
		list.getListView().performItemClick(null, 1, 1);
		Intent form = shadowOf(list).getNextStartedActivity();
		assertEquals(NewIntakeReportActivity.class.getName(), form.getComponent().getClassName());

		long now = System.currentTimeMillis();
		Intent report = clickReportButton(form);
		// Without stored dates, the form proposes one week back to one week ahead; 60000 ms of
		// slack covers the time the test takes.
		assertEquals(now - WEEK, ((Date) report.getSerializableExtra("startDate")).getTime(), 60000);
		assertEquals(now + WEEK, ((Date) report.getSerializableExtra("endDate")).getTime(), 60000);
		List<View> rows = rows(report);
		assertEquals(2, rows.size());
		// The taken row ends with the moment it was logged, which is checked only up to its date.
		// The untaken row shows the no-remark text and an empty moment, leaving a trailing space.
		assertTrue(row(rows.get(0)).startsWith(time(0, 0, 0) + " Paracetamol 1x 500 mg Tablet true Met water Ingenomen op: "
				+ time(0, 0, 0).substring(0, 10)));
		assertEquals(time(0, 0, 1) + " Paracetamol 1x 500 mg Tablet false Geen opmerking ", row(rows.get(1)));

		// Dates stored as dd-MM-yyyy in the default preferences replace the proposed period and
		// are read as midnight of each day.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("startDate", "01-02-2024")
				.putString("endDate", "05-02-2024").commit();
		report = clickReportButton(form);
		SimpleDateFormat stored = new SimpleDateFormat("dd-MM-yyyy HH:mm");
		assertEquals("01-02-2024 00:00", stored.format(report.getSerializableExtra("startDate")));
		assertEquals("05-02-2024 00:00", stored.format(report.getSerializableExtra("endDate")));
	}

	@Test
	public void reportSamplesEachDayFromTheLaterStartUpToNowAtTheIntakesHour() throws Exception {
		// A runs from five days back with intakes at 00:00 and 23:59; B starts today with one
		// intake at 00:00.
		Schema older = TestData.saveSchema(dba, "A", 0, 0, 23, 59);
		older.setStartDate(day(-5, 0, 0));
		dba.saveSchema(older);
		TestData.saveSchema(dba, "B", 0, 0);

		List<String> listed = new ArrayList<String>();
		for (View row : rows(reportIntent(day(-2, 15, 0), new Date(System.currentTimeMillis() + WEEK)))) {
			listed.add(text(row, R.id.txtTime) + " " + text(row, R.id.txtMedicine));
		}
		// The period starts at 15:00 two days back, yet that day's 00:00 row is listed, so each
		// day is covered from midnight. Rows stop at the current time, so today's 23:59 for A is
		// not yet listed.
		assertEquals(Arrays.asList(time(-2, 0, 0) + " A", time(-2, 23, 59) + " A", time(-1, 0, 0) + " A",
				time(-1, 23, 59) + " A", time(0, 0, 0) + " A", time(0, 0, 0) + " B"), listed);
	}

	@Test
	public void reportEndsWithItsEndDay() throws Exception {
		SimpleDateFormat day = new SimpleDateFormat("dd-MM-yyyy");
		Schema schema = TestData.saveSchema(dba, "A", 0, 0);
		schema.setStartDate(day.parse("01-02-2024"));
		dba.saveSchema(schema);

		List<String> listed = new ArrayList<String>();
		// The end day itself is included: a period over three days gives three rows.
		for (View row : rows(reportIntent(day.parse("01-02-2024"), day.parse("03-02-2024")))) {
			listed.add(text(row, R.id.txtTime));
		}
		assertEquals(Arrays.asList("01/02/2024 00:00", "02/02/2024 00:00", "03/02/2024 00:00"), listed);
	}

	@Test
	public void tappingARowOpensAndClosesItsRemark() throws Exception {
		TestData.saveSchema(dba, "C", 0, 0);
		ListView list = list(reportIntent(day(-1, 0, 0), day(1, 0, 0)));
		// Idling lays out the list, so getChildAt(0) returns a row.
		shadowOf(Looper.getMainLooper()).idle();
		View row = list.getChildAt(0);
		View remark = (View) row.findViewById(R.id.intakeSort).getParent();
		View header = (View) row.findViewById(R.id.txtTime).getParent();
		// The remark area starts collapsed at height 0. Tapping the medicine expands it and flips
		// the header arrow up, and tapping the time collapses it again.
		assertEquals(0, remark.getLayoutParams().height);

		row.findViewById(R.id.txtMedicine).performClick();
		assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, remark.getLayoutParams().height);
		assertEquals(R.drawable.bg_arrow_up, shadowOf(header.getBackground()).getCreatedFromResId());
		row.findViewById(R.id.txtTime).performClick();
		assertEquals(0, remark.getLayoutParams().height);
		assertEquals(R.drawable.bg_arrow_down, shadowOf(header.getBackground()).getCreatedFromResId());
	}

	/** A time on a day counted from today. */
	private static Date day(int day, int hour, int minute) {
		Calendar c = Calendar.getInstance();
		// Seconds and milliseconds stay as they are now, which time() hides by formatting only to
		// the minute.
		c.add(Calendar.DAY_OF_MONTH, day);
		c.set(Calendar.HOUR_OF_DAY, hour);
		c.set(Calendar.MINUTE, minute);
		return c.getTime();
	}

	private static String time(int day, int hour, int minute) {
		return new SimpleDateFormat("dd/MM/yyyy HH:mm").format(day(day, hour, minute));
	}

	private static Intent clickReportButton(Intent form) {
		NewIntakeReportActivity activity = Robolectric.buildActivity(NewIntakeReportActivity.class, form).setup().get();
		activity.findViewById(R.id.saveButton).performClick();
		Intent report = shadowOf(activity).getNextStartedActivity();
		assertEquals(ReportIntakeActivity.class.getName(), report.getComponent().getClassName());
		return report;
	}

	private Intent reportIntent(Date start, Date end) {
		// The dates go in as Serializable extras, the same way the form passes them.
		return new Intent(app, ReportIntakeActivity.class).putExtra("startDate", start).putExtra("endDate", end);
	}

	private static ListView list(Intent report) throws InterruptedException {
		ListView list = (ListView) Robolectric.buildActivity(ReportIntakeActivity.class, report).setup().get()
				.findViewById(R.id.reportintakelist);
		// Up to 100 rounds of 50 ms. If the adapter is still null after that, rows fails when it
		// reads the count.
		for (int i = 0; i < 100 && list.getAdapter() == null; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return list;
	}

	private static List<View> rows(Intent report) throws InterruptedException {
		ListView list = list(report);
		List<View> rows = new ArrayList<View>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			rows.add(list.getAdapter().getView(i, null, list));
		}
		return rows;
	}

	/** Time, medicine, dose, form, taken, remark and moment of a row. */
	private static String row(View row) {
		return text(row, R.id.txtTime) + " " + text(row, R.id.txtMedicine) + " " + text(row, R.id.intakeConcentration) + " "
				+ text(row, R.id.intakeType) + " " + ((CheckBox) row.findViewById(R.id.repTaken)).isChecked() + " "
				+ text(row, R.id.intakeSort) + " " + text(row, R.id.intakeMoment);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}
}
