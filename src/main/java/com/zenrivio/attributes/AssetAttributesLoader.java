/*
 * Imports every file under the host application's assets/attributes folder into the
 * java.util.prefs tree, where PreferencesAttributes later reads it. load lists the folder and
 * hands each asset path to loadAsset, which parses one file with Preferences.importPreferences.
 * Failures are only logged. A bad file is skipped without stopping the others, and a failed
 * listing ends the load.
 */
package com.zenrivio.attributes;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;

import com.zenrivio.debug.DebugLog;

import java.io.File;
import java.io.InputStream;
import java.util.prefs.Preferences;

/**
 * 从Assets目录下装载属性文件为Attributes
 */
 
public final class AssetAttributesLoader implements AttributesLoader {
    
    /**
     * Both arguments are ignored. The constructor only matches the (Context, AttributeSet) shape
     * that the other loaders share.
     */
    public AssetAttributesLoader(Context context, AttributeSet attrs) {
    }

    /*
     * @see AttributesLoader#load(Context)
     */
    @Override
    public void load(Context context) {
        // 装载的内容为assets/attributes目录下的所有文件
        try {
            String[] files = context.getAssets().list("attributes");
            StringBuffer buf = new StringBuffer();
            for (String file : files) {
                buf.setLength(0);
                // Builds a path relative to the assets root, e.g. file x.xml gives
                // attributes/x.xml. The buffer is reset first so earlier entries don't pile up in
                // it.
                buf.append("attributes").append(File.separatorChar).append(file);
                loadAsset(context, buf.toString());
            }
        } catch (Exception ex) {
            if (DebugLog.isLoggable("AssetAttributesLoader", Log.WARN)) {
                DebugLog.warnThrowable("AssetAttributesLoader", "load()", ex);
            }
        }
    }
    
    private void loadAsset(Context context, String assetName) {
        try {
            InputStream in = context.getAssets().open(assetName);
            try {
                Preferences.importPreferences(in);
            } catch (Exception ignored) {
                if (DebugLog.isLoggable("AssetAttributesLoader", Log.WARN)) {
                    DebugLog.warnThrowable("AssetAttributesLoader", 
                        "importPreferences(" + assetName + ")", ignored);
                }
            }
            in.close();
        } catch (Exception ignored) {
            if (DebugLog.isLoggable("AssetAttributesLoader", Log.WARN)) {
                DebugLog.warnThrowable("AssetAttributesLoader", 
                    "loadFromAssetFile(" + assetName + ")", ignored);
            }
        }
    }
}
