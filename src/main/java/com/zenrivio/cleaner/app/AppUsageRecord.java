package com.zenrivio.cleaner.app;

import android.annotation.TargetApi;
import android.content.pm.PackageInfo;
import android.content.pm.PackageStats;
import android.os.Build;
import android.util.Log;

import com.zenrivio.debug.DebugLog;

/** 应用使用信息资料**/
public class AppUsageRecord {

    /** 包名 **/
    public String pkg;
    /** 应用最近启动时间 **/
    public long lastLaunchTime;
    /** 应用包信息 **/
    public PackageInfo pkgInfo;
    /** 应用大小信息 **/
    public PackageStats pkgStats;

    /**
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder("PackageStats{");
        builder.append(Integer.toHexString(System.identityHashCode(this)));
        if (pkg != null) {
            builder.append(" pkg=");
            builder.append(pkg);
        }
        if (lastLaunchTime != 0) {
            builder.append(" lastLaunchTime=");
            builder.append(lastLaunchTime);
        }
        if (pkgInfo != null) {
            builder.append(" pkgInfo=");
            builder.append(pkgInfo);
        }
        if (pkgStats != null) {
            builder.append(" pkgStats=");
            builder.append(pkgStats);
        }
        builder.append("}");
        return builder.toString();
    }

    /**
     * Returns the sum of the various size categories, plus the external storage usage.
     *
     * @return Sum of all sizes
     */
    public long getTotalSize() {
        long sum = 0L;
        if (pkgStats != null) {
            sum = pkgStats.codeSize + pkgStats.dataSize + pkgStats.cacheSize + getExternalSize();
        }
		if (DebugLog.isLoggable("AppUsageInfo", Log.DEBUG)) {
			DebugLog.debug("AppUsageInfo","the pkg is "+pkg +", the size info is "+pkgStats);
		}
        return sum;
    }

    /**
     * Returns the size of external storage usage.
     * <p>
     * This method presents a unified view to developers.
     * </p>
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public long getExternalSize() {
        // Get the relevant data from package stats,
        // which varies based on Android platform version.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // On ICS and above, add in externalCodeSize.
            return getExternalSizeWithCode();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            return getLegacyExternalSize();
        } else {
            // On versions prior to API level 11,
            // no external storage used.
            return 0L;
        }
    }

    /**
     * Returns size of external storage usage on Android platform versions from Honeycomb to
     * Ice Cream Sandwich.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private long getLegacyExternalSize() {

        // Incorporate all sub-field sizes.
        return (pkgStats.externalDataSize +
                pkgStats.externalCacheSize +
                pkgStats.externalMediaSize +
                pkgStats.externalObbSize);
    }

    /**
     * Returns size of external storage usage on Android platform versions from
     * (Ice Cream Sandwich / API level 14) and above.
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private long getExternalSizeWithCode() {
        // Incorporate all sub-field sizes.
        return (pkgStats.externalCodeSize +
                pkgStats.externalDataSize +
                pkgStats.externalCacheSize +
                pkgStats.externalMediaSize +
                pkgStats.externalObbSize);

    }
}
