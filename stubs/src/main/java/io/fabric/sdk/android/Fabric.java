package io.fabric.sdk.android;

import android.content.Context;

/**
 * Stand-in for Fabric's entry point (io.fabric.sdk.android.Fabric), which is not served on Maven
 * Central: with(context, kits) starts nothing.
 */
public final class Fabric {
    private static Fabric instance;

    private Fabric() {
    }

    public static synchronized Fabric with(Context context, Object... kits) {
        instance = new Fabric();
        return instance;
    }
}
