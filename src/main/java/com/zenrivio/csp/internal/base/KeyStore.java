package com.zenrivio.csp.internal.base;

import android.content.Context;
import android.database.Cursor;

import com.zenrivio.csp.internal.base.database.CspDatabase;
import com.zenrivio.debug.DebugLog;

import java.util.HashMap;

/**
 * Static app data
 */
public class KeyStore {
    private static final String logTag = KeyStore.class.getSimpleName();

    //Column names
    private String appId;
    private String primaryKey;
    private String secondaryKey;
    private String tertiaryKey;

    //timeout and count parameters
    private int timeoutMs = 1000;
    private int retryCount = 6;

    //extra DB attributes
    private String extraKey;
    private String extraValue;

    //db table name
    private final String tableName = "tb_keystore";

    //configuration loaded
    private static boolean configLoaded = false;

    private static HashMap<String, KeyStore> cache = new HashMap<>();

    /**
     * Initialize
     * @param appId
     */
    private KeyStore(Context context, String appId) {
        configLoaded = loadFromDb(context, appId);
    }

    /**
     * Returns the cached object for the app id, or null when loading failed.
     * @param context
     * @param appId
     * @return
     */
    public static KeyStore getInstance(Context context, String appId) {
        KeyStore obj;
        if (cache.containsKey(appId)) {
            obj = cache.get(appId);
        } else {
            obj = new KeyStore(context, appId);
            if (configLoaded) {
                cache.put(appId, obj);
            } else {
                obj = null;
            }
        }
        return obj;
    }

    /**
     * Returns cspApp id.
     * @return
     */
    public String getAppId() {
        return appId == null ? "" : appId;
    }

    /**
     * Returns primary key.
     * @return
     */
    public String getPrimaryKey() {
        return primaryKey == null ? "" : primaryKey;
    }

    /**
     * Returns secondary key.
     * @return
     */
    public String getSecondaryKey() {
        return secondaryKey == null ? "" : secondaryKey;
    }

    /**
     * Returns timeout for the connection.
     * @return
     */
    public int getTimeoutMs() {
        return timeoutMs;
    }

    /**
     * Count of retries in case of failures.
     * @return
     */
    public int getRetryCount() {
        return retryCount;
    }

    /**
     * Returns the additional name key
     * @return
     */
    public String getExtraKey() {
        return extraKey == null ? "" : extraKey;
    }

    /**
     * Returns the additional name value
     * @return
     */
    public String getExtraValue() {
        return extraValue == null ? "" : extraValue;
    }

    //load from DB; true when the database or the row is missing
    private boolean loadFromDb(Context context, String appId) {
        CspDatabase dbHelper = newDbHelper();
        Cursor cursor = null;

        try {
            if (!dbHelper.open(context)) {
                return true;
            }
            String selectQuery = "SELECT * from " + tableName + " WHERE app_id=?";
            cursor = dbHelper.rawQuery(selectQuery, new String[]{appId});
            if (!cursor.moveToFirst()) {
                return true;
            }
            this.appId = appId;
            this.primaryKey = cursor.getString(1); //primary_key
            if (this.primaryKey == null || this.primaryKey.isEmpty()) {
                return false;
            }

            this.secondaryKey = cursor.getString(2); //secondary_key
            if (this.secondaryKey == null || this.secondaryKey.isEmpty()) {
                return false;
            }

            this.tertiaryKey = cursor.getString(3); //tertiary_key
            if (this.tertiaryKey == null || this.tertiaryKey.isEmpty()) {
                return false;
            }

            String timeout = cursor.getString(4); //request_timeout
            if (timeout != null && !timeout.isEmpty()) {
                this.timeoutMs = Integer.valueOf(timeout);
            }

            String count = cursor.getString(5); //request_retry_count
            if (count != null && !count.isEmpty()) {
                this.retryCount = Integer.valueOf(count).intValue();
            }

            this.extraValue = cursor.getString(6);
            if (this.extraValue == null || this.extraValue.isEmpty()) {
                this.extraValue = "";
            }
            this.extraKey = cursor.getString(7);
            if (this.extraKey == null || this.extraKey.isEmpty()) {
                this.extraKey = "";
            }

            return true;
        } catch (Exception ex) {
            DebugLog.error(logTag, "Exception in getDbValue : " + ex.getMessage());
            return false;
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            dbHelper.release();
        }
    }

    public CspDatabase newDbHelper() {
        return new CspDatabase();
    }
}
