/*
 * Binder callback that records size statistics for one requested package on its AppManager. It
 * then wakes the manager through notifyStatsReady, so packageStats is already written when the
 * notification arrives.
 */
package com.zenrivio.cleaner.app;

import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageStats;
import android.text.TextUtils;
import android.util.Log;

import com.zenrivio.debug.DebugLog;

class AppManager$1 extends IPackageStatsObserver.Stub {

  final AppManager appManager;
  final String packageName;

  AppManager$1(AppManager this$0, String paramString) {
    this.appManager = this$0;
    this.packageName = paramString;
  }

  @Override
  public void onGetStatsCompleted(PackageStats pStats, boolean succeeded) {
    // A null result, or one naming another package, becomes a blank PackageStats for packageName;
    // succeeded is only logged.
    if ((pStats == null) || (!TextUtils.equals(this.packageName, pStats.packageName))) {
      this.appManager.packageStats = new PackageStats(this.packageName);
    } else {
      this.appManager.packageStats = new PackageStats(pStats);
    }
    this.appManager.notifyStatsReady();
    if (DebugLog.isLoggable("AppManager", Log.DEBUG)) {
      DebugLog.debug("AppManager", "getcompleted! the pkg is "+this.packageName+", the size info is "+this.appManager.packageStats +"succeeded  is " + succeeded);
    }
  }
}
