/*
 * Stores per-app scores fetched from the cloud in the DataFromCloudTable SQLite table and reads
 * them back by package name. replaceAll wipes and rewrites the whole table inside one transaction,
 * and queryByPkgNames returns a map keyed by package. Both methods lock on the shared
 * CloudDbHelper instance and close the database when done, so each call first reopens it if it is
 * closed.
 */
package com.zenrivio.batteryadvisor.clouddata;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.zenrivio.debug.DebugLog;

public class CloudDataStore {

    /**
     * Opened once in the constructor and closed at the end of every call; it stays null if the
     * first open failed.
     */
    private SQLiteDatabase database;

    private CloudDbHelper dbHelper;

    public CloudDataStore(Context context) {
        dbHelper = CloudDbHelper.getInstance(context);
        try {
            // Failures are swallowed here, so the store can be built with no database; later calls
            // then hit an exception that their own catch blocks log.
            database = dbHelper.getWritableDatabase();
        } catch (Exception e) {
            // do nothing
        }
    }

    /**
     * The delete and all inserts share one transaction, so if any insert throws, the table keeps
     * its previous rows instead of being left half filled.
     */
    public void replaceAll(List<CloudAppInfo> info) {
        // Locking on the helper returned by CloudDbHelper.getInstance serializes this with
        // queryByPkgNames across every store that got the same helper.
        synchronized (dbHelper) {
            try {
                // Needed because every previous call ends by closing the database.
                if (!database.isOpen()) {
                    database = dbHelper.getWritableDatabase();
                }
                database.beginTransaction();
                database.execSQL("DELETE from DataFromCloudTable");
                for (int i = 0; i < info.size(); i++) {
                    ContentValues values = new ContentValues();
                    // Score fields go to columns with different names (energy to mean_delta, CPU
                    // to delta_std_dev, network to rating, screen to ex_time); queryByPkgNames
                    // must read the same mapping back.
                    values.put("time", Long.valueOf(info.get(i).getTimestamp()));
                    values.put("pack", info.get(i).getPackageName());
                    values.put("ver", Integer.valueOf(info.get(i).getVersionCode()));
                    values.put("mean_delta", Double.valueOf(info.get(i).getEnergyScore()));
                    values.put("delta_std_dev", Double.valueOf(info.get(i).getCpuScore()));
                    values.put("rating", Double.valueOf(info.get(i).getNetworkScore()));
                    values.put("ex_time", Double.valueOf(info.get(i).getScreenScore()));                 
                    database.insert("DataFromCloudTable", null, values);
                }
                database.setTransactionSuccessful();
            } catch (Exception e) {
                DebugLog.debugThrowable("DataFromCloudTable", "update", e);
            } finally {
                // Runs on success and failure: endTransaction commits only if
                // setTransactionSuccessful was reached, otherwise it rolls back.
                if (null != database) {
                    database.endTransaction();
                    database.close();
                }
            }
        }
    }
    
    /**
     * Returns an empty map, never null, when nothing matches or the query fails.
     */
    public Map<String, CloudAppInfo> queryByPkgNames(String[] names) {
        StringBuilder whereClause = new StringBuilder();
        Map<String, CloudAppInfo> result = new HashMap<String, CloudAppInfo>();
        Cursor c = null;
        // An empty array skips the database entirely, which also avoids building an invalid "in
        // ()" clause.
        if (names.length > 0) {
            for (int i = 0; i < names.length; i++) {
                whereClause.append("?").append(",");
            }
            // Drops the trailing comma, so three names give "?,?,?" and each name is bound as its
            // own argument.
            whereClause.deleteCharAt(whereClause.length() - 1);
            synchronized (dbHelper) {
                try {
                    if (!database.isOpen()) {
                        // Reopens read-only here, unlike replaceAll, which reopens writable.
                        database = dbHelper.getReadableDatabase();
                    }
                    String query = "select * from DataFromCloudTable where pack in (" + whereClause + ")";
                    c = database.rawQuery(query, names);
                    if (c.moveToFirst()) {
                        do {
                            CloudAppInfo info = new CloudAppInfo();
                            String packName = c.getString(c.getColumnIndex("pack"));
                            info.setTimestamp(c.getLong(c.getColumnIndex("time")));
                            info.setPackageName(packName);
                            info.setVersionCode(c.getInt(c.getColumnIndex("ver")));
                            info.setEnergyScore(c.getFloat(c.getColumnIndex("mean_delta")));
                            info.setCpuScore(c.getFloat(c.getColumnIndex("delta_std_dev")));
                            info.setNetworkScore(c.getInt(c.getColumnIndex("rating")));
                            info.setScreenScore(c.getDouble(c.getColumnIndex("ex_time")));
                            // If several rows share a package name, the last one read overwrites
                            // the earlier ones in the map.
                            result.put(packName, info);
                        } while (c.moveToNext());
                    }
                } catch (Exception e) {
                    DebugLog.debugThrowable("DataFromCloudTable", "querySetByPkgNames", e);
                } finally {
                    if (null != c) {
                        c.close();
                    }
                    if (null != database) {
                        database.close();
                    }
                }
            }
        }
        return result;
    }

}
