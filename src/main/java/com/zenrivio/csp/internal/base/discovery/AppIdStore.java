package com.zenrivio.csp.internal.base.discovery;

import android.content.Context;
import android.database.Cursor;

import com.zenrivio.csp.internal.base.database.CspDatabase;
import com.zenrivio.debug.DebugLog;

import java.util.HashMap;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Loads appId state persisted in the CSP database.
 */
public class AppIdStore {
    private static final String TAG = AppIdStore.class.getSimpleName();
    private Context context;
    private static final ReentrantLock lock = new ReentrantLock(true);

    /**
     * Create an AppIdStore backed by the CSP database.
     *
     * @param context Application context.
     */
    public AppIdStore(Context context) {
        this.context = context;
    }

    /**
     * Create a database helper instance.
     *
     * @return CspDatabase instance.
     */
    public CspDatabase createDatabaseHelper() {
        return new CspDatabase();
    }

    /**
     * Return state for a specific app id.
     *
     * @param appId CSP app id.
     * @return State string ("0" when missing).
     */
    public String getState(String appId) {
        String state = "0";
        Cursor cursor = null;
        CspDatabase database = createDatabaseHelper();
        try {
            if (database.open(this.context)) {
                cursor = database.rawQuery("SELECT state FROM tb_appid where app_id=?", new String[] { appId });
                if (cursor.moveToFirst()) {
                    state = cursor.getString(0);
                }
            }
        } catch (Exception e) {
            DebugLog.debug(TAG, "Exception in get : " + e.getMessage());
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            database.release();
        }
        return (state != null && !state.isEmpty()) ? state : "0";
    }

    /**
     * Return pp metering data for a specific app id.
     *
     * @param appId CSP app id.
     * @return PP metering data string, or null when missing.
     */
    public String getPpMeteringData(String appId) {
        String ppmetringData = null;
        CspDatabase database = createDatabaseHelper();
        Cursor cursor = null;
        try {
            if (database.open(this.context)) {
                cursor = database.rawQuery("SELECT ppMeteringData FROM tb_appid where app_id=?", new String[]{appId});
                if (cursor.moveToFirst()) {
                    ppmetringData = cursor.getString(0);
                }
            }
        } catch (Exception e) {
            DebugLog.debug(TAG, "Exception in getPPVersion : " + e.getMessage());
        } finally {
            if(cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            database.release();
        }

        return ppmetringData;
    }

    /**
     * Return all tb_appid rows as a map from the first to the second column.
     *
     * @return Map of first column to second column.
     */
    public HashMap<String, String> getAllStates() {
        Cursor cursor = null;
        HashMap<String, String> map = new HashMap<String, String>();
        CspDatabase database = createDatabaseHelper();
        try {
            if (database.open(this.context)) {
                cursor = database.rawQuery("SELECT * FROM tb_appid", null);
                if (cursor.moveToFirst()) {
                    do {
                        map.put(cursor.getString(0), cursor.getString(1));
                    } while (cursor.moveToNext());
                }
            }
        } catch (Exception e) {
            DebugLog.debug(TAG, "Exception in get : " + e.getMessage());
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            database.release();
        }
        return map;
    }

}
