/*
 * Edits a list of intake times and returns it as the "intakes" extra with RESULT_OK when Save is
 * pressed; Cancel finishes without setting a result. The list arrives as a serializable intent
 * extra or, after a configuration change, from the retained RetainIntakeInfo, which can also
 * reopen an open picker with its values. Add, a row tap and that restore all open an
 * IntakePickerDialog. Its positive button calls addIntake on this activity with the selected
 * index, where -1 means a new intake. dialogVisable tracks whether the picker is open, so
 * retention knows whether to save its values.
 */
package com.talrero.medicijnen.schema;

import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.talrero.medicijnen.R;
import com.talrero.medicijnen.intake.IntakeComparator;
import com.talrero.medicijnen.model.Intake;

import java.util.ArrayList;

public class IntakeList extends ListActivity implements OnIntakeTimePicked, AdapterView.OnItemClickListener {
	/**
	 * Set to the activity in onCreate and used as the picker dialog's context.
	 */
	private static Context context; 

	private IntakePickerDialog dialog;
	/**
	 * True from showPickerDialog until the picker is dismissed or returns a value.
	 */
	private boolean dialogVisable;

	IntakeAdapter mAdapter;
	IntakeComparator intakeComparator;

	@Override
	public void addIntake(int hour, int minute, String amount, int selectedIndex) {
		// If an existing intake is edited
		if(selectedIndex != -1) {
			// getIntakes sorts first, so selectedIndex refers to the same sorted order as the row
			// that was tapped.
			ArrayList<Intake> currList = mAdapter.getIntakes();
			Intake changedIntake = currList.get(selectedIndex);

			changedIntake.setHour(hour);
			changedIntake.setMinute(minute);
			changedIntake.setAmount(amount);

			// Putting the same object back triggers notify and a re-sort. For example, changing an
			// 08:00 intake to 22:00 moves it below a 12:00 one.
			mAdapter.setIntake(selectedIndex, changedIntake);
		} else {
			// else just add the new intake
			mAdapter.addIntake(hour, minute, amount);
		}

		dialogVisable = false;
	}

	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

		switch (item.getItemId()) {		
		case R.id.delete_intake_menu_item:
			// info.id equals the row position because IntakeAdapter.getItemId returns the
			// position.
			mAdapter.clearIntake((int)info.id);
			return true;
		}

		// Unknown menu items return false without calling super.
		return false;	    
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.intake_time_list);

		context = this;
		// The adapter must exist before loadCurrentIntakeList and the button handlers use it.
		mAdapter = new IntakeAdapter(this);

		getListView().setEnabled(true);
		setListAdapter(mAdapter);

		loadCurrentIntakeList();
		registerClearButtonEventHandler();
		registerCancelButtonEventHandler();
		registerSaveButtonEventHandler();
		registerAddButtonEventHandler();

		registerForContextMenu(getListView());
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {  
		super.onListItemClick(l, v, position, id); 

		ArrayList<Intake> currList = mAdapter.getIntakes();
		Intake clickedIntake = currList.get(position);

		// The dialog is shown first and then filled, overwriting the next-hour defaults its
		// constructor sets.
		showPickerDialog();

		dialog.setAmount(clickedIntake.getAmount());
		dialog.setHour(clickedIntake.getHour());
		dialog.setMinute(clickedIntake.getMinute());		
		dialog.setSelectedIndex(position);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.intake_context_menu, menu);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// An open picker is closed with its activity so its window does not leak. Retained values
		// reopen it after a configuration change.
		if(dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		RetainIntakeInfo retainInfo = new RetainIntakeInfo();
		// The retained list is the adapter's own sorted list object.
		retainInfo.setCurrentIntakes(mAdapter.getIntakes());

		if(dialogVisable){
			// Values are read from the picker, which is still open at this point, before onDestroy
			// dismisses it.
			retainInfo.setDialogIntake(new Intake());
			retainInfo.getDialogIntake().setAmount(dialog.getAmount());
			retainInfo.getDialogIntake().setHour(dialog.getHour());
			retainInfo.getDialogIntake().setMinute(dialog.getMinute());
			retainInfo.setSelectedIndex(dialog.getSelectedIndex());
		}

		return retainInfo;
	}

	private void loadCurrentIntakeList() {		
		ArrayList<Intake> currentIntakes = null;

		// Try to retrieve the intakes from the intent, unless a configuration change retained the
		// edited ones
		Bundle bundle = getIntent().getExtras();

		// Intent extras are skipped when a retained instance exists, so edits made before a
		// rotation are not replaced by the list the intent first carried.
		if(bundle != null && getLastNonConfigurationInstance() == null) {
			currentIntakes = (ArrayList<Intake>) bundle.getSerializable("intakes");
		}

		// Otherwise try to load the last retain info
		if(currentIntakes == null || currentIntakes.isEmpty()) {
			// Retained state after a configuration change comes before the intent, so an open
			// picker is opened again.
			final RetainIntakeInfo info = (RetainIntakeInfo) getLastNonConfigurationInstance();

			// This is null on a first launch, so only the intent list, if any, is used.
			if (info != null) {
				currentIntakes = info.getCurrentIntakes();

				if(info.getDialogIntake() != null) {
					showPickerDialog();
					dialog.setAmount(info.getDialogIntake().getAmount());
					dialog.setHour(info.getDialogIntake().getHour());
					dialog.setMinute(info.getDialogIntake().getMinute());
					dialog.setSelectedIndex(info.getSelectedIndex());
				}
			}
		}

		// If neither source gives a list, the adapter keeps its empty list. An empty intent list
		// also falls through to the retained data.
		if(currentIntakes != null) {
			mAdapter.setIntakes(currentIntakes);
			mAdapter.notifyDataSetChanged();
		}
	}

	private void registerAddButtonEventHandler() {
		Button add = (Button) findViewById(R.id.add); 
		add.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				showPickerDialog();				
				// -1 marks the picker result as a new intake for addIntake.
				dialog.setSelectedIndex(-1);
			}
		});
	}

	private void registerCancelButtonEventHandler() {
		Button cancel = (Button) findViewById(R.id.cancel); 
		cancel.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				finish();
			}
		});
	}

	private void registerClearButtonEventHandler() {
		Button clear = (Button) findViewById(R.id.clear); 
		clear.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				mAdapter.clearIntakes();
			}
		});
	}

	private void registerSaveButtonEventHandler() {
		Button save = (Button) findViewById(R.id.save); 
		save.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();
				Bundle extras = new Bundle();
				// Sends the sorted list held by the adapter.
				extras.putSerializable("intakes", mAdapter.getIntakes());
				intent.putExtras(extras);
				setResult(RESULT_OK, intent);				
				finish();
			}
		});

	}

	private void showPickerDialog() {
		dialogVisable = true;
		// A new dialog is built on each call and replaces the previous reference.
		dialog = new IntakePickerDialog(context, this);
		// Cancel, back and the buttons all close the picker, so it is no longer retained.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface d) {
				dialogVisable = false;
			}
		});
		dialog.show();
	}
}
