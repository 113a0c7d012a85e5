package com.zenrivio.plugin;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.util.Log;
import android.util.SparseIntArray;

import com.zenrivio.debug.DebugLog;
import com.zenrivio.support.reflect.PluginVerifier;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;

/**
 * A helper class to load plug-in APK
 *
 */
final class ApkPluginLoader implements Plugin {
    private static final String LOG_TAG = "ApkPluginLoader";

    /**
     * Stays 0 until ensureAppVersion succeeds, so a failed lookup is retried on the next
     * compatibility check.
     */
    static private volatile int appVersion = 0; // As app package version

    // The plug-in class loader, or null when the plug-in has no compatibility class
    private final ClassLoader classLoader;
    private final String pluginPath;
    private final String pluginKey;

    // For fast translation R.xx.xxx
    private final SparseIntArray resourceIdMap;

    /**
     * Load plug-in APK
     * @param context   Context
     * @param apkPath   Path of plug-in APK
     * @param parent    Parent ClassLoader
     * @return Plugin or null when failed
     */
    static public final Plugin loadApk(Context context, String apkPath, ClassLoader parent) {
        Plugin plugin = null;

        File apkFile = new File(apkPath);
        // A missing file gives null without throwing; any load failure, including a signature
        // mismatch, is logged and also gives null.
        if (apkFile.exists()) {
            try {
                plugin = new ApkPluginLoader(context, apkPath, parent);
            }
            catch (Exception | UnsupportedClassVersionError e) {
                if (DebugLog.isLoggable(LOG_TAG, Log.WARN))
                    DebugLog.warnThrowable(LOG_TAG, "Load APK plug-in: " + apkPath, e);
            }
        }
        else if (DebugLog.isLoggable(LOG_TAG, Log.DEBUG)) {
            DebugLog.debug(LOG_TAG, "APK plug-in '" + apkPath + "' doesn't exist");
        }
        return plugin;
    }

    /**
     * Load an installed package
     * @param context   Context
     * @param pkgName   Package name
     * @param parent    Parent ClassLoader
     * @return Plugin or null when failed
     */
    static public final Plugin loadInstalledApp(Context context, String pkgName, ClassLoader parent) {
        Plugin plugin = null;

        try {
            PackageInfo pkginfo = context.getPackageManager().getPackageInfo(pkgName, PackageManager.GET_SIGNATURES);
            plugin = new ApkPluginLoader(context, pkginfo, parent);
        }
        catch (PackageManager.NameNotFoundException e) {
            if (DebugLog.isLoggable(LOG_TAG, Log.DEBUG))
                DebugLog.debug(LOG_TAG, "APP plug-in '" + pkgName + "' doesn't exist");
        }
        catch (Exception | UnsupportedClassVersionError e) {
            if (DebugLog.isLoggable(LOG_TAG, Log.WARN))
                DebugLog.warnThrowable(LOG_TAG, "Load APP plug-in: " + pkgName, e);
        }
        return plugin;
    }

    /**
     * Constructor
     * @param context   Context
     * @param apkPath   Path of plug-in APK
     * @param parent    Parent ClassLoader
     * @throws ClassNotFoundException
     * @throws IllegalAccessException
     * @throws InstantiationException
     * @throws InvocationTargetException
     */
    private ApkPluginLoader(Context context, String apkPath, ClassLoader parent)
                    throws ClassNotFoundException, IllegalAccessException, InstantiationException,
                    InvocationTargetException {

        // Only load the verified plugs.
        PackageParserProxy parser = new PackageParserProxy(context, apkPath);

        // Signatures are checked before any code from the APK is loaded, so a mismatch stops
        // loading early.
        if (!PluginVerifier.matchesSigners(context, parser.getSignatures()))
            throw new SecurityException("Signatures not match!");

        // The raw loader is kept for building the id map even when checkCompatibility returns null
        // for the exported loader.
        ClassLoader pluginLoader = createDexClassLoader(context, apkPath, parent);
        String pkgName = parser.getPackageName();
        this.classLoader = checkCompatibility(context, pluginLoader);
        this.pluginPath = apkPath;
        // Example key: type APK, package a.b and version 7 give "APK_a.b_7".
        this.pluginKey = buildKey("APK", pkgName, parser.getVersionCode());
        this.resourceIdMap = buildResourceIdMap(context, pkgName, pluginLoader);
    }

    /**
     * Initialize plug-in APK
     * @param context   Context
     * @param pkginfo   Package info of plug-in APK
     * @param parent    Parent ClassLoader
     * @throws ClassNotFoundException
     * @throws IllegalAccessException
     * @throws InstantiationException
     * @throws InvocationTargetException
     */
    private ApkPluginLoader(Context context, PackageInfo pkginfo, ClassLoader parent)
                    throws ClassNotFoundException, IllegalAccessException, InstantiationException,
                    InvocationTargetException {

        if (!PluginVerifier.matchesSigners(context, pkginfo.signatures)) {
            throw new SecurityException("Signatures not match!");
        }

        String pluginPath = pkginfo.applicationInfo.sourceDir;
        ClassLoader pluginLoader = createDexClassLoader(context, pluginPath, parent);

        this.classLoader = checkCompatibility(context, pluginLoader);
        this.pluginPath = pluginPath;
        this.pluginKey = buildKey("APP", pkginfo.packageName, pkginfo.versionCode);
        this.resourceIdMap = buildResourceIdMap(context, pkginfo.packageName, pluginLoader);
    }

    @Override
    public String getId() {
        return pluginKey;
    }

    @Override
    public ClassLoader getClassLoader() {
        return this.classLoader;
    }

    @Override
    public ResourceProvider createResources(Resources base) {
        // Each call builds a new ApkResources over the assets for pluginPath, sharing one id map;
        // without the assets there are no plug-in resources (null).
        AssetManager assets = PluginAssets.createAssetManager(pluginPath);
        return (null != assets) ? new ApkResources(assets, base, resourceIdMap) : null;
    }

    /**
     * Construct plug-in key
     * @param type      Plug-in type
     * @param pkgName   Package name
     * @param version   Plug-in version
     * @return Plug-in key
     */
    static protected String buildKey(String type, String pkgName, int version) {
        StringBuilder sb = new StringBuilder(32);
        sb.append(type).append('_').append(pkgName).append('_').append(version);
        return sb.toString();
    }

    /**
     * Initialize Dex ClassLoader
     * @param context   Context
     * @param apkPath   APK path
     * @param parent    Parent ClassLoader
     * @return DexClassLoader
     */
    static protected ClassLoader createDexClassLoader(Context context, String apkPath, ClassLoader parent) {
        // Optimized dex output goes to the app private directory "extdex"; no native library path
        // is given.
        final File optimizedDirectory = context.getDir("extdex", Context.MODE_PRIVATE);
        final DexClassLoader dexLoader = new DexClassLoader(apkPath, 
                        optimizedDirectory.getAbsolutePath(), null, parent);
        return dexLoader;
    }

    /**
     * Check compatibility of the plug-in
     * @param context   Context
     * @param loader    Dex ClassLoader of plug-in APK
     * @return Dex ClassLoader, or null when the plug-in has no compatibility class
     * @throws IllegalAccessException
     * @throws InstantiationException
     */
    static private ClassLoader checkCompatibility(Context context, ClassLoader loader)
                    throws IllegalAccessException, InstantiationException {
        try {
            ensureAppVersion(context);
            // A plugin without this class is treated as incompatible and gets a null loader
            // instead of failing.
            Class<?> clazz = loader.loadClass("com.zenrivio.plugin.ConcretePluginCompatibility");
            PluginInfo pi = (PluginInfo)clazz.newInstance();
            String targetVer = pi.getPluginVersion();
            String requiredVer = pi.getRequiredVersion();

            // Loading is refused when the app is older than the required version or the
            // plugin version parses below 0.
            if ((appVersion < parseVersion(requiredVer) || parseVersion(targetVer) < 0)) {
                throw new UnsupportedClassVersionError("targetVer = " + targetVer + ", requiredVer = " + requiredVer);
            }
        }
        catch (ClassNotFoundException e) {
            // Other reflection errors, and UnsupportedClassVersionError, propagate to the caller
            // and stop construction.
            loader = null; // Incompatible
        }
        return loader;
    }

    /**
     * Build resource id map
     * @param context   Context
     * @param pkgName   Package name of plug-in
     * @param loader    Dex ClassLoader of plug-in
     * @return Resource id map
     */
    static private final SparseIntArray buildResourceIdMap(Context context, String pkgName, ClassLoader loader) {
        // Maps host resource ids to plugin ids; on any failure the map built so far is returned.
        SparseIntArray resourceIdMap = new SparseIntArray();
        try {
            Resources res = context.getResources();
            String resPkg = context.getPackageName();
            Class<?> rclazz = loader.loadClass(pkgName + ".R");
            for (Class<?> aclazz : rclazz.getClasses()) {
                String restype = aclazz.getSimpleName(); // R.xx
                for (Field f : aclazz.getFields()) {
                    Class<?> ft = f.getType();
                    // Only int fields are mapped, so int array fields such as styleable arrays are
                    // skipped.
                    if (!int.class.equals(ft))
                        continue;

                    String resname = f.getName(); // R.xx.xxx
                    // Looks up the same type and name in the host package; 0 means the host has no
                    // such resource, so nothing is mapped.
                    int resid = res.getIdentifier(resname, restype, resPkg);
                    if (resid != 0)
                        resourceIdMap.put(resid, f.getInt(null));
                    if (DebugLog.isLoggable(LOG_TAG, Log.DEBUG))
                        DebugLog.debug(LOG_TAG, "Mapping resource " + pkgName + '@'
                                        + restype + '/' + resname + " to 0x" + Integer.toHexString(resid));
                }
            }
        }
        catch (Exception e) {
            DebugLog.warnThrowable(LOG_TAG, "getResouceIdMap()", e);
        }
        return resourceIdMap;
    }

    private static final void ensureAppVersion(Context context) {
        if (appVersion == 0) {
            try {
                String appVerString = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
                appVersion = parseVersion(appVerString);
            }
            catch (Exception e) {
                DebugLog.warnThrowable(LOG_TAG, "ensureAppVersion()", e);
            }
        }
    }

    private static final int parseVersion(String str) {
        int ver = 0;
        try {
            // Fewer than four parts, a non-number, or null stops parsing with the partial sum
            // kept, so "2.3" gives 20,300,000 and null gives 0.
            String[] vers = str.split("\\.");
            ver += 100 * 100 * 1000 * Integer.parseInt(vers[0]);
            ver += 100 * 1000 * Integer.parseInt(vers[1]);
            ver += 1000 * Integer.parseInt(vers[2]);
            ver += Integer.parseInt(vers[3]);
        } catch (Exception e) {
            if (DebugLog.isLoggable(LOG_TAG, Log.WARN))
                DebugLog.warn(LOG_TAG, "getVersionInt(" + str + ") = " + ver);
        }
        return ver;
    }
}
