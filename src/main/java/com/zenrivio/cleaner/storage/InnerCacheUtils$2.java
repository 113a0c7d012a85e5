/*
 * Completion observer for package data removal that only logs the package name and the success
 * flag.
 */
package com.zenrivio.cleaner.storage;

import android.content.pm.IPackageDataObserver;

import com.zenrivio.debug.DebugLog;

final class InnerCacheUtils$2 extends IPackageDataObserver.Stub {

  @Override
  public void onRemoveCompleted(String packageName, boolean succeeded) {
    DebugLog.debug("CacheUtils", "Completed removing " + packageName + ", succeeded: " + succeeded);
  }
}
