/*
 * Tests the mood report screen by storing numbered moods a day apart, opening the report and
 * checking how its Gallery splits them into pages of five chart points, with empty slots filling
 * the front of the first page. Each test calls saveMoods before it builds an activity. It then
 * waits with waitForPage until the wanted page is selected and laid out. The press and touch
 * helpers turn a point number and a mood value into screen coordinates on the page's chart, and
 * note reads back the remark label that a tap changes. The saved counter carries mood numbers
 * across saveMoods calls inside one test.
 */
package com.talrero.medicijnen.reports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Gallery;
import android.widget.TextView;

import com.talrero.medicijnen.R;
import com.talrero.medicijnen.dal.DatabaseAdapter;
import com.talrero.medicijnen.info.ContentActivity;
import com.talrero.medicijnen.model.Mood;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.achartengine.model.XYSeries;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ReportMoodsTest {
	private static final long DAY = 24 * 3600 * 1000L;
	private static final long START = new Date().getTime() - 30 * DAY;
	/**
	 * Next mood number for saveMoods. JUnit makes a new instance per test, so it starts at 0 in
	 * each test and keeps counting across that test's calls.
	 */
	private int saved;

	@Test
	public void reportOpensFromTheListOnTheLastPageAndShowsATouchedMoodsRemark() throws Exception {
		saveMoods(7);
		ReportsListActivity list = Robolectric.buildActivity(ReportsListActivity.class).setup().get();
		// The list only records the intent for the clicked report, so the report activity is built
		// from that intent below.
		list.getListView().performItemClick(null, 0, 0);
		Intent intent = shadowOf(list).getNextStartedActivity();
		assertEquals(ReportMoodsActivity.class.getName(), intent.getComponent().getClassName());
		ReportMoodsActivity report = Robolectric.buildActivity(ReportMoodsActivity.class, intent).setup().get();
		// Seven moods are padded with three empty ones to ten, which makes two pages; the report
		// opens on the last one, at index 1.
		Gallery gallery = waitForPage(report, 1);
		assertEquals(2, gallery.getCount());
		CustomGalleryItem page = (CustomGalleryItem) gallery.getSelectedView();
		// Page 0 therefore holds three empty slots and moods 0 and 1, and page 1 holds moods 2 to
		// 6.
		assertLabels(page, 2, 3, 4, 5, 6);

		// The series is taken before the taps, and its bitmaps are checked after them.
		XYSeries points = ReflectionHelpers.getField(page, "mCurrentSeries");
		// Point 4 on this page is mood 5, with value 5 % 5 = 0. A press at the height of value 3
		// lands beside that point, so the chart must not take the event.
		assertFalse(press(page, MotionEvent.ACTION_DOWN, 4, 3));
		touch(report, page, 4, 0);
		assertEquals("opmerking 5", note(report));
		// Mood 6 has value 1 and an empty remark, so the label shows the app's placeholder text
		// instead.
		touch(report, page, 5, 1);
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.no_mood_note_text), note(report));
		assertEquals(R.drawable.e0, shadowOf(points.getBitmapAt(4)).getCreatedFromResId());
		assertEquals(R.drawable.e1s, shadowOf(points.getBitmapAt(5)).getCreatedFromResId());

		report.findViewById(R.id.InfoButton).performClick();
		Intent info = shadowOf(report).getNextStartedActivity();
		assertEquals(ContentActivity.class.getName(), info.getComponent().getClassName());
		assertEquals("file:///android_asset/info/smileyinfo.html", info.getStringExtra("urlString"));
	}

	@Test
	public void moodsFillPagesOfFiveAfterEmptyMoodsAtTheStart() throws Exception {
		saveMoods(3);
		// Three moods are padded with two empty ones, which gives exactly one page.
		Gallery gallery = waitForPage(Robolectric.buildActivity(ReportMoodsActivity.class).setup().get(), 0);
		assertEquals(1, gallery.getCount());
		assertLabels(page(gallery, 0), -1, -1, 0, 1, 2);

		// Numbering goes on from 3, so there are 12 moods in all. Three empty ones bring that to
		// 15, which is three pages, with the last one selected.
		saveMoods(9);
		gallery = waitForPage(Robolectric.buildActivity(ReportMoodsActivity.class).setup().get(), 2);
		assertEquals(3, gallery.getCount());
		assertLabels(page(gallery, 0), -1, -1, -1, 0, 1);
		assertLabels(page(gallery, 1), 2, 3, 4, 5, 6);
		assertLabels(page(gallery, 2), 7, 8, 9, 10, 11);
	}

	@Test
	public void touchedPointPlusThePagesFirstIndexGivesTheMood() throws Exception {
		saveMoods(12);
		ReportMoodsActivity report = Robolectric.buildActivity(ReportMoodsActivity.class).setup().get();
		Gallery gallery = waitForPage(report, 2);
		// Page, point, mood: the padded list starts with four empty moods, page 1 at index 5.
		for (int[] c : new int[][] { { 1, 2, 3 }, { 0, 5, 1 } }) {
			CustomGalleryItem page = page(gallery, c[0]);
			// page() builds an unattached view with zero size, so it is measured and laid out at
			// 320 by 320, because press derives its coordinates from the chart's size.
			// onItemSelected then makes the activity treat that view as its current page.
			int size = View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY);
			page.measure(size, size);
			page.layout(0, 0, 320, 320);
			report.onItemSelected(gallery, page, c[0], c[0]);
			// The mood number modulo 5 is that mood's value, which sets the height of the tap.
			touch(report, page, c[1], c[2] % 5);
			assertEquals("opmerking " + c[2], note(report));
		}
	}

	/** Saves moods a day apart, numbered on: mood i has value i % 5 and remark "opmerking i", mood 6 none. */
	private void saveMoods(int count) throws Exception {
		DatabaseAdapter dba = new DatabaseAdapter(RuntimeEnvironment.getApplication());
		dba.createDatabase();
		for (int i = 0; i < count; i++, saved++) {
			Mood mood = new Mood();
			mood.setMood(saved % 5);
			// Mood 6 is the only one saved with an empty remark.
			mood.setRemark(saved == 6 ? "" : "opmerking " + saved);
			mood.setRegistrationDate(new Date(START + saved * DAY));
			dba.getMoodDao().create(mood);
		}
	}

	private static Gallery waitForPage(ReportMoodsActivity report, int position) throws InterruptedException {
		Gallery gallery = (Gallery) report.findViewById(R.id.gallery);
		// Polls up to 100 times 50 ms, running the main looper each time, until the page is
		// selected and has a width. Press coordinates from a zero-sized view would be zero. On
		// timeout the gallery is still returned, and the assertions that follow fail.
		for (int i = 0; i < 100 && (gallery.getSelectedItemPosition() != position || gallery.getSelectedView() == null
				|| gallery.getSelectedView().getWidth() == 0); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return gallery;
	}

	private static CustomGalleryItem page(Gallery gallery, int position) {
		// A fresh view from the adapter for that position, not the view on screen.
		return (CustomGalleryItem) gallery.getAdapter().getView(position, null, gallery);
	}

	/** Checks the date labels of a page's five points against mood numbers, -1 for an empty mood. */
	private static void assertLabels(CustomGalleryItem page, int... moods) {
		int[] labels = { R.id.datelabel0, R.id.datelabel1, R.id.datelabel2, R.id.datelabel3, R.id.datelabel4 };
		for (int i = 0; i < 5; i++) {
			// A mood number n expects the date START plus n days in dd/MM/yy form. The value -1
			// expects an empty label.
			String date = moods[i] < 0 ? "" : new SimpleDateFormat("dd/MM/yy").format(new Date(START + moods[i] * DAY));
			assertEquals(date, ((TextView) page.findViewById(labels[i])).getText().toString());
		}
	}

	/** Taps point 1 to 5 of a page, which shows the given mood value, and waits for the note to change. */
	private static void touch(ReportMoodsActivity report, CustomGalleryItem page, int point, int mood) throws InterruptedException {
		String before = note(report);
		// The chart must take the down event, or there is no tap to finish with the up event.
		assertTrue(press(page, MotionEvent.ACTION_DOWN, point, mood));
		press(page, MotionEvent.ACTION_UP, point, mood);
		// Waits up to 5 seconds for the label text to change. A tap that leaves the same note
		// therefore uses up the whole wait.
		for (int i = 0; i < 100 && note(report).equals(before); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Sends a touch event at point 1 to 5 of a page, at the height of the given mood value. */
	private static boolean press(CustomGalleryItem page, int action, int point, int mood) {
		View chart = ((ViewGroup) page.findViewById(R.id.chart)).getChildAt(0);
		float w = chart.getWidth(), h = chart.getHeight();
		// The tap hits the centre of a fifth of the width and a fifth of the height, with value 0
		// at the bottom. For example, with w = h = 320, point 4 and value 0 give x = 3.5 × 64 =
		// 224 and y = 320 − 0.5 × 64 = 288.
		return chart.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, (point - 0.5f) * w / 5, h - (mood + 0.5f) * h / 5, 0));
	}

	private static String note(ReportMoodsActivity report) {
		return ((TextView) report.findViewById(R.id.label)).getText().toString();
	}
}
