/*
 * Drives the settings screen under Robolectric, then fires the intake alarm to show that the
 * stored choices reach the notification. The snooze list must show the snoozeTitles entries and
 * start at "5". Choosing its second entry must store "10", and clicking the second row must turn
 * sound off. The notification then built for a saved intake must carry no default sound.
 */
package com.talrero.medicijnen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.widget.ListView;

import com.talrero.medicijnen.dal.DatabaseAdapter;
import com.talrero.medicijnen.notifications.MedicineAlarmReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {

	@Test
	public void settingsStoreTheSnoozeMinutesAndSoundThatTheNotificationReads() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Preferences settings = Robolectric.buildActivity(Preferences.class).setup().get();
		ListPreference snooze = (ListPreference) settings.findPreference("snoozeTime");
		assertArrayEquals(app.getResources().getStringArray(R.array.snoozeTitles), snooze.getEntries());
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		assertEquals("5", prefs.getString("snoozeTime", null));

		ListView list = settings.getListView();
		// Row 0 is the snooze list preference; clicking it opens its dialog of choices.
		shadowOf(list).performItemClick(0);
		AlertDialog choices = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		shadowOf(choices).clickOnItem(1);
		// The preference then closes its dialog by a runnable posted to the dialog's view, which the
		// host never runs; close it as that runnable does.
		choices.dismiss();
		// Idling runs the dismiss callbacks, which is where the list preference stores the chosen
		// value.
		shadowOf(Looper.getMainLooper()).idle();
		// Clicking row 1 toggles the sound setting, which must then read false.
		shadowOf(list).performItemClick(1);
		assertEquals("10", prefs.getString("snoozeTime", null));
		assertFalse(prefs.getBoolean("enableSound", true));

		// The alarm's data URI carries the intake id, and the notification is looked up under that
		// same id.
		int id = TestData.saveSchema(new DatabaseAdapter(app), "Paracetamol", 8, 0).getIntakes().get(0).getId();
		new MedicineAlarmReceiver().onReceive(app, new Intent(MedicineAlarmReceiver.INTAKE_ALARM,
				Uri.parse("intakealarmid:" + id)));
		Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
				.getNotification(id);
		assertEquals(0, notification.defaults & Notification.DEFAULT_SOUND);
	}
}
