package com.talrero.medicijnen.intake;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.talrero.medicijnen.Main;
import com.talrero.medicijnen.R;
import com.talrero.medicijnen.call.CallActivity;
import com.talrero.medicijnen.dal.DatabaseAdapter;
import com.talrero.medicijnen.info.InfoListActivity;
import com.talrero.medicijnen.model.Intake;
import com.talrero.medicijnen.model.IntakeLog;
import com.talrero.medicijnen.reports.ReportsListActivity;
import com.talrero.medicijnen.schema.SchemaTabActivity;
import com.talrero.medicijnen.wiki.WikiActivity;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import com.talrero.medicijnen.Preferences;

/**
 * Lets the user mark one intake on one day as taken, forgotten or snoozed. It reads the intake id
 * and a dd-MM-yyyy date from the launching intent's extras.
 */
public class RegisterIntakeActivity extends Activity implements View.OnClickListener, Runnable  {

	private DatabaseAdapter dba;
	private Intake intakeToRegister;
	private Integer intakeId;
	private Date viewDate;
	private TextView titleTextView;
	private ProgressDialog loadingDialog;
	DateFormat df = new SimpleDateFormat("dd-MM-yyyy");

	/**
	 * Views are filled and the buttons wired only after the worker has loaded intakeToRegister, so
	 * a button press cannot act on an intake that is not loaded yet.
	 */
	private final Handler loadingCompletedHandler = new Handler ()
	{
		@Override
        public void handleMessage(Message msg)
        {
			// No intake has the id (it was removed, or the id is missing): there is nothing to register.
			if (intakeToRegister == null) {
				finish();
				return;
			}

			String intakeTime = 
				String.format("%02d:%02d - %s ", 
					intakeToRegister.getHour(), intakeToRegister.getMinute(),
					getString(R.string.register_intake_title_suffix)
				);
			
			setRegisterTitle(intakeTime);
			
			IntakeLog logEntry = intakeToRegister.getLastLogEntry(viewDate);
			updateNotTakenButtonLabel(R.string.register_intake_not_taken_text);
			
			updateTextViewText(R.id.register_intake_medicine_name, intakeToRegister.getSchema().getMedicine().getName());
			String description = String.format("%s X %s %s %s ", 
					intakeToRegister.getAmount(), intakeToRegister.getSchema().getConcentration().getAmount(),
					intakeToRegister.getSchema().getConcentration().getUnit(),
					intakeToRegister.getSchema().getConcentration().getIntakeType());
			updateTextViewText(R.id.register_intake_description, description);
			updateTextViewText(R.id.register_intake_remarks, intakeToRegister.getSchema().getRemarks());
			
			// Notes are prefilled only when a log entry exists for this intake and day.
			if (logEntry != null) {
				updateTextViewText(R.id.register_intakes_notes, logEntry.getRemarks());
			}
			
			addClickEventHandlerToButtonWithId(R.id.register_intake_snooze_btn);
			addClickEventHandlerToButtonWithId(R.id.register_intake_not_taken_btn);
			addClickEventHandlerToButtonWithId(R.id.register_intake_taken_btn);
	        
			if (loadingDialog.isShowing()) {
				loadingDialog.dismiss();
			}
        }
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
			dba = new DatabaseAdapter (this.getApplicationContext());

			// set the layout for the dialog
			setContentView(R.layout.register_intake);
			
			// initialize loading dialog
			loadingDialog = ProgressDialog.show(RegisterIntakeActivity.this,  
				getString(R.string.loadingTitle),
				getString(R.string.loadingIntakeMessage));
			
			titleTextView = (TextView) findViewById(R.id.register_intake_title);
			titleTextView.requestFocus();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
  	/**
  	 * Stores the new intent so onResume reads the extras of the latest launch rather than the
  	 * first one.
  	 */
  	@Override
  	protected void onNewIntent(Intent intent){ 
  		super.onNewIntent(intent);
  		setIntent (intent);
  	}

	@Override
  	protected void onPause() {
   		super.onPause();
   		if (loadingDialog.isShowing()) {
   			loadingDialog.dismiss();
  		}
  	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// A missing id reads as 0.
			intakeId = extras.getInt("vgz.medicijnen.intakeId");
			
			try {
				String tempDate = extras.getString("vgz.medicijnen.intakeDate");
				viewDate = new SimpleDateFormat("dd-MM-yyyy").parse(tempDate);
			} catch (Exception e) {
			    Calendar tmpDate = Calendar.getInstance();
			    tmpDate.set(Calendar.HOUR,   0);
			    tmpDate.set(Calendar.MINUTE,  0);
			    tmpDate.set(Calendar.SECOND,  0);
			    tmpDate.set(Calendar.MILLISECOND, 0);
			    viewDate = tmpDate.getTime();
			}
			
			// cancel the notification
			NotificationManager notificationManager = (NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE);
		    // The notification for an intake uses the intake id as its notification id.
		    notificationManager.cancel(intakeId);
		    
		    Thread thread = new Thread(this);
			thread.start();
		}
	}
	
	@Override
	public void run() {
		loadIntakeData(intakeId);
		loadingCompletedHandler.sendEmptyMessage(0);
	}

	public void setRegisterTitle(String title) {
		if (titleTextView != null) {
			titleTextView.setText(title);
			titleTextView.requestFocus();
		}
	}
	
	private void addClickEventHandlerToButtonWithId(int buttonId) {
		Button buttonToHandle = (Button) findViewById(buttonId);
		buttonToHandle.setOnClickListener(this);
	}
	
	private String getRemark() {
		EditText remarkText = (EditText) findViewById(R.id.register_intakes_notes);
		return remarkText.getText().toString();
	}

	/**
	 * The intake's hour and minute are written into viewDate itself.
	 */
	private void loadIntakeData(final int intakeId) {
		try {
			intakeToRegister = dba.getIntakeById(intakeId);
			viewDate.setHours(intakeToRegister.getHour());
			viewDate.setMinutes(intakeToRegister.getMinute());
			intakeToRegister.setLastLogEntry(
				dba.getLastIntakeLogEntry(intakeToRegister, viewDate)
			);
		} catch (Exception e) {
			e.printStackTrace();
		}		
	}
	
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.register_intake_snooze_btn:
			snoozeIntake();
			break;
		case R.id.register_intake_not_taken_btn:
			registerIntakeAsForgotten();
			break;
		case R.id.register_intake_taken_btn:
			registerIntakeAsTaken();
			break;
		}
		// Every button registers its state first and then closes the screen.
		finish();
	}

	private void registerIntakeAsForgotten() {
		String remark = getRemark();
		// state -1: forgotten
		dba.registerLogEntryForIntake(intakeToRegister, IntakeLog.MEDICINE_NOT_TAKEN, remark, getIntakeDate());
	}
	
	private void registerIntakeAsTaken() {
		String remark = getRemark();
		
		// state 1: taken
		dba.registerLogEntryForIntake(intakeToRegister, IntakeLog.MEDICINE_TAKEN, remark, getIntakeDate());
		
		// remove any alarms
		Uri dataUri = Uri.parse("intakealarmid:"+intakeId);
		Intent alarmIntent = new Intent("com.talrero.medicijnen.notifications.MedicineAlarmReceiver",dataUri);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, alarmIntent, 0);
		AlarmManager alarmManager =  (AlarmManager)getSystemService(Context.ALARM_SERVICE);
		alarmManager.cancel(pendingIntent);
	}
	
	private void snoozeIntake() {
		String remark = getRemark();
		
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, intakeToRegister.getHour());
		c.set(Calendar.MINUTE, intakeToRegister.getMinute());
		// state -2: snoozed
		dba.registerLogEntryForIntake(intakeToRegister, IntakeLog.MEDICINE_SNOOZE, remark, getIntakeDate());
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// The snoozeTime preference is in minutes. If it is missing or not a number, the default
		// of 5 minutes is used. For example, "10" gives 600 seconds, which is 600000 ms.
		int snoozeMinutes = 5;
		String snoozeSetting = prefs.getString("snoozeTime", null);
		if (snoozeSetting != null) {
			try {
				snoozeMinutes = Integer.parseInt(snoozeSetting.trim());
			} catch (NumberFormatException e) {
				// keep the default snooze time
			}
		}
		Integer snoozeTime = snoozeMinutes*60;
		
		Uri dataUri = Uri.parse("intakealarmid:"+intakeToRegister.getId());
		Intent alarmIntent = new Intent("com.talrero.medicijnen.notifications.MedicineAlarmReceiver",dataUri);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, alarmIntent, 0);
		
		AlarmManager alarmManager =  (AlarmManager)getSystemService(Context.ALARM_SERVICE);
		// Setting an alarm with an equal PendingIntent replaces any earlier one for this intake.
		alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + (snoozeTime*1000), pendingIntent);
	}

	private void updateNotTakenButtonLabel(int registerIntakeSkipText) {
		Button notTakenButton = (Button) findViewById(R.id.register_intake_not_taken_btn);
		notTakenButton.setText(registerIntakeSkipText);
	}

	/**
	 * Returns viewDate itself with the intake's hour and minute set, not a copy.
	 */
	private Date getIntakeDate() {
		viewDate.setHours(intakeToRegister.getHour());
		viewDate.setMinutes(intakeToRegister.getMinute());
		return viewDate;
	}
	
	private void updateTextViewText(int textviewId, String newText) {
		TextView currentTextView = (TextView)findViewById(textviewId);
		currentTextView.setText(newText);
	}
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	Intent newActivity;
    	// Always true, so every handled menu item starts its activity.
    	Boolean returnValue = true;
        switch (item.getItemId()) {
	        case R.id.intakeMenuTab:
	         	newActivity = new Intent(getBaseContext(), Main.class);
	        	break;
	        case R.id.callMenuTab:
	        	newActivity = new Intent(getBaseContext(), CallActivity.class);
	        	break;
			case R.id.schemeMenuTab:
	         	newActivity = new Intent(getBaseContext(), SchemaTabActivity.class);
				break;
			case R.id.wikiMenuTab:
	         	newActivity = new Intent(getBaseContext(), WikiActivity.class);
				break;        	
			case R.id.reportMenuTab:
	         	newActivity = new Intent(getBaseContext(), ReportsListActivity.class);
				break;        	
			case R.id.settingsMenuTab:
	         	newActivity = new Intent(getBaseContext(), Preferences.class);
				break;        	
			case R.id.infoMenuTab:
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
}
