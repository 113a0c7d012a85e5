/*
 * Stores and reads per-package extension rows in ExtendAppsTable of the shared helper's database.
 * Each method locks on the helper, reopens the database if it is null or closed, runs one
 * statement and closes the database in finally, so the next call opens it again. Errors are logged
 * and swallowed: writes then change nothing, containsPackage returns false and queryByPackageName
 * returns null.
 */
package com.zenrivio.apptime.extend;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zenrivio.debug.DebugLog;

public class ExtendAppDao {
    /**
     * Reassigned by each method. If the constructor's open fails, it stays null until a method
     * reopens it.
     */
    private SQLiteDatabase database;
    private ExtendAppDbHelper dbHelper;

    public ExtendAppDao(Context context) {
        // The helper is a singleton, so locking on it serialises access across every DAO instance.
        dbHelper = ExtendAppDbHelper.getInstance(context);

        try {
            database = dbHelper.getWritableDatabase();
        } catch (Exception e) {

        }
    }

    public void insert(ExtendAppItem item) {

        synchronized (dbHelper) {
            try {
                if (database == null || !database.isOpen()) {
                    database = dbHelper.getWritableDatabase();
                }
                ContentValues values = new ContentValues();
                // packagename has no unique constraint. Keeping one row per package depends on
                // callers checking containsPackage before choosing insert.
                values.put("packagename",
                        item.getPackageName());
                values.put("exTime", item.getExtendTime());
                database.insert("ExtendAppsTable", null, values);
            } catch (Exception e) {
                DebugLog.debugThrowable("ExtendAppsTable", "update", e);
            } finally {
                database.close();
            }
        }
    }

    public void update(ExtendAppItem item) {
        synchronized (dbHelper) {
            try {
                if (database == null || !database.isOpen()) {
                    database = dbHelper.getWritableDatabase();
                }
                ContentValues values = new ContentValues();
                values.put("packagename",
                        item.getPackageName());
                values.put("exTime", item.getExtendTime());
                // Every row with this package name gets the new exTime. Zero matching rows is not
                // treated as an error.
                database.update("ExtendAppsTable", values, "packagename = ?"
                        , new String[]{item.getPackageName()});
            } catch (Exception e) {
                DebugLog.debugThrowable("ExtendAppsTable", "update", e);
            } finally {
                database.close();
            }
        }
    }

    public void delete(String packageName) {
        synchronized (dbHelper) {
            try {
                if (database == null || !database.isOpen()) {
                    database = dbHelper.getWritableDatabase();
                }
                // Removes every row for the package. An absent package is simply a no-op.
                database.delete("ExtendAppsTable",
                        "packagename = ?"
                        , new String[]{packageName});
            } catch (Exception e) {
                DebugLog.debugThrowable("ExtendAppsTable", "delete", e);
            } finally {
                database.close();
            }
        }
    }


    public boolean containsPackage(String packageName) {
        Cursor cursor = null;
        synchronized (dbHelper) {
            try {
                if (database == null || !database.isOpen()) {
                    database = dbHelper.getWritableDatabase();
                }

                cursor = database.rawQuery("select * from ExtendAppsTable where packagename = ?", new String[]{packageName});
                int count = cursor.getCount();
                // Any match counts, so two duplicate rows also give true.
                if (count > 0) {
                    // The finally block still closes the cursor and database before this value is
                    // returned.
                    return true;
                }
            } catch (Exception e) {
                DebugLog.debugThrowable("ExtendAppsTable", "query", e);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                if (database != null) {
                    database.close();
                }
            }
            return false;
        }
    }

    public ExtendAppItem queryByPackageName(String packageName) {
        ExtendAppItem item = null;
        synchronized (dbHelper) {
            Cursor cursor = null;
            try {
                if (database == null || !database.isOpen()) {
                    database = dbHelper.getWritableDatabase();
                }

                cursor = database.rawQuery("select * from ExtendAppsTable where packagename = ?", new String[]{packageName});
                // Walks all matches and keeps the last one read. With no match, item stays null.
                if (cursor.moveToFirst()) {
                    do {
                        item = new ExtendAppItem();
                        item.setPackageName(cursor.getString(cursor.getColumnIndex(
                                "packagename")));
                        item.setExtendTime(cursor.getInt(cursor.getColumnIndex("exTime")));
                    }
                    while (cursor.moveToNext());
                }
            } catch (Exception e) {
                DebugLog.debugThrowable("ExtendAppsTable", "queryByPackageName", e);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                database.close();
            }
        }
        // Null when no row matched or the query failed.
        return item;
    }
}
