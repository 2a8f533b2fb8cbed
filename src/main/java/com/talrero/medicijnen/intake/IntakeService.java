/*
 * Runs as a started service that counts missed intakes for the application's currently selected
 * date and broadcasts that count. Each start cancels any pending run and schedules a new one a
 * second later, and each run then reschedules itself every minute until the service is destroyed.
 * A run opens a new DatabaseAdapter, counts intakes of matching schemas whose last log is missing
 * or not taken, and closes the adapter in finally.
 */
package com.talrero.medicijnen.intake;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;

import com.talrero.medicijnen.MedicineApplication;
import com.talrero.medicijnen.dal.DatabaseAdapter;
import com.talrero.medicijnen.model.Intake;
import com.talrero.medicijnen.model.IntakeLog;
import com.talrero.medicijnen.model.Schema;
import com.talrero.medicijnen.util.Utilities;

import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class IntakeService extends Service {
    public static final String BROADCAST_ACTION = "com.talrero.medicijnen.intake.displayevent";
    private static final String TAG = "BroadcastService";
    Intent intent;
    private final Handler handler = new Handler();
    private Date intakeDate = new Date();
    private MedicineApplication app;
    /**
     * Reset at the start of each count, so each broadcast carries only the current total.
     */
    int counter = 0;

    private Runnable sendUpdatesToUI = new Runnable() {
        @Override
        public void run() {
            broadcastMissedIntakeCount();
            // Rescheduling itself keeps the count repeating every minute until removeCallbacks
            // stops it.
            handler.postDelayed(this, 60000); // 1 minute
        }
    };

    @Override
    public IBinder onBind(Intent arg0) {
        // Returns null, so the service cannot be bound and is only started.
        return null;
    }

    @Override
    public void onStart(Intent intent, int startId) {
        // Removing first means repeated starts still leave only one pending chain.
        handler.removeCallbacks(sendUpdatesToUI);
        handler.postDelayed(sendUpdatesToUI, 1000); // 1 second
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // This one Intent is reused for every broadcast, and its count extra is overwritten each
        // time.
        intent = new Intent(BROADCAST_ACTION);
        final Bundle extras = intent.getExtras();
        app = (MedicineApplication) getApplication();

        if (extras != null) {
            try {
                intakeDate = (Date) extras.get("intakeDate");
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(sendUpdatesToUI);
        super.onDestroy();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        super.onUnbind(intent);
        return true;
    }

    private void broadcastMissedIntakeCount() {
        countMissedIntakes();
        intent.putExtra("MissedIntakeCount", counter);
        sendBroadcast(intent);
    }

    private void countMissedIntakes() {
        DatabaseAdapter dba = new DatabaseAdapter(getBaseContext());
        dba.createDatabase();
        try {
            // select currently active schemas that are active on the selected date
            // calculate the number of missed intakes from the selected schemas
            // ++++++++++++++++++ start active schema fetcher ++++++++++++++++++++
            Calendar cal = app.getCurrentSelectedDate();
            // The same Calendar serves both the schema query and the interval check below.
            List<Schema> activeSchemaList = dba.getActiveSchemasForDate(cal.getTime());
            counter = 0;
            for (Schema schemaToConsider : activeSchemaList) {
                for (Intake intakeToConsider : schemaToConsider.getIntakes()) {
                    int mod = Utilities.modOfDates(schemaToConsider.getStartDate(), cal, schemaToConsider.getInterval());
                    // Only intakes not currently active are counted, and only on days where
                    // modOfDates is zero.
                    if (mod == 0 && !intakeToConsider.isCurrentlyActive()) {
                        Calendar intakeDate = Calendar.getInstance();
                        intakeDate.setTime(cal.getTime());
                        // Builds the intake's moment on the selected day; an 08:30 intake is
                        // looked up with the selected date at 08:30.
                        intakeDate.set(Calendar.HOUR_OF_DAY, intakeToConsider.getHour());
                        intakeDate.set(Calendar.MINUTE, intakeToConsider.getMinute());

                        IntakeLog latestLog = dba.getLastIntakeLogEntry(intakeToConsider, intakeDate.getTime());
                        // A missing log, or a last state other than taken, counts as missed.
                        if (latestLog == null || latestLog.getState() != IntakeLog.MEDICINE_TAKEN) {
                            counter++;
                        }
                    }
                }
            }
            // ++++++++++++++++++ end active schema fetcher ++++++++++++++++++++

        } catch (SQLException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs even after a failure, so each run's database connection is closed.
            dba.close();
        }

    }
}
