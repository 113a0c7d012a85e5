/*
 * Binder callback that stores one package's size statistics on InnerCacheUtils and then calls
 * notifyStatsReceived. A null or mismatched result is replaced by a blank PackageStats for
 * packageName.
 */
package com.zenrivio.cleaner.storage;

import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageStats;
import android.text.TextUtils;
import android.util.Log;

import com.zenrivio.debug.DebugLog;

class InnerCacheUtils$1 extends IPackageStatsObserver.Stub {

  /**
   * Both fields must be set before a result arrives, since the callback reads them without null
   * checks.
   */
  String packageName;
  InnerCacheUtils cacheUtils;

  @Override
  public void onGetStatsCompleted(PackageStats pStats, boolean succeeded) {
    if ((pStats == null) || (!TextUtils.equals(this.packageName, pStats.packageName))) {
      this.cacheUtils.packageStats = new PackageStats(this.packageName);
    } else {
      this.cacheUtils.packageStats = new PackageStats(pStats);
    }
    this.cacheUtils.notifyStatsReceived();
    if (DebugLog.isLoggable("CacheUtils", Log.DEBUG)) {
      DebugLog.debug("CacheUtils", "getcompleted! the pkg is " + this.packageName + ", the size info is " + this.cacheUtils.packageStats + "succeeded  is " + succeeded);
    }
  }
}
