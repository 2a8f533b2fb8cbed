/*
 * Checks the options menu shared by the app's screens under Robolectric. Each screen is built
 * without being created, and each menu item in turn is clicked through the shadow activity. The
 * next started activity must be that item's target screen, or none for the item of the screen
 * already shown.
 */
package com.talrero.medicijnen;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.talrero.medicijnen.call.CallActivity;
import com.talrero.medicijnen.dal.DatabaseAdapter;
import com.talrero.medicijnen.info.InfoActivity;
import com.talrero.medicijnen.info.InfoListActivity;
import com.talrero.medicijnen.intake.RegisterIntakeActivity;
import com.talrero.medicijnen.medicine.MedicineTabActivity;
import com.talrero.medicijnen.medicine.SearchMedicine;
import com.talrero.medicijnen.reports.ReportIntakeActivity;
import com.talrero.medicijnen.reports.ReportMoodsActivity;
import com.talrero.medicijnen.reports.ReportsListActivity;
import com.talrero.medicijnen.schema.NewSchemaActivity;
import com.talrero.medicijnen.schema.SchemaTabActivity;
import com.talrero.medicijnen.wiki.WikiActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MenuTest {
	/**
	 * ITEMS and OPENS are parallel arrays: the item at index i must start the activity class at
	 * the same index in OPENS.
	 */
	static final int[] ITEMS = { R.id.intakeMenuTab, R.id.callMenuTab, R.id.schemeMenuTab, R.id.wikiMenuTab,
			R.id.reportMenuTab, R.id.settingsMenuTab, R.id.infoMenuTab };
	static final Class<?>[] OPENS = { Main.class, CallActivity.class, SchemaTabActivity.class, WikiActivity.class,
			ReportsListActivity.class, Preferences.class, InfoListActivity.class };

	/** Clicks every item; the one at own (none when -1) must open nothing. */
	private static void check(Activity screen, int own) {
		for (int i = 0; i < ITEMS.length; i++) {
			shadowOf(screen).clickMenuItem(ITEMS[i]);
			Intent next = shadowOf(screen).getNextStartedActivity();
			// The message names the screen and item index, such as "Main item 3", so a failure
			// shows which pair broke; a click that starts nothing compares as null.
			assertEquals(screen.getClass().getSimpleName() + " item " + i, i == own ? null : OPENS[i].getName(),
					next == null ? null : next.getComponent().getClassName());
		}
	}

	@Test
	public void eachItemOpensItsScreenAndTheCurrentScreensOwnItemNothing() {
		Class<?>[] screens = { Main.class, SchemaTabActivity.class, ReportsListActivity.class, Preferences.class,
				InfoListActivity.class, NewSchemaActivity.class, MedicineTabActivity.class, ReportIntakeActivity.class,
				ReportMoodsActivity.class, InfoActivity.class, RegisterIntakeActivity.class };
		// own[i] is the index into ITEMS of screens[i]'s own item, such as 2 for
		// SchemaTabActivity, whose scheme item must start nothing; -1 means every item must start
		// its screen.
		int[] own = { 0, 2, 4, 5, 6, -1, -1, -1, -1, -1, -1 };
		for (int i = 0; i < screens.length; i++) {
			check(Robolectric.buildActivity(screens[i].asSubclass(Activity.class)).get(), own[i]);
		}
		// The medicine search opened without a schema (the Wiki screen) opens the wiki again for its Wiki item.
		new DatabaseAdapter(RuntimeEnvironment.getApplication()).createDatabase();
		check(Robolectric.buildActivity(SearchMedicine.class, new Intent().putExtra("schema", false)).create().get(), -1);
	}
}
