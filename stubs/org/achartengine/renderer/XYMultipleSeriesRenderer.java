/*
 * Stand-in replacing the charting library (AChartEngine) part: the settings of one chart.
 */
package org.achartengine.renderer;

import android.graphics.Rect;

import org.achartengine.OnPlotIdSelectedListener;

import java.util.ArrayList;
import java.util.List;

/**
 * The settings of one chart and the renderers of its series, in series order. The view reads the
 * range, background colour, touch switch, listener and series renderers; it draws no axes, grid,
 * labels or legend and neither zooms nor pans, so the other settings are taken and left unused.
 */
public class XYMultipleSeriesRenderer {
	private final List<XYSeriesRenderer> seriesRenderers = new ArrayList<XYSeriesRenderer>();
	private double[] range;
	private int backgroundColor;
	private boolean touchEnabled;
	private OnPlotIdSelectedListener onPlotIdSelectedListener;

	public void addSeriesRenderer(XYSeriesRenderer renderer) {
		seriesRenderers.add(renderer);
	}

	public int getBackgroundColor() {
		return backgroundColor;
	}

	public OnPlotIdSelectedListener getOnPlotIdSelectedListener() {
		return onPlotIdSelectedListener;
	}

	/**
	 * Returns xmin, xmax, ymin and ymax.
	 */
	public double[] getRange() {
		return range;
	}

	public XYSeriesRenderer getSeriesRendererAt(int index) {
		return seriesRenderers.get(index);
	}

	public boolean isTouchEnabled() {
		return touchEnabled;
	}

	public void setAxesColor(int axesColor) {
	}

	public void setBackgroundColor(int backgroundColor) {
		this.backgroundColor = backgroundColor;
	}

	public void setBounds(Rect bounds) {
	}

	public void setMargins(int[] margins) {
	}

	public void setOffsetGridY(Float offsetGridY) {
	}

	public void setOnPlotIdSelectedListener(OnPlotIdSelectedListener listener) {
		onPlotIdSelectedListener = listener;
	}

	public void setPanEnabled(boolean enabledX, boolean enabledY) {
	}

	/**
	 * Takes xmin, xmax, ymin and ymax.
	 */
	public void setRange(double[] range) {
		this.range = range;
	}

	public void setShowAxes(boolean showAxes) {
	}

	public void setShowGridX(boolean showGridX) {
	}

	public void setShowGridY(boolean showGridY) {
	}

	public void setShowLabels(boolean showLabels) {
	}

	public void setShowLegend(boolean showLegend) {
	}

	public void setTouchEnabled(boolean touchEnabled) {
		this.touchEnabled = touchEnabled;
	}

	public void setZoomEnabled(boolean enabledX, boolean enabledY) {
	}
}
