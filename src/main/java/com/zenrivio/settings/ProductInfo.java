package com.zenrivio.settings;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import com.zenrivio.config.Storage;
import com.zenrivio.config.StorageManagerDelegate;
import com.zenrivio.debug.DebugLog;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * Utility class to get application information.
 */
public final class ProductInfo {

    /**
     * Same key-to-getter scheme as DeviceInfo, read from the "provider.product" storage.
     */
    private static final Map<String, Method> methodByKey = new HashMap<String, Method>();
    
    static {
        Map<String, String> map = new HashMap<String, String>();
        map.put("product_verCode", "getProductVersionCodeString");
        map.put("product_verName", "getProductVersionName");
        map.put("product_name", "getProductName");
        map.put("product_alias", "getProductAlias");
        // These keys have no live source; they read as the empty string or false until written to
        // storage.
        map.put("product_id", "getEmptyString");
        map.put("product_affid", "getEmptyString");
        map.put("product_sku", "getEmptyString");
        map.put("is_flex", "getFalse");
        map.put("force_registration", "getFalse");
        map.put("force_tablet", "getFalse");
        map.put("force_phone", "getFalse");
        map.put("activation_code", "getEmptyString");
        map.put("install_id", "getEmptyString");
        map.put("provisioning_id", "getEmptyString");
        map.put("product_encrypted_key", "getEmptyString");
        // This getter returns an int, but the class offers no getInt, so reading this key through
        // getBoolean or getString fails the cast and returns the default.
        map.put("product_account_subscription", "getDefaultValueAccountSubscription");

        for (Map.Entry<String, String> entry:map.entrySet()) {
            try {
                methodByKey.put(entry.getKey(), ProductInfo.class.getDeclaredMethod(entry.getValue(), Context.class));
            } catch (NoSuchMethodException e) {
            }
        }
    }

    /**
     * Get the value associated with the key
     * @param cxt The context.
     * @param key String
     * @return boolean For non-exist key will return false
     */
    public static final boolean getBoolean(Context cxt, String key) {
        boolean ret = false;
        
        try {
            boolean defVal = false;
            // read from persist storage
            Storage storage = (Storage) new StorageManagerDelegate(cxt).getStorage("provider.product");
            // A stored value wins over the computed default for the same key.
            if (storage.contains(key)) { // only persist type data stored in storage
                ret = storage.getBoolean(key, defVal);
            } else { // for the value type is changing on device it couldn't store in preference
                ret = (Boolean) invokeUnderlineMethod(cxt, key);
            }
        } catch (Exception e) {
            if (DebugLog.isLoggable("Product", Log.WARN)) {
                DebugLog.warnThrowable("Product", "getBoolean(" + key + ")", e);
            }
        }
        
        return ret;
    }

    /**
     * Get the value associated with the key
     * @param cxt The context.
     * @param key String
     * @return String
     */
    public static final String getString(Context cxt, String key) {
        String ret = "";
        
        try {
            // read from persist storage
            Storage storage = (Storage) new StorageManagerDelegate(cxt).getStorage("provider.product");
            if (storage.contains(key)) { // only persist type data stored in storage
                ret = storage.getString(key, null);
            } else { // for the value type is changing on device it couldn't store in preference
                ret = (String) invokeUnderlineMethod(cxt, key);
            }
        } catch (Exception e) {
            if (DebugLog.isLoggable("Product", Log.WARN)) {
                DebugLog.warnThrowable("Product", "getString(" + key + ")", e);
            }
        }
        
        return ret;
    }
    
    private static Object invokeUnderlineMethod(Context cxt, String key) throws IllegalAccessException, InvocationTargetException {
        Method method = methodByKey.get(key);
        return method.invoke(null, cxt);
    }
    
    private static final int getProductVersionCode(Context context) throws PackageManager.NameNotFoundException {
        // A NameNotFoundException reaches callers wrapped in InvocationTargetException and ends up
        // as the logged fallback value.
        return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
    }
    
    private static final String getProductVersionCodeString(Context context) throws PackageManager.NameNotFoundException {
        return String.valueOf(getProductVersionCode(context));
    }
    
    private static final String getProductVersionName(Context context) throws PackageManager.NameNotFoundException {
        return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
    }
    
    private static final String getProductName(Context context) {
        // Uses the app label as the user sees it, which may be localized.
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
    
    private static final String getProductAlias(Context context) {
        return context.getPackageName();
    }
    
    /**
     * Return an empty string as the default value.
     * @param context The application context.
     * @return An empty string.
     */
    private static final String getEmptyString(Context context) {
        return "";
    }

    /**
     * Return false as the default value.
     * @param context The application context.
     * @return false.
     */
    private static final boolean getFalse(Context context) {
        return false;
    }

    /**
     * Return default value for account subscription.
     * @param context The application context.
     * @return Default value for account subscription.
     */
    private static final int getDefaultValueAccountSubscription(Context context) {
        return 0;
    }

}
