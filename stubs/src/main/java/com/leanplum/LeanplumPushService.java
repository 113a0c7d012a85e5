package com.leanplum;

/**
 * Stand-in for Leanplum's push service: keeps the provider choice and the customizer; no push
 * arrives without the Leanplum servers.
 */
public final class LeanplumPushService {
    private static boolean firebase;
    private static LeanplumPushNotificationCustomizer customizer;

    private LeanplumPushService() {
    }

    public static void enableFirebase() {
        firebase = true;
    }

    public static void setCustomizer(LeanplumPushNotificationCustomizer value) {
        customizer = value;
    }

    public static LeanplumPushNotificationCustomizer getCustomizer() {
        return customizer;
    }

    public static boolean isFirebaseEnabled() {
        return firebase;
    }
}
