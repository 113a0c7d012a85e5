package com.appsflyer;

import android.content.Context;

/**
 * Stand-in for the AppsFlyer SDK's AppsFlyerLib in the obfuscated form this app was built
 * against (the served af-android-sdk has other names): keeps the settings, sends nothing.
 * b(String) sets the dev key, c(String) the currency, a(boolean)/b(boolean) switch the SDK's
 * own options, a(Context) reports the app start.
 */
public final class AppsFlyerLib {
    private static String devKey;
    private static String currencyCode;
    private static boolean useHttpFallback;
    private static boolean collectImei;
    private static int launches;

    private AppsFlyerLib() {
    }

    public static void b(String key) {
        devKey = key;
    }

    public static void c(String currency) {
        currencyCode = currency;
    }

    public static void a(boolean enabled) {
        useHttpFallback = enabled;
    }

    public static void b(boolean enabled) {
        collectImei = enabled;
    }

    public static void a(Context context) {
        launches++;
    }

    public static String getDevKey() {
        return devKey;
    }

    public static String getCurrencyCode() {
        return currencyCode;
    }

    public static int getLaunchCount() {
        return launches;
    }
}
