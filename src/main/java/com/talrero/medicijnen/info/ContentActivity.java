/*
 * Shows one web page with a title, both taken from the starting intent. The "urlString" extra is
 * loaded into the page view with JavaScript turned on. The "titleString" extra becomes the
 * activity title, the window title and the text of the layout's title view. If either extra is
 * absent, that part is left untouched.
 */
package com.talrero.medicijnen.info;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.TextView;

import com.talrero.medicijnen.R;

public class ContentActivity extends Activity {
	private static final String TAG = ContentActivity.class.getSimpleName();

	private WebView mWebView;
	private TextView textview;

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

}
