package com.elmetor.accessibility.utilities;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import com.elmetor.accessibility.battery.AccessibilityGA;
import com.elmetor.analytics.api.Track;
import com.zenrivio.uninstall.UnInstallUuid;

public final class AppUtils {

    /**
     * <p>open app details</p>
     *
     * @param context
     * @param packageName
     */
    public static void openAppDetails(Context context, String packageName) {
        Intent intent = new Intent();
        int apiLevel = Build.VERSION.SDK_INT;

		/* Depending upon Android Platform API, the package name extra needs to change */
        String pkg = "pkg";
        String app_pkg_name = "com.android.settings.ApplicationPkgName";

        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);

        // From API 9 the public application-details settings action is available; older platforms
        // open the settings activity directly.
        if (apiLevel >= Build.VERSION_CODES.GINGERBREAD) {
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            Uri uri = Uri.fromParts("package", packageName, null);
            intent.setData(uri);
        } else {
            // below API 9
            final String appPkgName = (apiLevel == Build.VERSION_CODES.FROYO ? pkg : app_pkg_name);
            intent.setAction(Intent.ACTION_VIEW);
            intent.setClassName("com.android.settings", "com.android.settings.InstalledAppDetails");
            intent.putExtra(appPkgName, packageName);
        }
        context.startActivity(intent);
    }


    /**
     * <p>Send GA event</p>
     *
     * @param context    -context
     * @param uniqueName -unique identifier
     * @param category   -category name
     * @param action     -action
     * @param label      -label
     * @param isSuccess  -isSuccess
     */
    public static void sendGaEvent(Context context, final String uniqueName,
                                   final String category, final String action, final String label,
                                   boolean isSuccess) {

        AccessibilityGA.GA_UNIQUE_ID gaEvent;
        gaEvent = isSuccess ? AccessibilityGA.GA_UNIQUE_ID.accessibility_succeeded : AccessibilityGA.GA_UNIQUE_ID.accessibility_failed;
        // The category argument is sent as the action and the action argument as the label; the
        // label argument is not used.
        Track.event(gaEvent.name()).category("Application").action(category).label(action).interactive(false).userInitiated()
                .userIdentifier(UnInstallUuid.getUuid(context)).desired(isSuccess).feature("General").finish();
    }

    /**
     * <p>Duration logging hook; currently does nothing</p>
     *
     * @param context  -context
     * @param event    -event
     * @param category -action category
     * @param label    -label
     * @param duration - time
     */
    public static void logDuration(final Context context, final String event,
                                   final String category, final String label, final long duration) {

    }

    /**
     * <p>Returns localize string from given package</p>
     *
     * @param context  -context
     * @param packName -packagename
     * @param resId    -resourceId
     * @return - string
     * @throws PackageManager.NameNotFoundException - if the package is not found
     */
    public static String getStringResource(Context context, String packName,
                                           String resId) throws PackageManager.NameNotFoundException {
        Resources resources = context.getPackageManager().getResourcesForApplication(packName);
        String val = null;
        if (resources != null) {
            int resValue = resources.getIdentifier(resId, "string", packName);
            // Falls back to a fully qualified "package:string/name" lookup when the plain name is
            // not found.
            if (resValue == 0)
                resValue = resources.getIdentifier(packName + ":string/" + resId, null, null);
            if (resValue == 0)
                logDuration(context, "accessibility_getResource",
                        resId, "Fail", 0);
            else
                logDuration(context, "accessibility_getResource",
                        resId, "Successful", 0);
            // With resValue 0 the result stays null.
            val = resValue == 0 ? null : resources.getString(resValue);

        }
        return val;
    }

}
