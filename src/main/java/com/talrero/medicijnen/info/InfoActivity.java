/*
 * Shows an info page chosen in InfoListActivity and lets the user jump to the app's other screens.
 * On creation it loads the "urlString" extra into the web view. It applies the "titleString" extra
 * to the activity, the window and the layout's title view. Back opens a new InfoListActivity, and
 * each options menu choice starts its screen and closes this one.
 */
package com.talrero.medicijnen.info;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.TextView;

import com.talrero.medicijnen.R;

public class InfoActivity extends Activity {
	@SuppressWarnings("unused")
	private static final String TAG = InfoActivity.class.getSimpleName();

	private WebView mWebView;
	private TextView textview;

	/**
	 * InfoListActivity finishes itself when it opens this screen, so back starts a fresh list
	 * instead of relying on the back stack. Finishing here keeps only one info screen open at a
	 * time.
	 */
	@Override
	public void onBackPressed() {
		// Go back to the InfoListActivity.
		Intent intent = new Intent(getBaseContext(), InfoListActivity.class);
		startActivity(intent);
		finish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.info_detail);

		// WebView
		mWebView = (WebView) findViewById(R.id.webviewInfo);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.setWebChromeClient(new WebChromeClient());

		// Customize title
		textview = (TextView) findViewById(R.id.windowTitle);

		// Inspect the call
		Bundle extras = getIntent().getExtras();
		// If there are no extras, or a key is missing, the page stays blank and the title is
		// unchanged.
		if (extras != null) {
			String tmpUrlString = (String) extras.getSerializable("urlString");
			if (tmpUrlString != null) {
				mWebView.loadUrl(tmpUrlString);
			}

			String tmpTitleString = (String) extras.getSerializable("titleString");
			if (tmpTitleString != null) {
				setTitle(tmpTitleString);
				getWindow().setTitle(tmpTitleString);
				textview.setText(tmpTitleString);
			}
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.menu, menu);
	    return true;
	}
	
	/**
	 * Every listed item, Info included, opens its screen and finishes this one; unknown items go
	 * to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Handle item selection
		Boolean returnValue = true; 
		Intent newActivity;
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
	    	newActivity = new Intent(getBaseContext(), com.talrero.medicijnen.info.InfoListActivity.class);
	        break;
	    default:
	    	return super.onOptionsItemSelected(item);
	    }
	    
	    // returnValue is never set to false in this method, so this branch runs for every listed
	    // item.
	    if (returnValue){
	    	startActivity(newActivity);
	    	
	    	// Clean up.
	    	finish();
	    }
	    
	    return returnValue;
	}

}
