/*
 * Creates an AssetManager for a single package path through reflection, because its no-argument
 * constructor and addAssetPath are not public; createAssetManager returns null whenever this
 * fails.
 */
package com.zenrivio.plugin;

import android.content.res.AssetManager;

import com.zenrivio.debug.DebugLog;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

final class PluginAssets {
    private static Constructor<AssetManager> constructor = null;
    private static Method addAssetPathMethod = null;

    static {
        // A lookup failure is swallowed and leaves the fields null, so each later create call
        // fails inside its own try and returns null.
        try {
            constructor = AssetManager.class.getDeclaredConstructor();
            addAssetPathMethod = AssetManager.class.getDeclaredMethod("addAssetPath", String.class);
        } catch (Exception e) {
        }
    }

    public static AssetManager createAssetManager(String path) {
        AssetManager retval = null;
        try {
            retval = constructor.newInstance();
            Object cookie = addAssetPathMethod.invoke(retval, path);
            // addAssetPath returns a cookie; a non-Integer result or a cookie of 0 means the path
            // was not added.
            if (!(cookie instanceof Integer) || (Integer) cookie == 0) {
                retval = null;
            }
        } catch (Exception e) {
            retval = null;
            DebugLog.warnThrowable("AssetManagerProxy", "newInstance()", e);
        }
        return retval;
    }
}
