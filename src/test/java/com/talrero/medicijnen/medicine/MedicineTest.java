/*
 * Tests the medicine search, wiki and detail screens against a local HTTP stub that serves an XML
 * list of medicines. Plain HTTP requests reach the stub because the JVM's http proxy properties
 * point at it. setUp starts the stub and creates the database before each test; tearDown stops the
 * stub, clears the proxy properties and drops the ORMLite helper the screens share. The
 * lastCheckDate preference in the "dataCheck" file decides whether SearchMedicine runs its weekly
 * update: tests set it to today to skip the update, or leave it unset to force one. waitFor and
 * whileUpdating pace the worker threads the screens start, so assertions only run once those
 * threads have delivered their results.
 */
package com.talrero.medicijnen.medicine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.talrero.medicijnen.R;
import com.talrero.medicijnen.TabHostShim;
import com.talrero.medicijnen.TestData;
import com.talrero.medicijnen.dal.DatabaseAdapter;
import com.talrero.medicijnen.dal.MedicineWS;
import com.talrero.medicijnen.model.Medicine;
import com.talrero.medicijnen.model.Schema;
import com.talrero.medicijnen.wiki.WikiActivity;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;

import medicinews.MedicineService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = { TabHostShim.RealTabHost.class, TabHostShim.RealTabSpec.class, TabHostShim.RealTabActivity.class,
		TabHostShim.RealActivityGroup.class, TabHostShim.TabActivityManager.class })
public class MedicineTest {
	// Year-month-day, the form the tests write into lastCheckDate and compare against.
	private static final SimpleDateFormat DAY = new SimpleDateFormat("yyyy-MM-dd");

	private HttpServer service;
	private Application app;
	private DatabaseAdapter dba;

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the system pick a free port, which is read back for the proxy setting.
		service = MedicineService.start(0, new File("stubs/medicinews/medicines.xml"));
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(service.getAddress().getPort()));
		// The app reads today through android.text.format.Time: the host's clock is set to the real date.
		SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
		app = RuntimeEnvironment.getApplication();
		dba = new DatabaseAdapter(app);
		dba.createDatabase();
	}

	@After
	public void tearDown() {
		service.stop(0);
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		// The tab activities are never destroyed here, so the ORMLite helper they share is dropped.
		OpenHelperManager.setHelper(null);
	}

	@Test
	public void wikiListsNarrowsSearchesAndOpensAMedicine() throws Exception {
		// Three local medicines. "Eigen zalf" has remote id -1, and its info page below is
		// expected to show the fixed text for a medicine the user added.
		dba.createOrUpdateMedicine(new Medicine("Paracetamol", 101));
		dba.createOrUpdateMedicine(new Medicine("Ibuprofen", 102));
		dba.createOrUpdateMedicine(new Medicine("Eigen zalf", -1));
		// Marking today as checked keeps SearchMedicine from running its update, so only the three
		// rows saved here are listed.
		checkedOn(DAY.format(new Date()));
		// WikiActivity forwards to SearchMedicine at once. Its started intent is reused so the
		// search opens exactly as the wiki would open it.
		Intent wiki = shadowOf(Robolectric.buildActivity(WikiActivity.class).setup().get()).getNextStartedActivity();
		SearchMedicine search = Robolectric.buildActivity(SearchMedicine.class, wiki).setup().get();
		assertEquals(app.getString(R.string.wikiListTitle), ((TextView) search.findViewById(R.id.schemaTitle)).getText());
		// The names come back sorted alphabetically.
		assertEquals(Arrays.asList("Eigen zalf", "Ibuprofen", "Paracetamol"), names(search));
		((EditText) search.findViewById(R.id.searchBox)).setText("Ibu");
		assertEquals(Arrays.asList("Ibuprofen"), names(search));
		// A search intent's query narrows the list the same way typing does, and an empty query
		// lists all three again.
		assertEquals(Arrays.asList("Paracetamol"), names(searchFor("Para")));
		search = searchFor("");
		assertEquals(3, names(search).size());

		ListView list = search.getListView();
		// By the sort order above, row 0 is "Eigen zalf". Clicking it starts MedicineTabActivity
		// with that name and its database id as extras.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, list.getAdapter().getItemId(0));
		Intent show = shadowOf(search).getNextStartedActivity();
		assertEquals(MedicineTabActivity.class.getName(), show.getComponent().getClassName());
		assertEquals("Eigen zalf", show.getStringExtra("medicineName"));
		assertEquals(dba.getMedicineByName("Eigen zalf").getId(), show.getIntExtra("medicineId", 0));
		MedicineTabActivity tabs = Robolectric.buildActivity(MedicineTabActivity.class, show).setup().get();
		assertEquals(app.getString(R.string.wikiMenuTitle), ((TextView) tabs.findViewById(R.id.medicineTitle)).getText());
		// Opened without a schemaId, the tab activity has a single tab, the info page.
		assertEquals(1, tabs.getTabWidget().getTabCount());
		assertTrue(loadedHtml(tabs).contains("Dit is een eigen toegevoegd medicijn."));
	}

	@Test
	public void schemaMedicineShowsDetailsAndFetchedInfo() throws Exception {
		// The two time pairs give intakes at 08:00 and 20:30.
		Schema schema = TestData.saveSchema(dba, "Paracetamol", 8, 0, 20, 30);
		Intent intent = new Intent(app, MedicineTabActivity.class).putExtra("schemaId", schema.getId())
				.putExtra("medicineId", schema.getMedicine().getId()).putExtra("medicineName", "Paracetamol");
		MedicineTabActivity tabs = Robolectric.buildActivity(MedicineTabActivity.class, intent).setup().get();
		// With a schemaId there are two tabs: details first, then the info page.
		assertEquals(2, tabs.getTabWidget().getTabCount());
		MedicineDetailsActivity details = (MedicineDetailsActivity) tabs.getLocalActivityManager().getCurrentActivity();
		// The details list is filled off the main thread, so the test polls until its adapter is
		// set.
		waitFor(() -> details.getListAdapter() != null);
		ListAdapter adapter = details.getListAdapter();
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			View row = adapter.getView(i, null, details.getListView());
			TextView value = (TextView) row.findViewById(android.R.id.text2);
			// Rows without a text2 view, such as the "Innames" header, add no value part.
			rows.add(((TextView) row.findViewById(android.R.id.text1)).getText() + (value == null ? "" : ": " + value.getText()));
		}
		assertEquals(Arrays.asList("Medicijn: Paracetamol", "Vorm: Tablet", "Sterkte: 500", "Eenheid: mg",
				"Startdatum: " + new SimpleDateFormat("dd-MM-yyyy").format(new Date()), "Einddatum: Geen einddatum",
				"Interval: 0", "Herinneringen: Ja", "Opmerking: ", "Innames",
				"Tijdstip: 08:00 uur, 1 X de dosering", "Tijdstip: 20:30 uur, 1 X de dosering"), rows);

		// Switching to tab 1 starts the info page, which fetches Paracetamol's texts from the
		// stub.
		tabs.getTabHost().setCurrentTab(1);
		String html = loadedHtml(tabs);
		assertTrue(html.contains("<h2>Intro</h2>Paracetamol is een middel tegen pijn en koorts."));
		assertTrue(html.contains("<h2>Stoppen</h2>U kunt direct stoppen als de klachten over zijn."));
		// A fresh DatabaseAdapter reads the row back, showing that the fetched remote id and
		// attention text were written to the database.
		Medicine stored = new DatabaseAdapter(app).getMedicineByName("Paracetamol");
		assertEquals(101, stored.getRemoteId());
		assertEquals("Niet gebruiken bij een ernstige leverziekte.", stored.getAttention());
	}

	@Test
	public void weeklyUpdateInsertsNewNamesAndUpdatesKnownOnes() throws Exception {
		// Stored with remote id -1 and no check date, so opening the search runs the weekly
		// update.
		dba.createOrUpdateMedicine(new Medicine("Paracetamol", -1));
		SearchMedicine search = Robolectric.buildActivity(SearchMedicine.class).setup().get();
		// The stub holds four medicines. The update inserts the three names not yet known and
		// gives the existing Paracetamol row its remote id 101.
		waitFor(() -> names(search).size() == 4);
		assertEquals(Arrays.asList("Ibuprofen", "Metformine", "Omeprazol", "Paracetamol"), names(search));
		assertEquals(101, dba.getMedicineByName("Paracetamol").getRemoteId());
		assertEquals(103, dba.getMedicineByName("Omeprazol").getRemoteId());
		// A finished update stores today as the last check.
		assertEquals(DAY.format(new Date()), prefs().getString("lastCheckDate", null));
		boolean updating = false;
		// Every dialog shown must be closed by now, and at least one of them must be the progress
		// dialog with the updating message.
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			assertFalse(dialog.isShowing());
			updating |= dialog instanceof ProgressDialog
					&& app.getString(R.string.updatingMedicines).equals(shadowOf((ProgressDialog) dialog).getMessage());
		}
		assertTrue(updating);
	}

	@Test
	public void remoteIdMatchesTheExactNameOnly() throws Exception {
		// Only an exact name gets a remote id. A lowercase name, a prefix or an unknown name each
		// give -1, and the lowercase lookup also leaves the description null.
		MedicineWS ws = new MedicineWS();
		assertEquals(102, ws.GetMedicineDetailsFromWs(new Medicine("Ibuprofen", 0)).getRemoteId());
		Medicine lower = ws.GetMedicineDetailsFromWs(new Medicine("ibuprofen", 0));
		assertEquals(-1, lower.getRemoteId());
		assertNull(lower.getDescription());
		assertEquals(-1, ws.GetMedicineDetailsFromWs(new Medicine("Ibu", 0)).getRemoteId());
		assertEquals(-1, ws.GetMedicineDetailsFromWs(new Medicine("Aspirine", 0)).getRemoteId());

		// "Ibu" is stored with remote id 7, but its name matches nothing in the stub, so the info
		// page shows the no-info message.
		dba.createOrUpdateMedicine(new Medicine("Ibu", 7));
		Intent intent = new Intent(app, MedicineTabActivity.class).putExtra("medicineName", "Ibu")
				.putExtra("medicineId", dba.getMedicineByName("Ibu").getId());
		MedicineTabActivity tabs = Robolectric.buildActivity(MedicineTabActivity.class, intent).setup().get();
		assertTrue(loadedHtml(tabs).contains(app.getString(R.string.no_medicine_info_from_service)));
	}

	@Test
	public void detailsMissingATextFillTheOthers() throws Exception {
		// Replaces the stub data with one medicine that has only an Intro text. The restarted stub
		// gets a new port, so the proxy port is set again.
		File data = File.createTempFile("medicines", ".xml");
		Files.write(data.toPath(), "<medicines><medicine id=\"105\" name=\"Zalf\"><Intro>Een zalf.</Intro></medicine></medicines>".getBytes("UTF-8"));
		service.stop(0);
		service = MedicineService.start(0, data);
		System.setProperty("http.proxyPort", String.valueOf(service.getAddress().getPort()));
		Medicine zalf = new MedicineWS().GetMedicineDetailsFromWs(new Medicine("Zalf", 0));
		assertEquals("Een zalf.", zalf.getDescription());
		// The missing stop text comes back as an empty string, not null.
		assertEquals("", zalf.getStopping());
		data.delete();
	}

	@Test
	public void updateIsNeededWithoutACheckOrAfterAWeek() throws Exception {
		// The activity is only created, so the test can call the private isUpdateNeeded directly
		// with each stored date.
		SearchMedicine search = Robolectric.buildActivity(SearchMedicine.class).create().get();
		assertTrue(updateNeeded(search, null));
		assertFalse(updateNeeded(search, DAY.format(new Date())));
		// 8 * 24 * 3600 * 1000 = 691200000 ms back, more than a week, so an update is due.
		assertTrue(updateNeeded(search, DAY.format(new Date(System.currentTimeMillis() - 8 * 24 * 3600 * 1000L))));
	}

	@Test
	public void typingNarrowsASearchOpenedWithAQuery() throws Exception {
		dba.createOrUpdateMedicine(new Medicine("Paracetamol", 101));
		dba.createOrUpdateMedicine(new Medicine("Ibuprofen", 102));
		checkedOn(DAY.format(new Date()));
		// The query first narrows the list to Paracetamol. The typed text then replaces the query
		// rather than adding to it, so only Ibuprofen is left.
		SearchMedicine search = searchFor("Para");
		((EditText) search.findViewById(R.id.searchBox)).setText("Ibu");
		assertEquals(Arrays.asList("Ibuprofen"), names(search));
	}

	@Test
	public void updateEndingWhilePausedFillsTheListOnResume() throws Exception {
		// Pausing during the update means the list is only filled on resume, which then shows all
		// four stub medicines.
		ActivityController<SearchMedicine> controller = Robolectric.buildActivity(SearchMedicine.class);
		whileUpdating(controller, controller::pause);
		controller.resume();
		assertEquals(4, names(controller.get()).size());
	}

	@Test
	public void searchRotatedDuringTheUpdateKeepsShowingItsQuery() throws Exception {
		dba.createOrUpdateMedicine(new Medicine("Omeprazol", -1));
		// Recreating the activity during the update must keep the "Ome" query, so only Omeprazol
		// is listed afterwards.
		Intent intent = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "Ome");
		ActivityController<SearchMedicine> controller = Robolectric.buildActivity(SearchMedicine.class, intent);
		whileUpdating(controller, controller::recreate);
		assertEquals(Arrays.asList("Omeprazol"), names(controller.get()));
	}

	/** Starts the activity until its weekly update runs (mode 3), runs step before the update writes, and waits for its end. */
	private void whileUpdating(ActivityController<SearchMedicine> controller, Runnable step) throws Exception {
		// The update thread opens its own database, which registers itself under this lock.
		synchronized (ReflectionHelpers.getStaticField(SQLiteDatabase.class, "sActiveDatabases")) {
			// The update thread blocks on the held lock when it opens its database, so step runs
			// before the update writes anything.
			controller.setup();
			// Reads the private mode field until the activity reports that it has entered the
			// update.
			waitFor(() -> ReflectionHelpers.<Integer>getField(controller.get(), "currentMode") == 3);
			step.run();
		}
		// Once the lock is released, joining the static update thread makes the assertions see the
		// finished update.
		ReflectionHelpers.<Thread>getStaticField(SearchMedicine.class, "updateThread").join();
	}

	private SharedPreferences prefs() {
		// The private "dataCheck" preferences hold lastCheckDate.
		return app.getSharedPreferences("dataCheck", Context.MODE_PRIVATE);
	}

	private void checkedOn(String day) {
		// commit writes synchronously, so the activity reads the new value at once. putString with
		// null removes the key, which is how the never-checked case is set up.
		prefs().edit().putString("lastCheckDate", day).commit();
	}

	private boolean updateNeeded(SearchMedicine search, String lastCheck) {
		checkedOn(lastCheck);
		return ReflectionHelpers.<Boolean>callInstanceMethod(search, "isUpdateNeeded");
	}

	private SearchMedicine searchFor(String query) {
		Intent intent = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query);
		return Robolectric.buildActivity(SearchMedicine.class, intent).setup().get();
	}

	private static List<String> names(SearchMedicine search) {
		List<String> names = new ArrayList<String>();
		ListAdapter adapter = search.getListAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Each adapter item is the cursor moved to that row, and its "Name" column gives the
			// listed name.
			Cursor cursor = (Cursor) adapter.getItem(i);
			names.add(cursor.getString(cursor.getColumnIndex("Name")));
		}
		return names;
	}

	/** Waits for the current tab's info page and returns the HTML it loaded. */
	private static String loadedHtml(MedicineTabActivity tabs) throws InterruptedException {
		Activity info = tabs.getLocalActivityManager().getCurrentActivity();
		// The info activity's content view holds only its WebView.
		WebView webView = (WebView) ((ViewGroup) info.findViewById(android.R.id.content)).getChildAt(0);
		// The page is loaded only after the fetch finishes, so this polls until
		// loadDataWithBaseURL has been called.
		waitFor(() -> shadowOf(webView).getLastLoadDataWithBaseURL() != null);
		return shadowOf(webView).getLastLoadDataWithBaseURL().data;
	}

	/** Lets worker threads run and the main looper deliver their messages until the condition holds. */
	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// At most 200 rounds of 50 ms, about 10 seconds, before the final assert fails.
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(condition.getAsBoolean());
	}
}
