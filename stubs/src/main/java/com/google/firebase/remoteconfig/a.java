package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Stand-in for FirebaseRemoteConfig (shipped obfuscated as "a"): serves the defaults it is given
 * (its keys and values); fetching never completes because no server is reached.
 */
public class a {
    private static final a instance = new a();
    private final Map<String, Object> defaults = new HashMap<>();
    private c settings = new c.a().a();

    /** getInstance */
    public static a a() {
        return instance;
    }

    /** setConfigSettings */
    public void a(c settings) {
        this.settings = settings;
    }

    /** setDefaults from an XML resource; the stand-in keeps none, so reads give the callers' defaults */
    public void a(int xmlResId) {
    }

    /** setDefaults: these replace the earlier defaults */
    public void a(Map<String, Object> values) {
        defaults.clear();
        defaults.putAll(values);
    }

    /** getKeysByPrefix */
    public Set<String> e(String prefix) {
        Set<String> keys = new TreeSet<>();
        for (String key : defaults.keySet()) {
            if (key.startsWith(prefix == null ? "" : prefix)) {
                keys.add(key);
            }
        }
        return keys;
    }

    /** getLong */
    public long a(String key) {
        try {
            return Long.parseLong(b(key));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** getDouble */
    public double d(String key) {
        try {
            return Double.parseDouble(b(key));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** getInfo */
    public b c() {
        return new b(settings);
    }

    /** fetch */
    public Task<Void> a(long cacheExpirationSeconds) {
        return new Task<Void>();
    }

    /** activateFetched */
    public boolean b() {
        return false;
    }

    /** getBoolean */
    public boolean c(String key) {
        Object v = defaults.get(key);
        return v != null && Boolean.parseBoolean(String.valueOf(v));
    }

    /** getString */
    public String b(String key) {
        Object v = defaults.get(key);
        return v == null ? "" : String.valueOf(v);
    }
}
