package com.leanplum;

import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

/**
 * Stand-in for Leanplum's hook that adjusts a push notification before it is shown.
 */
public interface LeanplumPushNotificationCustomizer {
    void customize(NotificationCompat.Builder builder, Bundle extras);
}
