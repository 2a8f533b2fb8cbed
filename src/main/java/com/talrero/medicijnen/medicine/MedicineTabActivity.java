/*
 * Hosts the medicine screens as tabs and picks which tabs to add from the intent extras. A nonzero
 * "schemaId" adds the details tab; otherwise the title switches to the wiki text. The medicine is
 * then looked up by name. A remote id other than -1 adds the info tab with "medicineId". When no
 * tab exists yet, the info tab is added with "remoteId". tabCount tracks added tabs, choosing each
 * new tab's background and bounding the restyling loop. The options menu starts other screens of
 * the app.
 */
package com.talrero.medicijnen.medicine;

import android.app.TabActivity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.TabHost;
import android.widget.TextView;

import com.talrero.medicijnen.Main;
import com.talrero.medicijnen.Preferences;
import com.talrero.medicijnen.R;
import com.talrero.medicijnen.call.CallActivity;
import com.talrero.medicijnen.dal.DatabaseAdapter;
import com.talrero.medicijnen.info.InfoListActivity;
import com.talrero.medicijnen.model.Medicine;
import com.talrero.medicijnen.reports.ReportsListActivity;
import com.talrero.medicijnen.schema.SchemaTabActivity;
import com.talrero.medicijnen.wiki.WikiActivity;

import java.sql.SQLException;

/**
 * Contains a TabWidget from which the user can switch between details about a medicine.
 *
 */
public class MedicineTabActivity extends TabActivity implements TabHost.OnTabChangeListener{

    private String medicineDetailsTabId;
    private String medicineInfoTabId;
    private String medicineMijnTabId;

    private int tabCount = 0;
    private Medicine medicine;
    private DatabaseAdapter dba;
    /**
     * Screen density, used by dpToPixel to size tab indicators.
     */
    private float density;
    private TabHost tabHost;
    private TextView txtTabInfo;
    private boolean isWiki = false;
    private String _medicineName = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.medicine_tab_view);
        this.density = getResources().getDisplayMetrics().density;
        dba = new DatabaseAdapter(this.getApplicationContext());

        final String schemaIdKey = "schemaId";
        // retrieveIdFromBundle yields 0 for a missing key, so 0 is treated as "no schema".
        int schemaId = retrieveIdFromBundle(schemaIdKey);

        // Without a schema id we are dealing with WikiActivity.
        if(schemaId != 0) {
            medicineDetailsTabId = getString(R.string.medicineDetailsTabName);
            addTabActivity(R.string.medicineDetailsTabName,  MedicineDetailsActivity.class, tabCount, schemaIdKey, schemaId);
            tabCount++;
        }
        else {
            // Change title to Wiki when start from Wiki.
            TextView txtMedicineTitle = (TextView)findViewById(R.id.medicineTitle);
            txtMedicineTitle.setText(R.string.wikiMenuTitle);
            isWiki = true;
        }

        final String medicineIdKey = "medicineId";

        try {
            // The name is "" when there are no extras, and null when the extras lack the key.
            _medicineName = retrieveNameFromBundle("medicineName");
            medicine = dba.getMedicineByName(_medicineName);
        }
        catch(SQLException sql)
        {
            Log.e("MedicineTabActiviy", sql.getMessage());
        }

        //If the medicine has a remoteId, the info tab gets the medicine id.
        if(medicine.getRemoteId() != -1) {
            medicineInfoTabId = getString(R.string.medicineInfoTabName);
            addTabActivity(R.string.medicineInfoTabName,  MedicineInfoActivity.class, tabCount, medicineIdKey, retrieveIdFromBundle(medicineIdKey));
            tabCount++;
		}

        // Reached only without a schema and with a remote id of -1. The info tab then receives
        // remoteId -1 and shows the user-added medicine text. With a schema and remote id -1, only
        // the details tab exists.
        if (tabCount == 0) {
            medicineInfoTabId = getString(R.string.medicineInfoTabName);
            addTabActivity(R.string.medicineInfoTabName,  MedicineInfoActivity.class, tabCount, "remoteId", medicine.getRemoteId());
            tabCount++;
        }

        tabHost = getTabHost();
        // The earlier fallback guarantees at least one tab, so child 0 exists here.
        tabHost.getTabWidget().getChildAt(0).getLayoutParams().height =  dpToPixel(44);

        // Start with first tab
        tabHost.setCurrentTab(0);
        // The listener is registered after the initial selection, so the starting backgrounds are
        // those chosen in addTabActivity.
        tabHost.setOnTabChangedListener(this);
    }

   /**
     * Create the menu and add it to the home screen.
     */
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu XML resource.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu, menu);
        return true;
    }

    /**
     * Select menu action based off of user selection.
     */
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
        Intent newActivity;
        Boolean returnValue = true;
        // Each known menu item opens its screen; any other id falls through to the default
        // handling.
        switch (item.getItemId()) {
            case R.id.intakeMenuTab:
            	newActivity=new Intent(getBaseContext(), Main.class);
                break;
            case R.id.callMenuTab:
            	newActivity=new Intent(getBaseContext(), CallActivity.class);
                break;
            case R.id.schemeMenuTab:
            	newActivity=new Intent(getBaseContext(), SchemaTabActivity.class);
                break;
            case R.id.wikiMenuTab:
            	newActivity=new Intent(getBaseContext(), WikiActivity.class);
                break;
            case R.id.reportMenuTab:
            	newActivity=new Intent(getBaseContext(), ReportsListActivity.class);
                break;
            case R.id.settingsMenuTab:
            	newActivity=new Intent(getBaseContext(), Preferences.class);
                break;
            case R.id.infoMenuTab:
            	newActivity=new Intent(getBaseContext(), InfoListActivity.class);
                break;
            default:
            	return super.onOptionsItemSelected(item);
        }
        if(returnValue)
        	startActivity(newActivity);

        return returnValue;
    }

    /**
     * Re-selects the tab by its tag, which is its caption, then restyles every indicator.
     */
    public void onTabChanged(String tabId)
    {
        tabHost.setCurrentTabByTag(tabId);
        updateTabBackground(tabId);
    }


    /**
     * The string resource serves as both caption and tab tag. The id goes under extrasKey, and the
     * medicine name is added when known, so the child activity reads both from its intent.
     */
    private void addTabActivity(int tabId, Class<?> cls, int tabIndex, String extrasKey, int id) {
        TabHost tabHost = getTabHost();
        Intent intentInfo = new Intent().setClass(this, cls);
        // Add id to extras to retrieve it in the correct activity.
        intentInfo.putExtra(extrasKey, id);
         // Add medicine name to extras to retrieve it in the correct activity.
        if(_medicineName != null)
        { intentInfo.putExtra("medicineName", _medicineName); }

        String tabViewCaption = getString(tabId);

        TabHost.TabSpec specInfo = tabHost.newTabSpec(tabViewCaption);
        // The field is overwritten on each call and keeps only the most recently created
        // indicator.
        txtTabInfo = new TextView(this);
        // set tab text
        txtTabInfo.setText(tabViewCaption);
        txtTabInfo.setPadding(0, dpToPixel(15), 0, 0);
        txtTabInfo.setTextSize(16);
        // set drawable (tab background)
        int bgimage;
        // Index 0 gets tab1 and index 1 gets tab2; any higher index falls back to tab1.
        switch (tabIndex) {
            case 0:
                bgimage = R.drawable.tab1;
                break;
            case 1:
                bgimage = R.drawable.tab2;
                break;
            default:
                bgimage = R.drawable.tab1;
                break;
        }
        txtTabInfo.setBackgroundResource(bgimage);
        txtTabInfo.setTextColor(Color.DKGRAY);
        txtTabInfo.setGravity(Gravity.CENTER_HORIZONTAL);
        txtTabInfo.setHeight(dpToPixel(44));
        // Apply to tab
        specInfo.setIndicator(txtTabInfo);
        specInfo.setContent(intentInfo);
        tabHost.addTab(specInfo);
    }

    /**
     * Truncates toward zero; 44 dp at density 1.5 gives 66 px.
     */
    private int dpToPixel(int value) {
        return (int)(value * density);
    }

    /**
     * Returns 0 when there are no extras or the key is missing, because getInt defaults to 0.
     */
    private int retrieveIdFromBundle(String key) {
        int id = 0;

        // Retrieve the id from the bundle.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            id = extras.getInt(key);
        }

        return id;
    }

    private String retrieveNameFromBundle(String key) {
        // Retrieve the name from the bundle.
        Bundle extras = getIntent().getExtras();
        String name = "";
        if (extras != null) {
            name = extras.getString(key);
        }

        return name;
    }

    /**
     * The selected tab's indicator gets tab1 and all others get tab2. The cast holds because
     * addTabActivity makes each indicator a TextView.
     */
    private void updateTabBackground(String tabId)
    {
        TextView txtTab;
        for(int i=0;i<tabCount;i++)
        {
            txtTab = (TextView) tabHost.getTabWidget().getChildTabViewAt(i);
            if (tabId == txtTab.getText())
                txtTab.setBackgroundResource(R.drawable.tab1);
            else
                txtTab.setBackgroundResource(R.drawable.tab2);
        }
    }
}
