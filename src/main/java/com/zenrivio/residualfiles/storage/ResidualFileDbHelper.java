/*
 * Creates and versions the SQLite file that holds two tables, ResidualFileInfo and Package, and
 * gives both table classes one shared helper through getInstance. Each table has an integer _id
 * primary key. ResidualFileInfo rows carry a package_id, which ResidualFileTable uses to delete
 * and read rows. The schema is at version 1, and any upgrade drops both tables and recreates them
 * empty.
 */
package com.zenrivio.residualfiles.storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class ResidualFileDbHelper extends SQLiteOpenHelper {
    private static ResidualFileDbHelper sInstance = null;

    /**
     * Stores the application context rather than the caller's, so the singleton does not keep a
     * shorter-lived context alive.
     */
    public synchronized static ResidualFileDbHelper getInstance(Context context) {
        if (sInstance == null) {
            synchronized (ResidualFileDbHelper.class) {
                if (sInstance == null) {
                    sInstance = new ResidualFileDbHelper(context.getApplicationContext());
                }
            }
        }
        return sInstance;
    }

    public ResidualFileDbHelper(Context context) {
        super(context, "residual_file.db", null,1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        String sqlResidualFile = "CREATE table " + "ResidualFileInfo" + "(" + "_id" + " integer PRIMARY KEY, " + "package_id" + " integer "
                + ", score" + " real" + ", act" + " integer"
                + ", path" + " text"
                + ", category" + " text"
                + ", type" + " text "
                + ")";
        db.execSQL(sqlResidualFile);

        String sqlPackage = "CREATE table " + "Package" + "(" + "_id" + " integer PRIMARY KEY, " + "package" + " text "
                + ", version" + " integer "
                + ", app_name" + " text "
                + ", icon_path" + " text "
                + ", update_time" + " integer"
                + ", installed" + " integer "
                + ")";
        db.execSQL(sqlPackage);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // An upgrade discards every stored row; nothing is migrated.
        db.execSQL("DROP TABLE IF EXISTS " + "ResidualFileInfo");
        db.execSQL("DROP TABLE IF EXISTS " + "Package");
        onCreate(db);
    }
}
