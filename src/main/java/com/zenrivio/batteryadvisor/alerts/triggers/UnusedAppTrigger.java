/*
 * Counts installed apps that are neither system apps nor whitelisted and were last launched more
 * than five days ago. The trigger is eligible when at least two such apps exist and the stored
 * trigger time is 0 or over 30 days old. It is skippable when overdue or when fewer than two
 * exist. The count is recomputed on every call, so isEligible and isSkippable each rescan the
 * installed packages.
 */
package com.zenrivio.batteryadvisor.alerts.triggers;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.zenrivio.batteryoptimizer.whitelist.WhiteListManager;
import com.zenrivio.cleaner.app.AppManager;
import com.zenrivio.cleaner.app.AppUsageRecord;
import com.zenrivio.debug.DebugLog;

import java.util.ArrayList;
import java.util.List;

public class UnusedAppTrigger extends BaseTrigger {

	private final static String TAG = "UnusedAppTrigger";

	public UnusedAppTrigger(Context context) {
		super(context);
	}

	@Override
	public int getType() {
		return NotificationTriggerStore.TRIGGER_UNUSED_APPS;
	}

	@Override
	public boolean isEligible() {
		return isDue() && countUnusedApps() >= 2;
	}

	@Override
	public boolean isSkippable() {
		return isOverdue() || countUnusedApps() < 2;
	}

	int countUnusedApps() {
		long now = System.currentTimeMillis();

		// This can be null when listing packages threw, and it is passed on as is.
		List<String> packages = listUnusedPackages();
		int count = 0;
		AppManager appManager = new AppManager(context);
		List<AppUsageRecord> appInfos = appManager.getAppUsage(packages);
		for (AppUsageRecord appInfo : appInfos) {
			if (appInfo == null) {
				continue;
			}

			// 5 × 24 × 60 × 60 × 1000 = 432,000,000 ms, which is five days. An app last launched
			// six days ago counts, and so does one whose lastLaunchTime is 0.
			if ((now - appInfo.lastLaunchTime) > 5 * 24 * 60 * 60 * 1000L) {
				count++;
			}
		}

		if (DebugLog.isLoggable(TAG, Log.DEBUG)) {
			DebugLog.debug(TAG, "Count of unused apps: " + count);
		}
		return count;
	}

	private List<String> listUnusedPackages() {
		List<String> packages = new ArrayList<String>();

		try {
			PackageManager pm = context.getPackageManager();
			List<ApplicationInfo> installedApps = pm.getInstalledApplications(0);
			for (int i = 0; i < installedApps.size(); i++) {
				ApplicationInfo appInfo = installedApps.get(i);
				//Don't report white list apps.
				if (WhiteListManager.getInstance(context).isProtectedPackage(appInfo.packageName)) {
					continue;
				}
				if (isSystemApp(appInfo)) {
					continue;
				}
				packages.add(appInfo.packageName);
			}

		} catch (Exception e) {
			// Any exception discards the partial list.
			packages = null;
		}

		return packages;
	}

	boolean isSystemApp(ApplicationInfo appInfo) {
		return (appInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
	}

	boolean isDue() {
		long now = System.currentTimeMillis();
		long lastCheckedTime = NotificationTriggerStore.getLastTriggerTime(context, getType());

		// 30 days is 2,592,000,000 ms, which is beyond the int range, hence the 30L. A stored time
		// of 0 means never triggered, so the trigger is due at once.
		return lastCheckedTime == 0 || (lastCheckedTime != 0 && (now - lastCheckedTime > 30L * 24 * 60 * 60 * 1000));
	}
}
