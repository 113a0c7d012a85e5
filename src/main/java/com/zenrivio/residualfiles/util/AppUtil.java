/*
 * Static helpers over PackageManager that list non-system installed apps and look up a package's
 * version code or label. Each lookup catches NameNotFoundException and falls back to 0 or an empty
 * string rather than throwing.
 */
package com.zenrivio.residualfiles.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class AppUtil {
    /**
     * Returns null rather than an empty list if the query throws. GET_UNINSTALLED_PACKAGES also
     * reports apps removed with their data kept, and the FLAG_INSTALLED test drops those, so only
     * apps that are currently installed and not flagged as system apps remain.
     */
    public static List<ApplicationInfo> getUserApps(Context context) {
        List<ApplicationInfo> userApps = new ArrayList<ApplicationInfo>();
        try {
            List<ApplicationInfo> installedApps = context.getPackageManager().getInstalledApplications(
                    PackageManager.GET_UNINSTALLED_PACKAGES);
            for (int i = 0; i < installedApps.size(); i++) {
                ApplicationInfo appInfo = installedApps.get(i);
                if (!isSystemApp(appInfo) && hasMarkerFlag(appInfo)) {
                    userApps.add(appInfo);
                }
            }
        } catch (Exception e) {
            return null;
        }
        return userApps;
    }

    public static boolean isSystemApp(ApplicationInfo app) {
        return ((app.flags & ApplicationInfo.FLAG_SYSTEM) != 0);
    }

    public static boolean hasMarkerFlag(ApplicationInfo app) {
        return ((app.flags & ApplicationInfo.FLAG_INSTALLED) != 0);
    }

    /**
     * 0 serves both as the not-found result and as a real version code of 0.
     */
    public static int getVersionCode(Context context, String pkgName) {
        int versionCode = 0;
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(pkgName, 0);
            if (packageInfo != null) {
                versionCode = packageInfo.versionCode;
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("AppUtil", e.getMessage());
        }
        return versionCode;
    }

    /**
     * Returns an empty string when the package is not found.
     */
    public static String getAppLabel(Context context, String pkgName) {
        String appName = "";
        PackageManager packageManager = context.getPackageManager();
        try {
            ApplicationInfo appInfo = packageManager.getApplicationInfo(pkgName, 0);
            appName = packageManager.getApplicationLabel(appInfo).toString();
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("AppUtil", e.getMessage());
        }

        return appName;
    }
}
