/*
 * Stand-in replacing the charting library (AChartEngine) part: how one series is drawn.
 */
package org.achartengine.renderer;

import org.achartengine.chart.PointStyle;

/**
 * The look of one series. The view reads the colour, line width and point style; the points are
 * drawn as their bitmaps, so point size and fill are taken and left unused.
 */
public class XYSeriesRenderer {
	private int color;
	private float lineWidth;
	private PointStyle pointStyle;

	public int getColor() {
		return color;
	}

	public float getLineWidth() {
		return lineWidth;
	}

	public PointStyle getPointStyle() {
		return pointStyle;
	}

	public void setColor(int color) {
		this.color = color;
	}

	public void setFillPoints(boolean fillPoints) {
	}

	public void setLineWidth(float lineWidth) {
		this.lineWidth = lineWidth;
	}

	public void setPointSize(float pointSize) {
	}

	public void setPointStyle(PointStyle pointStyle) {
		this.pointStyle = pointStyle;
	}
}
