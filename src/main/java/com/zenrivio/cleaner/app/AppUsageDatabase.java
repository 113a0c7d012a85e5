/*
 * Stores the last launch time of each package in a single SQLite table capped at 1000 rows, and
 * reads those times back for a list of packages. Writers go through addRecord and deleteRecord,
 * which lock on the shared helper, open the writable database, do their work and close it again.
 * addRecord inserts or replaces a row and trims the oldest rows in one transaction.
 * getLaunchRecords splits the package list into batches of 100, runs one IN query per batch and
 * joins the results. Failures are logged and reported as -1 or an empty list rather than thrown.
 */
package com.zenrivio.cleaner.app;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Log;

import com.zenrivio.debug.DebugLog;

import java.util.ArrayList;
import java.util.List;

class AppUsageDatabase {

    private static String LAUNCH_QUERY_PREFIX = "select pkg, Launch from LastLaunchTable where pkg IN (";
    /**
     * Upper bound on packages per IN query, so each statement carries at most this many bound
     * parameters.
     */
    private static int QUERY_BATCH_SIZE = 100;
    /**
     * Row cap that trimOverLimit enforces after every insert.
     */
    private static int MAX_RECORD_COUNT = 1000;

    /**
     * Opens the database at schema version 1; onCreate builds the table only when the database
     * file is first created.
     */
    protected class UsageDbHelper extends SQLiteOpenHelper {

        public UsageDbHelper(Context context, String name) {
            super(context.getApplicationContext(), name, null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            DebugLog.debug("AppUsageDB", "onCreate called...");
            createTable(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // We only have 1 db version now
        }

        /**
         * pkg is the primary key, so each package has at most one row, and a second insert for the
         * same package conflicts, which insertRecord resolves by replacement.
         */
        public void createTable(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE IF NOT EXISTS LastLaunchTable ("
                    + "pkg TEXT PRIMARY KEY, "
                    + "Launch INTEGER NOT NULL DEFAULT 0 "
                    + ");");
            db.execSQL("CREATE INDEX IF NOT EXISTS pkg "
                    + "ON LastLaunchTable(pkg);");
        }
    }

    private UsageDbHelper dbHelper;

    AppUsageDatabase(Context context) {
        context = context.getApplicationContext();
        dbHelper = new UsageDbHelper(context, "AppUsageDB");
    }

    /**
     * Returns the row count, or -1 when the query fails or yields no row, so callers must treat a
     * negative value as unknown.
     */
    private long countRecords(SQLiteDatabase db) {
        long rst = -1;
        Cursor cursor = null;
        try {
            String strSQL = " SELECT COUNT(*) AS recordCount FROM LastLaunchTable";
            cursor = db.rawQuery(strSQL, null);
            if ((null != cursor) && cursor.moveToFirst()) {
                rst = cursor.getInt(cursor.getColumnIndex("recordCount"));
            }
        } catch (Exception e) {
            DebugLog.error("AppUsageDB", "getInfectionReportCount ERROR");
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }
        if (DebugLog.isLoggable("AppUsageDB", Log.DEBUG)) {
            DebugLog.debug("AppUsageDB", "getUsageReportCount: count = " + rst);
        }
        return rst;
    }

    private void trimOverLimit(SQLiteDatabase db) {
        // Example: with 1003 rows the excess is 3, and the three rows with the lowest rowids are
        // deleted; a failed count gives -1 - 1000, which is not positive, so nothing is deleted.
        long overLimitationCount = countRecords(db) - MAX_RECORD_COUNT;
        if (0 < overLimitationCount) {
            try {
                // The lowest rowids are the rows SQLite wrote earliest, and a replaced package
                // gets a fresh row, so this drops the packages whose records were written longest
                // ago.
                String sqlStr = " DELETE FROM LastLaunchTable WHERE rowid IN (SELECT rowid FROM LastLaunchTable ORDER BY rowid ASC LIMIT "
                        + overLimitationCount + ")";
                db.execSQL(sqlStr);
            } catch (Exception e) {
                DebugLog.errorThrowable("AppUsageDB", "handleOverSizedInfectionReport ERROR", e);
            }
        }
        if (DebugLog.isLoggable("AppUsageDB", Log.DEBUG)) {
            DebugLog.debug("AppUsageDB", "handleOverLimitationInfectionReport(): overLimitationCount = " + overLimitationCount);
        }
    }


    private long insertRecord(SQLiteDatabase database,
            AppUsageRecord usageReport) {
        DebugLog.debug("AppUsageDB", "addInfectionReportRecord()");

        long rowId = -1;

        ContentValues values = new ContentValues();
        values.put("pkg", usageReport.pkg);
        values.put("Launch", usageReport.lastLaunchTime);
        // CONFLICT_REPLACE deletes any existing row for the same pkg before inserting, so adding a
        // package again updates its launch time; the result is the new rowid, or -1 on error.
        rowId = database.insertWithOnConflict("LastLaunchTable", null,
                values, SQLiteDatabase.CONFLICT_REPLACE);
        return rowId;
    }

    public long addRecord(AppUsageRecord usageReport) {
        long rowId = -1;
        DebugLog.debug("AppUsageDB", "addActionReport");
        if (null != usageReport) {
            // Writers share this lock, so opening, writing and closing the database never
            // interleave with another writer or with the close in getLaunchRecords.
            synchronized (dbHelper) {
                SQLiteDatabase database = null;
                try {

                    database = dbHelper.getWritableDatabase();
                    if (null != database) {
                        // Insert and trim share one transaction: if the insert throws,
                        // setTransactionSuccessful is skipped and endTransaction rolls the work
                        // back.
                        database.beginTransaction();

                        rowId = insertRecord(database, usageReport);
                        trimOverLimit(database);

                        database.setTransactionSuccessful();
                    }
                } catch (Exception e) {
                    DebugLog.debugThrowable("AppUsageDB", "add app usage report Record failed", e);
                } finally {
                    if (database != null) {
                        try {
                            // endTransaction must run before close; the inTransaction check skips
                            // it when beginTransaction was never reached.
                            if (database.inTransaction()) {
                                database.endTransaction();
                            }
                            database.close();
                        } catch (Exception e) {
                            DebugLog.debugThrowable("AppUsageDB", "add app usage report Record endTransaction or close failed", e);
                        }
                    }
                }
            }
        }
        return rowId;
    }

    /**
     * Expects a cursor positioned on a row that has the pkg and Launch columns, which
     * LAUNCH_QUERY_PREFIX selects.
     */
    private AppUsageRecord readRecord(Cursor cursor) {
        AppUsageRecord rst = new AppUsageRecord();

        rst.pkg = cursor.getString(cursor.getColumnIndex("pkg"));
        rst.lastLaunchTime = cursor.getLong(cursor.getColumnIndex("Launch"));

        return rst;
    }

    private ArrayList<AppUsageRecord> queryRecords(
            SQLiteDatabase db, String sqlStr, String[] args) {

        Cursor cursor = null;
        ArrayList<AppUsageRecord> rst = new ArrayList<AppUsageRecord>();
        try {
            // Errors from rawQuery itself are not caught here and reach the caller; only a row
            // that fails to read is logged and skipped.
            cursor = db.rawQuery(sqlStr, args);
            if (null != cursor) {
                while (cursor.moveToNext()) {
                    try {
                        rst.add(readRecord(cursor));
                    } catch (Exception e) {
                        DebugLog.debugThrowable("AppUsageDB", "get app usage data failed", e);
                    }
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return rst;
    }

    // Builds the IN query with one placeholder per non-empty package; the packages are added to args.
    private String buildPkgQuery(List<String> pkgList, List<String> args) {
        String sqlStr = LAUNCH_QUERY_PREFIX;

        boolean isFirst = true;
        for (String pkg : pkgList) {
            if (!TextUtils.isEmpty(pkg)) {
                if (isFirst) {
                    isFirst = false;
                } else {
                    sqlStr += ", ";
                }
                sqlStr += "?";
                args.add(pkg);
            }
        }
        sqlStr += ")";
        return sqlStr;
    }


    public List<AppUsageRecord> getLaunchRecords(List<String> pkgList) {
        ArrayList<AppUsageRecord> rstList = new ArrayList<AppUsageRecord>();
        if ((null != pkgList) && (0 < pkgList.size())) {
            SQLiteDatabase db = null;
            try {
                db = dbHelper.getReadableDatabase();
                if (null != db) {
                    // Example with 250 packages: the batches cover indices 0-100, 100-200 and
                    // 200-250, while leftBatch goes 250, 150, 50, -50 and then ends the loop.
                    int queryBatch = QUERY_BATCH_SIZE;
                    int leftBatch = pkgList.size();
                    int startPos = 0;
                    while (0 < leftBatch) {
                        List<String> args = new ArrayList<String>();
                        String sqlStr = buildPkgQuery(pkgList.subList(
                                startPos,
                                (leftBatch > queryBatch) ? (startPos + queryBatch)
                                        : (startPos + leftBatch)), args);
                        ArrayList<AppUsageRecord> queryRst = queryRecords(
                                db, sqlStr, args.toArray(new String[args.size()]));

                        startPos += queryBatch;
                        leftBatch -= queryBatch;
                        // When the final batch runs and earlier batches found nothing, its list
                        // replaces the empty result instead of being copied into it.
                        if ((0 >= leftBatch) && (0 >= rstList.size())) {
                            rstList = queryRst;
                        } else {
                            if ((null != queryRst) && (0 < queryRst.size())) {
                                rstList.addAll(queryRst);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                DebugLog.debugThrowable("AppUsageDB", "getInstalledAppLaunchReport failed", e);
            } finally {
                if (null != db) {
                    // Closing under the writers' lock keeps the close from running in the middle
                    // of an addRecord or deleteRecord.
                    synchronized (dbHelper) {
                        db.close();
                    }
                }
            }
        }
        return rstList;
    }

    /**
     * Returns the number of rows removed, which is 0 or 1 since pkg is the primary key, or -1 for
     * an empty name or a failure.
     */
    public int deleteRecord(String pkg) {
        int rst = -1;
        if (!TextUtils.isEmpty(pkg)) {
            synchronized (dbHelper) {
                SQLiteDatabase db = null;
                try {
                    db = dbHelper.getWritableDatabase();
                    if (null != db) {
                        rst = db.delete("LastLaunchTable",
                                "pkg = ?", new String[]{pkg});
                    }
                } catch (Exception e) {
                    DebugLog.debugThrowable("AppUsageDB", "delete app usage report Record failed", e);
                } finally {
                    if (null != db) {
                        db.close();
                    }
                }

            }
        }
        return rst;
    }

}
