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
 * range, background colour, touch switch, listener and series renderers; the other values are
 * only stored.
 */
public class XYMultipleSeriesRenderer {
	private final List<XYSeriesRenderer> seriesRenderers = new ArrayList<XYSeriesRenderer>();
	private double[] range;
	private Rect bounds;
	private int backgroundColor;
	private int axesColor;
	private boolean showGridX;
	private boolean showGridY;
	private Float offsetGridY;
	private boolean showLabels;
	private boolean showLegend;
	private boolean showAxes;
	private int[] margins;
	private boolean zoomXEnabled;
	private boolean zoomYEnabled;
	private boolean panXEnabled;
	private boolean panYEnabled;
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
		this.axesColor = axesColor;
	}

	public void setBackgroundColor(int backgroundColor) {
		this.backgroundColor = backgroundColor;
	}

	public void setBounds(Rect bounds) {
		this.bounds = bounds;
	}

	public void setMargins(int[] margins) {
		this.margins = margins;
	}

	public void setOffsetGridY(Float offsetGridY) {
		this.offsetGridY = offsetGridY;
	}

	public void setOnPlotIdSelectedListener(OnPlotIdSelectedListener listener) {
		onPlotIdSelectedListener = listener;
	}

	public void setPanEnabled(boolean enabledX, boolean enabledY) {
		panXEnabled = enabledX;
		panYEnabled = enabledY;
	}

	/**
	 * Takes xmin, xmax, ymin and ymax.
	 */
	public void setRange(double[] range) {
		this.range = range;
	}

	public void setShowAxes(boolean showAxes) {
		this.showAxes = showAxes;
	}

	public void setShowGridX(boolean showGridX) {
		this.showGridX = showGridX;
	}

	public void setShowGridY(boolean showGridY) {
		this.showGridY = showGridY;
	}

	public void setShowLabels(boolean showLabels) {
		this.showLabels = showLabels;
	}

	public void setShowLegend(boolean showLegend) {
		this.showLegend = showLegend;
	}

	public void setTouchEnabled(boolean touchEnabled) {
		this.touchEnabled = touchEnabled;
	}

	public void setZoomEnabled(boolean enabledX, boolean enabledY) {
		zoomXEnabled = enabledX;
		zoomYEnabled = enabledY;
	}
}
