package com.talrero.medicijnen.intake;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.talrero.medicijnen.Main;
import com.talrero.medicijnen.MedicineApplication;
import com.talrero.medicijnen.R;
import com.talrero.medicijnen.dal.DatabaseAdapter;
import com.talrero.medicijnen.medicine.MedicineTabActivity;
import com.talrero.medicijnen.model.Intake;
import com.talrero.medicijnen.model.IntakeLog;
import com.talrero.medicijnen.model.Schema;
import com.talrero.medicijnen.shared.Utils;
import com.talrero.medicijnen.util.Utilities;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.ConcurrentModificationException;
import java.util.Date;
import java.util.List;

/**
 * Shows the intakes of the selected day that have no "taken" log entry yet, with buttons to step
 * one day back or forward. Loading runs on a worker thread, and the list is refreshed through
 * loadingCompletedHandler.
 */
public class MissedIntakeListActivity  extends ListActivity implements CompoundButton.OnCheckedChangeListener, View.OnClickListener, Runnable{

	private DatabaseAdapter dba;
	private ProgressDialog loadingDialog;
	private ArrayList<Intake> intakes;
	private IntakeAdapter intakeArrayAdapter;
	private final IntakeComparator intakeComparator = new IntakeComparator();
	private SimpleDateFormat formatter;
	private ImageView prevImage;
	private ImageView nextImage;
	private TextView selectedDate;
	private MedicineApplication app;
	private int loadsRunning;
	
	 /**
	  * Created while the activity is constructed on the main thread, so handleMessage runs there.
	  * This makes it the place to touch the adapter and views after the worker has filled intakes.
	  */
	 private final Handler loadingCompletedHandler = new Handler()
	 {
       @SuppressWarnings("unchecked")
       public void handleMessage(Message msg)
       {
   		// intakes is copied under the lock of loadIntakes, so a load started meanwhile is not
   		// half read.
   		try {
    		updateDateNavigationButtonStates();
    		intakeArrayAdapter.clear();
    		synchronized (MissedIntakeListActivity.this) {
    			for (Intake intake : intakes) {
    				intakeArrayAdapter.add(intake);
    			}
    		}
    		// The dialog closes when the last load that was started has finished.
    		if (--loadsRunning == 0 && loadingDialog.isShowing()) {
    			loadingDialog.dismiss();
    		}
    		
    		intakeArrayAdapter.sort(intakeComparator);
    		// Requires this activity to be hosted inside Main; any other parent makes this cast
    		// fail.
    		Main parent =  (Main) getParent();
    		parent.updateIntakeCount(intakeArrayAdapter.getCount());
   		} catch (ConcurrentModificationException e) {
   			Log.e("MissedIntakeListActivity", "ConcurrentModificationException : " + e.getMessage());
   			e.printStackTrace();
   		}
       }
       
   		public void onBackPressed() {
   			loadingDialog.dismiss(); 
   		}
   	 };
   	 
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		Intake intakeToLogAbout = (Intake) buttonView.getTag();
		Intent registerIntakeActivity = new Intent (this.getApplicationContext(), RegisterIntakeActivity.class);
		registerIntakeActivity.putExtra("vgz.medicijnen.intakeId", intakeToLogAbout.getId());
		// Sends the label text in dd-MM-yyyy, the pattern RegisterIntakeActivity parses the date
		// back with.
		registerIntakeActivity.putExtra("vgz.medicijnen.intakeDate", selectedDate.getText());
		startActivity(registerIntakeActivity);
	}
	
	/**
	 * Handle clicks on the image or title of list entry.
	 * Then show the medicine details information.
	 * @param view the clicked view, tagged with the selected intake.
	 */
	@Override 
	public void onClick(View view) {
		Intake intakeToShowDetailsAbout = (Intake) view.getTag();
		Intent medicineDetailsIntent = new Intent(this.getBaseContext(), MedicineTabActivity.class);
		medicineDetailsIntent.putExtra("schemaId", intakeToShowDetailsAbout.getSchema().getId());
		medicineDetailsIntent.putExtra("medicineId", intakeToShowDetailsAbout.getSchema().getMedicine().getId());
		medicineDetailsIntent.putExtra("medicineName", intakeToShowDetailsAbout.getSchema().getMedicine().getName());
		medicineDetailsIntent.putExtra("remoteId", intakeToShowDetailsAbout.getSchema().getMedicine().getRemoteId());
		
		startActivity(medicineDetailsIntent);
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = ((MedicineApplication)this.getApplication());

		setContentView(R.layout.missed_intake);

		intakes = new ArrayList<Intake>();
		// The adapter gets its own list; intakes is only the worker's buffer and is copied in by
		// the handler.
		intakeArrayAdapter = new IntakeAdapter (this, R.layout.intake_list_item, new ArrayList<Intake>(), this, this, app.getCurrentSelectedDate().getTime());
		setListAdapter(intakeArrayAdapter);
		
		dba = new DatabaseAdapter(getApplicationContext());
		formatter = new SimpleDateFormat("dd-MM-yyyy");
		
		prevImage = (ImageView)findViewById(R.id.imgPrevButton);
		prevImage.setImageResource(R.drawable.previousbtn);
		nextImage = (ImageView)findViewById(R.id.imgNextButton);
		nextImage.setImageResource(R.drawable.nextbtn);
		selectedDate = (TextView)findViewById(R.id.selectedDate);
		
		registerNavigationButtonClickHandlers();
	}
	
  	@Override
  	public void onPause() {
  		super.onPause();
   		// loadingDialog is first created by startWorkerThread from onResume, so it exists by the
   		// time the activity pauses.
   		if (loadingDialog.isShowing()) {
   			loadingDialog.dismiss();
   			Log.d("MissedIntakeListActivity", "dismiss dialog: " + loadingDialog);
  		}
  	}
  	
	@Override
	public void onResume() {
		// The label is set before loading starts, because the same text is later passed on when an
		// intake is registered.
		selectedDate.setText(formatter.format(app.getCurrentSelectedDate().getTime()));

		super.onResume();
		this.startWorkerThread();
	}
	
	@Override
	public void run() {
		loadIntakes();
		loadingCompletedHandler.sendEmptyMessage(0);
	}

	/**
	 * Both dates are moved to midnight, so the time of day on either side does not affect the
	 * result.
	 */
	private boolean isTodaySelected() {
		Utils util = new Utils();
		Date today = util.setTimeToMidnight(new Date());
		Date selectedDate = util.setTimeToMidnight(app.getCurrentSelectedDate().getTime());
		return (selectedDate.compareTo(today) == 0);
	}

	private void registerNavigationButtonClickHandlers() {
		prevImage.setOnClickListener(new View.OnClickListener() {
          	@Override
          	public void onClick(View v) {
          		// The calendar is shifted in place and then stored back as the selected date.
          		Calendar date = app.getCurrentSelectedDate();
          		date.add(Calendar.DATE, -1);
          		app.setCurrentSelectedDate(date);
          		selectedDate.setText(formatter.format(app.getCurrentSelectedDate().getTime()));
          		startWorkerThread();
          	}
      	});
		
		nextImage.setOnClickListener(new View.OnClickListener() {
          	@Override
          	public void onClick(View v) {
              	Calendar date = app.getCurrentSelectedDate();
              	// Steps forward only while the selected moment lies before now;
              	// updateDateNavigationButtonStates also disables the button on today.
              	if (date.getTime().before(new Date())) {
              		date.add(Calendar.DATE, 1);
              		app.setCurrentSelectedDate(date);
              		selectedDate.setText(formatter.format(app.getCurrentSelectedDate().getTime()));
              		startWorkerThread();
              	}
          	}
      	});
	}
	
	/**
	 * Each call shows a new dialog and starts a new thread. An earlier load may still be running.
	 */
	private void startWorkerThread() {
		loadingDialog = ProgressDialog.show(this,  
				getString(R.string.loadingTitle),
				getString(R.string.loadingMissedIntakesMessage), true);
		loadingDialog.setCanceledOnTouchOutside(true);
		loadsRunning++;
		Thread thread = new Thread(this);
		thread.start();
	}
	
	private void updateDateNavigationButtonStates() {
		if (isTodaySelected()) {
			nextImage.setEnabled(false);
            nextImage.setImageResource(R.drawable.nextbtndisabled);
		} else {
			nextImage.setEnabled(true);
            nextImage.setImageResource(R.drawable.nextbtn);
		}
	}
	
	/**
	 * Load the missed intakes for the selected date. Synchronized, so loads started by quick taps
	 * each clear and fill the list in turn.
	 */
	protected synchronized void loadIntakes() {
		try {
			// load the schemas active on the selected date.
			List<Schema> activeSchemaList = dba.getActiveSchemasForDate(app.getCurrentSelectedDate().getTime());
			
			// Cleared under the same lock used when adding below, because the handler reads this
			// list on the main thread.
			synchronized(intakes) {
				if (!intakes.isEmpty()) {
					intakes.clear();
				}
			}
	
			for (Schema schemaToConsider : activeSchemaList) {
				for (Intake intakeToConsider : schemaToConsider.getIntakes()) {
					Calendar currentSelectedDate = app.getCurrentSelectedDate();
				
					Calendar validDate = Calendar.getInstance();
					validDate.setTime(schemaToConsider.getStartDate());
					// An interval of n means the intake is due every n+1 days from the schema
					// start. For example, with interval 2 the offsets 0, 3 and 6 give mod 0, while
					// offset 4 gives 1 and is skipped. Interval 0 means every day.
					int daysBetween = Utilities.daysBetween(validDate, currentSelectedDate);
					int interval = schemaToConsider.getInterval();
					int mod = 0; // default is each day
					if (interval != 0 && daysBetween != 0) {
						mod = daysBetween%(interval+1);
					}
					
					if (mod == 0) {
						// on today, skip intakes that are still active.
						if (!isTodaySelected() || (isTodaySelected() && !intakeToConsider.isCurrentlyActive())) {
							// Calendar.getTime returns a new Date, so setting hours and minutes
							// here leaves the selected date itself unchanged.
							Date intakeDate = app.getCurrentSelectedDate().getTime();
							intakeDate.setHours(intakeToConsider.getHour());
							intakeDate.setMinutes(intakeToConsider.getMinute());
							IntakeLog latestLog = dba.getLastIntakeLogEntry(intakeToConsider, intakeDate);
							
							// do not add if intake is already taken
							if(latestLog == null || latestLog.getState() <= 0) {
								intakeToConsider.setLastLogEntry(latestLog);
								synchronized(intakes) {
									intakes.add(intakeToConsider);
								}
							} 
						}
					}
				}
	 		}
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
}
