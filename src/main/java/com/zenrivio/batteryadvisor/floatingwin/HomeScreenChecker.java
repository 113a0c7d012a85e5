/*
 * Finds whether a launcher is in front by taking the package of the top task's top activity. It
 * then compares that package with every activity that resolves the MAIN intent with the HOME
 * category.
 */
package com.zenrivio.batteryadvisor.floatingwin;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.List;

/**
 * Tells whether the home screen is in front: the top task's package is one that handles the
 * home intent.
 */
public class HomeScreenChecker {

    public static boolean isHomeScreen(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Asks for the frontmost task only.
        List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
        // With no task or no top activity known, the answer is false.
        if (tasks == null || tasks.isEmpty() || tasks.get(0).topActivity == null) {
            return false;
        }
        String top = tasks.get(0).topActivity.getPackageName();

        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        // Each installed launcher counts, not only the default one. Example: with two launchers
        // installed, the top package matching either one gives true.
        List<ResolveInfo> homes = context.getPackageManager().queryIntentActivities(intent,
                PackageManager.MATCH_DEFAULT_ONLY);
        for (ResolveInfo home : homes) {
            if (home.activityInfo != null && top.equals(home.activityInfo.packageName)) {
                return true;
            }
        }
        return false;
    }
}
