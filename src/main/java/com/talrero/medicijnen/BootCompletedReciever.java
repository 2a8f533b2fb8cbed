package com.talrero.medicijnen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootCompletedReciever extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		Intent startSchedulerServiceIntent = new Intent();
		startSchedulerServiceIntent.setAction("com.talrero.medicijnen.notifications.AlarmSchedulerService");
		// The action must match an intent filter declared for the scheduler service, because no
		// class is named here.
		context.startService(startSchedulerServiceIntent);
	}
}
