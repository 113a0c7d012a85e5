/*
 * Gives one SQLiteOpenHelper per process for ba_cloud_data.db, created lazily under the class
 * lock. The table is made when the database is first created, and any change of DB_VERSION drops
 * the table and builds it again, so all stored rows are lost on an upgrade.
 */
package com.zenrivio.batteryadvisor.clouddata;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the database that holds DataFromCloudTable, the per-package scores CloudDataStore caches.
 */
public class CloudDbHelper extends SQLiteOpenHelper {

    private static final String DB_NAME = "ba_cloud_data.db";
    private static final int DB_VERSION = 1;

    /**
     * Built from the application context, so the shared helper holds no activity.
     */
    private static CloudDbHelper instance;

    private CloudDbHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    public static synchronized CloudDbHelper getInstance(Context context) {
        if (instance == null) {
            instance = new CloudDbHelper(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // _id numbers the rows itself, so inserts supply only the other seven columns.
        db.execSQL("CREATE TABLE IF NOT EXISTS DataFromCloudTable (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "time INTEGER, pack TEXT, ver INTEGER, mean_delta REAL, delta_std_dev REAL, "
                + "rating REAL, ex_time REAL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Every upgrade discards the stored rows instead of migrating them; onCreate then builds
        // the empty table again.
        db.execSQL("DROP TABLE IF EXISTS DataFromCloudTable");
        onCreate(db);
    }
}
