/*
 * Singleton SQLiteOpenHelper for the database file that holds ExtendAppsTable, at schema version
 * 1.
 */
package com.zenrivio.apptime.extend;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class ExtendAppDbHelper extends SQLiteOpenHelper {
    private static final int DATABASE_VERSION = 1;
    // Database Name
    private static final String DATABASE_NAME = "ExtendAppTmp.db";
    private static ExtendAppDbHelper instance = null;

    private ExtendAppDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    public static synchronized ExtendAppDbHelper getInstance(Context context) {
        if (null == instance) {
            // Built from the application context, whatever context the first caller passes.
            instance = new ExtendAppDbHelper(context.getApplicationContext());
        }
        return instance;
    }

    // Creating Tables
    @Override
    public void onCreate(SQLiteDatabase db) {
        // id is an integer primary key, so SQLite fills it when inserts omit it. packagename
        // carries no uniqueness constraint.
        String CREATE_EXTEND_APP_TABLE = "CREATE table ExtendAppsTable(id integer PRIMARY KEY, packagename text, exTime integer)";

        db.execSQL(CREATE_EXTEND_APP_TABLE);
    }

    /**
     * Any version change drops the table with all its rows and recreates it empty.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drop older table if existed
        db.execSQL("DROP TABLE IF EXISTS ExtendAppsTable");
        // Create tables again
        onCreate(db);
    }
}
