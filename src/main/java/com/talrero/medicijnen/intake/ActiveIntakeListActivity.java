/*
 * Shows the medicine intakes due on one selected day, lets the user step between days, and records
 * whether each intake was taken. Every resume resets the day to today's midnight and starts a
 * worker thread, which rebuilds the shared intakes list from the database under the activity's
 * lock. A Handler then copies that list into the adapter on the main thread, sorts it by time and
 * closes the progress dialog. Changing a checkbox writes a log entry at once, and checking one
 * also opens the intake registration screen. Checkboxes appear only when today is selected.
 */
package com.talrero.medicijnen.intake;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.talrero.medicijnen.R;
import com.talrero.medicijnen.dal.DatabaseAdapter;
import com.talrero.medicijnen.medicine.MedicineTabActivity;
import com.talrero.medicijnen.model.Intake;
import com.talrero.medicijnen.model.IntakeLog;
import com.talrero.medicijnen.model.Schema;
import com.talrero.medicijnen.util.Utilities;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * The activity is its own click listener, checkbox listener and worker Runnable, so run() executes
 * loadIntakes on the thread that startWorkerThread creates.
 */
public class ActiveIntakeListActivity extends ListActivity implements CompoundButton.OnCheckedChangeListener, View.OnClickListener, Runnable {
    private SimpleDateFormat formatter;
    private TextView selectedDate;
    /**
     * Holds midnight of the selected day and is changed in place by the navigation buttons;
     * isTodaySelected only matches when it is exactly today's midnight.
     */
    private Date currentSelectedDate;
    private IntakeAdapter intakeArrayAdapter;
    /**
     * Written by the worker thread and read by the handler; the adapter never holds this list,
     * only copies of its elements.
     */
    private ArrayList<Intake> intakes;
    private ProgressDialog loadingDialog;
    /**
     * Created while the activity is constructed, so handleMessage runs on that thread's looper,
     * where adapter changes are allowed.
     */
    private final Handler loadingCompletedHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // set state of next and previous buttons
            updateDateNavigationButtonStates();
            intakeArrayAdapter.clear();
            // Past and future days are shown read-only, without checkboxes.
            intakeArrayAdapter.setHideCheckBoxes(!isTodaySelected());
            // Copied under the lock of loadIntakes, so a load started meanwhile is not half read.
            synchronized (ActiveIntakeListActivity.this) {
                for (Intake intake : intakes) {
                    intakeArrayAdapter.add(intake);
                }
            }
            // The order is by hour, then minute, using IntakeComparator.
            intakeArrayAdapter.sort(intakeComparator);
            // The dialog closes when the last load that was started has finished.
            if (--loadsRunning == 0 && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
            // Checkbox changes made while this flag was set were ignored by onCheckedChanged.
            isLoading = false;
        }

    };
    private final IntakeComparator intakeComparator = new IntakeComparator();
    private boolean isLoading;
    /**
     * Incremented in startWorkerThread and decremented in the handler, both on the main thread, so
     * it counts loads still waiting for their completion message.
     */
    private int loadsRunning;
    private ImageView prevImage;
    private ImageView nextImage;
    private DatabaseAdapter dba;

    private void updateDateNavigationButtonStates() {

        // Compares today and the shown date as dd-MM-yyyy text, so the time of day plays no part.
        if (this.formatter.format(new Date()).equalsIgnoreCase(selectedDate.getText().toString())) {
            // disable the previous button

            this.prevImage.setEnabled(false);
            // Only the previous button is switched here; the next button always stays enabled.
            this.prevImage.setImageResource(R.drawable.previousbtndisabled);
        } else {
            // enable the previous button
            this.prevImage.setEnabled(true);
            this.prevImage.setImageResource(R.drawable.previousbtn);
        }
    }

    private void registerNavigationButtonClickHandlers() {
        this.prevImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Date piv = (Date) currentSelectedDate.clone();
                // Moves back only when the selected midnight lies after the current instant, that
                // is tomorrow or later; today's midnight has already passed, so the list can never
                // go before today.
                if (piv.after(new Date())) {
                    // Date.setDate is lenient: day 1 minus 1 becomes the last day of the previous
                    // month.
                    currentSelectedDate.setDate(piv.getDate() - 1);
                    selectedDate.setText(formatter.format(currentSelectedDate));
                    startWorkerThread();
                }
            }
        });

        this.nextImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Day 31 plus 1 rolls over to the first day of the next month.
                currentSelectedDate.setDate(currentSelectedDate.getDate() + 1);
                selectedDate.setText(formatter.format(currentSelectedDate));
                startWorkerThread();
            }
        });
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Toggles during a load are dropped without logging anything.
        if (isLoading) {
            return;
        }
        Intake intakeToLogAbout = (Intake) buttonView.getTag();

        // Taken is logged for a checked box and not taken for an unchecked one.
        int state = isChecked ? IntakeLog.MEDICINE_TAKEN : IntakeLog.MEDICINE_NOT_TAKEN;
        // The log entry is written first, and the entry returned by the database becomes the
        // intake's last log entry.
        IntakeLog latestLog = dba.registerLogEntryForIntake(intakeToLogAbout, state, "");
        intakeToLogAbout.setLastLogEntry(latestLog);
        if (state == IntakeLog.MEDICINE_NOT_TAKEN) {
            if (!intakeToLogAbout.isCurrentlyActive()) {
                // Only the adapter loses the row; the next load rebuilds the list from the
                // database anyway.
                this.intakeArrayAdapter.remove(intakeToLogAbout);
            }
        }

        // if the checkbox is checked, open the activation activity
        if (isChecked) {
            int intakeId = intakeToLogAbout.getId();
            Context context = buttonView.getContext();
            // The data URI carries the intake id, and the extras pass the id plus the date text as
            // it is displayed.
            Uri notifIDUri = Uri.parse("intakenotificationid:" + intakeId);

            Intent activateIntakeIntent = new Intent(Intent.ACTION_VIEW, notifIDUri, context, RegisterIntakeActivity.class);
            activateIntakeIntent.putExtra("vgz.medicijnen.intakeId", intakeId);
            activateIntakeIntent.putExtra("vgz.medicijnen.intakeDate", selectedDate.getText());
            startActivity(activateIntakeIntent);
        }
    }

    @Override
    public void onClick(View v) {
        // IntakeAdapter tags the time and medicine text views with their Intake, so the tap
        // resolves straight to the intake's schema and medicine.
        Intake intake = (Intake) v.getTag();
        Intent intent = new Intent(this.getBaseContext(), MedicineTabActivity.class);
        intent.putExtra("schemaId", intake.getSchema().getId());
        intent.putExtra("medicineId", intake.getSchema().getMedicine().getId());
        intent.putExtra("medicineName", intake.getSchema().getMedicine().getName());
        intent.putExtra("remoteId", intake.getSchema().getMedicine().getRemoteId());
        startActivity(intent);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.dba = new DatabaseAdapter(this.getApplicationContext());
        setContentView(R.layout.active_intakes);
        this.intakes = new ArrayList<Intake>();

        // The adapter gets its own empty list and is filled only by the handler. The activity
        // serves as both its click listener and its checkbox listener.
        this.intakeArrayAdapter = new IntakeAdapter(this, R.layout.intake_list_item, new ArrayList<Intake>(), this, this);
        // The same pattern also drives the text comparison in updateDateNavigationButtonStates and
        // the date extra sent to RegisterIntakeActivity.
        this.formatter = new SimpleDateFormat("dd-MM-yyyy");

        this.prevImage = (ImageView) findViewById(R.id.imgPrevButton);
        this.prevImage.setImageResource(R.drawable.previousbtn);

        this.nextImage = (ImageView) findViewById(R.id.imgNextButton);
        this.nextImage.setImageResource(R.drawable.nextbtn);

        this.selectedDate = (TextView) findViewById(R.id.selectedDate);
        registerNavigationButtonClickHandlers();
        setListAdapter(this.intakeArrayAdapter);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The dialog exists by now because onResume always calls startWorkerThread.
        if (loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    @Override
    public void onResume() {
        // Midnight is required because isTodaySelected checks for exact equality with today's
        // midnight.
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        this.currentSelectedDate = cal.getTime();
        this.selectedDate.setText(this.formatter.format(this.currentSelectedDate));
        super.onResume();
        // Every resume reloads, so returning to the screen always shows today's list.
        startWorkerThread();
    }

    @Override
    public void run() {
        // Runs on the worker thread; the handler clears the flag once the results have been
        // copied.
        this.isLoading = true;
        loadIntakes();
        // Sent even when the load failed, so the dialog still closes and isLoading is reset.
        loadingCompletedHandler.sendEmptyMessage(0);
    }

    /**
     * Synchronized, so loads started by quick taps each clear and fill the list in turn.
     */
    private synchronized void loadIntakes() {
        try {
            // initialise the list of intakes
            synchronized (this.intakes) {
                if (!this.intakes.isEmpty()) {
                    this.intakes.clear();
                }
            }

            // Only schemas that the database reports as active on the selected date are
            // considered.
            List<Schema> activeSchemaList = dba.getActiveSchemasForDate(this.currentSelectedDate);
            for (Schema schemaToConsider : activeSchemaList) {
                Calendar selectedDate = Calendar.getInstance();
                selectedDate.setTime(this.currentSelectedDate);
                // Only schemas whose modOfDates result is zero for the selected day contribute
                // intakes.
                int mod = Utilities.modOfDates(schemaToConsider.getStartDate(), selectedDate, schemaToConsider.getInterval());
                if (mod == 0) {
                    for (Intake intakeToConsider : schemaToConsider.getIntakes()) {
                        if (!isTodaySelected()) {
                            // For days other than today, every intake of a matching schema is
                            // listed, whatever its active or logged state.
                            this.intakes.add(intakeToConsider);
                        } else if (intakeToConsider.isCurrentlyActive()) {
                            // include latest log entry info
                            IntakeLog latestLog = dba.getLastIntakeLogEntry(intakeToConsider, this.currentSelectedDate);

                            // With no log entry, the intake keeps whatever last entry it already
                            // had.
                            if (latestLog != null) {
                                intakeToConsider.setLastLogEntry(latestLog);
                            }

                            // For today, only intakes that are currently active and not yet taken
                            // are listed.
                            if (!intakeToConsider.IsTakenForToday()) {
                                synchronized (this.intakes) {
                                    this.intakes.add(intakeToConsider);
                                }
                            }
                        }
                    }
                }
            }

        } catch (SQLException e) {
            // The failure is only printed, and whatever was added before it stays in the list.
            e.printStackTrace();
        }
    }

    private boolean isTodaySelected() {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        // Exact comparison: a selected midnight equal to today's midnight gives 0, and any other
        // instant does not.
        return this.currentSelectedDate.compareTo(cal.getTime()) == 0;
    }

    private void startWorkerThread() {

        // Every load opens its own indeterminate dialog, and this field keeps the newest one.
        this.loadingDialog =
                ProgressDialog.show(this,
                        this.getString(R.string.loadingTitle),
                        this.getString(R.string.loadingActiveIntakesMessage),
                        true);
        // Touching outside hides the dialog, but the load keeps running.
        this.loadingDialog.setCanceledOnTouchOutside(true);

        loadsRunning++;
        Thread query = new Thread(this);
        query.start();
    }
}
