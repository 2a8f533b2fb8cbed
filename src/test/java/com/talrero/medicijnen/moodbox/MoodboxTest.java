/*
 * Tests the mood box on the Main screen, which shows tiles for the three latest moods and a button
 * that opens NewMoodDialog to record a new one. Moods are written straight through the Mood DAO
 * before Main starts. waitForImage polls until a given tile shows a given image, because the tiles
 * are filled off the main thread. touch sends a single ACTION_DOWN and drains the main looper,
 * which is all the tiles and the mood choices need here.
 */
package com.talrero.medicijnen.moodbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.talrero.medicijnen.Main;
import com.talrero.medicijnen.R;
import com.talrero.medicijnen.TabHostShim;
import com.talrero.medicijnen.dal.DatabaseAdapter;
import com.talrero.medicijnen.model.Mood;
import com.talrero.medicijnen.reports.ReportMoodsActivity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = { TabHostShim.RealTabHost.class, TabHostShim.RealTabSpec.class, TabHostShim.RealTabActivity.class,
		TabHostShim.RealActivityGroup.class, TabHostShim.TabActivityManager.class })
public class MoodboxTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final DatabaseAdapter dba = new DatabaseAdapter(app);
	private Main main;

	@Before
	public void createDatabase() {
		dba.createDatabase();
	}

	@Test
	public void boxShowsTheThreeLatestMoodsNewestRightAndEachOpensTheReport() throws Exception {
		// Four moods on four days. Only the latest three appear, oldest on the left, showing moods
		// 2, 0 and 4.
		saveMood(1, "2024-03-01 08:05");
		saveMood(2, "2024-03-02 13:30");
		saveMood(0, "2024-03-03 21:45");
		saveMood(4, "2024-03-04 09:00");
		startMain();
		// The newest tile getting its image signals that the load has finished.
		waitForImage(R.id.mooditem2, R.drawable.emoticon4);

		// The labels are day/month/two-digit year and 24-hour time.
		assertTile(R.id.mooditem0, R.drawable.emoticon2, "02/03/24", "13:30");
		assertTile(R.id.mooditem1, R.drawable.emoticon0, "03/03/24", "21:45");
		assertTile(R.id.mooditem2, R.drawable.emoticon4, "04/03/24", "09:00");
		// a light box, so that the black labels read on the dark theme
		assertEquals(0xFFEEEEEE, ((ColorDrawable) ((View) main.findViewById(R.id.mooditem0).getParent()).getBackground()).getColor());
		for (int tile : new int[] { R.id.mooditem0, R.id.mooditem1, R.id.mooditem2 }) {
			// Each of the three tiles starts ReportMoodsActivity.
			touch(main.findViewById(tile));
			assertEquals(ReportMoodsActivity.class.getName(), shadowOf((Activity) main).getNextStartedActivity().getComponent().getClassName());
		}
	}

	@Test
	public void newMoodIsChosenByTouchAndSavedWithItsTimeOrCancelled() throws Exception {
		startMain();
		// With no moods stored, the right-most tile shows the empty image.
		waitForImage(R.id.mooditem2, R.drawable.emptymood);
		Dialog dialog = openDialog();
		// The dialog keeps its save button in a private field, read here by reflection.
		Button save = ReflectionHelpers.getField(dialog, "positiveButton");

		// Saving with no mood chosen shows a toast and keeps the dialog open.
		save.performClick();
		assertEquals(app.getString(R.string.errorNoMoodSelected), ShadowToast.getTextOfLatestToast());
		assertTrue(dialog.isShowing());

		// The mood choices use view ids 0 to 4. Touching choice 3 marks only its background as
		// selected.
		touch(dialog.findViewById(3));
		for (int i = 0; i < 5; i++) {
			int bg = imageOf(dialog.findViewById(i).findViewById(R.id.bg_image));
			assertEquals(i == 3 ? R.drawable.moodbox_bg_selected : R.drawable.moodbox_bg, bg);
		}
		((EditText) dialog.findViewById(R.id.mood_remarks)).setText("Moe");
		// Rounded down to whole seconds, e.g. 12345 ms becomes 12000, so a stored date without
		// milliseconds still passes the lower bound.
		long before = System.currentTimeMillis() / 1000 * 1000;
		save.performClick();
		assertFalse(dialog.isShowing());
		List<Mood> moods = dba.getMoodDao().queryForAll();
		assertEquals(1, moods.size());
		assertEquals(3, moods.get(0).getMood());
		assertEquals("Moe", moods.get(0).getRemark());
		Date saved = moods.get(0).getRegistrationDate();
		assertTrue(saved.getTime() >= before && saved.getTime() <= System.currentTimeMillis());
		waitForImage(R.id.mooditem2, R.drawable.emoticon3);
		// kk formats the hour as 1 to 24.
		assertTile(R.id.mooditem2, R.drawable.emoticon3, new SimpleDateFormat("dd/MM/yy").format(saved), new SimpleDateFormat("kk:mm").format(saved));

		dialog = openDialog();
		// The cancel button is looked up by the negative button id. Cancelling closes the dialog
		// without saving, so one mood remains.
		dialog.findViewById(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertFalse(dialog.isShowing());
		assertEquals(1, dba.getMoodDao().queryForAll().size());
	}

	private void saveMood(int value, String date) throws Exception {
		Mood mood = new Mood();
		mood.setMood(value);
		mood.setRemark("");
		mood.setRegistrationDate(new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(date));
		dba.getMoodDao().create(mood);
	}

	private void startMain() {
		main = Robolectric.buildActivity(Main.class).setup().get();
	}

	private Dialog openDialog() {
		touch(main.findViewById(R.id.moodbox).findViewById(MoodboxView.NEW_MOOD_BUTTON_ID));
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof NewMoodDialog && dialog.isShowing());
		return dialog;
	}

	private void waitForImage(int tile, int drawable) throws InterruptedException {
		// Up to 100 rounds of 50 ms. It does not fail on timeout; the assertions that follow catch
		// a tile that never changed.
		for (int i = 0; i < 100 && imageOf(main.findViewById(tile)) != drawable; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private void assertTile(int tile, int drawable, String date, String time) {
		View item = main.findViewById(tile);
		assertEquals(drawable, imageOf(item));
		assertEquals(date, ((TextView) item.findViewById(R.id.label)).getText().toString());
		assertEquals(time, ((TextView) item.findViewById(R.id.label2)).getText().toString());
	}

	private static int imageOf(View view) {
		// Tiles wrap their picture in a child with id image, while the dialog's background lookups
		// pass the ImageView itself.
		ImageView image = view instanceof ImageView ? (ImageView) view : (ImageView) view.findViewById(R.id.image);
		// Returns 0 when no drawable is set, which never equals a resource id.
		return image.getDrawable() == null ? 0 : shadowOf(image.getDrawable()).getCreatedFromResId();
	}

	private static void touch(View view) {
		// Only a down event at coordinates 0,0 is sent; the tests rely on the views acting on it
		// alone.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}
}
