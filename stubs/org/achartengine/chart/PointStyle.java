/*
 * Stand-in replacing the charting library (AChartEngine) part: the point styles.
 */
package org.achartengine.chart;

/**
 * How the points of a series are drawn. BITMAP draws the bitmap stored with each point.
 */
public enum PointStyle {
	BITMAP
}
