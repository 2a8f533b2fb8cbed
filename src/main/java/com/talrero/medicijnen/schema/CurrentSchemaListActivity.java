/*
 * Shows the schemas that the database adapter reports as active, and reloads them on a background
 * thread each time the activity resumes and after a delete. The worker thread replaces the shared
 * schemas field and then sends a message to the handler. The handler copies that list into the
 * list adapter on the UI thread and dismisses the progress dialog. Tapping a row opens the
 * medicine tabs for that schema. The context menu either ends the schema or clears stored form
 * preferences and opens the schema editor. Rows are looked up in schemas by the adapter item id
 * cast to int.
 */
package com.talrero.medicijnen.schema;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import com.talrero.medicijnen.R;
import com.talrero.medicijnen.dal.DatabaseAdapter;
import com.talrero.medicijnen.medicine.MedicineTabActivity;
import com.talrero.medicijnen.model.Schema;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class CurrentSchemaListActivity extends ListActivity implements Runnable, AdapterView.OnItemClickListener {

	/**
	 * Written by the worker thread in loadSchemas and read on the UI thread by the handler, clicks
	 * and menu actions, which all treat a row id as an index into it.
	 */
	private List<Schema> schemas;
	/**
	 * Replaced by each onResume and deleteSchema call, and dismissed by the handler or by onPause.
	 */
	private ProgressDialog loadingDialog;
	private SchemaListAdapter schemaArrayAdapter;
	private DatabaseAdapter dba;

	// Fills the list with the loaded schemas once loading has finished
	private final Handler loadingCompletedHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Clearing first makes a reload replace the rows instead of appending to them. If
			// loadSchemas failed, schemas still holds the previous list, so the old rows come
			// back.
			schemaArrayAdapter.clear();

			for(Schema s : schemas) {
				schemaArrayAdapter.add(s);
			}

			loadingDialog.dismiss();

		}
	};


	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		// info.id is the adapter's item id for the long-pressed row, and both actions use it as an
		// index into schemas.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		switch (item.getItemId()) {		
		case R.id.delete_schema_menu_item:
			deleteSchema((int)info.id);
			return true;
		case R.id.edit_schema_menu_item:
			editSchema((int)info.id);
			return true;
		default:    		
			return super.onContextItemSelected(item);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		dba = new DatabaseAdapter(getApplicationContext());
		schemas = new ArrayList<Schema>();
		// The adapter gets its own empty list and is filled only by the handler, so the screen
		// stays empty until the first load completes.
		schemaArrayAdapter = new SchemaListAdapter(this, R.layout.listview_row, new ArrayList<Schema>());
		setListAdapter(schemaArrayAdapter);
		
		getListView().setOnItemClickListener(this);
		// Without this registration a long press never reaches onCreateContextMenu or
		// onContextItemSelected.
		registerForContextMenu(getListView());
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.current_schema_context_menu, menu);

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Get the clicked schema
		Schema clickedSchema = schemas.get((int)id);

		// Go to the new activity
		Intent medicineDetailsIntent = new Intent(getBaseContext(), MedicineTabActivity.class);
		// Passes the schema id and the medicine's id, name and remote id as extras under these
		// keys.
		medicineDetailsIntent.putExtra("schemaId", clickedSchema.getId());
		medicineDetailsIntent.putExtra("medicineId", clickedSchema.getMedicine().getId());
		medicineDetailsIntent.putExtra("medicineName", clickedSchema.getMedicine().getName());
		medicineDetailsIntent.putExtra("remoteId", clickedSchema.getMedicine().getRemoteId());
		startActivity(medicineDetailsIntent);
	}

	@Override
	public void onResume() {
		super.onResume();

		// SHOW PROGRESS DIALOG AND CALL METHOD
		loadingDialog = ProgressDialog.show(this, getString(R.string.loadingTitle), getString(R.string.loadingActiveSchemaMessage));		

		// The database read runs off the UI thread, and only the handler touches the adapter once
		// it is done.
		Thread thread =  new Thread(this);
		thread.start();
	}

	@Override
	public void onPause() {
		super.onPause();

		// The dialog is closed when the activity leaves the foreground. A load still running will
		// reach the handler later, which calls dismiss on the same dialog again.
		if(loadingDialog.isShowing()) {
			loadingDialog.dismiss();
		}
	}

	@Override
	public void run() {
		loadSchemas();

		// The message carries no data; the handler reads the schemas field directly.
		loadingCompletedHandler.sendEmptyMessage(0);
	}

	private void deleteSchema(int id) {
		// SHOW PROGRESS DIALOG AND CALL METHOD
		loadingDialog = ProgressDialog.show(this, getString(R.string.loadingTitle), getString(R.string.loadingActiveIntakesMessage));

		Schema schemaToDelete = schemas.get(id);
		
		// Computes midnight at the start of the previous day: deleting at 14:30 on any day gives
		// an end date of 00:00:00.000 on the day before.
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		cal.add(Calendar.DAY_OF_YEAR, -1);
		
		// Deleting keeps the record: it is flagged as history, ended yesterday and saved, and the
		// reload that follows shows whatever getActiveSchemas then returns.
		schemaToDelete.setHistory(true);
		schemaToDelete.setEndDate(cal.getTime());
		
		try {
			// The save runs on the UI thread while the dialog is up. An SQLException is only
			// printed, and the reload still starts.
			dba.saveSchema(schemaToDelete);
		} catch (SQLException e) {
			e.printStackTrace();
		}

		// Reuses run(), whose handler dismisses the dialog shown at the top of this method.
		Thread thread =  new Thread(this);
		thread.start();
	}

	private void clearPreferences() {
		SharedPreferences app_preferences = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = app_preferences.edit();

		// Removes these keys from the default shared preferences before editing, so no values from
		// an earlier form stay stored under them. commit writes them synchronously.
		editor.remove("medicineForm");
		editor.remove("medicineStrength");
		editor.remove("medicineUnit");

		editor.remove("startDate");
		editor.remove("endDate");

		editor.remove("enableAlerts");

		editor.remove("medicineRemark");

		editor.commit();
	}

	private void editSchema(int id) {
		clearPreferences();
		
		Schema schemaToEdit = schemas.get(id);

		// Go to the new activity
		Intent newSchemaActivity = new Intent(getBaseContext(), NewSchemaActivity.class);
		// Only the schema id is passed to the editor.
		newSchemaActivity.putExtra("schemaId", schemaToEdit.getId());
		startActivity(newSchemaActivity);
	}

	private void loadSchemas() {
		try {
			// On failure the field keeps its previous list reference.
			schemas = dba.getActiveSchemas();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
}
