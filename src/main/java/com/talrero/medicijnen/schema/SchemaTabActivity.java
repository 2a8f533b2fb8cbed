/*
 * Hosts two tabs, one running CurrentSchemaListActivity and one OldSchemaListActivity, each with a
 * text indicator whose background image marks which tab is selected. onCreate builds both tabs,
 * then registers this class as the tab-change listener so onTabChanged can swap the two
 * backgrounds. The options menu and the add button leave this screen by starting another activity
 * and finishing this one, while the info button opens a help page on top of it. Before leaving,
 * the add button removes a set of stored preference keys.
 */
package com.talrero.medicijnen.schema;

import android.app.TabActivity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.talrero.medicijnen.Main;
import com.talrero.medicijnen.Preferences;
import com.talrero.medicijnen.R;
import com.talrero.medicijnen.call.CallActivity;
import com.talrero.medicijnen.info.ContentActivity;
import com.talrero.medicijnen.info.InfoListActivity;
import com.talrero.medicijnen.medicine.SearchMedicine;
import com.talrero.medicijnen.reports.ReportsListActivity;
import com.talrero.medicijnen.wiki.WikiActivity;

public class SchemaTabActivity extends TabActivity implements TabHost.OnTabChangeListener {

	/**
	 * Reassigned by each addTabActivity call, so after onCreate it refers to the last tab's
	 * indicator only.
	 */
	private TextView txtTabInfo;
	private TabHost tabHost;
	/**
	 * Tags of the two tabs, equal to the names passed to newTabSpec, kept so onTabChanged can tell
	 * which tab was chosen.
	 */
	private String activeSchemaTabId;
	private String oldSchemaTabId;

	private float density;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.schema_tab_view);

		DisplayMetrics metrics = getResources().getDisplayMetrics();
		// Density has to be set before the tabs are built, because addTabActivity sizes and pads
		// each indicator through dpToPixel.
		density = metrics.density;
		
		activeSchemaTabId = getString(R.string.activeSchemaTabName);
		addTabActivity(R.string.activeSchemaTabName, CurrentSchemaListActivity.class, 0);

		oldSchemaTabId = getString(R.string.historySchemaTabName);
		addTabActivity(R.string.historySchemaTabName, OldSchemaListActivity.class, 1);

		tabHost = getTabHost();
		// dpToPixel multiplies by density, so 44 becomes 66 px at density 1.5. Only the first
		// tab's height is set.
		tabHost.getTabWidget().getChildAt(0).getLayoutParams().height = dpToPixel(44);

		// The listener is attached only afterwards, so this first selection does not reach
		// onTabChanged; the backgrounds chosen in addTabActivity already show tab 0 as selected.
		tabHost.setCurrentTab(0);
		tabHost.setOnTabChangedListener(this);
		
		//Info
		ImageView iv = (ImageView) findViewById(R.id.InfoButton);
		iv.setOnClickListener(infoButtonClickListener);
		
		registerButtonClickHandler();
	}

	private void registerButtonClickHandler() {
		// Add schema
		Button addSchema = (Button) findViewById(R.id.addButton);
		addSchema.setOnClickListener(addButtonOnClickListener);
	}
	
	private View.OnClickListener addButtonOnClickListener = new View.OnClickListener() {
        public void onClick(View v) {
        	clearPreferences();
			Intent searchMedicineActivity = new Intent(getBaseContext(), SearchMedicine.class);
			startActivity(searchMedicineActivity);
			finish();
        }

	};

	/**
	 * Removes eight keys from the default shared preferences; commit writes the removal
	 * synchronously, before the caller starts the next activity.
	 */
	private void clearPreferences(){
		SharedPreferences app_preferences = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = app_preferences.edit();
		editor.remove("medicineForm");
		editor.remove("medicineStrength");
		editor.remove("medicineUnit");
		editor.remove("startDate");
		editor.remove("endDate");
		editor.remove("enableAlerts");
		editor.remove("medicineRemark");
		editor.remove("interval");
		editor.commit();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater mi = getMenuInflater();
		mi.inflate(R.menu.menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection

		Intent newActivity = null;
		// Stays true for each item that opens another screen; only schemeMenuTab sets it false, so
		// nothing is started or finished and false is returned.
		Boolean returnValue = true;
		switch (item.getItemId()) {
			case R.id.intakeMenuTab:
				newActivity = new Intent(getBaseContext(), Main.class);
				break;
			case R.id.callMenuTab:
				newActivity = new Intent(getBaseContext(), CallActivity.class);
				break;
			case R.id.schemeMenuTab:
				returnValue = false;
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
				// Ids not listed go to the superclass, which decides whether the item was handled.
				return super.onOptionsItemSelected(item);
		}

		if (returnValue) {
			startActivity(newActivity);
			finish();
		}
		return returnValue;
	}

	public void onTabChanged(String tabId) {
		tabHost.setCurrentTabByTag(tabId);

		// Choosing the active tab gives tab 0 tab_btn1 and tab 1 tab_btn2, choosing the history
		// tab does the reverse, and any other tag changes nothing.
		if (activeSchemaTabId.equals(tabId))
			updateTabBackground(0, 1);
			else
		if (oldSchemaTabId.equals(tabId))
			updateTabBackground(1, 0);
	}

	private void addTabActivity(int tabResourceNameId, Class<?> tabActivityClass, int tabIndex) {
		// Index 0 and any unlisted index get tab_btn1 and index 1 gets tab_btn2, the same pair
		// updateTabBackground sets when tab 0 is selected.
		int bgimage = R.drawable.tab_btn1;
		switch (tabIndex) {
			case 0:
				bgimage = R.drawable.tab_btn1;
				break;
			case 1:
				bgimage = R.drawable.tab_btn2;
				break;
		default:
			bgimage = R.drawable.tab_btn1;
				break;
		}
		TabHost tabHost = getTabHost();

		Intent intent = new Intent().setClass(this, tabActivityClass);

		String tabName = getString(tabResourceNameId);
		TabHost.TabSpec spec = tabHost.newTabSpec(tabName);

		txtTabInfo = new TextView(this);
		txtTabInfo.setText(tabName);
		// At density 1.5 the 15 dp top padding becomes 22 px, because dpToPixel truncates 22.5.
		txtTabInfo.setPadding(0, dpToPixel(15), 0, 0);
		txtTabInfo.setTextSize(16);
		txtTabInfo.setBackgroundResource(bgimage);
		txtTabInfo.setTextColor(Color.DKGRAY);
		txtTabInfo.setGravity(Gravity.CENTER_HORIZONTAL);
		txtTabInfo.setHeight(dpToPixel(44));

		spec.setIndicator(txtTabInfo);
		spec.setContent(intent);
		tabHost.addTab(spec);
	}

	private int dpToPixel(int value){
		// The cast truncates toward zero rather than rounding, so any fractional pixel is dropped.
		return (int) (value * density);
	}
	private void updateTabBackground(int activTabIndex, int otherTabIndex) { 

		TextView tab1 = (TextView)tabHost.getTabWidget().getChildTabViewAt(activTabIndex); 
		tab1.setBackgroundResource(R.drawable.tab_btn1); 

		TextView tab2 = (TextView)tabHost.getTabWidget().getChildTabViewAt(otherTabIndex);
		tab2.setBackgroundResource(R.drawable.tab_btn2); 
	}
	
	
	private View.OnClickListener infoButtonClickListener = new View.OnClickListener() {
        public void onClick(View v) {
        	Intent infoActivityIntent = new Intent(SchemaTabActivity.this, ContentActivity.class);
    		// Loads a help page bundled in the app's assets; this screen is not finished, so Back
    		// returns to it.
    		infoActivityIntent.putExtra("urlString", "file:///android_asset/info/schemainfo.html");
    		infoActivityIntent.putExtra("titleString", "Info Schema");
    		
		    startActivity(infoActivityIntent);
        }
	};
}
