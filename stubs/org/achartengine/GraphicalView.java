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
 * with y upward, and for the BITMAP style each point's bitmap centred at the point. A touch
 * selects the nearest visible point of the first series.
 */
public class GraphicalView extends View {
	private final XYMultipleSeriesDataset dataset;
	private final XYMultipleSeriesRenderer renderer;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private PlotTouchedThread plotTouchedThread;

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
	 * On ACTION_DOWN, while touch is enabled and a listener is set, sends the index of the nearest
	 * point inside the view through the PlotTouchedThread, which is started on the first touch.
	 * The event is then left to View (false), so the gallery holding the chart still gets the
	 * gesture.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN && renderer.isTouchEnabled()
				&& renderer.getOnPlotIdSelectedListener() != null) {
			int plotId = nearestVisiblePoint(dataset.getSeriesAt(0), event.getX(), event.getY());
			if (plotId >= 0) {
				if (plotTouchedThread == null) {
					plotTouchedThread = new PlotTouchedThread(plotIdHandler);
					plotTouchedThread.start();
				}
				Message msg = plotTouchedThread.getHandler().obtainMessage(1);
				Bundle msgdata = new Bundle();
				msgdata.putInt("plotId", plotId);
				msg.setData(msgdata);
				msg.sendToTarget();
			}
		}
		return super.onTouchEvent(event);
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
	 * Returns the index of the point nearest to (x, y) among those inside the view, or -1.
	 */
	private int nearestVisiblePoint(XYSeries series, float x, float y) {
		int nearest = -1;
		float nearestDistance = Float.MAX_VALUE;
		for (int i = 0; i < series.getItemCount(); i++) {
			float pointX = screenX(series.getX(i));
			float pointY = screenY(series.getY(i));
			float distance = (pointX - x) * (pointX - x) + (pointY - y) * (pointY - y);
			if (pointX >= 0 && pointX <= getWidth() && pointY >= 0 && pointY <= getHeight()
					&& distance < nearestDistance) {
				nearest = i;
				nearestDistance = distance;
			}
		}
		return nearest;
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
