package com.zenrivio.csp.internal.base.policy;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantLock;

import com.zenrivio.csp.internal.base.database.CspDatabase;
import com.zenrivio.csp.internal.base.database.QueryResultCache;
import com.zenrivio.csp.internal.base.dbupgrade.CspClock;
import com.zenrivio.debug.DebugLog;

/**
 * Use this class to store and retrieve policies from database
 */
public class PolicyStore {
    private static final String logTag = PolicyStore.class.getSimpleName();
    private Context context;
    private QueryResultCache cache;
    /**
     * The lock is static and fair, so writes from every PolicyStore instance are serialized in
     * arrival order.
     */
    private static final ReentrantLock lock = new ReentrantLock(true);

    /**
     * Initializes an instance of PolicyStore object
     * @param context Android context
     */
    public PolicyStore(Context context) {
        this.context = context;
        cache = QueryResultCache.getInstance();
    }

    /**
     * Loads the policy for given appId from local database
     * @param appId ID of the application for which to load the policy
     * @return a {@link PolicyEntry} object if loading is successful, null otherwise
     */
    public PolicyEntry loadPolicy(String appId) {

        ArrayList<String> records = null;
        PolicyEntry policyEntry = null;
        boolean recordsFromDB = false;
        String config;
        CspDatabase database = newDatabase();
        // The cache is checked first; the database is opened only on a miss or an empty result.
        records = cache.get("tb_policy", appId);

        if (records == null || records.size() == 0) {
            try {
                if (!database.open(context)) {
                    DebugLog.warn(logTag, "Failed to open database for retrieving policy");
                    return policyEntry;
                }
                recordsFromDB = true;
                records = database.queryFirstRow("SELECT config, lastRetrievalTime FROM tb_policy WHERE appid = ?",
                        new String[] { appId });
            } catch (Exception e) {
                DebugLog.warn(logTag, "Exception in get : " + e.getMessage());
                return policyEntry;
            } finally {
                // The database is released on every path, including the early returns above.
                database.release();
            }
        }

        // A valid row holds exactly config and lastRetrievalTime; any other shape is treated as no
        // policy.
        if (records == null || records.size() != 2) {
            return policyEntry;
        }

        // Only rows read from the database are cached, so a cache hit is never written back.
        if (recordsFromDB) {
            /* We have got the record from DB. Insert this in cache also */
            cache.put("tb_policy", appId, records);
        }
        config = records.get(0);

        PolicyDocument policyDoc = newDocument();
        if (!policyDoc.load(config)) {
            DebugLog.warn(logTag, String.format("Policy in database for app %s could not be loaded", appId));
            return policyEntry;
        }

        String lastRetrievalTime = records.get(1);

        long currTime = CspClock.getCurrentUnixSeconds();
        DebugLog.debug(logTag, "Current Time is : " + currTime + " and lastRetrieval Time is :" + lastRetrievalTime);
        //Create a policy object
        policyEntry = newPolicy(appId, config, policyDoc, lastRetrievalTime);

        //If config has expired, send a 'requiresRefresh' flag
        long retrievedTime = Long.valueOf(lastRetrievalTime).longValue();
        // A policy expires once now is at least retrieval time plus expiry. For example, 1000 +
        // 500 expires at 1500. It is still returned, only flagged for refresh.
        if(currTime >= (retrievedTime + policyDoc.getSettings().getPolicyExpiry())){
            DebugLog.warn(logTag, String.format("Policy for app %s has expired", appId));
            policyEntry.setUpdated(true);
        }

        return policyEntry;
    }

    /**
     * Saves new policy for an application in local database
     * @param appId ID of the application for which to save the policy
     * @param policy policy document in serialized format
     * @param lastUpdateTime server returned last update time of the policy in serialized format
     * @return true if policy saving is successful, false otherwise
     */
    public boolean storePolicy(String appId, String policy, String lastUpdateTime) {

        boolean status = false;
        // The lock is taken before the try block, so the finally block always unlocks it, even
        // when an early return happens.
        lock.lock();
        CspDatabase database = newDatabase();

        try {
            if (!database.open(context)) {
                DebugLog.warn(logTag, "Failed to open database while storing policy");
                return status;
            }
            if (appId == null || appId.isEmpty()) {
                DebugLog.warn(logTag, "AppID passed to policy store is empty");
                return status;
            }
            ContentValues values = new ContentValues();
            values.put("appId", appId);
            values.put("config", policy);
            values.put("lastRetrievalTime", lastUpdateTime);

            // This is an upsert: update first, and insert only if no row changed.
            long result = database.update("tb_policy", values, "appId = ?", new String[] { appId });
            if (result <= 0) {
                result = database.insert("tb_policy", values);
            }

            if (result <= 0) {
                return status;
            }
            /* Refresh the cache */
            ArrayList<String> dbEntry = new ArrayList<String>();
            dbEntry.add(policy);
            dbEntry.add(lastUpdateTime);
            cache.put("tb_policy", appId, dbEntry);
            status = true;
        } catch (Exception e) {
            DebugLog.warn(logTag, "Exception in Store : " + e.getMessage());
        } finally {
            database.release();
            lock.unlock();
        }
        return status;
    }

    /**
     * Loads the application configuration params for given appId from local database
     * @param appId ID of the application for which to load the config
     * @return a {@link PolicyRecord} object if loading is successful, null otherwise
     */
    public PolicyRecord loadParams(String appId) {
        PolicyRecord policyParams = null;

        if (appId == null || appId.isEmpty()) {
            DebugLog.warn(logTag, "AppID or policy passed to policy store is empty");
            return policyParams;
        }

        CspDatabase database = newDatabase();
        Cursor cursor = null;

        try {
            if (!database.open(context)) {
                DebugLog.warn(logTag, "Failed to open database while storing policy");
                return policyParams;
            }

            cursor = database.rawQuery("SELECT params FROM tb_policy WHERE appid = ?", new String[] { appId });

            if (cursor.moveToFirst()) {
                String params = cursor.getString(0);
                DebugLog.debug(logTag, String.format("For appid=%s params=%s", appId, params));
                policyParams = newParams();
                // A params value that fails to parse returns null, not a partly loaded record.
                if (!policyParams.load(params)) {
                    policyParams = null;
                }
            }
        } catch (Exception e) {
            DebugLog.warn(logTag, "Exception in Store : " + e.getMessage());
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            database.release();
        }

        return policyParams;
    }

    /**
     * Returns a list of all application IDs whose policy is stored in the database
     * @return a list of all application IDs
     *
     * The caller is responsible for null checks
     */
    public ArrayList<String> listAppIds() {
        ArrayList<String> appIds = null;
        CspDatabase database = newDatabase();
        Cursor cursor = null;
        try {
            if (!database.open(context)) {
                DebugLog.warn(logTag, "Failed to open database while storing policy");
                return appIds;
            }
            // This cursor is closed in the finally block; an empty table gives an empty list, and a
            // failed open gives null.
            cursor = database.rawQuery("SELECT appid FROM tb_policy", null);
            appIds = new ArrayList<String>();
            if (cursor.moveToFirst()) {
                do {
                    String appId = cursor.getString(0);
                    DebugLog.debug(logTag, "Adding appId" + appId);
                    appIds.add(appId);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            DebugLog.warn(logTag, "Exception in Store : " + e.getMessage());
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            database.release();
        }
        return appIds;
    }

    /**
     * Creates new instance of CspDatabase
     */
    public CspDatabase newDatabase() {
        return new CspDatabase();
    }

    /**
     * Creates new instance of PolicyDocument
     */
    public PolicyDocument  newDocument() {
        return new PolicyDocument();
    }

    /**
     * Creates new instance PolicyEntry
     */
    public PolicyEntry newPolicy(String appId, String jsonPolicyDoc, PolicyDocument policyDoc, String lastRetrievalTime)
    {
        return new PolicyEntry(appId, jsonPolicyDoc, policyDoc, lastRetrievalTime);
    }

    /**
     * Creates new insance of PolicyRecord
     */
    public PolicyRecord newParams() {
        return new PolicyRecord();
    }

}
