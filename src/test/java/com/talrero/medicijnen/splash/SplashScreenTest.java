/*
 * Starts the app through its splash screen and checks the Main intent it sends on. The intent
 * carries the number of missed intakes, and the database file must exist after the first start. A
 * schema with an intake at 0:00 must raise the count, including when it ends on its start day, and
 * Main's second tab shows that count.
 */
package com.talrero.medicijnen.splash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.TextView;

import com.talrero.medicijnen.Main;
import com.talrero.medicijnen.R;
import com.talrero.medicijnen.TabHostShim;
import com.talrero.medicijnen.TestData;
import com.talrero.medicijnen.dal.DatabaseAdapter;
import com.talrero.medicijnen.model.Schema;

import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = { TabHostShim.RealTabHost.class, TabHostShim.RealTabSpec.class, TabHostShim.RealTabActivity.class,
		TabHostShim.RealActivityGroup.class, TabHostShim.TabActivityManager.class })
public class SplashScreenTest {

	/** Starts the app as its launcher does and returns the intent that opens Main. */
	public static Intent start() throws InterruptedException {
		// A touch moves the splash screen on; the loop then polls up to 100 times 50 ms for the
		// started activity. If nothing starts within about 5 seconds, null is returned.
		SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
		splash.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		for (int i = 0; i < 100; i++) {
			Intent next = shadowOf(splash).getNextStartedActivity();
			if (next != null) {
				return next;
			}
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return null;
	}

	@Test
	public void startCopiesTheDatabaseAndOpensMainWithTheMissedCount() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Intent first = start();
		assertNotNull(first);
		assertEquals(Main.class.getName(), first.getComponent().getClassName());
		// The default -1 tells a missing extra apart from a count of 0.
		assertEquals(0, first.getIntExtra("MissedIntakeCount", -1));
		assertTrue(app.getDatabasePath("medicine.db").exists());

		// A schema with an intake at 0:00, which the next start counts as one missed intake.
		TestData.saveSchema(new DatabaseAdapter(app), "Paracetamol", 0, 0);
		Intent second = start();
		assertEquals(1, second.getIntExtra("MissedIntakeCount", -1));

		Main main = Robolectric.buildActivity(Main.class, second).setup().get();
		TextView missedTab = (TextView) main.getTabWidget().getChildTabViewAt(1);
		// The missed tab's label gets the count in parentheses.
		assertEquals(app.getString(R.string.missedIntakeTabName) + " (1)", missedTab.getText().toString());
	}

	@Test
	public void aSchemaEndingTodayCountsItsMissedIntake() throws Exception {
		// Keeps the previous default time zone so the finally block can restore it for other
		// tests.
		TimeZone zone = TestData.setLocalTimeToNoon();
		try {
			DatabaseAdapter dba = new DatabaseAdapter(RuntimeEnvironment.getApplication());
			Schema schema = TestData.saveSchema(dba, "Paracetamol", 0, 0);
			// The schema ends on the day it starts, and its 0:00 intake must still be counted.
			schema.setEndDate(schema.getStartDate());
			dba.saveSchema(schema);
			assertEquals(1, start().getIntExtra("MissedIntakeCount", -1));
		} finally {
			TimeZone.setDefault(zone);
		}
	}
}
