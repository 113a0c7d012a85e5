package com.leanplum;

/**
 * Stand-in for Leanplum's push service: no push arrives without the Leanplum servers.
 */
public final class LeanplumPushService {

    private LeanplumPushService() {
    }

    public static void enableFirebase() {
    }

    public static void setCustomizer(LeanplumPushNotificationCustomizer value) {
    }
}
