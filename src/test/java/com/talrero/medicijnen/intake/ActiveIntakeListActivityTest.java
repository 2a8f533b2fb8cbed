/*
 * Tests the today tab of Main, which lists a day's intakes loaded on a worker thread behind a
 * loading dialog. Each test saves a schema through TestData, starts Main so the shim's manager
 * yields the first tab's ListActivity, and waits for the load. It then clicks rows or the
 * day-stepping buttons, waiting again after each click. The helpers waitForLoad and times are
 * shared with the other intake tests.
 */
package com.talrero.medicijnen.intake;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.talrero.medicijnen.Main;
import com.talrero.medicijnen.R;
import com.talrero.medicijnen.TabHostShim;
import com.talrero.medicijnen.TestData;
import com.talrero.medicijnen.dal.DatabaseAdapter;
import com.talrero.medicijnen.medicine.MedicineTabActivity;
import com.talrero.medicijnen.model.Intake;
import com.talrero.medicijnen.model.Schema;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = { TabHostShim.RealTabHost.class, TabHostShim.RealTabSpec.class, TabHostShim.RealTabActivity.class,
		TabHostShim.RealActivityGroup.class, TabHostShim.TabActivityManager.class })
public class ActiveIntakeListActivityTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final DatabaseAdapter dba = new DatabaseAdapter(app);
	private ListActivity list;

	/** Waits for the worker thread of the latest load, which closes its loading dialog. */
	static void waitForLoad() throws InterruptedException {
		Dialog loading = ShadowDialog.getLatestDialog();
		// Polls up to 100 times at 50 ms, five seconds in all, idling the main looper each time so
		// the worker's posted result and the dialog's dismissal run; if the dialog never closes
		// the loop simply ends.
		for (int i = 0; i < 100 && loading.isShowing(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** The listed intakes' times, in list order. */
	static List<String> times(ListActivity list) {
		List<String> times = new ArrayList<String>();
		for (int i = 0; i < list.getListAdapter().getCount(); i++) {
			Intake intake = (Intake) list.getListAdapter().getItem(i);
			// Times are zero-padded, so hour 0 minute 0 gives "00:00" and expected lists compare
			// as strings.
			times.add(String.format("%02d:%02d", intake.getHour(), intake.getMinute()));
		}
		return times;
	}

	private void startToday() throws InterruptedException {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		list = (ListActivity) main.getLocalActivityManager().getCurrentActivity();
		waitForLoad();
	}

	private void click(int id) throws InterruptedException {
		list.findViewById(id).performClick();
		waitForLoad();
	}

	private View row(int position) {
		return list.getListAdapter().getView(position, null, list.getListView());
	}

	@Test
	public void todayListTicksAnIntakeTakenOpensItsSchemaAndStepsDays() throws Exception {
		// Only intakes still ahead are listed for today, and 23:59 stays ahead on nearly any run.
		Schema schema = TestData.saveSchema(dba, "Paracetamol", 23, 59);
		Intake intake = schema.getIntakes().get(0);
		startToday();
		assertEquals(Arrays.asList("23:59"), times(list));
		// With the schema starting today, the previous-day button starts disabled.
		assertFalse(list.findViewById(R.id.imgPrevButton).isEnabled());

		row(0).findViewById(R.id.txtMedicine).performClick();
		Intent details = shadowOf(app).getNextStartedActivity();
		assertEquals(MedicineTabActivity.class.getName(), details.getComponent().getClassName());
		assertEquals(schema.getId(), details.getIntExtra("schemaId", -1));

		row(0).findViewById(R.id.chkIntake).performClick();
		// Ticking the box logs state 1 for today and also opens the register screen with the
		// intake's id and today's date as "dd-MM-yyyy".
		assertEquals(1, dba.getLastIntakeLogEntry(intake, new Date()).getState());
		Intent register = shadowOf(app).getNextStartedActivity();
		assertEquals(RegisterIntakeActivity.class.getName(), register.getComponent().getClassName());
		assertEquals(intake.getId(), register.getIntExtra("vgz.medicijnen.intakeId", -1));
		assertEquals(new SimpleDateFormat("dd-MM-yyyy").format(new Date()),
				register.getCharSequenceExtra("vgz.medicijnen.intakeDate").toString());

		click(R.id.imgNextButton);
		assertTrue(list.findViewById(R.id.imgPrevButton).isEnabled());
		assertEquals(Arrays.asList("23:59"), times(list));
		// On a later day the intake is listed but its box is hidden, so it cannot be ticked.
		assertEquals(View.GONE, row(0).findViewById(R.id.chkIntake).getVisibility());
		click(R.id.imgPrevButton);
		assertFalse(list.findViewById(R.id.imgPrevButton).isEnabled());
	}

	@Test
	public void todayKeepsOnlyTheIntakesAheadAndNotTakenOtherDaysListAllByTime() throws Exception {
		Schema schema = TestData.saveSchema(dba, "Paracetamol", 23, 59, 0, 0, 23, 58);
		// Of the three intakes, 00:00 is already past and 23:58 now has a taken log, so only 23:59
		// stays on today's list; the next day lists all three, sorted by time.
		dba.registerLogEntryForIntake(schema.getIntakes().get(2), 1, "");
		startToday();
		assertEquals(Arrays.asList("23:59"), times(list));
		click(R.id.imgNextButton);
		assertEquals(Arrays.asList("00:00", "23:58", "23:59"), times(list));
	}

	@Test
	public void aSchemaWithAnIntervalIsDueEveryIntervalPlusOneDays() throws Exception {
		Schema schema = TestData.saveSchema(dba, "Ibuprofen", 0, 0);
		schema.setInterval(1);
		dba.saveSchema(schema);
		startToday();
		click(R.id.imgNextButton);
		// With interval 1 the intake is due every second day counting from the start day: absent
		// tomorrow, listed the day after.
		assertEquals(Arrays.asList(), times(list));
		click(R.id.imgNextButton);
		assertEquals(Arrays.asList("00:00"), times(list));
	}
}
