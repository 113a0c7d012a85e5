package com.zenrivio.settings;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.zenrivio.config.Storage;
import com.zenrivio.config.StorageManagerDelegate;
import com.zenrivio.debug.DebugLog;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Utility class to get the user information.
 */
public final class UserInfo {

    /**
     * Key-to-getter table read from the "provider.user" storage; user_id and user_email share the
     * same source.
     */
    private static final Map<String, Method> methodByKey = new HashMap<String, Method>();

    static {
        Map<String, String> map = new HashMap<String, String>();
        map.put("user_accepted_eula", "getEulaAccepted");
        map.put("user_registered", "getFalse");
        map.put("user_id", "getUserEmail");
        map.put("user_country", "getUserCountry");
        map.put("user_email", "getUserEmail");

        for (Map.Entry<String, String> entry:map.entrySet()) {
            try {
                methodByKey.put(entry.getKey(), UserInfo.class.getDeclaredMethod(entry.getValue(), Context.class));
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
            Storage storage = (Storage) new StorageManagerDelegate(cxt).getStorage("provider.user");
            // Only values written to storage are persisted; the others are recomputed from the
            // device on every call.
            if (storage.contains(key)) { // only persist type data stored in storage
                ret = storage.getBoolean(key, defVal);
            } else { // for the value type is changing on device it couldn't store in preference
                ret = (Boolean) invokeUnderlineMethod(cxt, key);
            }
        } catch (Exception e) {
            if (DebugLog.isLoggable("User", Log.WARN)) {
                DebugLog.warnThrowable("User", "getBoolean(" + key + ")", e);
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
            Storage storage = (Storage) new StorageManagerDelegate(cxt).getStorage("provider.user");
            if (storage.contains(key)) { // only persist type data stored in storage
                ret = storage.getString(key, null);
            } else { // for the value type is changing on device it couldn't store in preference
                ret = (String) invokeUnderlineMethod(cxt, key);
            }
        } catch (Exception e) {
            if (DebugLog.isLoggable("User", Log.WARN)) {
                DebugLog.warnThrowable("User", "getString(" + key + ")", e);
            }
        }
        
        return ret;
    }
    
    private static Object invokeUnderlineMethod(Context cxt, String key) throws IllegalAccessException, InvocationTargetException {
        Method method = methodByKey.get(key);
        return method.invoke(null, cxt);
    }
    
    private static final String getUserCountry(final Context context) {
        String simCountryIso = null;
        TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            simCountryIso = tm.getSimCountryIso();
        }
        
        // An empty or missing SIM country falls back to the default locale's country, which may
        // itself be empty.
        if (TextUtils.isEmpty(simCountryIso)) {
            simCountryIso = Locale.getDefault().getCountry();
        }
        
        return simCountryIso;
        
    }

    // Prefers a matching Google account, otherwise the first matching account.
    private static final String getUserEmail(Context context) {
        // Relax RFC
        Pattern emailPatten = java.util.regex.Pattern.compile("^[a-zA-Z0-9_/']+([\\.\\'-][\\..\\'-]?\\w+)*(\\-)?@\\w+([\\.\\'-]?\\w+)*\\.(\\w{2}|(com|net|org|edu|int|mil|gov" +
                "|arpa|biz|aero|name|coop|info|pro|museum|mobi|asia|jobs|cat))$", Pattern.CASE_INSENSITIVE);
        
        String userEmail = null;
        // Reading accounts can throw on missing permission; the caller catches it and returns its
        // default.
        Account[] accountList = AccountManager.get(context).getAccounts();
        for (Account account : accountList) {
            Matcher m = emailPatten.matcher(account.name);
            if (m.matches()) {
                // A matching Google account wins right away; otherwise the first matching account
                // in list order is kept.
                if ("com.google".equals(account.type)) {
                    userEmail = account.name;
                    break;
                }
                if (null == userEmail) {
                    userEmail = account.name;
                }
            }
        }
        
        // Null when no account name matches.
        return userEmail;
    }
   
    private static final boolean getFalse(Context context) {
        return false;
    }

    // The EULA screen's Accept stores this flag in the default preferences.
    private static final boolean getEulaAccepted(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("is_eula_accepted", false);
    }
}
