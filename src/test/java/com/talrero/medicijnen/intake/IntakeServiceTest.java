/*
 * Checks that starting Main also starts IntakeService, and that the service keeps the missed tab's
 * title counting missed intakes. The service is run by hand from the captured intent. Advancing
 * the main looper's clock by one second must show one missed intake; once that intake is logged as
 * taken, one more minute must clear the count.
 */
package com.talrero.medicijnen.intake;

import static com.talrero.medicijnen.intake.ActiveIntakeListActivityTest.waitForLoad;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.talrero.medicijnen.Main;
import com.talrero.medicijnen.R;
import com.talrero.medicijnen.TabHostShim;
import com.talrero.medicijnen.TestData;
import com.talrero.medicijnen.dal.DatabaseAdapter;
import com.talrero.medicijnen.model.Schema;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = { TabHostShim.RealTabHost.class, TabHostShim.RealTabSpec.class, TabHostShim.RealTabActivity.class,
		TabHostShim.RealActivityGroup.class, TabHostShim.TabActivityManager.class })
public class IntakeServiceTest {

	@Test
	public void serviceStartedByMainTitlesTheMissedTabAfterASecondAndEveryMinute() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		DatabaseAdapter dba = new DatabaseAdapter(app);
		// An intake at 00:00 today has already passed, so it counts as missed until it is logged.
		Schema schema = TestData.saveSchema(dba, "Paracetamol", 0, 0);
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		waitForLoad();
		Intent start = shadowOf(app).getNextStartedService();
		assertEquals(IntakeService.class.getName(), start.getComponent().getClassName());

		// The service is built directly from the captured intent because Robolectric does not run
		// started services by itself.
		Robolectric.buildService(IntakeService.class, start).create().startCommand(0, 1);
		// Tab index 1 is the missed tab, whose title the service updates.
		TextView tab = (TextView) main.getTabWidget().getChildTabViewAt(1);
		String name = app.getString(R.string.missedIntakeTabName);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(name + " (1)", tab.getText().toString());

		dba.registerLogEntryForIntake(schema.getIntakes().get(0), 1, "");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
		assertEquals(name, tab.getText().toString());
	}
}
