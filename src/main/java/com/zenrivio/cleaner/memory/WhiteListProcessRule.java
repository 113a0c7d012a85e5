package com.zenrivio.cleaner.memory;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.util.Log;

import com.zenrivio.debug.DebugLog;

import java.util.ArrayList;
import java.util.List;

/**
 * WhiteListProcessRule is a rule which used to tell if a process
 * shouldn't be killed. Processes on the white list are kept alive.
 *
 * There are several rules in this filter:
 *      1). self process: we should keep our own process alive.
 *
 *      2). home screen app: we should make sure the user can 
 *          view his desktop after cleaning.
 */
public class WhiteListProcessRule extends ProcessRule{

    /**
     * Check if a ProcessInfo should be killed when killing process,
     * based on the white list, see the reference to this
     * class appended in javadoc description.
     *
     * @param context   the context of app.
     * @param ra        ProcessInfo data collected during Clean. 
     *
     * @return false if the process satisfies any of the white list rules,
     *               so it's not killable, else true.
     */
    @Override 
    public boolean shouldKill(Context context, ActivityManager.RunningAppProcessInfo ra) {
        // The home-screen check still runs when the process is already kept as our own.
        boolean result = true;
        if (isSelfProcess(context, ra)) {
            result = false;
        }



        // Home packages are queried again on every call.
        List<String> homePkgs = getHomePackages(context);
        // If the package manager is unavailable or the query returns null, no process is kept as a
        // home screen.
        if (ra.pkgList != null && homePkgs != null) {
            for (String pkg : ra.pkgList) {
                if (homePkgs.contains(pkg)) {
                    DebugLog.debug("WhiteListProcRule", "home package skiped");
                    result = false;
                    break;
                }
            }
        }

        if (DebugLog.isLoggable("WhiteListProcRule", Log.DEBUG)) {
            DebugLog.debug("WhiteListProcRule", "pid " + ra.pid + " shouldKill: " + result);
        }

        return result;
    }

    /**
     * Check whether a running process is self process.
     */
    private boolean isSelfProcess(Context context, ActivityManager.RunningAppProcessInfo ra) {
        // Our own pid always counts as self; any other process counts only if one of its packages
        // is our package name.
        boolean ret = true;
        if (android.os.Process.myPid() != ra.pid) {
            String pkgName = context.getPackageName();
            for (String pkg : ra.pkgList) {
                if (pkg.equals(pkgName)) {
                    return ret;
                }
            }

            ret = false;
        }
        return ret;
    }

    /**
     * Returns null when there is no package manager or the query returns null; otherwise the
     * package of every activity that handles the home intent.
     */
    private List<String> getHomePackages(Context context) {
        List<String> pkgList = null;
        PackageManager pkgmanager = context.getPackageManager();
        if (pkgmanager != null) {
            pkgList = new ArrayList<String>();
            final Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            List<ResolveInfo> resList = pkgmanager.queryIntentActivities(intent,
                    PackageManager.MATCH_DEFAULT_ONLY);
            if (resList != null) {
                for (ResolveInfo res : resList) {
                    if (res != null && res.activityInfo != null) {
                        pkgList.add(res.activityInfo.packageName);
                    }
                }
            } else {
                pkgList = null;
            }
        }

        return pkgList;
    }
}
