/*
 * Turns the app cleaner on or off from the storage-clean license feature and may start an
 * automatic clean. initialize registers for license changes, creates the shared SCManager, applies
 * the current license state and checks storage. The enable time is stored once when the feature
 * becomes enabled and reset to -1 when it is disabled.
 */
package com.zenrivio.storageclean;

import android.content.Context;
import android.util.AttributeSet;

import com.zenrivio.component.Component;
import com.zenrivio.debug.DebugLog;
import com.zenrivio.license.LicenseListener;
import com.zenrivio.license.LicenseManagerDelegate;
import com.zenrivio.sc.storage.StorageSettings;
import com.zenrivio.sc.utils.StorageHelper;

public class SCComponent implements Component, LicenseListener {

	private Context appContext;

	public SCComponent(Context context, AttributeSet attrs) {
		appContext = context.getApplicationContext();
	}

	@Override
	public void initialize() {
		DebugLog.debug("SCComponent", "initialize");
		LicenseManagerDelegate lm = new LicenseManagerDelegate(appContext);
		lm.addListener(this);
		SCManager.getInstance(appContext);

		// Applies the license state now instead of waiting for a change event; with the feature
		// on, updateState then runs twice.
		onLicenseChanged();
		updateState();
	}

	@Override
	public void onLicenseChanged() {
		DebugLog.debug("SCComponent", "onLicenseChanged");
		LicenseManagerDelegate ld = new LicenseManagerDelegate(appContext);
		if (ld.isFeatureEnabled2(appContext.getString(com.zenrivio.batteryoptimizer.R.string.feature_sc))) {
			updateState();
			ensureEnableTime();
			SCManager.getInstance(appContext).getAppCleaner().enable();
		} else {
			clearEnableTime();
			SCManager.getInstance(appContext).getAppCleaner().disable();
		}
	}

	private void ensureEnableTime() {
		StorageSettings mSettings = new StorageSettings(appContext);
		long tm = mSettings.getLong("sc_app_manager_enable_time", -1);
		// -1 means unset, so an existing enable time survives later license changes while the
		// feature stays on.
		if (tm == -1) {
			mSettings.edit().putLong("sc_app_manager_enable_time", System.currentTimeMillis()).commit();
		}
	}

	private void clearEnableTime() {
		StorageSettings mSettings = new StorageSettings(appContext);
		mSettings.edit().putLong("sc_app_manager_enable_time", -1).commit();
	}

	/**
	 * Auto clean: with the licence feature on and auto clean enabled in sc.cfg, a storage use above
	 * the configured threshold starts the scan-and-clean session of StorageCleanManager.
	 */
	private void updateState() {
		LicenseManagerDelegate ld = new LicenseManagerDelegate(appContext);
		if (!ld.isFeatureEnabled2(appContext.getString(com.zenrivio.batteryoptimizer.R.string.feature_sc))
				|| !StorageSettings.isAutoCleanEnabled(appContext)) {
			return;
		}
		StorageHelper.StorageInfo info = StorageHelper.getStorageInfo(appContext);
		// A total of zero skips the check, which avoids dividing by zero.
		if (info.totalBytes > 0) {
			// Integer division rounds down: 1000 total and 133 usable bytes give 867*100/1000 =
			// 86, and a clean starts only if that is strictly above the threshold.
			long usedPercent = (info.totalBytes - info.usableBytes) * 100 / info.totalBytes;
			if (usedPercent > StorageSettings.getAutoCleanThreshold(appContext)) {
				DebugLog.debug("SCComponent", "auto clean at " + usedPercent + "%");
				SCManager.getInstance(appContext).getStorage().startAutoClean();
			}
		}
	}
}
