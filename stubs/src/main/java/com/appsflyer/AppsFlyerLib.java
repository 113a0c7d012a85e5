package com.appsflyer;

import android.content.Context;

/**
 * Stand-in for the AppsFlyer SDK's AppsFlyerLib in the static, partly obfuscated form this app
 * was built against (the served af-android-sdk has other names): sends nothing. a(boolean) and
 * b(boolean) switch two of the SDK's own options and keep their shipped names, as the app's use
 * does not show which options they are.
 */
public final class AppsFlyerLib {
    private static boolean useHttpFallback;
    private static boolean collectImei;

    private AppsFlyerLib() {
    }

    public static void setAppsFlyerKey(String key) {
    }

    public static void setCurrencyCode(String currency) {
    }

    public static void a(boolean enabled) {
        useHttpFallback = enabled;
    }

    public static void b(boolean enabled) {
        collectImei = enabled;
    }

    public static void sendTracking(Context context) {
    }
}
