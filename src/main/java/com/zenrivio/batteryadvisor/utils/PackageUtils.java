/*
 * Looks up an installed package's info through the context's PackageManager with no extra flags,
 * returning null when the manager is missing or the lookup throws, such as for an unknown package
 * name.
 */
package com.zenrivio.batteryadvisor.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class PackageUtils {

    public static PackageInfo getPackageInfo(Context context, final String packagename) {
        PackageInfo pi = null;
        try {
            PackageManager pm = context.getPackageManager();
            if (pm != null) {
                pi = pm.getPackageInfo(packagename, 0);
            }
        } catch (Exception e) {
        }
        return pi;
    }

}
