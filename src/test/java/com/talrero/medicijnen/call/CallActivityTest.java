/*
 * Builds the call screen with Robolectric, clicks each button and checks that the next started
 * activity is a dial intent whose data is "tel:" followed by that button's number string.
 */
package com.talrero.medicijnen.call;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.talrero.medicijnen.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CallActivityTest {

	@Test
	public void eachButtonDialsItsNumber() {
		CallActivity call = Robolectric.buildActivity(CallActivity.class).setup().get();
		int[][] buttons = { { R.id.btnCallHealthLine, R.string.health_line_phone_number },
				{ R.id.btnCallHolidayDoctor, R.string.holiday_doctor_phone_number } };
		for (int[] button : buttons) {
			call.findViewById(button[0]).performClick();
			// getNextStartedActivity removes the intent it returns, so each pass sees only its own
			// button's intent.
			Intent dial = shadowOf(call).getNextStartedActivity();
			assertEquals(Intent.ACTION_DIAL, dial.getAction());
			assertEquals("tel:" + call.getString(button[1]), dial.getData().toString());
		}
	}
}
