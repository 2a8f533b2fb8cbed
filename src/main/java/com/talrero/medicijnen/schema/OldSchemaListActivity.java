/*
 * Shows the schemas returned by dba.getOldSchemas and lets the user open, delete or reactivate
 * one. Loading runs on a background thread, with the activity itself as the Runnable, started in
 * onResume and after each delete or activate. run replaces schemas and then messages
 * loadingCompletedHandler, which copies the list into the adapter on the UI thread and dismisses
 * the progress dialog.
 */
package com.talrero.medicijnen.schema;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.talrero.medicijnen.R;
import com.talrero.medicijnen.dal.DatabaseAdapter;
import com.talrero.medicijnen.medicine.MedicineTabActivity;
import com.talrero.medicijnen.model.Schema;
import com.talrero.medicijnen.notifications.AlarmSchedulerService;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class OldSchemaListActivity extends ListActivity implements
		AdapterView.OnItemClickListener, Runnable {
	private DatabaseAdapter dba;
	private ProgressDialog loadingDialog;
	private SchemaListAdapter schemaArrayAdapter;
	private List<Schema> schemas;
	
	/**
	 * Created as a field while the activity is built on the main thread, so handleMessage runs
	 * there and may touch the adapter. The schemas list was replaced before the message was sent.
	 */
	private final Handler loadingCompletedHandler = new Handler() {
		@Override
		public void handleMessage(final Message msg) {
			schemaArrayAdapter.clear();
			for (final Schema schema : schemas) {
				schemaArrayAdapter.add(schema);
			}
			loadingDialog.dismiss();
		}
	};

	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		boolean result;
		switch (item.getItemId()) {
		case R.id.delete_schema_menu_item:
			// The row id from the context menu is used as the index into schemas, as it also is in
			// onItemClick.
			deleteSchema((int) info.id);
			result = true;
			break;
		case R.id.activate_schema_menu_item:
			activateSchema((int) info.id);
			result = true;
			break;
		default:
			result = super.onContextItemSelected(item);
		}
		return result;
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Get a DatabaseAdapter instance
		dba = new DatabaseAdapter(getApplicationContext());
		schemas = new ArrayList<Schema>();

		final ArrayList<Schema> myUiSchemas = new ArrayList<Schema>();

		schemaArrayAdapter = new SchemaListAdapter(this, R.layout.listview_row, myUiSchemas);
		setListAdapter(schemaArrayAdapter);
		// Set listener for ListItem selection
		getListView().setOnItemClickListener(this);

		registerForContextMenu(getListView());
	}

	@Override
	public void onCreateContextMenu(final ContextMenu menu, final View v, final ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.old_schema_context_menu, menu);
	}

	@Override
	public void onItemClick(final AdapterView<?> parent, final View view, final int position,
			final long id) {
		// The id is used as the list index, with the schema and medicine ids passed on as extras.
		final Schema clickedSchema = schemas.get((int) id);
		final Intent medicineDetailsIntent = new Intent(getBaseContext(), MedicineTabActivity.class);
		medicineDetailsIntent.putExtra("schemaId", clickedSchema.getId());
		medicineDetailsIntent.putExtra("medicineId",
				clickedSchema.getMedicine().getId());
		medicineDetailsIntent.putExtra("medicineName", clickedSchema.getMedicine().getName());
		medicineDetailsIntent.putExtra("remoteId", clickedSchema.getMedicine().getRemoteId());
		startActivity(medicineDetailsIntent);
	}

	@Override
	public void onResume() {
		super.onResume();

		// A dialog is shown on every resume and closed by the handler once loading ends, or by
		// onPause.
		loadingDialog = ProgressDialog.show(OldSchemaListActivity.this,
				getString(R.string.loadingTitle),
				getString(R.string.loadingOldSchemaMessage));

		final Thread thread = new Thread(this);
		thread.start();
	}

	@Override
	public void onPause() {
		super.onPause();
		if (loadingDialog.isShowing()) {
			loadingDialog.dismiss();
		}
	}

	@Override
	public void run() {
		loadSchemas();
		loadingCompletedHandler.sendEmptyMessage(0);
	}

	private void activateSchema(final int id) {
		loadingDialog = ProgressDialog.show(OldSchemaListActivity.this,
				getString(R.string.loadingTitle),
				getString(R.string.loadingActiveIntakesMessage));

		// Reactivation clears the end date and the history flag and sets the start to today at
		// 00:00:00.000 local time. It then saves, restarts AlarmSchedulerService and reloads the
		// list. A failed save is only printed, and the service still starts.
		final Schema schemaToActivate = schemas.get(id);
		schemaToActivate.setEndDate(null);
		schemaToActivate.setHistory(false);
		final Calendar cal = Calendar.getInstance();
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		schemaToActivate.setStartDate(cal.getTime());
		try {
			dba.saveSchema(schemaToActivate);
		} catch (final SQLException e) {
			e.printStackTrace();
		}
		final Intent startSchedulerServiceIntent = new Intent(getApplicationContext(), AlarmSchedulerService.class);
		startSchedulerServiceIntent.setAction("com.talrero.medicijnen.notifications.AlarmSchedulerService");
		getApplicationContext().startService(startSchedulerServiceIntent);
		final Thread thread = new Thread(this);
		thread.start();

	}

	private void deleteSchema(final int id) {
		loadingDialog = ProgressDialog.show(OldSchemaListActivity.this,
				getString(R.string.loadingTitle),
				getString(R.string.loadingActiveIntakesMessage));

		final Schema schemaToDelete = schemas.get(id);
		try {
			// Deletes the schema and then reloads on a background thread. The toast appears right
			// away, before the reload finishes.
			dba.deleteSchema(schemaToDelete);
		} catch (final SQLException e) {
			e.printStackTrace();
		}

		final Thread thread = new Thread(this);
		thread.start();

		final Toast toast = Toast.makeText(getApplicationContext(), "deleting schema",
				Toast.LENGTH_SHORT);
		toast.show();
	}

	private void loadSchemas() {
		try {
			// If this throws, schemas keeps the previous list, and the handler shows that list
			// again.
			schemas = dba.getOldSchemas();
		} catch (final SQLException e) {
			e.printStackTrace();
		}
	}

}
