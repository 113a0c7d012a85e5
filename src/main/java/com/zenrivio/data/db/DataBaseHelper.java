/*
 * Opens the data_manager SQLite database at version 1. On first creation it builds its only table
 * from the BeanDataUsed annotations.
 */
package com.zenrivio.data.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.zenrivio.debug.DebugLog;

public class DataBaseHelper extends SQLiteOpenHelper {
    private static final int DATABASE_VERSION = 1;
    static final String DATABASE_NAME = "data_manager";
    
    public DataBaseHelper(Context context) {
        super(context, DataBaseHelper.DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        try {
            SqlTableCreator.createTable(BeanDataUsed.class, db);
        } catch (Exception e) {
            DebugLog.warn("DataBaseHelper", "Create database exception: " + e);
            // Rethrowing lets the failure propagate out of getWritableDatabase or
            // getReadableDatabase instead of being swallowed.
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
