/*
 * Badge provider that sends a launcher broadcast carrying a component name and a count. Support is
 * decided once in the constructor; that value answers isEnabled and gates setBadge.
 */
package com.zenrivio.capability.badge.provider;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.AttributeSet;

import com.zenrivio.capability.badge.BadgeCapability;
import com.zenrivio.debug.DebugLog;
import com.zenrivio.inflater.Inflatable;

public class HtcBadgeCapability implements BadgeCapability, Inflatable {
    /**
     * Application context, used for the package lookup and for sending broadcasts.
     */
    private final Context appContext;
    private final boolean supported;

    public HtcBadgeCapability(final Context context, final AttributeSet attrset) {
        this.appContext = context.getApplicationContext();
        final PackageManager pm = appContext.getPackageManager();
        final String permission = "com.htc.launcher.permission.UPDATE_SHORTCUT";
        final String pkg = appContext.getPackageName();
        // True only if this app's own package has been granted the launcher permission. It is
        // computed once, so a later grant is not seen by this instance.
        this.supported = pm.checkPermission(permission, pkg) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public String getName() {
        return "mfe:badge";
    }

    @Override
    public boolean isEnabled() {
        return supported;
    }

    @Override
    public void setBadge(final String activityClassName, final int count) {
        if (isEnabled()) {
            try {
                final Intent intent = new Intent("com.htc.launcher.action.SET_NOTIFICATION");
                intent.putExtra("com.htc.launcher.extra.COMPONENT",
                        new ComponentName(appContext, activityClassName).flattenToShortString());
                intent.putExtra("com.htc.launcher.extra.COUNT", count);
                appContext.sendBroadcast(intent);
            } catch (final Exception e) {
                // Any failure while building or sending the intent is logged and swallowed, so
                // callers get no error.
                DebugLog.warnThrowable("HtcBadgeCapability", "setBadge()", e);
            }
        }
    }

}
