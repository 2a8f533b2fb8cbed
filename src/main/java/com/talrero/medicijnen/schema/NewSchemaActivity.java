/*
 * Builds a preference-screen form that creates or edits a medication schema. Preferences are
 * filled from a stored schema when the extras carry a positive schemaId, and from the XML defaults
 * otherwise. While the screen is resumed, each change is copied into mSchema or mConcentration
 * through onSharedPreferenceChanged. On save, every preference is copied into the schema again,
 * the schema is validated, removed intakes are deleted, the schema is saved and
 * AlarmSchedulerService is restarted. Intakes are edited in IntakeList with request code 512, and
 * the returned list is merged by updateIntakeList. Dropped intakes wait in intakesToDelete until
 * save.
 */
package com.talrero.medicijnen.schema;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.j256.ormlite.dao.Dao;
import com.talrero.medicijnen.Main;
import com.talrero.medicijnen.Preferences;
import com.talrero.medicijnen.R;
import com.talrero.medicijnen.call.CallActivity;
import com.talrero.medicijnen.dal.DatabaseAdapter;
import com.talrero.medicijnen.info.InfoListActivity;
import com.talrero.medicijnen.model.Concentration;
import com.talrero.medicijnen.model.Intake;
import com.talrero.medicijnen.model.Medicine;
import com.talrero.medicijnen.model.Schema;
import com.talrero.medicijnen.notifications.AlarmSchedulerService;
import com.talrero.medicijnen.prefs.DatePreference;
import com.talrero.medicijnen.reports.ReportsListActivity;
import com.talrero.medicijnen.wiki.WikiActivity;

import java.io.Serializable;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class NewSchemaActivity extends PreferenceActivity implements
		SharedPreferences.OnSharedPreferenceChangeListener {
	/**
	 * Built with this activity as context and used to load the schema and medicine, delete intakes
	 * and save the schema.
	 */
	private final DatabaseAdapter dba = new DatabaseAdapter(this);
	/**
	 * Used both to feed DatePreference.setDate and to format date summaries; for example, 5 March
	 * 2012 becomes "05-03-2012".
	 */
	private final SimpleDateFormat formatter = new SimpleDateFormat(
			"dd-MM-yyyy");
	/**
	 * Intakes dropped in IntakeList collect here and are deleted from the database only when the
	 * user saves. They are kept across recreation through onSaveInstanceState.
	 */
	private final ArrayList<Intake> intakesToDelete = new ArrayList<Intake>();
	/**
	 * Becomes true once an end date is loaded or picked. While false, saving stores a null end
	 * date and the endDate summary is left untouched.
	 */
	private Boolean endDatePicked = false;
	/**
	 * These three model objects start empty for a new schema and are replaced by the stored ones
	 * when an existing schema is edited.
	 */
	private Concentration mConcentration = new Concentration();
	private Medicine mMedicine = new Medicine();
	private Schema mSchema = new Schema();
	private Boolean startDatePicked = false;

	/**
	 * Leaves without saving. It opens SchemaTabActivity and finishes this form, so unsaved
	 * preference and intake changes are dropped.
	 */
	private final View.OnClickListener cancelButtonOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(final View v) {
			final Intent schemaTabActivity = new Intent(getBaseContext(),
					SchemaTabActivity.class);
			startActivity(schemaTabActivity);
			finish();
		}
	};

	private final View.OnClickListener saveButtonOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(final View v) {
			// Reads all preferences again so validation sees the current form, including values
			// whose change callback never fired, such as untouched defaults.
			updateSchemaWithPrefs();

			if (isValid()) {
				try {
					// Restores the back references that were cleared before the intakes were
					// passed to IntakeList in an Intent.
					for (final Intake intake : mSchema.getIntakes()) {
						intake.setSchema(mSchema);
					}
					// Deletion and save share one try block. If either throws, the exception is
					// only printed and the form still navigates away below.
					dba.deleteIntakes(intakesToDelete);
					dba.saveSchema(mSchema);

					// Restart the scheduler so alarms follow the saved schema.
					final Intent startSchedulerServiceIntent = new Intent(
							getApplicationContext(), AlarmSchedulerService.class);
					startSchedulerServiceIntent
							.setAction("com.talrero.medicijnen.notifications.AlarmSchedulerService");
					getApplicationContext().startService(
							startSchedulerServiceIntent);

				} catch (SQLException e) {
					e.printStackTrace();
				}

				// Navigation happens only for a valid schema. Otherwise isValid has shown a toast
				// and the form stays open.
				final Intent schemaTabActivity = new Intent(getBaseContext(),
						SchemaTabActivity.class);
				startActivity(schemaTabActivity);
				finish();
			}
		}
	};

	@Override
	public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences,
			final String key) {
		// findPreference returns null for keys not on this screen, so changes to other shared
		// preferences are ignored.
		final Preference p = findPreference(key);

		if (p != null) {
			if (key.equals("medicineForm")) {
				updateMedicineForm(p);

			} else if (key.equals("medicineStrength")) {
				updateMedicineStrength(p);

			} else if (key.equals("medicineUnit")) {
				updateMedicineUnit(p);

			} else if (key.equals("startDate")) {
				updateStartDate(p);

			} else if (key.equals("endDate")) {
				updateEndDate(p);

			} else if (key.equals("interval")) {
				updateInterval(p);

			} else if (key.equals("enableAlerts")) {
				updateEnableAlerts(p);

			} else if (key.equals("medicineRemark")) {
				updateMedicineRemark(p);
			}
			// Runs after the model update so a date summary sees the picked flag just set by
			// updateStartDate or updateEndDate.
			updatePrefSummary(findPreference(key));
		}
	}

	private void registerButtonClickHandlers() {
		final Button saveSchema = (Button) findViewById(R.id.saveButton);
		saveSchema.setOnClickListener(saveButtonOnClickListener);
		final Button cancelSchema = (Button) findViewById(R.id.cancelButton);
		cancelSchema.setOnClickListener(cancelButtonOnClickListener);
	}

	private void registerIntakePreferenceClickHandler() {
		final Preference intakePref = findPreference("intakePref");
		intakePref
				.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

					@Override
					public boolean onPreferenceClick(final Preference preference) {
						// Back references are cleared so the intakes travel in the Intent without
						// their schema. They are set again in updateIntakeList and before saving.
						for (final Intake intake : mSchema.getIntakes()) {
							intake.setSchema(null);
						}

						final Intent addIntakeActivity = new Intent(
								getBaseContext(), IntakeList.class);
						addIntakeActivity.putExtra("intakes",
								(Serializable) mSchema.getIntakes());
						// The request code 512 must match the case in onActivityResult.
						startActivityForResult(addIntakeActivity, 512);
						return true;
					}

				});
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case (512):
			// A cancelled or failed result leaves the current intake list unchanged.
			if (resultCode == RESULT_OK) {
				updateIntakeList(data);
				updateIntakePreferenceSummary();
			}
			break;
		}
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setLayout();

		final Bundle bundle = getIntent().getExtras();
		// A positive schemaId selects edit mode. Missing extras or an id of 0 start a new schema
		// with defaults.
		if (bundle != null) {
			final int schemaId = bundle.getInt("schemaId");

			if (schemaId > 0) {
				updatePreferencesFromSchema();
			} else {
				setDefaultPreferences();
			}
		} else {
			setDefaultPreferences();
		}

		// Runs after the schema is loaded, so a positive medicineId extra replaces the medicine
		// taken from the schema.
		updateMedicineNamePreference();

		// Runs after the values are set, so the summaries show the loaded or default values.
		initializePrefenceSummaries();

		registerIntakePreferenceClickHandler();
		registerButtonClickHandlers();
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		final Intent newActivity;
		Boolean returnValue = true;

		// Each known item opens its screen on top of this form without finishing it; any other
		// item goes to the superclass.
		switch (item.getItemId()) {
		case (R.id.intakeMenuTab):
			newActivity = new Intent(getBaseContext(), Main.class);
			break;
		case (R.id.callMenuTab):
			newActivity = new Intent(getBaseContext(), CallActivity.class);
			break;
		case (R.id.schemeMenuTab):
			newActivity = new Intent(getBaseContext(), SchemaTabActivity.class);
			break;
		case (R.id.wikiMenuTab):
			newActivity = new Intent(getBaseContext(), WikiActivity.class);
			break;
		case (R.id.reportMenuTab):
			newActivity = new Intent(getBaseContext(), ReportsListActivity.class);
			break;
		case (R.id.settingsMenuTab):
			newActivity = new Intent(getBaseContext(), Preferences.class);
			break;
		case (R.id.infoMenuTab):
			newActivity = new Intent(getBaseContext(), InfoListActivity.class);
			break;
		default:
			return super.onOptionsItemSelected(item);
		}

		if (returnValue) {
			startActivity(newActivity);
		}

		return returnValue;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Listening stops while paused, and the values are read again on save anyway.
		getPreferenceScreen().getSharedPreferences()
		.unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registration happens only here, so preference writes made in onCreate do not reach
		// onSharedPreferenceChanged.
		getPreferenceScreen().getSharedPreferences()
		.registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onSaveInstanceState(final Bundle savedInstanceState) {
		// Intakes and pending deletions do not live in shared preferences, so they are saved here
		// to survive recreation.
		final IntakeObject intakeParcel = new IntakeObject(
				mSchema.getIntakes());
		savedInstanceState.putParcelable("Intakes", intakeParcel);
		savedInstanceState.putSerializable("intakesToDelete", intakesToDelete);
		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	public void onRestoreInstanceState(final Bundle savedInstanceState) {
		// Restored intakes replace whatever onCreate loaded. intakesToDelete is empty on a fresh
		// instance, so addAll just refills it.
		if (!savedInstanceState.isEmpty()) {
			super.onRestoreInstanceState(savedInstanceState);

			final IntakeObject intakeParcel = (IntakeObject) savedInstanceState
					.getParcelable("Intakes");
			mSchema.setIntakes(intakeParcel.getIntakeList());
			intakesToDelete.addAll((ArrayList<Intake>) savedInstanceState
					.getSerializable("intakesToDelete"));
			updateIntakePreferenceSummary();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

	}

	private void initializePrefenceSummaries() {
		// Each top-level preference is cast to PreferenceCategory, so the schema_form screen must
		// hold only categories at the top level. Deeper nesting is handled by initSummary.
		for (int i = 0; i < getPreferenceScreen().getPreferenceCount(); i++) {
			final PreferenceCategory p = (PreferenceCategory) getPreferenceScreen()
					.getPreference(i);

			if (p != null) {
				for (int j = 0; j < p.getPreferenceCount(); j++) {
					initSummary(p.getPreference(j));
				}
			}
		}
	}

	private void initSummary(final Preference p) {
		if (p instanceof PreferenceCategory) {
			final PreferenceCategory pCat = (PreferenceCategory) p;
			for (int i = 0; i < pCat.getPreferenceCount(); i++) {
				initSummary(pCat.getPreference(i));
			}
		} else {
			updatePrefSummary(p);
		}
	}

	/**
	 * The checks run in order, and the first failure shows its toast and returns false. The order
	 * is: intakes missing or empty; no concentration or empty strength text; no start date, or a
	 * start date later than the end date. Equal times pass because the comparison is strict.
	 */
	private Boolean isValid() {
		Boolean b;
		final Resources res = getResources();

		if (mSchema.getIntakes() == null || mSchema.getIntakes().isEmpty()) {
			Toast.makeText(getBaseContext(),
					res.getString(R.string.errorNoIntakePresent),
					Toast.LENGTH_LONG).show();
			b = false;

		} else if (mSchema.getConcentration() == null
				|| TextUtils.isEmpty(((EditTextPreference) findPreference("medicineStrength")).getText())) {
			Toast.makeText(getBaseContext(),
					res.getString(R.string.errorNoMedicineStrength),
					Toast.LENGTH_LONG).show();
			b = false;

		} else if (mSchema.getStartDate() == null
				|| (mSchema.getEndDate() != null && mSchema.getStartDate()
						.getTime() > mSchema.getEndDate().getTime())) {
			Toast.makeText(getBaseContext(),
					res.getString(R.string.errorEndDateBeforeStartDate),
					Toast.LENGTH_LONG).show();
			b = false;

		} else {
			b = true;
		}

		return b;
	}

	private void setDefaultPreferences() {
		// With readAgain true, the XML defaults are written for keys that have no stored value
		// yet.
		PreferenceManager.setDefaultValues(this, R.xml.schema_form, true);

		final Preference pref = findPreference("startDate");
		pref.setDefaultValue(new Date());
		// Set to true so the start date summary is shown for the default date.
		startDatePicked = true;
	}

	private void setLayout() {
		addPreferencesFromResource(R.xml.schema_form);
		setContentView(R.layout.new_schema);

		final Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			final int schemaId = bundle.getInt("schemaId");
			// Any non-zero schemaId gets the edit title, while onCreate loads data only for ids
			// above 0.
			if (schemaId != 0) {
				final TextView titleView = (TextView) findViewById(R.id.windowTitle);
				final String title = getString(R.string.edit_schema_menu_title);
				titleView.setText(title);
			}
		}
	}

	private void updateEnableAlerts(final Preference p) {
		final CheckBoxPreference cp = (CheckBoxPreference) p;
		mSchema.setAlert(cp.isChecked());
	}

	private void updateEndDate(final Preference p) {
		final DatePreference dp = (DatePreference) p;
		mSchema.setEndDate(dp.getDate().getTime());
		endDatePicked = true;
	}

	/**
	 * Merges the list returned by IntakeList. New intakes (id 0) are appended, each current intake
	 * whose id is missing from the result is queued for deletion, and then the list is replaced by
	 * the returned one. Example: current ids {3, 5} and returned ids {3, 0}: the id-0 intake is
	 * added, 5 is queued and the schema ends with {3, 0}.
	 */
	private void updateIntakeList(final Intent data) {

		final ArrayList<Intake> myIntakes = (ArrayList<Intake>) data.getExtras()
				.getSerializable("intakes");

		for (final Intake changedIntake : myIntakes) {
			if (changedIntake.getId() == 0) {
				mSchema.getIntakes().add(changedIntake);
			}
		}

		for (final Intake oldIntake : mSchema.getIntakes()) {
			Boolean keep = false;
			for (final Intake newIntake : myIntakes) {
				if (oldIntake.getId() == newIntake.getId()) {
					keep = true;
					break;
				}
			}
			if (!keep) {
				intakesToDelete.add(oldIntake);
			}
		}

		for (final Intake intakeToDelete : intakesToDelete) {
			mSchema.getIntakes().remove(intakeToDelete);
		}

		mSchema.setIntakes(myIntakes);

		for (final Intake intake : mSchema.getIntakes()) {
			intake.setSchema(mSchema);
		}
	}

	private void updateIntakePreferenceSummary() {
		final Preference intakePref = findPreference("intakePref");

		// A count of 1 uses the single label, any larger count uses the multiple label (for
		// example "3 " plus that label), and an empty list shows the no-intakes text.
		if (!mSchema.getIntakes().isEmpty()) {
			if (mSchema.getIntakes().size() == 1) {
				intakePref.setSummary(Integer.toString(mSchema.getIntakes()
						.size())
						+ " "
						+ getApplicationContext().getString(
								R.string.single_time_label));
			} else {
				intakePref.setSummary(Integer.toString(mSchema.getIntakes()
						.size())
						+ " "
						+ getApplicationContext().getString(
								R.string.multiple_time_label));
			}
		} else {
			intakePref.setSummary(getResources().getString(
					R.string.medicineNoIntakes));
		}
	}

	private void updateInterval(final Preference p) {
		final ListPreference ep = (ListPreference) p;
		// The schema stores the position of the chosen value in the value array, not the value
		// itself. updatePreferencesFromSchema turns it back with setValueIndex.
		final int i = ep.findIndexOfValue(ep.getValue());
		mSchema.setInterval(i);
	}

	private void updateMedicineForm(final Preference p) {
		final ListPreference lp = (ListPreference) p;
		// Form and unit are stored as the displayed entry text, not the underlying value.
		mConcentration.setIntakeType(lp.getEntry().toString());
	}

	private void updateMedicineNamePreference() {
		final Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			final int medicineId = bundle.getInt("medicineId");

			// If the query throws, mMedicine keeps the schema's medicine or the empty one.
			if (medicineId > 0) {
				try {
					final Dao<Medicine, Integer> medicineDao = dba
							.getMedicineDao();
					mMedicine = medicineDao.queryForId(medicineId);
				} catch (final SQLException e) {
					e.printStackTrace();
				}
			}
		}

		final Preference p = findPreference("medicineName");
		p.setTitle(mMedicine.getName());
	}

	private void updateMedicineRemark(final Preference p) {
		final EditTextPreference ep = (EditTextPreference) p;
		mSchema.setRemarks(ep.getText());
	}

	private void updateMedicineStrength(final Preference p) {
		final EditTextPreference ep = (EditTextPreference) p;
		mConcentration.setAmount(ep.getText());
	}

	private void updateMedicineUnit(final Preference p) {
		final ListPreference lp = (ListPreference) p;
		mConcentration.setUnit(lp.getEntry().toString());
	}

	/**
	 * Setting each preference in code also writes shared preferences. No listener is registered
	 * yet, so the model is not changed back by these writes.
	 */
	private void updatePreferencesFromSchema() {
		final Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			final int schemaId = bundle.getInt("schemaId");
			if (schemaId > 0) {
				try {
					mSchema = dba.getSchemaById(schemaId);
					mConcentration = mSchema.getConcentration();
					mMedicine = mSchema.getMedicine();

					// Clears back references just as the intake click handler does; they are set
					// again on merge or save.
					for (final Intake intake : mSchema.getIntakes()) {
						intake.setSchema(null);
					}

					final ListPreference formPref = (ListPreference) findPreference("medicineForm");
					formPref.setValue(mConcentration.getIntakeType());

					final EditTextPreference strengthPref = (EditTextPreference) findPreference("medicineStrength");
					strengthPref.setText(mConcentration.getAmount());

					final ListPreference unitPref = (ListPreference) findPreference("medicineUnit");
					unitPref.setValue(mConcentration.getUnit());

					final DatePreference startDatePref = (DatePreference) findPreference("startDate");
					startDatePref.setDate(formatter.format(mSchema
							.getStartDate()));
					startDatePicked = true;

					if (mSchema.getEndDate() != null) {
						final DatePreference endDatePref = (DatePreference) findPreference("endDate");
						Date myDate = mSchema.getEndDate();
						// Subtracts 86399000 ms (23 h 59 min 59 s), undoing the offset added in
						// updateSchemaWithPrefs. For example, a stored 09-03 23:59:59 is shown as
						// 09-03.
						final Date newDate = new Date(myDate.getTime() - 86399000);
						endDatePref.setDate(formatter.format(newDate));
						endDatePicked = true;
					}

					final ListPreference intervalPref = (ListPreference) findPreference("interval");
					intervalPref.setValueIndex(mSchema.getInterval());

					final CheckBoxPreference enableAlertPref = (CheckBoxPreference) findPreference("enableAlerts");
					enableAlertPref.setChecked(mSchema.getAlert());

					final EditTextPreference medicineRemarkPref = (EditTextPreference) findPreference("medicineRemark");
					medicineRemarkPref.setText(mSchema.getRemarks());

					updateIntakePreferenceSummary();
				} catch (final SQLException e) {
					e.printStackTrace();
				}
			} else {
				final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
				mSchema.setAlert(sp.getBoolean("enableAlerts", true));

				final CheckBoxPreference enableAlertPref = (CheckBoxPreference) findPreference("enableAlerts");
				enableAlertPref.setChecked(mSchema.getAlert());
			}
		}
	}

	private void updatePrefSummary(final Preference p) {
		// Lists show their entry text and text fields show their text. Dates are shown only once
		// picked, so an unpicked end date keeps its XML summary.
		if (p instanceof ListPreference) {
			final ListPreference listPref = (ListPreference) p;
			p.setSummary(listPref.getEntry());
		}

		if (p instanceof EditTextPreference) {
			final EditTextPreference editTextPref = (EditTextPreference) p;
			p.setSummary(editTextPref.getText());
		}

		if (p instanceof DatePreference) {
			if ((p.getKey().equals("startDate") && startDatePicked)
					|| (p.getKey().equals("endDate") && endDatePicked)) {
				final DatePreference dp = (DatePreference) p;
				dp.setSummary(formatter.format(dp.getDate().getTime()));
			}
		}
	}

	/**
	 * Copies every field from the preferences in one pass instead of relying on the change
	 * callbacks having fired.
	 */
	private void updateSchemaWithPrefs() {
		mSchema.setMedicine(mMedicine);
		mConcentration
				.setIntakeType(((ListPreference) findPreference("medicineForm"))
						.getEntry().toString());
		mConcentration
				.setAmount(((EditTextPreference) findPreference("medicineStrength"))
						.getText());
		mConcentration
				.setUnit(((ListPreference) findPreference("medicineUnit"))
						.getEntry().toString());
		mSchema.setConcentration(mConcentration);

		mSchema.setStartDate(((DatePreference) findPreference("startDate"))
				.getDate().getTime());
		if (endDatePicked) {
			Date pickedDate = ((DatePreference) findPreference("endDate"))
					.getDate().getTime();
			// Moves the stored end 23 h 59 min 59 s past the picked date.
			// updatePreferencesFromSchema subtracts the same amount when loading.
			final Date newDate = new Date(pickedDate.getTime() + 86399000);
			mSchema.setEndDate(newDate);
		} else {
			mSchema.setEndDate(null);
		}
		mSchema.setInterval(((ListPreference) findPreference("interval"))
				.findIndexOfValue(((ListPreference) findPreference("interval"))
						.getValue()));
		// Refreshes the intake count shown on the form as part of the save pass.
		updateIntakePreferenceSummary();
		mSchema.setAlert(((CheckBoxPreference) findPreference("enableAlerts"))
				.isChecked());
		mSchema.setRemarks(((EditTextPreference) findPreference("medicineRemark"))
				.getText());
	}

	private void updateStartDate(final Preference p) {
		final DatePreference dp = (DatePreference) p;
		mSchema.setStartDate(dp.getDate().getTime());
		startDatePicked = true;
	}
}
