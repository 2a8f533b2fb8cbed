package org.achartengine;

/**
 * An on-plot-id-selected listener.
 */
public interface OnPlotIdSelectedListener {
  /**
   * Handles point id selection event.
   * 
   * @param id the selected point id
   */
  void onPlotIdSelected(int id);
}
