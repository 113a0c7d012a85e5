package com.appsflyer;

import android.content.Context;

/**
 * Stand-in for the AppsFlyer SDK's AppsFlyerLib in the obfuscated form this app was built
 * against (the served af-android-sdk has other names): sends nothing. b(String) takes the dev
 * key, c(String) the currency and a(Context) the app start; a(boolean)/b(boolean) switch the
 * SDK's own options.
 */
public final class AppsFlyerLib {
    private static boolean useHttpFallback;
    private static boolean collectImei;

    private AppsFlyerLib() {
    }

    public static void b(String key) {
    }

    public static void c(String currency) {
    }

    public static void a(boolean enabled) {
        useHttpFallback = enabled;
    }

    public static void b(boolean enabled) {
        collectImei = enabled;
    }

    public static void a(Context context) {
    }
}
