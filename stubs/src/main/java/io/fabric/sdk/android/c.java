package io.fabric.sdk.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for Fabric's entry point (io.fabric.sdk.android.Fabric, shipped obfuscated as "c"),
 * which is not served on Maven Central: a(context, kits) records the kits and starts nothing.
 */
public final class c {
    private static c instance;
    private final List<Object> kits;

    private c(List<Object> kits) {
        this.kits = kits;
    }

    public static synchronized c a(Context context, Object... kits) {
        List<Object> list = new ArrayList<Object>();
        Collections.addAll(list, kits);
        instance = new c(list);
        return instance;
    }

    public List<Object> getKits() {
        return Collections.unmodifiableList(kits);
    }
}
