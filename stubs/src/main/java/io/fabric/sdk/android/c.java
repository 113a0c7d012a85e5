package io.fabric.sdk.android;

import android.content.Context;

/**
 * Stand-in for Fabric's entry point (io.fabric.sdk.android.Fabric, shipped obfuscated as "c"),
 * which is not served on Maven Central: a(context, kits) starts nothing.
 */
public final class c {
    private static c instance;

    private c() {
    }

    public static synchronized c a(Context context, Object... kits) {
        instance = new c();
        return instance;
    }
}
