package com.talrero.medicijnen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.talrero.medicijnen.notifications.AlarmSchedulerService;

public class BootCompletedReciever extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		Intent startSchedulerServiceIntent = new Intent(context, AlarmSchedulerService.class);
		startSchedulerServiceIntent.setAction("com.talrero.medicijnen.notifications.AlarmSchedulerService");
		// The class is named, so the start is explicit, as current Android versions require of
		// service intents.
		context.startService(startSchedulerServiceIntent);
	}
}
