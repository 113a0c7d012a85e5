/*
 * Answers device-property lookups by key, first from the persisted "provider.device" storage and
 * otherwise by reflectively calling a matching private probe method. The static initializer binds
 * each key to a method that takes a Context. getBoolean, getInt and getString each open storage on
 * every call, prefer a stored value, and otherwise go through invokeUnderlineMethod. Every
 * exception is turned into a default for that type. The probes read secure settings, package
 * features, the configuration, TelephonyManager and WifiManager.
 */
package com.zenrivio.settings;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.zenrivio.config.Storage;
import com.zenrivio.config.StorageManagerDelegate;
import com.zenrivio.debug.DebugLog;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * Utility class to get the device information.
 */
public final class DeviceInfo {

    /**
     * Maps each key to its probe method and is filled only in the static block; every entry points
     * to a static DeviceInfo method with a single Context parameter.
     */
    private static final Map<String, Method> methodByKey = new HashMap<String, Method>();
    
    static {
        Map<String, String> map = new HashMap<String, String>();
        map.put("device_id", "getDeviceId");
        map.put("is_tablet", "isTabletDevice");
        map.put("phone_type", "getPhoneType");
        map.put("phone_number", "getPhoneNumber");
        map.put("phone_subscriber", "getPhoneSubscriberId");
        map.put("sim_serial", "getSimSerial");
        map.put("sim_op_id", "getSimOperatorId");
        map.put("sim_op_name", "getSimOperatorName");
        map.put("sim_op_conuntry", "getSimOperatorCountry");
        map.put("net_op_id", "getNetworkOperatorId");
        map.put("net_op_name", "getNetworkOperatorName");
        map.put("net_op_conuntry", "getNetworkOperatorCountry");
        map.put("wifi_mac", "getWifiMacAddress");
        // device_status has no live probe, so when storage lacks it getString yields the empty
        // string.
        map.put("device_status", "getEmptyString");

        for (Map.Entry<String, String> entry:map.entrySet()) {
            try {
                // getDeclaredMethod finds private methods, and invoking them needs no
                // setAccessible because the caller is DeviceInfo itself. A name with no matching
                // Context method is skipped silently, which leaves that key unmapped.
                methodByKey.put(entry.getKey(), DeviceInfo.class.getDeclaredMethod(entry.getValue(), Context.class));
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
        // Stays false for unmapped keys, for probes of another type, or for any failure in storage
        // or the probe.
        boolean ret = false;
        
        // Failures are only logged, never rethrown, so callers cannot tell a failure from a
        // genuine default.
        try {
            boolean defVal = false;
            // read from persist storage
            Storage storage = (Storage) new StorageManagerDelegate(cxt).getStorage("provider.device");
            // A persisted value overrides the live probe, so a stored is_tablet wins over the
            // screen check.
            if (storage.contains(key)) { // only persist type data stored in storage
                ret = storage.getBoolean(key, defVal);
            } else { // for the value type is changing on device it couldn't store in preference
                // This is an unboxing cast. A probe that returns a non-Boolean throws
                // ClassCastException, and an unknown key gives a null Method whose invoke throws
                // NullPointerException; both end in the catch below.
                ret = (Boolean) invokeUnderlineMethod(cxt, key);
            }
        } catch (Exception e) {
            if (DebugLog.isLoggable("Device", Log.WARN)) {
                DebugLog.warnThrowable("Device", "getBoolean(" + key + ")", e);
            }
        }
        
        return ret;
    }

    /**
     * Get the value associated with the key
     * @param cxt The context.
     * @param key String
     * @return int For non-exist key will return -1
     */
    public static final int getInt(Context cxt, String key) {
        // -1 marks failure. Among the mapped probes only phone_type returns an int, so getInt(cxt,
        // "phone_type") yields the TelephonyManager constant. getInt(cxt, "device_id") tries to
        // cast a String to Integer, fails and returns -1.
        int ret = -1;
        
        try {
            // read from persist storage
            Storage storage = (Storage) new StorageManagerDelegate(cxt).getStorage("provider.device");
            if (storage.contains(key)) { // only persist type data stored in storage
                ret = storage.getInt(key, -1);
            } else { // for the value type is changing on device it couldn't store in preference
                ret = (Integer) invokeUnderlineMethod(cxt, key); 
            }
        } catch (Exception e) {
            if (DebugLog.isLoggable("Device", Log.WARN)) {
                DebugLog.warnThrowable("Device", "getInt(" + key + ")", e);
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
        // Starts empty, so failures return "". A successful path can still return null, because
        // stored lookups pass null as the fallback and most telephony probes return null when the
        // service is missing.
        String ret = "";
        
        try { 
            // read from persist storage
            Storage storage = (Storage) new StorageManagerDelegate(cxt).getStorage("provider.device");
            if (storage.contains(key)) { // only persist type data stored in storage
                ret = storage.getString(key, null);
            } else { // for the value type is changing on device it couldn't store in preference
                ret = (String) invokeUnderlineMethod(cxt, key);
            }
        } catch (Exception e) {
            if (DebugLog.isLoggable("Device", Log.WARN)) {
                DebugLog.warnThrowable("Device", "getString(" + key + ")", e);
            }
        }
        
        return ret;
    }
    
    /**
     * Calls the probe statically with a null receiver and the Context; exceptions thrown inside
     * the probe arrive wrapped in InvocationTargetException.
     */
    private static Object invokeUnderlineMethod(Context cxt, String key) throws IllegalAccessException, InvocationTargetException {
        Method method = methodByKey.get(key);
        return method.invoke(null, cxt);
    }
    
    // returns the device id
    private static final String getDeviceId(Context cxt) {
        return Settings.Secure.getString(cxt.getContentResolver(),
                Settings.Secure.ANDROID_ID);
    }
    
    /**
     * Lint's NewApi check is silenced for smallestScreenWidthDp, which is read only behind the SDK
     * version test below.
     */
    @SuppressLint("NewApi")
    private static final boolean isTabletDevice(final Context context) {
        boolean isTabletDevice = false;
        // Verify if device is phone or tablet.
        PackageManager pm = context.getPackageManager();
        boolean hasTelephony = pm.hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
        // Devices without telephony count as tablets whatever their screen size; for devices with
        // telephony the screen decides.
        if (hasTelephony) {
            Configuration configuration = context.getResources().getConfiguration();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
                // Example: smallestScreenWidthDp 600 gives true and 599 gives false, in either
                // orientation.
                isTabletDevice = (configuration.smallestScreenWidthDp >= 600);
            } else {
                // Older devices fall back to the screen-size bucket; the mask keeps only the size
                // bits, so large and xlarge count as tablets and small and normal do not.
                isTabletDevice = (configuration.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
            }
        } else {
            isTabletDevice = true;
        }
        return isTabletDevice;
    }
    
    private static final int getPhoneType(final Context context) {
        TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager reports PHONE_TYPE_NONE rather than failing, so this probe
        // itself does not produce getInt's -1.
        return (tm != null) ? tm.getPhoneType() : TelephonyManager.PHONE_TYPE_NONE;
    }

    private static final String getPhoneNumber(final Context context) {
        TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        // This and the following telephony probes return null when the service is absent. If a
        // call throws, for example a SecurityException when phone-state permission is missing,
        // Method.invoke wraps it and getString returns the empty string instead.
        return (tm != null) ? tm.getLine1Number() : null;
    }

    private static final String getPhoneSubscriberId(final Context context) {
        TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        return (tm != null) ? tm.getSubscriberId() : null;
    }

    private static final String getSimSerial(final Context context) {
        TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        return (tm != null) ? tm.getSimSerialNumber() : null;
    }

    private static final String getSimOperatorId(final Context context) {
        TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        return (tm != null) ? tm.getSimOperator() : null;
    }

    private static final String getSimOperatorName(final Context context) {
        TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        return (tm != null) ? tm.getSimOperatorName() : null;
    }

    private static final String getSimOperatorCountry(final Context context) {
        TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        return (tm != null) ? tm.getSimCountryIso() : null;
    }

    private static final String getNetworkOperatorId(final Context context) { 
        TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        return (tm != null) ? tm.getNetworkOperator() : null;
    }

    private static final String getNetworkOperatorName(final Context context) {
        TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        return (tm != null) ? tm.getNetworkOperatorName() : null;
    }

    private static final String getNetworkOperatorCountry(final Context context) {
        TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        return (tm != null) ? tm.getNetworkCountryIso() : null;
    }
    
    private static final String getWifiMacAddress(final Context context) {
        WifiManager wifiMgr = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
        // Only the manager is null-checked; anything thrown while reading the connection info ends
        // in getString's catch and yields the empty string.
        return (wifiMgr != null) ? wifiMgr.getConnectionInfo().getMacAddress() : null;
    }
    
    /**
     * Takes an unused Context only so that getDeclaredMethod with the Context signature can bind
     * device_status to it.
     */
    private static final String getEmptyString(final Context context) {
        return "";
    }
}
