/*
 * Receives one package's size stats from the package manager and hands them to its owning
 * CacheUtils. A null reply, or a reply for another package, is replaced by empty stats for
 * packageName, and signalDone is always called so a waiting thread is released.
 */
package com.zenrivio.cleaner.storage;

import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageStats;
import android.text.TextUtils;
import android.util.Log;

import com.zenrivio.debug.DebugLog;

class CacheStatsObserver extends IPackageStatsObserver.Stub {

    @Override
    public void onGetStatsCompleted(PackageStats pStats, boolean succeeded) {
		if (pStats != null && TextUtils.equals(packageName, pStats.packageName)) {
			owner.stats = new PackageStats(pStats);
		} else {
			owner.stats = new PackageStats(packageName);
		}
		owner.signalDone();
		if (DebugLog.isLoggable("CacheUtils", Log.DEBUG)) {
			DebugLog.debug("CacheUtils", "getcompleted! the pkg is "
			      + packageName + ", the size info is " + owner.stats + "succeeded  is "
					+ succeeded);
		}
	}

    String packageName;
    CacheUtils owner;

}
