/*
 * Shows the call layout and gives each of its two buttons a listener that holds the string
 * resource id of a phone number. A click builds a "tel:" URI from that string and starts an
 * ACTION_DIAL intent, which opens the dialer with the number filled in.
 */
package com.talrero.medicijnen.call;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.talrero.medicijnen.R;

/**
 * The menu's Call screen: each button opens the dialer on its number.
 */
public class CallActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.call);

		Button healthLine = (Button) findViewById(R.id.btnCallHealthLine);
		healthLine.setOnClickListener(new DialClickListener(R.string.health_line_phone_number));
		Button holidayDoctor = (Button) findViewById(R.id.btnCallHolidayDoctor);
		holidayDoctor.setOnClickListener(new DialClickListener(R.string.holiday_doctor_phone_number));
	}

	private class DialClickListener implements View.OnClickListener {
		private final int numberId;

		DialClickListener(int numberId) {
			this.numberId = numberId;
		}

		public void onClick(View v) {
			// The string is read at click time, so the number follows the current resources;
			// ACTION_DIAL only fills in the dialer and needs no call permission.
			Intent dialIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + getString(numberId)));
			startActivity(dialIntent);
		}
	}
}
