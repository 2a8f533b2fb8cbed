package com.talrero.medicijnen.reports;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.talrero.medicijnen.Main;
import com.talrero.medicijnen.Preferences;
import com.talrero.medicijnen.R;
import com.talrero.medicijnen.call.CallActivity;
import com.talrero.medicijnen.dal.DatabaseAdapter;
import com.talrero.medicijnen.info.ContentActivity;
import com.talrero.medicijnen.info.InfoListActivity;
import com.talrero.medicijnen.model.Mood;
import com.talrero.medicijnen.schema.SchemaTabActivity;
import com.talrero.medicijnen.wiki.WikiActivity;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.achartengine.OnPlotIdSelectedListener;

/**
 * Graphically represents mood selected by the user for a certain period.
 */
public class ReportMoodsActivity extends Activity implements Runnable,
		AdapterView.OnItemSelectedListener {

	CustomGalleryItem customGalleryItem;
	private int numberOfPages;
	private CustomGallery galleryView;
	private List<Mood> moodlist;
	private DatabaseAdapter dba;
	private TextView moodNoteTextView;
	private ProgressDialog loadingDialog;
	private CustomGalleryItem currentVisibleGalleryItem;

	/**
	 * Event fired as soon as the loading completes.
	 */
	public Handler loadingCompletedHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Runs on the UI thread once run() has loaded the moods, so the gallery can be built
			// here.
			setupMoodGraph();
			if (loadingDialog.isShowing()) {
				loadingDialog.dismiss();
			}
		}
	};

	/**
	 * Listener for the plot selection actions.
	 */
	private final OnPlotIdSelectedListener onPlotIdSelectedListener = new OnPlotIdSelectedListener() {

		public void onPlotIdSelected(int plotId) {
			updateNoteText(plotId);

		}
	};

	/**
	 * Listener for the info button click event. This listener will be called
	 * when the user clicks the info button
	 */
	private final View.OnClickListener onInfoButtonClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			Intent infoActivityIntent = new Intent(ReportMoodsActivity.this,
					ContentActivity.class);
			// Opens the bundled smiley info page in ContentActivity with a fixed title.
			infoActivityIntent.putExtra("urlString",
					"file:///android_asset/info/smileyinfo.html");
			infoActivityIntent.putExtra("titleString", "Info Gevoelsmeter");
			startActivity(infoActivityIntent);
		}
	};

	// ***********************************************************************
	//
	// Public methods
	//
	// ***********************************************************************

	/**
	 * Returns the amount of moods available
	 */
	public int getMoodListSize() {
		return moodlist.size();
	}

	/**
	 * Returns moods that fall within the specified indexes
	 */
	public List<Mood> getMoodListSubSet(int firstItem, int lastItem) {
		// subList returns a view backed by moodlist. lastItem is exclusive.
		return moodlist.subList(firstItem, lastItem);
	}

	/**
	 * Returns the number of pages to display in this view.
	 */
	public int getNumberOfPages() {
		return numberOfPages;
	}

	/**
	 * Returns the listener for the plot selection events.
	 */
	public OnPlotIdSelectedListener getOnPlotIdSelectedListener() {
		return onPlotIdSelectedListener;
	}

	/**
	 * Fired as soon as the user hits the backbutton. Returns the user to the
	 * report list.
	 */
	@Override
	public void onBackPressed() {
		Intent intent = new Intent(getBaseContext(), ReportsListActivity.class);
		startActivity(intent);
		finish();
	}

	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.report_view);

		// Get reference to the gallery view
		galleryView = (CustomGallery) findViewById(R.id.gallery);

		// Get reference to the mood note label
		moodNoteTextView = (TextView) findViewById(R.id.label);

		ImageView iv = (ImageView) findViewById(R.id.InfoButton);
		iv.setOnClickListener(onInfoButtonClickListener);

		// Setup dbadapter
		dba = new DatabaseAdapter(getBaseContext());
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu, menu);
		return true;
	}

	/** Called when one of the tabs is selected from the gallery */
	public void onItemSelected(AdapterView parent, View v, int position,
			long id) {
		moodNoteTextView.setText(R.string.reportMoodboxLabel);
		
		// Only real gallery items become the current page, and their graph selection is cleared.
		// The note label is reset on every page change.
		if(v.getClass().equals(CustomGalleryItem.class)){
			currentVisibleGalleryItem = (CustomGalleryItem)v;
			currentVisibleGalleryItem.resetGraph();
		}
	}

	/**
	 * Unused. Here to fulfill OnItemSelectedListener interface requirement.
	 */
	public void onNothingSelected(AdapterView parent) {

	}

	/* Handles item selections */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		Intent newActivity = null;
		Boolean returnValue = true;

		switch (item.getItemId()) {
		case R.id.intakeMenuTab:
			newActivity = new Intent(getBaseContext(), Main.class);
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
			finish();
		}

		return returnValue;
	}

	@Override
	public void onPause() {
		super.onPause();
		// loadingDialog is created in onResume, which always runs before onPause.
		if (loadingDialog.isShowing()) {
			loadingDialog.dismiss();
		}

	}

	public void run() {
		try {
			// On a database error an empty list is used, so setupMoodGraph can still size the
			// gallery.
			moodlist = dba.getMoodsForReport();
		} catch (SQLException e) {
			e.printStackTrace();
			moodlist = new ArrayList<Mood>();
		}

		loadingCompletedHandler.sendEmptyMessage(0);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Show loading dialog, as the update of group contents may take a while
		loadingDialog = ProgressDialog.show(this,
				getString(R.string.loadingTitle),
				getString(R.string.LoadingMoodsMessage));

		// Start loading data
		Thread dbThread = new Thread(this);
		dbThread.start();

	}

	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
	}

	private void setupMoodGraph() {

		// Moods are shown five per page. For example, 12 moods give 3 pages, and the list is
		// padded to 3*5+1 = 16 entries; with one page it is padded to at least 6. For example, 5
		// moods get 1 placeholder.
		int size = moodlist.size();
		Double pages = size / 5.0;
		numberOfPages = (int) Math.ceil(pages);

		int desiredSize = 6;
		if (numberOfPages > 1)
			desiredSize = ((numberOfPages * 5) + 1);

		if (desiredSize > size) {
			for (int i = size; i < desiredSize; i++) {
				Mood emptyMood = new Mood();
				emptyMood.setMood(-1);
				// Placeholders carry mood -1 and go in at index 0, so the real moods keep their
				// order at the end of the list.
				moodlist.add(0, emptyMood);
			}
		}

		// Set adapter and listener on the gallery
		galleryView.setAdapter(new ImageAdapter(this));
		// Selects the last page, which holds the last real moods.
		galleryView.setSelection(numberOfPages - 1);
		galleryView.setOnItemSelectedListener(this);
	}

	/**
	 * Updates the remark text View. Invoked when a plot selection action occurs
	 * 
	 * @param plotId
	 *            - The index of the selected plot
	 */
	private void updateNoteText(int plotId) {

		int firstVisibleItem = currentVisibleGalleryItem
				.getFirstItemStartIndex();
		// plotId is relative to the visible page, so the page's first index is added. For example,
		// start index 10 and plot 2 give mood 12. This requires onItemSelected to have set the
		// current page.
		int itemIndex = plotId + firstVisibleItem;
		Mood currentMood = moodlist.get(itemIndex);

		// Get current mood remark
		String text;
		// An empty remark shows a fixed placeholder text instead.
		if (currentMood.getRemark().length() == 0)
			text = getString(R.string.no_mood_note_text);
		else
			text = currentMood.getRemark();

		// Update the selected plot and note text
		currentVisibleGalleryItem.setSelectedMood(plotId);
		moodNoteTextView.setText(text);
	}

}
