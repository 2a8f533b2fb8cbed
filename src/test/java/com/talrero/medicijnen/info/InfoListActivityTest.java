/*
 * Walks the info list screen: its logo and four titles from infoTitles, then each item in turn.
 * Items 0, 1 and 3 must start InfoActivity, which loads the matching asset page and shows its
 * title, and on Back starts the list again. Item 2 must start a chooser around an email with the
 * configured address and subject.
 */
package com.talrero.medicijnen.info;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.talrero.medicijnen.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InfoListActivityTest {

	@Test
	public void itemsOpenTheirPagesOrTheEmailAndBackReturnsToTheList() throws Exception {
		InfoListActivity list = Robolectric.buildActivity(InfoListActivity.class).setup().get();
		ImageView logo = (ImageView) list.findViewById(R.id.ImageView01);
		assertEquals(R.drawable.logo, shadowOf(logo.getDrawable()).getCreatedFromResId());
		ListView lv = list.getListView();
		String[] titles = list.getResources().getStringArray(R.array.infoTitles);
		assertEquals(4, lv.getAdapter().getCount());
		assertEquals(titles[3], lv.getAdapter().getItem(3));

		// pages[i] is the asset expected for item i; null marks the email item.
		String[] pages = { "about.html", "UserAgreement.html", null, "OtherApps.html" };
		for (int i = 0; i < 4; i++) {
			shadowOf(lv).performItemClick(i);
			Intent next = shadowOf(list).getNextStartedActivity();
			if (pages[i] == null) {
				assertEquals(Intent.ACTION_CHOOSER, next.getAction());
				Intent email = next.getParcelableExtra(Intent.EXTRA_INTENT);
				assertEquals(Intent.ACTION_SEND, email.getAction());
				assertArrayEquals(new String[] { list.getString(R.string.email_to) },
						email.getStringArrayExtra(Intent.EXTRA_EMAIL));
				assertEquals(list.getString(R.string.email_subject), email.getStringExtra(Intent.EXTRA_SUBJECT));
				continue;
			}
			assertEquals(InfoActivity.class.getName(), next.getComponent().getClassName());
			// Opening the asset throws if the page file is absent, so a wrong name is caught
			// before the URL is compared.
			list.getAssets().open(pages[i]).close();
			InfoActivity page = Robolectric.buildActivity(InfoActivity.class, next).setup().get();
			assertEquals("file:///android_asset/" + pages[i],
					shadowOf((WebView) page.findViewById(R.id.webviewInfo)).getLastLoadedUrl());
			assertEquals(titles[i], ((TextView) page.findViewById(R.id.windowTitle)).getText().toString());
			// Back from a page must start the list activity again, which the next assertion
			// checks.
			page.onBackPressed();
			assertEquals(InfoListActivity.class.getName(),
					shadowOf(page).getNextStartedActivity().getComponent().getClassName());
		}
	}
}
