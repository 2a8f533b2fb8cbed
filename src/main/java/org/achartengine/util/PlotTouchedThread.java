package org.achartengine.util;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

/**
 * The PlotTouchedThread handles touched plots in a thread instead of in the main UI thread.
 */
public class PlotTouchedThread extends Thread {

	private Handler parentHandler;
	// Written by the handler's thread and read by this thread.
	private volatile boolean hasUpdate;
	private volatile int plotId;

	/**
	 * Constructor for the parent component
	 * 
	 * @param parentHandler The parent handler
	 */
	public PlotTouchedThread(Handler parentHandler) {
		this.hasUpdate = false;
		this.parentHandler = parentHandler;
	}

	/**
	 * The thread handler 
	 */
	private Handler plotTouchedHandler = new Handler() {
		// Created without a Looper, so it runs on the thread that constructs this object, not on
		// this thread.
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				Bundle msgdata = msg.getData();
				plotId = msgdata.getInt("plotId");
				hasUpdate = true;
			} 
		}
	};


	/**
	 * The thread operations
	 */
	public void run() {
		super.run();
		try {
			while (true) {
				if (hasUpdate) {
					// Cleared before plotId is read, so a touch that arrives meanwhile is sent next.
					hasUpdate = false;
					Message msg = new Message();
					msg.what = 1;
					Bundle msgdata = new Bundle();
					msgdata.putInt("plotId", plotId);
					msg.setData(msgdata);
					parentHandler.sendMessage(msg);
				}
				// Polls every 100 ms, so several touches within one interval are sent on as the
				// latest plotId only.
				sleep(100);
			}
		} catch (Exception e) {
			Log.e("TestingAreaLOG", "Main loop exception - " + e);
			// Code 0 tells the parent the loop has ended, for example on interrupt.
			parentHandler.sendEmptyMessage(0);
		}
	}

	/**
	 * Return the thread handler
	 * 
	 * @return the thread's handler
	 */
	public Handler getHandler() {
		return plotTouchedHandler;
	}
}
