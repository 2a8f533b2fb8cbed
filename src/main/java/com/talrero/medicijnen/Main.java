/*
 * Shows the main screen as two tabs: one hosts the active-intake list and one the missed-intake
 * list, and each gets a text indicator sized in density-scaled pixels. While the screen is visible
 * it runs IntakeService with today's date and listens for the intake display broadcast. The
 * MissedIntakeCount extra, from that broadcast or from the launching intent, rewrites the missed
 * tab's title through updateIntakeCount. Picking a tab swaps the two indicator backgrounds, and
 * the options menu opens the app's other screens.
 */
package com.talrero.medicijnen;

import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.talrero.medicijnen.call.CallActivity;
import com.talrero.medicijnen.info.InfoListActivity;
import com.talrero.medicijnen.intake.ActiveIntakeListActivity;
import com.talrero.medicijnen.intake.IntakeService;
import com.talrero.medicijnen.intake.MissedIntakeListActivity;
import com.talrero.medicijnen.reports.ReportsListActivity;
import com.talrero.medicijnen.schema.SchemaTabActivity;
import com.talrero.medicijnen.shared.Utils;
import com.talrero.medicijnen.wiki.WikiActivity;

import java.util.Calendar;

public class Main extends TabActivity implements TabHost.OnTabChangeListener, DialogInterface.OnDismissListener {

	private TextView txtTabInfo;
	/**
	 * The localized tab names serve as the tab tags and as the base text of the missed tab's
	 * title.
	 */
	private String missedIntakeTabNameId;
	private String activeIntakeTabNameId;

	private Intent serviceIntent;

	/**
	 * Set in onCreate and read by dpToPixel, so it must be set before any tab is built.
	 */
	public float density;
	private TabHost tabHost;

	@Override
	public void onCreate(Bundle savedInstanceBundle) {
		super.onCreate(savedInstanceBundle);
		setContentView(R.layout.main);

		// Must run before addTabActivity, whose padding and height go through dpToPixel; with
		// density still 0 they would come out as 0 pixels.
		density = getResources().getDisplayMetrics().density;
		activeIntakeTabNameId = getString(R.string.activeIntakeTabName);
		addTabActivity(activeIntakeTabNameId, ActiveIntakeListActivity.class, 0);

		missedIntakeTabNameId = getString(R.string.missedIntakeTabName);
		addTabActivity(missedIntakeTabNameId, MissedIntakeListActivity.class, 1);

		tabHost = getTabHost();
		// Only the first tab's indicator height is set here, although each indicator TextView
		// already asks for 44dp.
		tabHost.getTabWidget().getChildAt(0).getLayoutParams().height = dpToPixel(44);
		tabHost.setCurrentTab(0);
		tabHost.setOnTabChangedListener(this);

		serviceIntent = new Intent(this, IntakeService.class);
		Calendar intakeDate = Calendar.getInstance();
		Utils util = new Utils();
		// Today's date, passed through Utils.setTimeToMidnight, is shared through the application
		// object and sent to the service as the Calendar's toString text.
		intakeDate.setTime(util.setTimeToMidnight(intakeDate.getTime()));
		((MedicineApplication) this.getApplication()).setCurrentSelectedDate(intakeDate);

		serviceIntent.putExtra("intakeDate", intakeDate.toString());

		// A missing MissedIntakeCount key reads as 0, which leaves the plain tab name.
		if (getIntent().getExtras() != null) {
			Bundle extras = getIntent().getExtras();
			int count = extras.getInt("MissedIntakeCount");
			updateIntakeCount(count);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent newActivity = null;
		Boolean returnValue = true;
		switch (item.getItemId()) {
			// The intake entry is this screen, so nothing starts and false is returned.
			case R.id.intakeMenuTab:
				returnValue = false;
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

	@Override
	public void onPause() {
		super.onPause();
		// The receiver and service are started in onResume and stopped here, so each pause
		// balances one resume; unregistering a receiver that isn't registered would throw.
		unregisterReceiver(broadcastReceiver);
		stopService(serviceIntent);
	}

	@Override
	public void onResume() {
		super.onResume();
		startService(serviceIntent);
		registerReceiver(broadcastReceiver, new IntentFilter("com.talrero.medicijnen.intake.displayevent"));
	}

	/**
	 * The selected tab gets tab_btn1 and the other gets tab_btn2, matching the backgrounds
	 * addTabActivity gives tabs 0 and 1 at start, when tab 0 is current.
	 */
	public void onTabChanged(String tabId) {
		tabHost.setCurrentTabByTag(tabId);
		if (tabId == activeIntakeTabNameId) {
			updateTabBackground(0, 1);
		}
		else if (tabId == missedIntakeTabNameId) {
			updateTabBackground(1, 0);
		}
	}

	/**
	 * Truncates toward zero: 44dp at density 1.5 gives 66 pixels, and 15dp at density 0.75 gives
	 * 11.25, stored as 11.
	 */
	private int dpToPixel(int startValue) {
		return (int) (startValue * density);
	}

	private void addTabActivity(String tabName, Class<?> tabActivityClass, int tabIndex) {
		// Index 1 gets tab_btn2; 0 and any other index get tab_btn1.
		int bgimage = 0;
		switch (tabIndex) {
			case 0:
				bgimage = R.drawable.tab_btn1;
				break;
			case 1:
				bgimage = R.drawable.tab_btn2;
				break;
			default:
				bgimage = R.drawable.tab_btn1;
		}

		TabHost tabHost = getTabHost();
		Intent intent = new Intent().setClass(this, tabActivityClass);
		TabHost.TabSpec spec = tabHost.newTabSpec(tabName);
		txtTabInfo = new TextView(this);
		txtTabInfo.setText(tabName);
		txtTabInfo.setPadding(0, dpToPixel(15), 0, 0);
		txtTabInfo.setTextSize(16);
		txtTabInfo.setBackgroundResource(bgimage);
		txtTabInfo.setTextColor(Color.DKGRAY);
		txtTabInfo.setGravity(Gravity.CENTER_HORIZONTAL);
		txtTabInfo.setHeight(dpToPixel(44));
		// The indicator is this TextView, which is why updateIntakeCount and updateTabBackground
		// can cast the tab views to TextView.
		spec.setIndicator(txtTabInfo);
		spec.setContent(intent);
		tabHost.addTab(spec);
	}

	/**
	 * Registered in onResume for the intake display event action.
	 */
	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			updateTabTitle(intent);
		}
	};

	/**
	 * Rewrites the title of the missed-intake tab at index 1: a count of 3 shows as the name
	 * followed by (3), while 0 or a negative count shows the name alone.
	 */
	public void updateIntakeCount(int count) {
		TabWidget tabWidget = getTabHost().getTabWidget();
		TextView tabTitle = (TextView) tabWidget.getChildTabViewAt(1);

		if (count > 0) {
			tabTitle.setText(String.format("%s (%d)", missedIntakeTabNameId, count));
		}
		else {
			tabTitle.setText(missedIntakeTabNameId);
		}
	}

	private void updateTabTitle(Intent intent) {
		// A broadcast without extras leaves the title unchanged; if it has extras but no
		// MissedIntakeCount, the count reads as 0 and the plain name is restored.
		if (intent.getExtras() != null) {
			Bundle extras = intent.getExtras();
			int count = extras.getInt("MissedIntakeCount");
			updateIntakeCount(count);
		}
	}

	private void updateTabBackground(int activTabIndex, int otherTabIndex) {
		TextView tabTitle = (TextView) tabHost.getTabWidget().getChildTabViewAt(activTabIndex);
		tabTitle.setBackgroundResource(R.drawable.tab_btn1);
		tabTitle = (TextView) tabHost.getTabWidget().getChildTabViewAt(otherTabIndex);
		tabTitle.setBackgroundResource(R.drawable.tab_btn2);
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
	}

}
