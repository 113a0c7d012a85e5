/*
 * Badge provider that broadcasts the package name, the activity class name and the count. It
 * treats itself as supported only when Build.MANUFACTURER matches the checked name, ignoring case,
 * and otherwise setBadge does nothing.
 */
package com.zenrivio.capability.badge.provider;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.AttributeSet;

import com.zenrivio.capability.badge.BadgeCapability;
import com.zenrivio.debug.DebugLog;
import com.zenrivio.inflater.Inflatable;

public class SamsungBadgeCapability implements BadgeCapability, Inflatable {

    private final Context appContext;
    private final boolean supported;

    public SamsungBadgeCapability(final Context context, final AttributeSet attrset) {
        this.appContext = context.getApplicationContext();
        // Read once at construction, so the value never changes for this instance.
        this.supported = Build.MANUFACTURER.equalsIgnoreCase("samsung");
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
                final Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
                intent.putExtra("badge_count_package_name", appContext.getPackageName());
                // Package and class go in separate extras, and the class name is passed through
                // unchanged.
                intent.putExtra("badge_count_class_name", activityClassName);
                intent.putExtra("badge_count", count);
                appContext.sendBroadcast(intent);
            } catch (final Exception e) {
                // Exceptions are logged and not rethrown, so a failed broadcast leaves callers
                // unaffected.
                DebugLog.warnThrowable("SamsungBadgeCapability", "setBadge()", e);
            }
        }
    }
}
