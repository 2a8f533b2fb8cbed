/*
 * Tests the medication schedule screens in Robolectric, using a fresh DatabaseAdapter and today's
 * midnight prepared before each test. The tests cover the current and history tabs, with their
 * context menus for editing, ending, reactivating and deleting. They also cover the new or edit
 * form, with its intake list, save checks, end date and interval storage, and state kept over a
 * rebuild. The helpers copy the real flow between activities: tab and settle wait for a list's
 * loading dialog to close, and openIntakes must come before saveIntakes. The first peeks at the
 * request started for a result, and the second takes it and delivers the parcelled reply back to
 * the form. Saves and reactivations are expected to start the service whose action is SCHEDULER.
 */
package com.talrero.medicijnen.schema;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.talrero.medicijnen.R;
import com.talrero.medicijnen.TabHostShim;
import com.talrero.medicijnen.TestData;
import com.talrero.medicijnen.dal.DatabaseAdapter;
import com.talrero.medicijnen.info.ContentActivity;
import com.talrero.medicijnen.medicine.MedicineTabActivity;
import com.talrero.medicijnen.medicine.SearchMedicine;
import com.talrero.medicijnen.model.Intake;
import com.talrero.medicijnen.model.IntakeLog;
import com.talrero.medicijnen.model.Medicine;
import com.talrero.medicijnen.model.Schema;
import com.talrero.medicijnen.prefs.DatePreference;
import com.talrero.medicijnen.shared.Utils;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = { TabHostShim.RealTabHost.class, TabHostShim.RealTabSpec.class, TabHostShim.RealTabActivity.class,
		TabHostShim.RealActivityGroup.class, TabHostShim.TabActivityManager.class })
public class SchemaTest {
	private static final long DAY = 86400000L;
	private static final SimpleDateFormat DAY_FORMAT = new SimpleDateFormat("dd-MM-yyyy");
	// The action the service intent must carry whenever a schema change restarts scheduling.
	private static final String SCHEDULER = "com.talrero.medicijnen.notifications.AlarmSchedulerService";

	private Application app;
	private DatabaseAdapter dba;
	private Date today;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		dba = new DatabaseAdapter(app);
		dba.createDatabase();
		// Today at midnight, the expected start date for new and reactivated schemas.
		today = new Utils().setTimeToMidnight(new Date());
	}

	@Test
	public void schemaScreenListsCurrentAndHistoryOpensInfoAndDetails() throws Exception {
		Schema current = TestData.saveSchema(dba, "Paracetamol", 8, 0);
		// Ended yesterday and flagged as history, so it must appear only on the history tab.
		end(TestData.saveSchema(dba, "Ibuprofen", 8, 0), new Date(System.currentTimeMillis() - DAY));
		SchemaTabActivity tab = Robolectric.buildActivity(SchemaTabActivity.class).setup().get();
		ListActivity list = tab(tab, 0);
		assertEquals("Paracetamol", row(list, 0).getText().toString());
		assertEquals(1, list.getListView().getCount());

		list.getListView().performItemClick(row(list, 0), 0, 0);
		// The application's shadow records starts from any activity, including the list hosted
		// inside the tab.
		Intent details = shadowOf(app).getNextStartedActivity();
		assertEquals(MedicineTabActivity.class.getName(), details.getComponent().getClassName());
		assertEquals(current.getId(), details.getIntExtra("schemaId", 0));
		assertEquals("Paracetamol", details.getStringExtra("medicineName"));

		tab.findViewById(R.id.InfoButton).performClick();
		Intent info = shadowOf(app).getNextStartedActivity();
		assertEquals(ContentActivity.class.getName(), info.getComponent().getClassName());
		assertEquals("file:///android_asset/info/schemainfo.html", info.getStringExtra("urlString"));
		// Opening the asset throws if the page is missing, so this checks that the info URL points
		// at a real file.
		app.getAssets().open("info/schemainfo.html").close();

		ListActivity history = tab(tab, 1);
		assertEquals("Ibuprofen", row(history, 0).getText().toString());
		assertEquals(1, history.getListView().getCount());
	}

	@Test
	public void currentEditFillsTheFormAndDeleteMovesToHistory() throws Exception {
		Schema schema = TestData.saveSchema(dba, "Paracetamol", 8, 0);
		// The interval is stored as an index. Here 1 shows as "Om de dag", and later "Elke 3
		// dagen" saves as 2.
		schema.setInterval(1);
		schema.setRemarks("Na het eten");
		dba.saveSchema(schema);
		ListActivity list = tab(Robolectric.buildActivity(SchemaTabActivity.class).setup().get(), 0);

		// The first context menu entry opens the edit form for that schema.
		choose(list, 0, 0);
		Intent edit = shadowOf(app).getNextStartedActivity();
		assertEquals(schema.getId(), edit.getIntExtra("schemaId", 0));
		NewSchemaActivity form = Robolectric.buildActivity(NewSchemaActivity.class, edit).setup().get();
		assertEquals(app.getString(R.string.edit_schema_menu_title), ((TextView) form.findViewById(R.id.windowTitle)).getText());
		assertEquals("Paracetamol", form.findPreference("medicineName").getTitle());
		String[] keys = { "medicineForm", "medicineStrength", "medicineUnit", "startDate", "interval", "intakePref", "medicineRemark" };
		String[] shown = { "Tablet", "500", "mg", DAY_FORMAT.format(today), "Om de dag", "1 innametijd", "Na het eten" };
		for (int i = 0; i < keys.length; i++) {
			// The key is the failure message, so a mismatch names the preference.
			assertEquals(keys[i], shown[i], form.findPreference(keys[i]).getSummary().toString());
		}
		assertTrue(((CheckBoxPreference) form.findPreference("enableAlerts")).isChecked());

		List<Thread> loaders = new ArrayList<Thread>();
		// Replaces the list's adapter through reflection with one that records the thread of each
		// getActiveSchemas call. The reload after ending must not run on the main looper's thread.
		ReflectionHelpers.setField(list, "dba", new DatabaseAdapter(app) {
			@Override
			public List<Schema> getActiveSchemas() throws SQLException {
				loaders.add(Thread.currentThread());
				return super.getActiveSchemas();
			}
		});
		// The second context menu entry ends the schema.
		choose(list, 0, 1);
		settle();
		assertNotSame(Looper.getMainLooper().getThread(), loaders.get(0));
		Schema ended = dba.getSchemaById(schema.getId());
		assertTrue(ended.getHistory());
		// Ending dates the schema on the day before today: the expected value is setTimeToMidnight
		// applied to the last millisecond before today's midnight.
		assertEquals(new Utils().setTimeToMidnight(new Date(today.getTime() - 1)), ended.getEndDate());
		assertEquals(0, list.getListView().getCount());
		assertEquals(1, dba.getOldSchemas().size());
	}

	@Test
	public void historyActivateRestartsTodayAndDeleteRemovesEverything() throws Exception {
		// Row 0 of the history tab is this Ibuprofen schema, as the reactivation checks below
		// show.
		Schema stopped = end(TestData.saveSchema(dba, "Ibuprofen", 8, 0), new Date(today.getTime() - 5 * DAY));
		Schema old = end(TestData.saveSchema(dba, "Aspirine", 9, 0), new Date(today.getTime() - DAY));
		// A taken log on the old schema's intake, so its deletion must remove logs as well.
		dba.registerLogEntryForIntake(old.getIntakes().get(0), IntakeLog.MEDICINE_TAKEN, "");
		ListActivity history = tab(Robolectric.buildActivity(SchemaTabActivity.class).setup().get(), 1);

		// The first history entry reactivates: the end date is cleared, the history flag is
		// dropped, the schema restarts today and scheduling restarts.
		choose(history, 0, 0);
		settle();
		Schema active = dba.getSchemaById(stopped.getId());
		assertNull(active.getEndDate());
		assertFalse(active.getHistory());
		assertEquals(today, active.getStartDate());
		assertEquals(SCHEDULER, shadowOf(app).getNextStartedService().getAction());
		assertEquals(1, history.getListView().getCount());

		// With Ibuprofen gone from history, row 0 is now the Aspirine schema, and the second entry
		// deletes it.
		choose(history, 0, 1);
		settle();
		assertNull(dba.getSchemaById(old.getId()));
		// Only the reactivated schema's intake remains. The deleted schema's log and concentration
		// are gone too.
		assertEquals(1, dba.getIntakeDao().countOf());
		assertEquals(0, dba.getIntakeLogDao().countOf());
		assertNull(dba.getConcentrationDao().queryForId(old.getConcentration().getId()));
		assertEquals(0, history.getListView().getCount());
	}

	@Test
	public void newSchemaFromOwnMedicineSavesItsIntakesAndRestartsTheScheduler() throws Exception {
		app.getSharedPreferences("dataCheck", Context.MODE_PRIVATE).edit().putString("lastCheckDate", new SimpleDateFormat("yyyy-MM-dd").format(today)).commit();
		// A leftover interval value that the add button must clear, so that the new form does not
		// inherit it.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("interval", "Om de dag").commit();
		SchemaTabActivity tab = Robolectric.buildActivity(SchemaTabActivity.class).setup().get();
		tab.findViewById(R.id.addButton).performClick();
		assertFalse(PreferenceManager.getDefaultSharedPreferences(app).contains("interval"));
		SearchMedicine search = Robolectric.buildActivity(SearchMedicine.class, shadowOf(app).getNextStartedActivity()).setup().get();
		((EditText) search.findViewById(R.id.searchBox)).setText("Eigen middel");
		search.findViewById(R.id.addItem).performClick();
		Medicine own = dba.getMedicineByName("Eigen middel");
		// A medicine added under the typed search text gets remote id -1.
		assertEquals(-1, own.getRemoteId());
		Intent next = shadowOf(app).getNextStartedActivity();
		assertEquals(own.getId(), next.getIntExtra("medicineId", 0));

		NewSchemaActivity form = Robolectric.buildActivity(NewSchemaActivity.class, next).setup().get();
		assertEquals("Eigen middel", form.findPreference("medicineName").getTitle());
		assertEquals(DAY_FORMAT.format(today), form.findPreference("startDate").getSummary());
		IntakeList intakes = openIntakes(form);
		intakes.findViewById(R.id.add).performClick();
		confirm(9, 30, "2");
		// Clicking the intake row reopens the picker with its saved values. Confirming 10:30 then
		// replaces that intake rather than adding one, so the summary stays at one intake.
		intakes.getListView().performItemClick(null, 0, 0);
		assertEquals(9, ((IntakePickerDialog) ShadowDialog.getLatestDialog()).getHour());
		confirm(10, 30, "2");
		assertEquals("10:30  2x de dosering", row(intakes, 0).getText().toString());
		saveIntakes(form, intakes);
		assertEquals("1 innametijd", form.findPreference("intakePref").getSummary());
		((EditTextPreference) form.findPreference("medicineStrength")).setText("250");
		form.findViewById(R.id.saveButton).performClick();

		Schema saved = dba.getActiveSchemas().get(0);
		assertEquals(own.getId(), saved.getMedicine().getId());
		assertEquals("250 mg Tablet", saved.getConcentration().getAmount() + " " + saved.getConcentration().getUnit() + " "
				+ saved.getConcentration().getIntakeType());
		assertEquals(today, saved.getStartDate());
		assertNull(saved.getEndDate());
		Intake intake = saved.getIntakes().get(0);
		assertEquals("10:30 2", intake.getHour() + ":" + intake.getMinute() + " " + intake.getAmount());
		// A save first restarts scheduling and then returns to the schema tabs.
		assertEquals(SCHEDULER, shadowOf(app).getNextStartedService().getAction());
		assertEquals(SchemaTabActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void saveChecksIntakeThenStrengthThenEndDateAndSavesNothingUntilValid() throws Exception {
		// The medicine has no strength yet, so the strength check can fail until one is typed.
		Medicine medicine = new Medicine("Paracetamol", 1);
		dba.getMedicineDao().create(medicine);
		NewSchemaActivity form = Robolectric.buildActivity(NewSchemaActivity.class,
				new Intent().putExtra("medicineId", medicine.getId())).setup().get();
		View save = form.findViewById(R.id.saveButton);
		DatePreference endDate = (DatePreference) form.findPreference("endDate");
		// An end date in 2000 stays in place while the other checks fail. The message sequence
		// below therefore proves the order: intakes first, then strength, then the end date.
		endDate.setDate("01-01-2000");

		save.performClick();
		assertEquals(app.getString(R.string.errorNoIntakePresent), ShadowToast.getTextOfLatestToast());
		IntakeList intakes = openIntakes(form);
		intakes.findViewById(R.id.add).performClick();
		confirm(8, 0, "1");
		saveIntakes(form, intakes);
		save.performClick();
		assertEquals(app.getString(R.string.errorNoMedicineStrength), ShadowToast.getTextOfLatestToast());
		((EditTextPreference) form.findPreference("medicineStrength")).setText("500");
		save.performClick();
		assertEquals(app.getString(R.string.errorEndDateBeforeStartDate), ShadowToast.getTextOfLatestToast());
		// None of the three refusals saved a schema or started the scheduler.
		assertEquals(0, dba.getSchemaDao().countOf());
		assertNull(shadowOf(app).getNextStartedService());

		// An end date equal to the start day is accepted.
		endDate.setDate(DAY_FORMAT.format(today));
		save.performClick();
		assertEquals(1, dba.getSchemaDao().countOf());
	}

	@Test
	public void endDateIsKeptToTheEndOfItsDayAndIntervalAsIndexThroughEditing() throws Exception {
		Schema schema = TestData.saveSchema(dba, "Paracetamol", 8, 0);
		Intent edit = new Intent().putExtra("schemaId", schema.getId());
		NewSchemaActivity form = Robolectric.buildActivity(NewSchemaActivity.class, edit).setup().get();
		// Three days and two hours after today's midnight. The extra hours keep the formatted day
		// on the third day even if a clock change in between shifts the sum by an hour.
		String lastDay = DAY_FORMAT.format(new Date(today.getTime() + 3 * DAY + 7200000));
		((DatePreference) form.findPreference("endDate")).setDate(lastDay);
		((ListPreference) form.findPreference("interval")).setValue("Elke 3 dagen");
		form.findViewById(R.id.saveButton).performClick();

		Schema saved = dba.getSchemaById(schema.getId());
		assertEquals(2, saved.getInterval());
		// The stored end date is moved to 23:59:59 of the chosen day, while the form shows only
		// the day.
		assertEquals(lastDay + " 23:59:59", new SimpleDateFormat("dd-MM-yyyy HH:mm:ss").format(saved.getEndDate()));
		// Reopening with the same intent must show the day and the interval label again, read back
		// from the stored values.
		form = Robolectric.buildActivity(NewSchemaActivity.class, edit).setup().get();
		assertEquals(lastDay, form.findPreference("endDate").getSummary());
		assertEquals("Elke 3 dagen", ((ListPreference) form.findPreference("interval")).getValue());
	}

	@Test
	public void intakesRemovedInTheListAreDeletedOnlyOnSave() throws Exception {
		// Two intakes, 8:00 and 20:00, with a log on the 20:00 one.
		Schema schema = TestData.saveSchema(dba, "Paracetamol", 8, 0, 20, 0);
		dba.registerLogEntryForIntake(schema.getIntakes().get(1), IntakeLog.MEDICINE_TAKEN, "");
		ActivityController<NewSchemaActivity> controller = Robolectric.buildActivity(NewSchemaActivity.class,
				new Intent().putExtra("schemaId", schema.getId())).setup();
		NewSchemaActivity form = controller.get();
		IntakeList intakes = openIntakes(form);
		// Removes row 1 from the intake list only.
		choose(intakes, 1, 0);
		saveIntakes(form, intakes);
		// A rotation keeps the edit: the saved state goes through a Parcel, as the system keeps it.
		Bundle state = new Bundle();
		// Runs the form to destroy while capturing its saved state. The state then goes through
		// Intent extras and a Parcel, so only what survives that round trip is restored.
		controller.pause().stop().saveInstanceState(state).destroy();
		form = Robolectric.buildActivity(NewSchemaActivity.class, form.getIntent())
				.setup(parcelled(new Intent().putExtras(state)).getExtras()).get();
		assertEquals("1 innametijd", form.findPreference("intakePref").getSummary());
		// Until the form is saved, the database still holds both intakes and the log.
		assertEquals(2, dba.getIntakeDao().countOf());
		assertEquals(1, dba.getIntakeLogDao().countOf());

		// The save deletes the removed 20:00 intake together with its log.
		form.findViewById(R.id.saveButton).performClick();
		List<Intake> left = dba.getSchemaById(schema.getId()).getIntakes();
		assertEquals(1, left.size());
		assertEquals(8, left.get(0).getHour());
		assertEquals(0, dba.getIntakeLogDao().countOf());
	}

	@Test
	public void openIntakePickerOutlivesARotation() {
		ArrayList<Intake> list = new ArrayList<Intake>();
		list.add(new Intake());
		ActivityController<IntakeList> controller = Robolectric.buildActivity(IntakeList.class,
				new Intent(app, IntakeList.class).putExtra("intakes", list)).setup();
		controller.get().findViewById(R.id.add).performClick();
		IntakePickerDialog picker = (IntakePickerDialog) ShadowDialog.getLatestDialog();
		picker.setHour(20);
		// Recreating destroys and rebuilds the activity. The picker comes back as a new, showing
		// dialog that keeps hour 20.
		controller.recreate();
		IntakePickerDialog reopened = (IntakePickerDialog) ShadowDialog.getLatestDialog();
		assertNotSame(picker, reopened);
		assertTrue(reopened.isShowing());
		assertEquals(20, reopened.getHour());
	}

	private Schema end(Schema schema, Date endDate) throws Exception {
		schema.setEndDate(endDate);
		schema.setHistory(true);
		dba.saveSchema(schema);
		return schema;
	}

	/** Shows tab index of the schema screen and returns its list once loaded. */
	private static ListActivity tab(SchemaTabActivity tab, int index) throws InterruptedException {
		// Switching tabs starts the tab's list, which loads behind a progress dialog, so it waits
		// before returning the hosted activity.
		tab.getTabHost().setCurrentTab(index);
		settle();
		return (ListActivity) tab.getLocalActivityManager().getCurrentActivity();
	}

	/** Waits for the list's loading thread and its progress dialog. */
	private static void settle() throws InterruptedException {
		// Polls up to 100 times 20 ms. It reads the latest dialog directly, so some dialog must
		// already have been shown. After about 2 seconds the final assertion fails if the dialog
		// is still open.
		for (int i = 0; i < 100 && ShadowDialog.getLatestDialog().isShowing(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	private static TextView row(ListActivity list, int position) {
		// Runs pending main-looper work so adapter changes are laid out. getChildAt counts visible
		// rows, so it matches the position only while the list is not scrolled.
		shadowOf(Looper.getMainLooper()).idle();
		return (TextView) list.getListView().getChildAt(position);
	}

	/** Long-presses a row and picks a context menu entry. */
	private static void choose(ListActivity list, int position, int item) {
		row(list, position).performLongClick();
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(item);
	}

	private static IntakeList openIntakes(NewSchemaActivity form) {
		shadowOf(form.findPreference("intakePref")).click();
		// Peeks so the request stays queued for saveIntakes, which takes it. Each saveIntakes
		// therefore needs one openIntakes before it.
		Intent intent = parcelled(shadowOf(form).peekNextStartedActivityForResult().intent);
		return Robolectric.buildActivity(IntakeList.class, intent).setup().get();
	}

	private static void saveIntakes(NewSchemaActivity form, IntakeList intakes) {
		intakes.findViewById(R.id.save).performClick();
		// The reply is matched to the request intent. Its result intent goes through a Parcel, as
		// a real delivery would.
		shadowOf(form).receiveResult(shadowOf(form).getNextStartedActivityForResult().intent,
				shadowOf(intakes).getResultCode(), parcelled(shadowOf(intakes).getResultIntent()));
	}

	/** Sets the open intake picker and presses its positive button. */
	private static void confirm(int hour, int minute, String amount) {
		IntakePickerDialog picker = (IntakePickerDialog) ShadowDialog.getLatestDialog();
		picker.setHour(hour);
		picker.setMinute(minute);
		picker.setAmount(amount);
		// The dialog keeps its confirm button in a private field, so it is reached through
		// reflection.
		ReflectionHelpers.<View>getField(picker, "positiveButton").performClick();
	}

	/** Sends an intent through a Parcel, as the system does between activities. */
	private static Intent parcelled(Intent intent) {
		Parcel parcel = Parcel.obtain();
		intent.writeToParcel(parcel, 0);
		// Rewinds to the start so the read sees what was just written.
		parcel.setDataPosition(0);
		return Intent.CREATOR.createFromParcel(parcel);
	}
}
