/*
 * Stand-in replacing the charting library (AChartEngine) part: how one series is drawn.
 */
package org.achartengine.renderer;

import org.achartengine.chart.PointStyle;

/**
 * The look of one series. The view reads the colour, line width and point style; the point size
 * and fill are only stored.
 */
public class XYSeriesRenderer {
	private int color;
	private float lineWidth;
	private PointStyle pointStyle;
	private float pointSize;
	private boolean fillPoints;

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
		this.fillPoints = fillPoints;
	}

	public void setLineWidth(float lineWidth) {
		this.lineWidth = lineWidth;
	}

	public void setPointSize(float pointSize) {
		this.pointSize = pointSize;
	}

	public void setPointStyle(PointStyle pointStyle) {
		this.pointStyle = pointStyle;
	}
}
