/*
 * Collects per-app cache sizes for InnerAppCacheScanner, one callback per queried package. Each
 * successful result with a name becomes a FileEntry in the scanner's shared results list. The
 * callback then counts pendingCount down and notifies waiters on the scanner's lock once it
 * reaches zero or below.
 */
package com.zenrivio.cleaner.storage;

import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageStats;
import android.text.TextUtils;
import android.util.Log;

import com.zenrivio.debug.DebugLog;

class InnerAppCacheScanner$1 extends IPackageStatsObserver.Stub {

  final InnerAppCacheScanner scanner;

  InnerAppCacheScanner$1(InnerAppCacheScanner this$0) {
    this.scanner = this$0;
  }

  @Override
  public void onGetStatsCompleted(PackageStats pStats, boolean succeeded) {
    // A null result returns before the countdown, so pendingCount is left unchanged.
    if (pStats == null) return;
    
    if ((!TextUtils.isEmpty(pStats.packageName))
        && (succeeded)) {
      // com.zenrivio.batteryoptimizer is skipped, but still counts toward pendingCount.
      if (!pStats.packageName.equalsIgnoreCase("com.zenrivio.batteryoptimizer")) {
        StorageStats.FileEntry cacheEntry = new StorageStats.FileEntry();
        // For example, package com.example.app gives /data/data/com.example.app/cache.
        cacheEntry.path = "/data/data/" + pStats.packageName + "/cache";
        cacheEntry.size = pStats.cacheSize;
        this.scanner.results.add(cacheEntry);
        if (DebugLog.isLoggable("InnerAppCacheScanner", Log.DEBUG)) {
          DebugLog.debug("InnerAppCacheScanner", "*******onGetStatsCompleted*******path =" + cacheEntry.path + ",size=" + cacheEntry.size);
        }
        // 49152 bytes is 48 KiB; any single entry at or above it sets largeCacheFound.
        if (cacheEntry.size >= 49152L) {
          this.scanner.largeCacheFound = true;
        }
      }
    }
    int count = this.scanner.pendingCount.decrementAndGet();
    if (DebugLog.isLoggable("InnerAppCacheScanner", Log.DEBUG)) {
      DebugLog.debug("InnerAppCacheScanner", "*******onGetStatsCompleted*******count =" + count);
    }
    // notifyAll runs inside synchronized because Java requires the lock's monitor to be held.
    if (this.scanner.pendingCount.get() <= 0)
      synchronized (this.scanner.lock) {
        this.scanner.lock.notifyAll();
      }
  }
}
