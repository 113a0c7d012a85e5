/*
 * Checks a resource-defined list of packages and, if the first one is enabled, posts a
 * notification listing it together with every other listed package that is also enabled. Tapping
 * the notification opens GMSOptimizationAlertDialog with those names in the "packages" extra. The
 * task returns nothing; its only output is the notification.
 */
package com.zenrivio.batteryadvisor.gms;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.zenrivio.batteryoptimizer.R;
import com.zenrivio.debug.DebugLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class GMSCheckTask implements Runnable {

	private Context context;
	private List<String> packageNames;

	public GMSCheckTask(Context context) {
		this.context = context;
		this.packageNames = Arrays.asList(this.context.getResources().getStringArray(R.array.gms_packages));
	}

	@Override
	public void run() {
		if (DebugLog.isLoggable("Thread_detect", Log.DEBUG)) {
			DebugLog.debug("Thread_detect", "GMSCheckTask" + " name=" + Thread.currentThread().getName() + ";id=" + Thread.currentThread().getId());
		}

		// Nothing happens when the resource list is empty.
		if (this.context != null && this.packageNames.size() > 0) {

			ArrayList<String> packageNames = new ArrayList<String>();
			String firstPackage = this.packageNames.get(0);
			boolean firstResult = GMSUtils.isPackageEnabled(this.context, firstPackage);
			packageNames.add(firstPackage);

			// Should not modify this.packageNames.
			synchronized (this.packageNames) {
				int count = this.packageNames.size();
				for (int i = 1; i < count; i++) {
					String currentPackage = this.packageNames.get(i);
					boolean result = GMSUtils.isPackageEnabled(this.context, currentPackage);
					// A later package is kept only when its enabled state matches the first
					// package's.
					if (firstResult == result) {
						packageNames.add(currentPackage);
					}
				}
			}

			// No notification is posted when the first package is disabled, whatever the state of
			// the others.
			if (firstResult) {
				if (packageNames.size() > 0) {
					this.showNotification(this.context, packageNames);
				}
			}
		}
	}

	@SuppressWarnings("deprecation")
	private void showNotification(Context context, ArrayList<String> packageNames) {

		if (packageNames == null || packageNames.size() <= 0) {
			return;
		}

		NotificationCompat.Builder notifBuilder = new NotificationCompat.Builder(context);
		notifBuilder.setAutoCancel(true);
		notifBuilder.setContentTitle(context.getResources().getString(R.string.gms_optimization_content_title));
		notifBuilder.setContentText(context.getResources().getString(R.string.gms_optimization_content_text));
		notifBuilder.setTicker(context.getResources().getString(R.string.gms_optimization_ticker_text));
		notifBuilder.setSmallIcon(R.drawable.ic_logo);

		Intent intent = new Intent(context, GMSOptimizationAlertDialog.class);
		intent.putStringArrayListExtra("packages", packageNames);
		// FLAG_UPDATE_CURRENT replaces the extras of an existing matching PendingIntent, so the
		// dialog sees the latest list.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		notifBuilder.setContentIntent(contentIntent);

		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// A fixed id means a new notification replaces the previous one instead of stacking.
		manager.notify(R.string.gms_notification_id, notifBuilder.build());
	}
}
