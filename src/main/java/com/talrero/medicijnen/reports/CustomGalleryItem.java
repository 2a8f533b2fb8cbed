/*
 * Shows one page of mood entries as a line chart in which each point is drawn as a bitmap chosen
 * by its mood value. The constructor inflates the layout and builds the chart once. setMoodList
 * then fills the single shared series and the date and time labels. setSelectedMood and resetGraph
 * swap point images between the normal and highlighted sets. Mood values must be -1 or 0 to 4,
 * because they index five-entry bitmap lists.
 */
package com.talrero.medicijnen.reports;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talrero.medicijnen.R;
import com.talrero.medicijnen.model.Mood;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.OnPlotIdSelectedListener;
import org.achartengine.chart.PointStyle;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

public class CustomGalleryItem extends RelativeLayout {
	public static final String TYPE = "type";
	private final LayoutInflater inflater;
	private final Context mContext;
	private final SimpleDateFormat dateformatter = new SimpleDateFormat(
			"dd/MM/yy");
	private int itemStartIndex;
	private List<Mood> moodlist;

	private int pageNumber;
	private GraphicalView mChartView;
	private XYSeries mCurrentSeries;
	/**
	 * Normal point images indexed by mood value 0 to 4, in the order they are added in
	 * setupGraphView; mBitmapSelected holds the highlighted images at the same indices.
	 */
	private final List<Bitmap> mBitmap = new ArrayList<Bitmap>();
	private final List<Bitmap> mBitmapSelected = new ArrayList<Bitmap>();
	private final XYMultipleSeriesDataset mDataset = new XYMultipleSeriesDataset();
	private final XYMultipleSeriesRenderer mRenderer = new XYMultipleSeriesRenderer();
	private final SimpleDateFormat timeformatter = new SimpleDateFormat("kk:mm");

	public CustomGalleryItem(Context context, AttributeSet attribute) {
		super(context, attribute);
		mContext = context;
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if (inflater != null) {
			inflater.inflate(R.layout.custom_gallery_item, this);
		}
		// Must run after inflation, because it looks up the chart container by id inside the
		// inflated layout.
		setupGraphView();
	}

	public int getFirstItemStartIndex() {
		return itemStartIndex;
	}

	public List<Mood> getMoodList() {
		return moodlist;
	}

	public int getPageNumber() {
		return pageNumber;
	}

	public void resetGraph() {
		// Gives every point its normal image again; a negative value such as -1 uses image 0
		// instead of indexing the list with a negative number.
		if (mCurrentSeries.getItemCount() > 0) {
			for (int i = 0; i < mCurrentSeries.getItemCount(); i++) {
				if (mCurrentSeries.getY(i) < 0)
					mCurrentSeries.setBitmapAt(i, mBitmap.get(0));
				else
					mCurrentSeries.setBitmapAt(i,
							mBitmap.get((int) mCurrentSeries.getY(i)));
			}
		}
	}

	public void setItemStartIndex(int firstItem) {
		itemStartIndex = firstItem;
	}

	public void setMoodList(List<Mood> moodList) {
		if (this.moodlist == null) {
			this.moodlist = moodList;
		}
		// Clearing first keeps each point index equal to its list position, which setSelectedMood
		// and resetGraph rely on.
		mCurrentSeries.clear();
		Mood mood;
		int x;
		int y;
		Bitmap bitmap;

		for (int i = 0; i < this.moodlist.size(); i++) {
			mood = this.moodlist.get(i);
			x = i;
			y = mood.getMood();
			// A -1 mood is plotted at y = -1, below the visible y range that starts at -0.5, and
			// it gets no date or time label.
			if (y == -1) {
				bitmap = mBitmap.get(0);
				mCurrentSeries.add(x, y, bitmap);

			} else {
				bitmap = mBitmap.get(y);
				mCurrentSeries.add(x, y, bitmap);
				Date registrationDate = mood.getRegistrationDate();
				// Only positions 1 to 5 get labels because the x range set in setupRenderer runs
				// from 0.5 to 5.5. For example, position 3 fills datelabel2 and timelabel2, while
				// positions 0 and 6 fall outside the visible area.
				if (i == 1)
					setDateAndTimeLabels(registrationDate, R.id.datelabel0,
							R.id.timelabel0);
				else if (i == 2)
					setDateAndTimeLabels(registrationDate, R.id.datelabel1,
							R.id.timelabel1);
				else if (i == 3)
					setDateAndTimeLabels(registrationDate, R.id.datelabel2,
							R.id.timelabel2);
				else if (i == 4)
					setDateAndTimeLabels(registrationDate, R.id.datelabel3,
							R.id.timelabel3);
				else if (i == 5)
					setDateAndTimeLabels(registrationDate, R.id.datelabel4,
							R.id.timelabel4);
			}
		}
		mChartView.repaint();
	}

	public void setOnPlotIdSelectedListener(
			OnPlotIdSelectedListener plotIdSelectedListener) {
		mRenderer.setOnPlotIdSelectedListener(plotIdSelectedListener);
	}

	public void setPageNumber(int index) {
		pageNumber = index;
	}

	/**
	 * moodId is the point's position in the stored list, not a mood value. Only values 0 to 4
	 * change anything. The chosen point gets its highlighted image and every other point gets its
	 * normal one, so at most one point stays highlighted.
	 */
	public void setSelectedMood(int moodId) {
		Mood selectedMood = moodlist.get(moodId);
		int selectedValue = selectedMood.getMood();
		if (selectedValue > -1 && selectedValue < 5) {
			Mood mood;

			for (int i = 0; i < moodlist.size(); i++) {
				mood = moodlist.get(i);
				if (moodId == i) {
					mCurrentSeries.setBitmapAt(i, mBitmapSelected.get(selectedValue));
				} else if (mood.getMood() < 0) {
					mCurrentSeries.setBitmapAt(i, mBitmap.get(0));
				} else {
					mCurrentSeries.setBitmapAt(i, mBitmap.get(mood.getMood()));
				}
			}
		}
	}

	private void setDateAndTimeLabels(Date registrationDate, int dateViewId,
			int timeViewId) {
		// The k pattern counts hours from 1 to 24, so a registration at 00:15 shows as 24:15.
		String datestring = dateformatter.format(registrationDate);
		String timestring = timeformatter.format(registrationDate);
		TextView dateText = (TextView) findViewById(dateViewId);
		dateText.setText(datestring);
		TextView timeText = (TextView) findViewById(timeViewId);
		timeText.setText(timestring);

	}

	private void setupGraphView() {
		if (mChartView == null) {
			LinearLayout layout = (LinearLayout) findViewById(R.id.chart);
			layout.setMinimumWidth(320);
			mChartView = ChartFactory.getLineChartView(mContext, mDataset,
					mRenderer);

			layout.addView(mChartView);
			setupXYSerries();
			setupSeriesRenderer();
			setupRenderer(layout);
			// List order matters: position n must hold the image for mood value n.
			mBitmap.add(BitmapFactory.decodeResource(getResources(),
					R.drawable.e0));
			mBitmap.add(BitmapFactory.decodeResource(getResources(),
					R.drawable.e1));
			mBitmap.add(BitmapFactory.decodeResource(getResources(),
					R.drawable.e2));
			mBitmap.add(BitmapFactory.decodeResource(getResources(),
					R.drawable.e3));
			mBitmap.add(BitmapFactory.decodeResource(getResources(),
					R.drawable.e4));

			mBitmapSelected.add(BitmapFactory.decodeResource(getResources(),
					R.drawable.e0s));
			mBitmapSelected.add(BitmapFactory.decodeResource(getResources(),
					R.drawable.e1s));
			mBitmapSelected.add(BitmapFactory.decodeResource(getResources(),
					R.drawable.e2s));
			mBitmapSelected.add(BitmapFactory.decodeResource(getResources(),
					R.drawable.e3s));
			mBitmapSelected.add(BitmapFactory.decodeResource(getResources(),
					R.drawable.e4s));
		} else {
			mChartView.repaint();
		}
	}

	private void setupRenderer(LinearLayout layout) {
		// The order is min x, max x, min y, max y, so positions 1 to 5 and mood values 0 to 4 sit
		// half a step inside the edges.
		mRenderer.setRange(new double[] { .5, 5.5, -.5, 4.5 });
		Rect rect = new Rect(0, 0, layout.getLayoutParams().width,
				layout.getLayoutParams().height);
		mRenderer.setBounds(rect);
		mRenderer.setBackgroundColor(Color.WHITE);
		mRenderer.setShowGridX(false);
		mRenderer.setAxesColor(Color.LTGRAY);
		mRenderer.setShowGridY(true);
		mRenderer.setOffsetGridY(new Float(25));
		mRenderer.setShowLabels(false);
		mRenderer.setShowLegend(false);
		// A new int array is all zeros, so the chart gets no margins.
		int[] margins = new int[4];
		mRenderer.setMargins(margins);
		mRenderer.setShowAxes(false);
		// Zoom and pan are off so the fixed range above holds. Touch stays on so point selection
		// reaches the listener.
		mRenderer.setZoomEnabled(false, false);
		mRenderer.setPanEnabled(false, false);
		mRenderer.setTouchEnabled(true);
	}

	private void setupSeriesRenderer() {
		XYSeriesRenderer renderer = new XYSeriesRenderer();
		renderer.setColor(0xffaaaaaa);
		renderer.setLineWidth(4);
		// The BITMAP point style draws the bitmap attached to each point, which the setBitmapAt
		// and add calls supply.
		renderer.setPointStyle(PointStyle.BITMAP);
		renderer.setPointSize(30);
		renderer.setFillPoints(true);
		mRenderer.addSeriesRenderer(renderer);
	}

	private void setupXYSerries() {
		// The dataset is empty at this point, so the title is Series 1; the title is never shown
		// because the legend is off.
		String seriesTitle = "Series " + (mDataset.getSeriesCount() + 1);
		XYSeries series = new XYSeries(seriesTitle);
		mDataset.addSeries(series);
		mCurrentSeries = series;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
	}
}
