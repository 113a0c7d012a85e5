/*
 * Static helpers for runtime permissions. hasPermission and hasAllPermissions report every
 * permission as granted before API 23 and otherwise ask Context.checkPermission with this
 * process's pid and uid. Other helpers map individual permissions to permission groups and query
 * the write-settings, overlay and app-op permissions, turning errors into false.
 */
package com.zenrivio.utils;

import android.annotation.TargetApi;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Process;
import android.provider.Settings;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.zenrivio.debug.DebugLog;

public abstract class PermissionUtils {

    /**
     * Public and mutable. groupPermissions looks permissions up here, so a permission without an
     * entry is left out of its result.
     */
    public static Map<String, String> permissionGroupMap = new HashMap<String, String>();
    static {
        permissionGroupMap.put("android.permission.READ_CALENDAR", "android.permission-group.CALENDAR");
        permissionGroupMap.put("android.permission.WRITE_CALENDAR", "android.permission-group.CALENDAR");
        permissionGroupMap.put("android.permission.CAMERA", "android.permission-group.CAMERA");
        permissionGroupMap.put("android.permission.READ_CONTACTS", "android.permission-group.CONTACTS");
        permissionGroupMap.put("android.permission.WRITE_CONTACTS", "android.permission-group.CONTACTS");
        permissionGroupMap.put("android.permission.GET_ACCOUNTS", "android.permission-group.CONTACTS");
        permissionGroupMap.put("android.permission.ACCESS_FINE_LOCATION", "android.permission-group.LOCATION");
        permissionGroupMap.put("android.permission.ACCESS_COARSE_LOCATION", "android.permission-group.LOCATION");
        permissionGroupMap.put("android.permission.RECORD_AUDIO", "android.permission-group.MICROPHONE");
        permissionGroupMap.put("android.permission.READ_PHONE_STATE", "android.permission-group.PHONE");
        permissionGroupMap.put("android.permission.CALL_PHONE", "android.permission-group.PHONE");
        permissionGroupMap.put("android.permission.READ_CALL_LOG", "android.permission-group.PHONE");
        permissionGroupMap.put("android.permission.WRITE_CALL_LOG", "android.permission-group.PHONE");
        permissionGroupMap.put("android.permission.USE_SIP", "android.permission-group.PHONE");
        permissionGroupMap.put("android.permission.PROCESS_OUTGOING_CALLS", "android.permission-group.PHONE");
        permissionGroupMap.put("com.android.voicemail.permission.ADD_VOICEMAIL", "android.permission-group.PHONE");
        permissionGroupMap.put("android.permission.BODY_SENSORS", "android.permission-group.SENSORS");
        permissionGroupMap.put("android.permission.SEND_SMS", "android.permission-group.SMS");
        permissionGroupMap.put("android.permission.RECEIVE_SMS", "android.permission-group.SMS");
        permissionGroupMap.put("android.permission.READ_SMS", "android.permission-group.SMS");
        permissionGroupMap.put("android.permission.RECEIVE_WAP_PUSH", "android.permission-group.SMS");
        permissionGroupMap.put("android.permission.RECEIVE_MMS", "android.permission-group.SMS");
        permissionGroupMap.put("android.permission.READ_CELL_BROADCASTS", "android.permission-group.SMS");
        permissionGroupMap.put("android.permission.READ_EXTERNAL_STORAGE", "android.permission-group.STORAGE");
        permissionGroupMap.put("android.permission.WRITE_EXTERNAL_STORAGE", "android.permission-group.STORAGE");
    }

    public static boolean isMarshmallowOrLater() {
        // True on API 23 and later, and on a preview build whose codename is "MNC" even if its
        // SDK_INT is still 22.
        return ("MNC".equals(Build.VERSION.CODENAME) || Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1);
    }

    /**
     * An empty array returns true; any single result other than PERMISSION_GRANTED makes it false.
     */
    public static boolean allGranted(final int[] results) {
        for (int r : results) {
            if (r != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Null entries are skipped, and the loop stops at the first denied permission. A null array,
     * like an older platform, yields true.
     */
    public static boolean hasAllPermissions(final Context aContext, final String[] thePermissions) {
        boolean vToReturn = true;
        if (isMarshmallowOrLater() && thePermissions != null) {
            for (final String permission : thePermissions) {
                if (permission == null)
                    continue;
                if (checkPermission(aContext, permission) != PackageManager.PERMISSION_GRANTED) {
                    vToReturn = false;
                    break;
                }
            }
        } else {
            vToReturn = true;
        }

        return vToReturn;
    }

    /**
     * Checks against the calling process's own pid and uid, so it answers for this app only.
     */
    private static int checkPermission(final Context context, final String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }

    public static boolean hasPermission(final Context context, final String permission) {
        // Returns true before API 23 without calling checkPermission.
        return !isMarshmallowOrLater() || checkPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Example: READ_CONTACTS with true and then WRITE_CONTACTS with false both map to the CONTACTS
     * group, and the later one wins, leaving CONTACTS false. With shouldGrant null, every found
     * group maps to false; otherwise shouldGrant needs at least as many elements as
     * indivPermissions.
     */
    public static Map<String, Boolean> groupPermissions(final String[] indivPermissions, final boolean[] shouldGrant) {
        final Map<String, Boolean> groupPermissions = new HashMap<String, Boolean>();

        for (int i = 0; i < indivPermissions.length; i++) {
            final String indivPerm = indivPermissions[i];
            final String groupPerm = permissionGroupMap.get(indivPerm);
            if (DebugLog.isLoggable("PermissionUtil", Log.DEBUG)) {
                DebugLog.debug("PermissionUtil", "permission indivPerm: " + indivPerm + ", groupPerm: "
                                         + groupPerm);
            }
            if (groupPerm != null) {
                if (shouldGrant != null) {
                    groupPermissions.put(groupPerm, shouldGrant[i]);
                } else {
                    groupPermissions.put(groupPerm, false);
                }
            }
        }
        return groupPermissions;
    }

    /**
     * Below API 23 the answer is true. Settings.System.canWrite is looked up by reflection, and
     * any failure, including a missing method, is logged and gives false.
     */
    public static boolean canWriteSettings(final Context aContext) {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                final Class<?> classSettings = Class.forName("android.provider.Settings$System");
                final Method canWrite = classSettings.getMethod("canWrite", Context.class);
                result = (Boolean) canWrite.invoke(null, aContext);
            } catch (Exception e) {
                DebugLog.warnThrowable("PermissionUtil", "error", e);
                result = false;
            }
        }

        return result;
    }

    /**
     * Follows the same pattern for Settings.canDrawOverlays: true below API 23, and false on any
     * reflection error.
     */
    public static boolean canDrawOverlays(final Context aContext) {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                final Class<?> classSettings = Settings.class;
                final Method canWrite = classSettings.getMethod("canDrawOverlays", Context.class);
                result = (Boolean) canWrite.invoke(null, aContext);
            } catch (Exception e) {
                DebugLog.warnThrowable("PermissionUtil", "error", e);
                result = false;
            }
        }

        return result;
    }

    /**
     * Returns the non-null permissions still to request, in input order. A null array, or any
     * platform before API 23, gives an empty array rather than null.
     */
    public static String[] filterUngranted(final Context aContext, final String[] permissions) {
        final List<String> needToRequest = new ArrayList<String>();
        if (permissions != null) {
            for (final String permission : permissions) {
                if (permission == null)
                    continue;
                boolean granted = hasPermission(aContext, permission);
                if (!granted) {
                    needToRequest.add(permission);
                }
            }
        }
        return needToRequest.toArray(new String[0]);
    }

    /**
     * MODE_ALLOWED grants, while MODE_ERRORED, MODE_IGNORED and unknown modes deny. MODE_DEFAULT
     * falls back to whether PACKAGE_USAGE_STATS is granted, whatever opCode was asked. Any
     * exception yields false.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static boolean hasAppOpsPermission(final Context context, final int uid, final String packageName,
            final String opCode) {
        boolean hasPermission = true;

        try {
            AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);

            int mode = appOps.checkOpNoThrow(opCode, uid, packageName);
            if (mode == AppOpsManager.MODE_ALLOWED) {
                hasPermission = true;
            } else if (mode == AppOpsManager.MODE_ERRORED) {
                hasPermission = false;
            } else if (mode == AppOpsManager.MODE_IGNORED) {
                hasPermission = false;
            } else if (mode == AppOpsManager.MODE_DEFAULT) {
                hasPermission = checkPermission(context, "android.permission.PACKAGE_USAGE_STATS")
                        == PackageManager.PERMISSION_GRANTED;
            } else {
                hasPermission = false;
            }
        } catch (Exception e) {
            hasPermission = false;
            if (DebugLog.isLoggable("PermissionUtil", Log.DEBUG)) {
                DebugLog.debugThrowable("PermissionUtil", "judge has AppOpsPermission failed,exception is:", e);
            }
        }
        return hasPermission;
    }
}
