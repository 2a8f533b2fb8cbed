/*
 * Tests Main's missed tab, which lists for one day the intakes already past that have no taken
 * log, and counts them in the tab title. A schema is moved to start yesterday, with one of
 * yesterday's intakes logged, so the tab can step from today back to yesterday and forward again.
 * A separate test checks Utilities.daysBetween across a daylight saving change.
 */
package com.talrero.medicijnen.intake;

import static com.talrero.medicijnen.intake.ActiveIntakeListActivityTest.times;
import static com.talrero.medicijnen.intake.ActiveIntakeListActivityTest.waitForLoad;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.ListActivity;
import android.content.Intent;
import android.widget.TextView;

import com.talrero.medicijnen.Main;
import com.talrero.medicijnen.R;
import com.talrero.medicijnen.TabHostShim;
import com.talrero.medicijnen.TestData;
import com.talrero.medicijnen.dal.DatabaseAdapter;
import com.talrero.medicijnen.model.Schema;
import com.talrero.medicijnen.util.Utilities;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = { TabHostShim.RealTabHost.class, TabHostShim.RealTabSpec.class, TabHostShim.RealTabActivity.class,
		TabHostShim.RealActivityGroup.class, TabHostShim.TabActivityManager.class })
public class MissedIntakeListActivityTest {

	@Test
	public void missedTabListsPassedIntakesWithoutTakenLogCountsThemAndStepsBack() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		DatabaseAdapter dba = new DatabaseAdapter(app);
		Schema schema = TestData.saveSchema(dba, "Paracetamol", 0, 0, 23, 59);
		Calendar yesterday = Calendar.getInstance();
		yesterday.setTime(schema.getStartDate());
		yesterday.add(Calendar.DATE, -1);
		schema.setStartDate(yesterday.getTime());
		dba.saveSchema(schema);
		// Yesterday the 00:00 intake is logged taken and 23:59 is not; today 00:00 is past and
		// untaken while 23:59 is still ahead, so each day lists one different intake.
		dba.registerLogEntryForIntake(schema.getIntakes().get(0), 1, "", yesterday.getTime());

		Main main = Robolectric.buildActivity(Main.class).setup().get();
		waitForLoad();
		// Switching to tab 1 makes the shim start the missed tab's activity, which then becomes
		// the current one.
		main.getTabHost().setCurrentTab(1);
		ListActivity missed = (ListActivity) main.getLocalActivityManager().getCurrentActivity();
		waitForLoad();
		TextView tab = (TextView) main.getTabWidget().getChildTabViewAt(1);
		assertEquals(Arrays.asList("00:00"), times(missed));
		assertEquals(app.getString(R.string.missedIntakeTabName) + " (1)", tab.getText().toString());
		// The missed tab opens on today and cannot step forward past it.
		assertFalse(missed.findViewById(R.id.imgNextButton).isEnabled());

		missed.findViewById(R.id.imgPrevButton).performClick();
		waitForLoad();
		assertEquals(Arrays.asList("23:59"), times(missed));
		assertTrue(missed.findViewById(R.id.imgNextButton).isEnabled());
		// Ticking yesterday's 23:59 intake opens the register screen with that intake's id and
		// yesterday's date, so a late intake is logged for the day it was due.
		missed.getListAdapter().getView(0, null, missed.getListView()).findViewById(R.id.chkIntake).performClick();
		Intent register = shadowOf(app).getNextStartedActivity();
		assertEquals(RegisterIntakeActivity.class.getName(), register.getComponent().getClassName());
		assertEquals(schema.getIntakes().get(1).getId(), register.getIntExtra("vgz.medicijnen.intakeId", -1));
		assertEquals(new SimpleDateFormat("dd-MM-yyyy").format(yesterday.getTime()),
				register.getCharSequenceExtra("vgz.medicijnen.intakeDate").toString());

		missed.findViewById(R.id.imgNextButton).performClick();
		waitForLoad();
		assertEquals(Arrays.asList("00:00"), times(missed));
		assertFalse(missed.findViewById(R.id.imgNextButton).isEnabled());
	}

	@Test
	public void aDaylightSavingChangeInTheSpanCountsAsAWholeDay() {
		Calendar start = new GregorianCalendar(TimeZone.getTimeZone("Europe/Amsterdam"));
		start.clear();
		start.set(2024, Calendar.MARCH, 30);
		Calendar end = (Calendar) start.clone();
		end.add(Calendar.DAY_OF_YEAR, 2);
		// Midnight 30 March 2024 to midnight 1 April 2024 in Amsterdam spans the switch to summer
		// time on 31 March, so only 47 hours pass, yet the span must count as 2 days.
		assertEquals(2, Utilities.daysBetween(start, end));
	}
}
