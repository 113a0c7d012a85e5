/*
 * Static helpers. One reports whether this app's own package carries a system flag. The other asks
 * ActivityManager, through reflection, to force-stop another package.
 */
package com.zenrivio.apptime.extend;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class AppUtils {

    public static boolean isSystemApp(Context context) {
        boolean ret = false;
        try {
            ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), 0);
            // Either flag counts: a preinstalled system app, or one updated over its system image.
            // Any lookup failure leaves the result false.
            if (((applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0)
                    || ((applicationInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0)) {
                ret = true;
            }
        } catch (Exception e) {
            // ignore the exception
        }
        return ret;
    }

    public static synchronized void forceStop(Context context, String packageName)
            throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        ActivityManager mAM = (ActivityManager) context.getApplicationContext().
                getSystemService(Context.ACTIVITY_SERVICE);
        // Looked up by name on the concrete ActivityManager class. If it is absent,
        // NoSuchMethodException reaches the caller. Failures raised inside it arrive wrapped in
        // InvocationTargetException.
        Method forceStopPackage = mAM.getClass().getDeclaredMethod("forceStopPackage",
                String.class);
        forceStopPackage.setAccessible(true);
        forceStopPackage.invoke(mAM, packageName);
    }

}
