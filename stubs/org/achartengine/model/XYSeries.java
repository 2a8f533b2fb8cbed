/*
 * Stand-in replacing the charting library (AChartEngine) part: one series of points.
 */
package org.achartengine.model;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

/**
 * A series of (x, y) points, each with the bitmap drawn for it.
 */
public class XYSeries {
	private final List<Double> xValues = new ArrayList<Double>();
	private final List<Double> yValues = new ArrayList<Double>();
	private final List<Bitmap> bitmaps = new ArrayList<Bitmap>();

	/** The title is taken and left unused: the chart draws no legend. */
	public XYSeries(String title) {
	}

	public void add(double x, double y, Bitmap bitmap) {
		xValues.add(x);
		yValues.add(y);
		bitmaps.add(bitmap);
	}

	public void clear() {
		xValues.clear();
		yValues.clear();
		bitmaps.clear();
	}

	public int getItemCount() {
		return xValues.size();
	}

	public double getX(int index) {
		return xValues.get(index);
	}

	public double getY(int index) {
		return yValues.get(index);
	}

	public Bitmap getBitmapAt(int index) {
		return bitmaps.get(index);
	}

	public void setBitmapAt(int index, Bitmap bitmap) {
		bitmaps.set(index, bitmap);
	}
}
