/*
 * Looks up an installed package's user-visible label by name. It returns null when the
 * PackageManager is missing, when the lookup throws (for example, for an unknown package) or when
 * the label is null. Failures are logged, never rethrown.
 */
package com.ixsarix.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.zenrivio.debug.DebugLog;

public class AppLabelUtils {
	public static String getAppLabel(Context context, String pkgName) {
		String appName = null;
		PackageManager packageManager = context.getPackageManager();
		if (packageManager != null) {
			try {
				PackageInfo pInfo = packageManager.getPackageInfo(pkgName, 0);
				if(pInfo != null) {
					CharSequence charName = pInfo.applicationInfo.loadLabel(packageManager);
					if (charName != null) {
						appName = charName.toString();
					}
				}
			} catch (Exception ex) {
				DebugLog.debugThrowable("PkgUtil", "Failed to load package name:" + pkgName, ex);
			}
			// Reached only when a PackageManager exists, and appName may still be null at this
			// point.
			if (DebugLog.isLoggable("PkgUtil", Log.DEBUG)) {
				DebugLog.debug("PkgUtil", "pkgName is:"+ pkgName + ",appName is:" + appName);
			}
		}
		return appName;
	}
}
