/*
 * Static checks that decide whether a status bar notification is skipped: it is skipped when
 * isExempt holds or when it comes from one of a few system packages. hasTextLines separately tests
 * a notification for text line extras.
 */
package com.zenrivio.notifyassist.services.filter;

import android.app.Notification;
import android.content.Context;
import android.service.notification.StatusBarNotification;

import com.zenrivio.notifyassist.util.NotifUtils;

/**
 * NotificationFilter decides which status bar notifications listeners
 * should skip.
 */
public class NotificationFilter {

    /**
     * @return true if the notification should be ignored by listeners.
     */
    public static boolean shouldIgnore(Context ctx, StatusBarNotification sbn) {
        return isExempt(ctx, sbn) || isSystemPackage(sbn.getPackageName());
    }

    /**
     * return true if the sbn is excempt of filtering.
     */
    public static boolean isExempt(Context ctx, StatusBarNotification sbn) {
        // True for notifications that cannot be cleared, ongoing ones, those matched by
        // NotifUtils.isCallOrHangoutsRing, ones posted by this app, and ones with no notification
        // or no extras; the null notification check comes first so the extras read cannot fail.
        return !sbn.isClearable() || sbn.isOngoing() ||
                NotifUtils.isCallOrHangoutsRing(sbn) ||
                (sbn.getPackageName().equalsIgnoreCase(ctx.getPackageName())) ||
                (sbn.getNotification() == null) ||
                (sbn.getNotification().extras == null);
    }

    public static boolean isSystemPackage(String packageName) {
        // Matches the three names ignoring case; packageName must not be null.
        return packageName.equalsIgnoreCase("com.android.providers.downloads")
                || packageName.equalsIgnoreCase("android")
                || packageName.equalsIgnoreCase("com.android.shell");
    }

    public static boolean hasTextLines(Notification n) {
        if (n.extras != null) {
            CharSequence[] seqs = n.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);

            // Extras without the text lines array, or with an empty one, give false.
            if (seqs != null && seqs.length > 0) {
                return true;
            }
        }

        return false;
    }
}
