/*
 * Stand-in replacing the charting library (AChartEngine) part: the view that draws a line chart
 * and reports the touched point.
 */
package org.achartengine;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;

import org.achartengine.chart.PointStyle;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;
import org.achartengine.util.PlotTouchedThread;

/**
 * Draws each series as a line through its points, mapping the renderer's range onto the view
 * with y upward, and for the BITMAP style each point's bitmap centred at the point. A tap on a
 * point of the first series selects it.
 */
public class GraphicalView extends View {
	private final XYMultipleSeriesDataset dataset;
	private final XYMultipleSeriesRenderer renderer;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private PlotTouchedThread plotTouchedThread;
	/** The point that the current touch went down on, or -1. */
	private int pressedPoint = -1;

	/**
	 * Made on the main thread, so the listener is called there.
	 */
	private final Handler plotIdHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				renderer.getOnPlotIdSelectedListener().onPlotIdSelected(
						msg.getData().getInt("plotId"));
			}
		}
	};

	public GraphicalView(Context context, XYMultipleSeriesDataset dataset,
			XYMultipleSeriesRenderer renderer) {
		super(context);
		this.dataset = dataset;
		this.renderer = renderer;
	}

	/**
	 * Redraws the chart; may be called from any thread.
	 */
	public void repaint() {
		postInvalidate();
	}

	/**
	 * A touch that goes down on a point, while touch is enabled and a listener is set, is taken by
	 * the chart; when the finger comes up on that point, its index is sent through the
	 * PlotTouchedThread, which is started on the first tap. Every other touch is left to View
	 * (false), so the gallery holding the chart still gets the gesture.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getAction();
		if (action == MotionEvent.ACTION_DOWN) {
			pressedPoint = renderer.isTouchEnabled() && renderer.getOnPlotIdSelectedListener() != null
					? pointAt(event.getX(), event.getY()) : -1;
		} else if (pressedPoint >= 0 && action == MotionEvent.ACTION_UP) {
			if (pointAt(event.getX(), event.getY()) == pressedPoint) {
				if (plotTouchedThread == null) {
					plotTouchedThread = new PlotTouchedThread(plotIdHandler);
					plotTouchedThread.start();
				}
				Message msg = plotTouchedThread.getHandler().obtainMessage(1);
				Bundle msgdata = new Bundle();
				msgdata.putInt("plotId", pressedPoint);
				msg.setData(msgdata);
				msg.sendToTarget();
			}
			pressedPoint = -1;
			return true;
		} else if (action == MotionEvent.ACTION_CANCEL) {
			pressedPoint = -1;
		}
		return pressedPoint >= 0 || super.onTouchEvent(event);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (plotTouchedThread != null) {
			plotTouchedThread.interrupt();
			plotTouchedThread = null;
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(renderer.getBackgroundColor());
		for (int s = 0; s < dataset.getSeriesCount(); s++) {
			XYSeries series = dataset.getSeriesAt(s);
			XYSeriesRenderer seriesRenderer = renderer.getSeriesRendererAt(s);
			paint.setColor(seriesRenderer.getColor());
			paint.setStrokeWidth(seriesRenderer.getLineWidth());
			for (int i = 1; i < series.getItemCount(); i++) {
				canvas.drawLine(screenX(series.getX(i - 1)), screenY(series.getY(i - 1)),
						screenX(series.getX(i)), screenY(series.getY(i)), paint);
			}
			if (seriesRenderer.getPointStyle() == PointStyle.BITMAP) {
				for (int i = 0; i < series.getItemCount(); i++) {
					Bitmap bitmap = series.getBitmapAt(i);
					canvas.drawBitmap(bitmap, screenX(series.getX(i)) - bitmap.getWidth() / 2f,
							screenY(series.getY(i)) - bitmap.getHeight() / 2f, null);
				}
			}
		}
	}

	/**
	 * Returns the index of the first series' point whose drawn bitmap holds (x, y), or -1.
	 */
	private int pointAt(float x, float y) {
		XYSeries series = dataset.getSeriesAt(0);
		if (renderer.getSeriesRendererAt(0).getPointStyle() == PointStyle.BITMAP) {
			for (int i = 0; i < series.getItemCount(); i++) {
				Bitmap bitmap = series.getBitmapAt(i);
				if (Math.abs(screenX(series.getX(i)) - x) <= bitmap.getWidth() / 2f
						&& Math.abs(screenY(series.getY(i)) - y) <= bitmap.getHeight() / 2f) {
					return i;
				}
			}
		}
		return -1;
	}

	private float screenX(double x) {
		double[] range = renderer.getRange();
		return (float) ((x - range[0]) * getWidth() / (range[1] - range[0]));
	}

	private float screenY(double y) {
		double[] range = renderer.getRange();
		return (float) (getHeight() - (y - range[2]) * getHeight() / (range[3] - range[2]));
	}
}
