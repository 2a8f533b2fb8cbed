/*
 * Lists the info titles from the infoTitles string array and acts on a tap by the title's place in
 * that array. The first, second and fourth titles open InfoActivity with a bundled HTML page and
 * the title as extras, then finish this list. The third opens a chooser for an email to the app's
 * contact address. The options menu moves to the app's other screens, and its Info item leaves the
 * list in place.
 */
package com.talrero.medicijnen.info;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import com.talrero.medicijnen.R;

import java.util.Arrays;

public class InfoListActivity extends ListActivity {
	/**
	 * Filled from resources in onCreate and read by the click listener, so the listener relies on
	 * onCreate having run first.
	 */
	static String[] INFO_ITEMS = null;
	private ImageView imageview ;

	@Override
	public void onCreate(final Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		INFO_ITEMS = this.getResources().getStringArray(R.array.infoTitles);

		setContentView(R.layout.info);

		// Bind the list items with the layout.
		setListAdapter(new ArrayAdapter<String>(this, R.layout.listview_row,
				INFO_ITEMS));

		ListView lv = getListView();
		// Typing filters the visible rows, which is why a click maps its row back to the full
		// array before choosing a page.
		lv.setTextFilterEnabled(true);
		lv.setOnItemClickListener(listItemClickListener);

		imageview = (ImageView) findViewById(R.id.ImageView01);
		imageview.setImageResource(R.drawable.logo);
		
		
	}

	private AdapterView.OnItemClickListener listItemClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// A typed filter shows a part of the list, so the row's item gives its place in the
			// full array.
			position = Arrays.asList(INFO_ITEMS).indexOf(parent.getItemAtPosition(position));

			// A position with no case below keeps this empty URL and is still passed on to
			// InfoActivity.
			String tmpUrl = "";
			String tmpTitle = INFO_ITEMS[position];
			switch (position) {
			case 0:
				tmpUrl = "file:///android_asset/about.html";
				break;
			case 1:
				tmpUrl = "file:///android_asset/UserAgreement.html";
				break;
			case 2:
				// create intent for email

				final Intent emailIntent = new Intent(Intent.ACTION_SEND);

				// Mail apps answer ACTION_SEND by its type. The chooser at the end lets the user
				// pick one, and this list stays open behind it.
				emailIntent.setType("plain/text");
				// mail receiver
				emailIntent
						.putExtra(Intent.EXTRA_EMAIL,	new String[] { getString(R.string.email_to) });
				// mail subject
				emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.email_subject));

				// Send the email intent.
				InfoListActivity.this.startActivity(
						Intent.createChooser(emailIntent, getString(R.string.contact)));
				break;
			case 3:
				tmpUrl = "file:///android_asset/OtherApps.html";
				break;
			}
			// The email case has already started its own activity, so only the page entries open
			// InfoActivity. Finishing here is why InfoActivity's back handler must recreate this
			// list.
			if (position != 2) {

				Intent infoActivityIntent = new Intent(InfoListActivity.this, InfoActivity.class);
				infoActivityIntent.putExtra("urlString", tmpUrl);
				infoActivityIntent.putExtra("titleString", tmpTitle);
				startActivity(infoActivityIntent);
				finish();
			}

		}
	};
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.menu, menu);
	    return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Handle item selection
		Intent newActivity = null;
		Boolean returnValue = true;
	    switch (item.getItemId()) {
	    case R.id.intakeMenuTab: // Intake
	    	newActivity = new Intent(getBaseContext(), com.talrero.medicijnen.Main.class);
	        break;
	    case R.id.callMenuTab: // Call
	    	newActivity = new Intent(getBaseContext(), com.talrero.medicijnen.call.CallActivity.class);
	        break;
	    case R.id.schemeMenuTab: // Scheme
	    	newActivity = new Intent(getBaseContext(), com.talrero.medicijnen.schema.SchemaTabActivity.class);
	        break;
	    case R.id.wikiMenuTab: // Wiki
	    	newActivity = new Intent(getBaseContext(), com.talrero.medicijnen.wiki.WikiActivity.class);
	        break;
	    case R.id.reportMenuTab: // Reports	        
	    	newActivity = new Intent(getBaseContext(), com.talrero.medicijnen.reports.ReportsListActivity.class);
	        break;
	    case R.id.settingsMenuTab: // Settings
	    	newActivity = new Intent(getBaseContext(), com.talrero.medicijnen.Preferences.class);
	        break;
	    case R.id.infoMenuTab: // Info
	    	// Info is the current screen, so nothing starts or finishes, and false is returned to
	    	// mark the item as not handled.
	    	returnValue = false;
	    	break;
	    default:
	    	return super.onOptionsItemSelected(item);
	    }
	    
	    if (returnValue){
	    	startActivity(newActivity);	 
	    	
	    	// Clean up.
	        finish();
	    }
	    
	    return returnValue;
	}

}
