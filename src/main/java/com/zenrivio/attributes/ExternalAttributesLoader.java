/*
 * Loads preference files shipped as assets by another installed package into the java.util.prefs
 * tree. The constructor takes the package name and a system-only switch from XML attributes.
 * load() first resolves that package's Resources, then lists the files under "<caller
 * package>/attributes" in its assets and imports each one. The external package is used only if it
 * passes the system check (when required) and the signer check. Failures at any step are logged
 * and never thrown to the caller.
 */
package com.zenrivio.attributes;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;

import com.zenrivio.debug.DebugLog;
import com.zenrivio.support.reflect.PluginVerifier;

import java.io.File;
import java.io.InputStream;
import java.util.prefs.Preferences;

/**
 * 装载其它软件中的属性文件为Attributes
 * <p>
 * <pre>
 * 读取属性文件依赖的是Resources相对于Context.getAssets()的封装能力，所以
 * 读取方式上是完全相同的。
 * </pre>
 */
 
public final class ExternalAttributesLoader implements AttributesLoader {
    
    /**
     * The context is not used here; "pkg" and "sys" are read without a namespace, "sys" defaults
     * to false, and a missing "pkg" leaves packageName null so load() later does nothing.
     */
    public ExternalAttributesLoader(Context context, AttributeSet attrs) {
        packageName = attrs.getAttributeValue(null, "pkg");
        systemOnly = attrs.getAttributeBooleanValue(null, "sys", false);
    }

    /*
     * @see AttributesLoader#load(Context)
     */
    @Override
    public void load(Context context) {
        Resources res = resolveResources(context);
        if (null != res) {
            try {
                // The folder is named after the calling app's package, not the external one, e.g.
                // "com.example.app/attributes".
                StringBuilder paths = new StringBuilder(context.getPackageName());
                String basePath = paths.append(
                        File.separatorChar)
                    .append("attributes").toString();
                // list() returns bare file names, so each one is joined back onto basePath below.
                String[] files = res.getAssets().list(basePath);
                StringBuilder buf = new StringBuilder();
                for (String file : files) {
                    // The builder is reused across iterations; resetting its length avoids
                    // carrying the previous path into the next, e.g.
                    // "com.example.app/attributes/a.xml".
                    buf.setLength(0);
                    buf.append(basePath).append(File.separatorChar).append(file);
                    loadAsset(res, buf.toString());
                }
            } catch (Exception ex) {
                // Only failures in listing reach here; each file's failures are caught inside
                // loadAsset, so one bad file does not stop the rest.
                if (DebugLog.isLoggable("ExternalAttributesLoader", Log.WARN)) {
                    DebugLog.warnThrowable("ExternalAttributesLoader", "load()", ex);
                }
            }
        }
    }
    
    private void loadAsset(Resources res, String assetName) {
        try {
            InputStream in = res.getAssets().open(assetName);
            try {
                // A parse failure is logged under its own tag, separate from a failure to open the
                // asset.
                Preferences.importPreferences(in);
            } catch (Exception ignored) {
                if (DebugLog.isLoggable("ExternalAttributesLoader", Log.WARN)) {
                    DebugLog.warnThrowable("ExternalAttributesLoader",
                        "importPreferences(" + assetName + ")", ignored);
                }
            }
            // Reached whether or not the import succeeded, because the inner catch absorbs import
            // errors.
            in.close();
        } catch (Exception ignored) {
            if (DebugLog.isLoggable("ExternalAttributesLoader", Log.WARN)) {
                DebugLog.warnThrowable("ExternalAttributesLoader",
                    "loadFromAssetFile(" + assetName + ")", ignored);
            }
        }
    }
    
    private Resources resolveResources(Context context) {
        if (!TextUtils.isEmpty(packageName)) {
            try {
                PackageManager pm = context.getPackageManager();
                final PackageInfo info = pm.getPackageInfo(packageName, 0);
                // With systemOnly set, either FLAG_SYSTEM or FLAG_UPDATED_SYSTEM_APP is enough to
                // pass.
                if (systemOnly && 0 == (info.applicationInfo.flags
                        & (ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP))) {
                    if (DebugLog.isLoggable("ExternalAttributesLoader", Log.WARN)) {
                        DebugLog.debug("ExternalAttributesLoader", "Application: "
                                + packageName + " is not a system application.");
                    }
                } else if (!PluginVerifier.matchesSigner(context, packageName)) {
                	// The signer check runs only after the system check passed or was not
                	// required.
                	if (DebugLog.isLoggable("ExternalAttributesLoader", Log.WARN)) {
                        DebugLog.debug("ExternalAttributesLoader", "Application: "
                                + packageName + " is not a certificated application.");
                    }
                } else {
                    // This is the only path that yields Resources.
                    return pm.getResourcesForApplication(info.applicationInfo);
                }
            } catch (PackageManager.NameNotFoundException e) {
                if (DebugLog.isLoggable("ExternalAttributesLoader", Log.DEBUG)) {
                    DebugLog.debug("ExternalAttributesLoader", "Application: "
                            + packageName + " not found.");
                }
            } catch (Exception ex) {
                DebugLog.warnThrowable("ExternalAttributesLoader", "getExternalResources()", ex);
            }
        }
        // Null covers an empty name, an unknown package, a failed check or any other exception.
        return null;
    }
    
    private String packageName;
    private boolean systemOnly;
}
