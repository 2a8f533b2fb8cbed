/*
 * Shows a stored schema's details as a list, loading the schema off the main thread. Each onResume
 * shows a progress dialog and starts a thread that runs run(). run() reads the "schemaId" extra
 * and fetches the schema through the adapter built in onCreate, storing it in a field. It then
 * messages the handler, which builds the list adapter from that field on the UI thread and closes
 * the dialog.
 */
package com.talrero.medicijnen.medicine;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.talrero.medicijnen.R;
import com.talrero.medicijnen.dal.DatabaseAdapter;
import com.talrero.medicijnen.model.Schema;

import java.sql.SQLException;

public class MedicineDetailsActivity extends ListActivity implements Runnable {

    private DatabaseAdapter dba;
    private ProgressDialog loadingDialog;

    private Schema medicineSchema;

    /**
     * The handler binds to the thread that creates the activity, so handleMessage runs on the UI
     * thread, where the list adapter has to be set.
     */
    private final Handler loadingCompletedHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            setListAdapter(new MedicineListAdapter(MedicineDetailsActivity.this,
                    R.layout.medicine_details_list_item,
                    medicineSchema));
            loadingDialog.dismiss();
        }
    };


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dba = new DatabaseAdapter(this.getApplicationContext());
    }

    @Override
    public void onResume() {
        super.onResume();
        loadingDialog = ProgressDialog.show(this,
                getString(R.string.loadingTitle),
                getString(R.string.loadingMedicineDetailsMessage)
        );

        Thread thread = new Thread(this);
        thread.start();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The dialog can already be gone if loading finished before the pause.
        if(loadingDialog.isShowing())
            loadingDialog.dismiss();
    }

    @Override
    public void run() {
        Bundle extras = getIntent().getExtras();
        if(extras != null) {
            try {
                // The extra is read as a Serializable, and the cast unboxes it into an Integer id.
                int schemaId = (Integer) extras.getSerializable("schemaId");

                medicineSchema = dba.getSchemaById(schemaId);
            } catch (SQLException se) {
                Log.e("MedicineDetailsActivity", "error loading medicine data", se);
            }
        }
        // The message is sent even when the extras are missing or the query threw, so the dialog
        // is still dismissed.
        loadingCompletedHandler.sendEmptyMessage(0);
    }
}
