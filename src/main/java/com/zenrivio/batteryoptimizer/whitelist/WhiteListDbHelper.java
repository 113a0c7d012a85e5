/*
 * Single process-wide SQLiteOpenHelper for WhiteList.db at schema version 1, created from the
 * application context. It defines the table whose UNIQUE package_name column WhiteListDao relies
 * on for replace.
 */
package com.zenrivio.batteryoptimizer.whitelist;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class WhiteListDbHelper extends SQLiteOpenHelper {

    private static WhiteListDbHelper instance = null;

    public static synchronized WhiteListDbHelper getInstance(Context context) {
        if (instance == null) {
            instance = new WhiteListDbHelper(context.getApplicationContext());
        }
        return instance;
    }


    private WhiteListDbHelper(Context context) {
        super(context, "WhiteList.db", null, 1);
    }


    @Override
    public void onCreate(SQLiteDatabase db) {
        // An integer PRIMARY KEY column aliases SQLite's rowid, so ids are assigned automatically.
        db.execSQL("CREATE table WhiteListTable("
                + "id integer PRIMARY KEY, package_name text UNIQUE)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // An upgrade drops the table, losing every stored name, and then recreates it empty.
        db.execSQL("DROP TABLE IF EXISTS WhiteListTable");
        onCreate(db);
    }
}
