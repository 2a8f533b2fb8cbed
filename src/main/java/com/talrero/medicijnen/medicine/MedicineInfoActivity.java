/*
 * Shows a stored medicine's detailed leaflet text as an HTML page in a WebView, fetching the text
 * from a web service. onCreate installs the WebView as the whole content. Each onResume shows a
 * progress dialog and starts a thread running run(). run() builds and loads the page in
 * loadMedicineHtml, then messages the handler to close the dialog. The OrmLite base class supplies
 * the database helper through getHelper.
 */
package com.talrero.medicijnen.medicine;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.j256.ormlite.android.apptools.OrmLiteBaseActivity;
import com.j256.ormlite.dao.Dao;
import com.talrero.medicijnen.R;
import com.talrero.medicijnen.dal.DatabaseAdapter;
import com.talrero.medicijnen.dal.MedicineWS;
import com.talrero.medicijnen.model.Medicine;

import java.sql.SQLException;

public class MedicineInfoActivity extends OrmLiteBaseActivity<DatabaseAdapter> implements Runnable {
    private ProgressDialog loadingDialog;
    private WebView webView;

    /**
     * Created on the UI thread, so the dialog is dismissed there once the worker signals.
     */
    private final Handler loadingCompletedHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            loadingDialog.dismiss();
        }
    };


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new WebView(this);

        setContentView(webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebChromeClient(new WebChromeClient());

    }

    @Override
    public void onResume() {
        super.onResume();
        loadingDialog = ProgressDialog.show(this,
                getString(R.string.loadingTitle),
                getString(R.string.loadingMedicineInfoMessage)
        );

        Thread thread = new Thread(this);
        thread.start();
    }

    @Override
    public void onPause() {
        super.onPause();
        if(loadingDialog.isShowing())
            loadingDialog.dismiss();
    }

    @Override
    public void run() {
        loadMedicineHtml();
        loadingCompletedHandler.sendEmptyMessage(0);
    }

    /**
     * Picks one of three pages from the extras: full details from the service, a short "no
     * information" page, or a fixed text for user-added medicines. Nothing is loaded when the
     * extras are missing or a database call throws.
     */
    private void loadMedicineHtml() {
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // getInt returns 0 when the key is absent. The tab host passes only "medicineId" for
            // medicines with a remote id, so remoteId reads as 0 and the service branch runs.
            int remoteId = extras.getInt("remoteId");
            try {

                //If the medicine has a remoteId, the data is retrieved from the ws.
                //Medicines added by the user have a remoteId of -1. As such, no data can be shown.
                String medHtml;
                if(remoteId != -1) {
                    int medicineId = extras.getInt("medicineId");
                    Dao<Medicine, Integer> medicineDao = getHelper().getMedicineDao();
                    // Loads the stored row so the service call starts from the medicine's saved
                    // fields.
                    Medicine medicine = medicineDao.queryForId(medicineId);

                    MedicineWS ws = new MedicineWS();
                    medicine = ws.GetMedicineDetailsFromWs(medicine);

                    // A non-empty description counts as a successful fetch. Only then is the row
                    // updated, so the fetched sections are stored with it.
                    if (medicine.getDescription() != null && medicine.getDescription().length() != 0) {
                        medicineDao.update(medicine);

                		// Only the name is HTML-encoded. The nine section texts are inserted
                		// unescaped, so any markup in them is rendered. The ten placeholders map
                		// in order: name, then Intro through Stoppen.
                		medHtml = String.format("<html><head><title></title><link rel=\"stylesheet\" href=\"file:///android_asset/style.css\"></head><body><h1>%s</h1><h2>Intro</h2>%s<h2>Werking</h2>%s<h2>Bijwerking</h2>%s<h2>Wisselwerking</h2>%s<h2>Let op!</h2>%s<h2>Zwangerschap</h2>%s<h2>Gebruik</h2>%s<h2>Vergeten?</h2>%s<h2>Stoppen</h2>%s</body></html>",
                		                		        TextUtils.htmlEncode(String.valueOf(medicine.getName())),
                		                	            medicine.getDescription(),
                		                	            medicine.getEffect(),
                		                	            medicine.getSideEffect(),
                		                	            medicine.getCombinedEffect(),
                		                	            medicine.getAttention(),
                		                	            medicine.getPregnancy(),
                		                	            medicine.getIntake(),
                		                	            medicine.getForgotten(),
                		                	            medicine.getStopping()
                		                	    );
                	} else {
                    // No information available for this medicine.
                    medicine.setDescription(getString(R.string.no_medicine_info_from_service));
                    // The fallback description is set only on the in-memory object. This branch
                    // never calls update, so the database keeps its previous value.
                    medHtml = String.format("<html><head><title></title><link rel=\"stylesheet\" href=\"file:///android_asset/style.css\"></head><body><h1>%s</h1><h2>Intro</h2>%s ",
                    		TextUtils.htmlEncode(String.valueOf(medicine.getName())),
                            medicine.getDescription()
                    );

                    }
                } else {
                    // User has added their own medicine. No information available for this medicine.
                    medHtml = String.format("<html><head><title></title><link rel=\"stylesheet\" href=\"file:///android_asset/style.css\"></head><body><h1>%s</h1><h2>Intro</h2>%s",
                    		"",
                            "Dit is een eigen toegevoegd medicijn. Hier is helaas geen verdere informatie van bekend."
                    );
                }

                // The stylesheet link uses an absolute asset URL, so it does not depend on this
                // base URL.
                webView.loadDataWithBaseURL("fake://i/will/smack/the/engineer/behind/this/scheme", medHtml, "text/html", "utf-8", null);

            } catch (SQLException se) {
                // A failed query or update skips loading the page. run() still sends the
                // completion message afterwards.
                Log.e("MedicineInfoActivity", "error updating medicine data", se);
            }
        }
    }
}
