/*
 * Imports a single raw resource, named by the file attribute, into the java.util.prefs tree with
 * Preferences.importPreferences. Any failure is logged rather than thrown.
 */
package com.zenrivio.attributes;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;

import com.zenrivio.debug.DebugLog;

import java.io.InputStream;
import java.util.prefs.Preferences;

/**
 * 从资源文件中装载属性文件
 */
 
public final class RawAttributesLoader implements AttributesLoader {
    
    public RawAttributesLoader(Context context, AttributeSet attrs) {
        // resourceId is already 0 from its initializer when this runs, so a missing file attribute
        // leaves it at 0. openRawResource then fails, and load only logs that.
        resourceId = attrs.getAttributeResourceValue(null, "file", resourceId);
    }

    /*
     * @see AttributesLoader#load(Context)
     */
    @Override
    public void load(Context context) {
        try {
            InputStream in = context.getResources().openRawResource(resourceId);
            try {
                Preferences.importPreferences(in);
            } catch (Exception ignored) {
                if (DebugLog.isLoggable("RawAttributesLoader", Log.WARN)) {
                    DebugLog.warnThrowable("RawAttributesLoader", 
                        "importPreferences(" + resourceId + ")", ignored);
                }
            }
            // Runs whether or not the import succeeded. An open failure skips this and goes to the
            // outer catch.
            in.close();
        } catch (Exception ex) {
            if (DebugLog.isLoggable("RawAttributesLoader", Log.WARN)) {
                DebugLog.warnThrowable("RawAttributesLoader", 
                    "load(" + resourceId + ")", ex);
            }
        }
    }
    
    private int resourceId = 0;
}
