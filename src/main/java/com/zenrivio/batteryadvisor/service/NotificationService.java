/*
 * Refreshes the battery notification and then the quick boost notification for every intent
 * delivered, on the IntentService worker thread.
 */
package com.zenrivio.batteryadvisor.service;

import android.app.IntentService;
import android.content.Intent;

import com.zenrivio.batteryadvisor.alerts.BatteryNotifier;

public class NotificationService extends IntentService{
	public NotificationService(){
		super("NotificationService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		BatteryNotifier.getInstance(this).updateNotification();
		BatteryNotifier.getInstance(this).updateQuickBoostNotification();
	}
}
