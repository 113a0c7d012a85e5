/*
 * Keeps one process-wide instance that, on creation, loads the shipped properties and opens the
 * private preferences. Every read goes through getConfig, which prefers a stored preference over
 * the shipped value and trims it. The typed getters parse that string, turning an absent or
 * unparsable value into 0 or false. Writes go to the preferences through setConfig, and next
 * builds the counters on it under the instance lock.
 */
package com.zenrivio.wsstorage;

import android.content.Context;
import android.content.SharedPreferences;

import com.zenrivio.debug.DebugLog;
import com.zenrivio.exceptions.UseConfigSpecificMethod;
import com.zenrivio.resources.ResourceIds;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The build's configuration: the values ship in the raw resource build_config (a properties file,
 * one NAME=value a line, NAME being a {@link Configuration}); the values that change at run time
 * (sequence numbers, counters) are kept in the preferences "ConfigManager" and win over the shipped
 * ones.
 */
public final class ConfigManager {
    private static final String TAG = "ConfigManager";
    private static final String PREFS = "ConfigManager";
    /**
     * Made by the first getInstance call that has a context and kept in this static field; nothing
     * here resets it.
     */
    private static ConfigManager instance;

    /**
     * Filled only in the constructor; if the raw resource cannot be read, keys with no stored
     * preference read as "".
     */
    private final Properties shipped = new Properties();
    private final SharedPreferences prefs;

    /**
     * The configuration keys and the type of their values.
     */
    public enum Configuration {
        /**
         * Each constant's name is both the key in build_config and the preference key; its type
         * string goes into the ConfigValue that getConfigValue returns, while the typed getters
         * are picked by the caller.
         */
        BUILD_TAG("string"), ENC_KEY("string"), ENC_KEY_ID("string"), ENC_BASE_KEY("string"),
        SERVER_URL("string"), SERVER_PT_URL("string"), SERVER_LOGIN_URL("string"),
        SERVER_SEQ_NUM_LEN("int"), SERVER_SEQ_NUM("long"), CLIENT_SEQ_NUM("long"), FILE_COUNT("long"),
        USE_BASE_100("boolean"), NET_REQUEST_TIMEOUT_SECS("int"), VENDOR_ID("string"),
        AFFID_SKU_PAIR("string"), AFFID_SKU_PAIR_TAB("string"), SMSMO_BLACKLISTED_MCC_MNC_LIST("string"),
        MUGSHOT_WRONG_PWD_ATTEMPT("int"), CAPTURE_CAMERA_VISIBLE("boolean"),
        CAPTURE_CAMERA_DEFAULT_ATTEMPTS("int"), MMC_PAGE("boolean"), DISPLAY_MMI_TIME_IN_DAYS("int"),
        MIN_HIGH_PRIORITY_NOTIFICATION_LEVEL("int"), MIN_TICKER_PRIORITY_NOTIFICATION_LEVEL("int"),
        LOG_INSTALL_EVENT_TO_FB("boolean"), APP_ID_ON_FB("string"), APPS_FLYER_DEV_KEY("string"),
        ANALYTICS_KEY("string"), DISPATCH_INTERVAL("int"), FORCE_DISABLE_GOOGLE_ANALYTICS("boolean"),
        LEANPLUM_APP_ID("string"), LEANPLUM_DEV_KEY("string"), LEANPLUM_PROD_KEY("string"),
        LEANPLUM_DEV_ENV("boolean"), ONLINE_HELP_FILE("string"), SHOW_HELP_OPTION("boolean"),
        SHOW_TUTORIAL_OPTION("boolean"), SHOW_RATE_THE_APP("boolean"), IS_MSSB("boolean"),
        MSS_ENUM_FOR_LICENSE("long"), IS_FLEX("boolean"), FLEX_ENABLED("boolean"),
        COMMAND_ENABLED("boolean"), FREEMIUM_FEATURES("int");

        private final String type;

        Configuration(String type) {
            this.type = type;
        }

        public String getType() {
            return type;
        }
    }

    private ConfigManager(Context context) {
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        InputStream in = null;
        try {
            in = context.getResources().openRawResource(ResourceIds.RawIds.build_config);
            shipped.load(in);
        } catch (Exception e) {
            DebugLog.errorThrowable(TAG, "build_config not read", e);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * The one instance; a null context returns it only once a caller with a context made it.
     */
    public static synchronized ConfigManager getInstance(Context context) {
        // A null context returns null until a caller with a context has made the instance; the
        // first caller's context is used, and its application context is kept when there is one.
        if (instance == null && context != null) {
            instance = new ConfigManager(context.getApplicationContext() != null
                    ? context.getApplicationContext() : context);
        }
        return instance;
    }

    /**
     * The value with its type. The counters and sequence numbers have methods of their own.
     */
    public ConfigValue getConfigValue(Configuration config) throws UseConfigSpecificMethod {
        // These three counters are kept through setServerSeqNum, nextClientSeqNum and
        // nextFileCount; here they throw with the key's name, while getConfig and the typed
        // getters still read them.
        if (config == Configuration.SERVER_SEQ_NUM || config == Configuration.CLIENT_SEQ_NUM
                || config == Configuration.FILE_COUNT) {
            throw new UseConfigSpecificMethod(config.name());
        }
        return new ConfigValue(config.name(), getConfig(config), config.getType());
    }

    /**
     * The value of the key as a string; "" when the build sets none.
     */
    public String getConfig(Configuration config) {
        // A stored preference wins: with DISPATCH_INTERVAL shipped as 30 and "60" stored through
        // setConfig, the result is "60"; a key in neither gives "".
        String value = prefs.getString(config.name(), null);
        if (value == null) {
            value = shipped.getProperty(config.name(), "");
        }
        return value.trim();
    }

    public String getStringConfig(Configuration config) {
        return getConfig(config);
    }

    public int getIntConfig(Configuration config) {
        // The long is narrowed, so a value beyond int range wraps: 4294967297 becomes 1.
        return (int) getLongConfig(config);
    }

    public long getLongConfig(Configuration config) {
        try {
            // An empty, non-numeric or decimal value such as "", "abc" or "1.5" gives 0.
            return Long.parseLong(getConfig(config));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public boolean getBooleanConfig(Configuration config) {
        // Only "true", in any letter case, gives true; "1", "yes" and "" give false.
        return Boolean.parseBoolean(getConfig(config));
    }

    /**
     * Stores a value that then wins over the shipped one.
     */
    public synchronized void setConfig(Configuration config, String value) {
        // commit writes before returning, and its success flag is not checked; a null value
        // removes the key, so reads fall back to the shipped value.
        prefs.edit().putString(config.name(), value).commit();
    }

    /**
     * The lock covers both the read and the write, so two concurrent calls cannot both start from
     * the same old value; an absent or unparsable value counts as 0, so the first call returns 1.
     */
    private synchronized long next(Configuration config) {
        long value = getLongConfig(config) + 1;
        setConfig(config, String.valueOf(value));
        return value;
    }

    public long getLastServerSeqNum() {
        return getLongConfig(Configuration.SERVER_SEQ_NUM);
    }

    public void setServerSeqNum(long seqNum) {
        setConfig(Configuration.SERVER_SEQ_NUM, String.valueOf(seqNum));
    }

    public long nextClientSeqNum() {
        return next(Configuration.CLIENT_SEQ_NUM);
    }

    public long nextFileCount() {
        return next(Configuration.FILE_COUNT);
    }

    public String getAnalyticsKey() {
        return getConfig(Configuration.ANALYTICS_KEY);
    }

    public int getDispatchInterval() {
        return getIntConfig(Configuration.DISPATCH_INTERVAL);
    }

    public boolean shouldForceDisableGoogleAnalytics() {
        return getBooleanConfig(Configuration.FORCE_DISABLE_GOOGLE_ANALYTICS);
    }

    public String getLeanplumAppId() {
        return getConfig(Configuration.LEANPLUM_APP_ID);
    }

    public String getLeanplumDevKey() {
        return getConfig(Configuration.LEANPLUM_DEV_KEY);
    }

    public String getLeanplumProdKey() {
        return getConfig(Configuration.LEANPLUM_PROD_KEY);
    }

    public boolean isLeanplumDevEnv() {
        return getBooleanConfig(Configuration.LEANPLUM_DEV_ENV);
    }

    public String getOnlineHelpFile() {
        return getConfig(Configuration.ONLINE_HELP_FILE);
    }

    public boolean shouldShowHelpOption() {
        return getBooleanConfig(Configuration.SHOW_HELP_OPTION);
    }

    public boolean shouldShowTutorialOption() {
        return getBooleanConfig(Configuration.SHOW_TUTORIAL_OPTION);
    }

    public boolean shouldShowRateTheApp() {
        return getBooleanConfig(Configuration.SHOW_RATE_THE_APP);
    }

    public boolean isMssb() {
        return getBooleanConfig(Configuration.IS_MSSB);
    }

    public long getMssEnumForLicense() {
        return getLongConfig(Configuration.MSS_ENUM_FOR_LICENSE);
    }

    public boolean isFlex() {
        return getBooleanConfig(Configuration.IS_FLEX);
    }

    public boolean isFlexEnabled() {
        return getBooleanConfig(Configuration.FLEX_ENABLED);
    }

    public boolean isCommandEnabled() {
        return getBooleanConfig(Configuration.COMMAND_ENABLED);
    }

    public boolean isCaptureCameraVisible() {
        return getBooleanConfig(Configuration.CAPTURE_CAMERA_VISIBLE);
    }

    public int getCaptureCameraDefaultAttempts() {
        return getIntConfig(Configuration.CAPTURE_CAMERA_DEFAULT_ATTEMPTS);
    }

    /**
     * Whether the freemium feature with this bit is on in the build's FREEMIUM_FEATURES mask.
     */
    public boolean isFreemiumFeatureEnabled(int feature) {
        // Example: a mask of 5 (binary 101) gives true for feature 4 and false for 2; a feature of
        // several bits is on if any of them is set, and 0 is never on.
        return (getIntConfig(Configuration.FREEMIUM_FEATURES) & feature) != 0;
    }
}
