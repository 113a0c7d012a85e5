/*
 * Caches resource ids looked up by name and type in the application's own package, keyed by
 * "type/name", for example "drawable/icon". A miss calls getIdentifier once and stores the result,
 * including 0 for names that do not exist.
 */
package com.zenrivio.plugin;

import android.content.Context;
import android.content.res.Resources;

import java.util.HashMap;

/**
 * 该类用于优化获取资源ID的性能。
 * 
 */
public final class ResourceIdCache {
    private final HashMap<String, Integer> idCache;
    private final StringBuffer keyBuffer;
    private final Context appContext;

    public ResourceIdCache(Context ctx) {
        super();

        this.idCache = new HashMap<String, Integer>();
        this.keyBuffer = new StringBuffer(128);

        // Keeps the application context, not the context passed in.
        this.appContext = ctx.getApplicationContext();
    }

    public int getResourceId(String name, String type) {
        // Reuses one buffer per call by clearing it before building the key.
        keyBuffer.setLength(0);
        keyBuffer.append(type);
        keyBuffer.append('/');
        keyBuffer.append(name);

        String key = keyBuffer.toString();
        Integer id = idCache.get(key);
        if (id == null) {
            Resources resources = appContext.getResources();
            id = resources.getIdentifier(name, type, appContext.getPackageName());

            // A 0 result is cached too, so repeated misses skip getIdentifier.
            idCache.put(key, id);
        }

        return id;
    }
}
