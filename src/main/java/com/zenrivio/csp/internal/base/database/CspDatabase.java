package com.zenrivio.csp.internal.base.database;

import android.annotation.TargetApi;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;

import com.zenrivio.csp.internal.base.dbupgrade.FileUtils;
import com.zenrivio.debug.DebugLog;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Maintains the connection to the SQLite database.
 */
public class CspDatabase {

    /**
     * Static database. TODO: is database thread safe?
     */
    private static SQLiteDatabase database = null;
    private static final String LOG_TAG = "CspDatabase";
    private static AtomicInteger openCount = new AtomicInteger();

    /**
     * Open database.
     * @param appCtx Application Context.
     * @return boolean database open successful/failed.
     */
    public boolean open(Context appCtx) {
        openConnection(appCtx);

        boolean result = false;

        // Success is judged by the shared static handle, which may have been opened by an earlier
        // caller.
        if (database != null) {
            result = true;
        } else {
            DebugLog.info(LOG_TAG, "openDB Failed");
        }
        return result;
    }

    /**
     * Get a writable database.
     *
     * @return SQLiteDatabase instance of opened database
     */
    public SQLiteDatabase getDatabase() {
        return database;
    }

    /**
     * Close database.
     *
     * @return boolean
     */
    public boolean release() {
        // Each successful open should be matched by one release; the last release closes the
        // shared handle.
        return decrementAndClose();
    }

    /**
     * Database raw query.
     *
     * @param selectQuery The SQL query.
     * @param selectionArgs The data to replace parameters in the sql query.
     * @return Cursor containing the results.
     */
    public Cursor rawQuery(String selectQuery, String[] selectionArgs) {
        // Throws NullPointerException if no connection is open.
        return database.rawQuery(selectQuery, selectionArgs);
    }

    /**
     * Get the first row from the query.
     *
     * @param selectQuery The SQL query.
     * @param selectionArgs The data to replace parameters in the sql query.
     * @return Returns Arraylist of the first row and column values.
     */
    public ArrayList<String> queryFirstRow(String selectQuery, String[] selectionArgs) {
        // Returns an empty list when the query yields no rows; column values may be null.
        ArrayList<String> list = new ArrayList<String>();
        Cursor cursor = rawQuery(selectQuery, selectionArgs);

        try {
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    // print the column values
                    for (int intCount = 0; intCount < cursor.getColumnCount(); intCount++) {
                        list.add(cursor.getString(intCount));
                    }
                }
            }
        } finally {
            // The cursor is closed even if reading a column throws.
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return list;
    }

    /**
     * Performs database update operations.
     *
     * @param tableName Table name to be updated.
     * @param values ContentValues object for the values to be inserted in the table.
     * @param whereClause The where condition.
     * @param whereArgs The data to replace the where parameters.
     * @return number of rows affected.
    **/
    public long update(String tableName, ContentValues values, String whereClause, String[] whereArgs) {
        return database.update(tableName, values, whereClause, whereArgs);
    }

    /**
     * Insert data into table.
     *
     * @param tableName Table name to be updated.
     * @param values ContentValues object for the values to be inserted in the table.
     * @return long
     */
    public long insert(String tableName, ContentValues values) {
        long insert = database.insert(tableName, null, values);
        return insert;
    }

    /**
     * Delete data from table.
     *
     * @param tableName Table name to be deleted from.
     * @param whereClause The where condition.
     * @param whereArgs The data to replace the where parameters.
     * @return long
     */
    public long delete(String tableName, String whereClause, String[] whereArgs) {
        long delete = database.delete(tableName, whereClause, whereArgs);
        return delete;

    }

    /**
     * Execute sql query.
     *
     * @param sqlQuery The SQL query.
     * @param params The data to replace parameters in the sql query.
     */
    public void execSql(String sqlQuery, String[] params) {
        // if arguments available
        if (null == params) {
            database.execSQL(sqlQuery);
        } else {
            database.execSQL(sqlQuery, params);
        }
    }

    /**
     * Reset db from context.
     * @param appCtx Application Context.
     */
    public void resetConnection(Context appCtx) {
        try {

            // Dropping the helper makes the next open build a new one from the given context.
            DatabaseHelper.getInstance(appCtx).resetInstance();

            // Count is zeroed before closing, so any outstanding holders lose their handle without
            // a matching release.
            openCount.set(0);

            if (null != database) {
                if (database.isOpen()) {
                    database.close();
                }
            }
            database = null;
        } catch (Exception e) {
            DebugLog.warn(LOG_TAG, "Exception at resetDBConnection : " + e.getMessage());
        }
    }

    /**
     * Repair the DB if it is corrupted and recreate the file.
     * @param appCtx Application Context
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void verifyIntegrity(Context appCtx) {
        // Check if DB is corrupted
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            if (null != database) {
                // Integrity check only runs on API 11 and later and only if a connection is
                // already open.
                if (!database.isDatabaseIntegrityOk()) {
                    DebugLog.warn(LOG_TAG, "DB found corrupted, going to recreate");
                    String dbPath = appCtx.getDatabasePath("csp.db").getAbsolutePath();
                    if (FileUtils.deleteFile(dbPath)) {
                        DebugLog.debug(LOG_TAG, "Corrupted DB deleted successfully");

                        if ((null != database) && database.isOpen()) {
                            database.close();
                            /*
                             * No need to make database = null here, since in the
                             * next statement it will be assigned with a new DB
                             * file which is recreated.
                             */
                        }

                        // Reopening after deletion goes through the helper's create path, since
                        // the file no longer exists.
                        database = DatabaseHelper.getInstance(appCtx).getWritableDatabase();
                        DebugLog.debug(LOG_TAG, "DB file recreated successfully");
                    }
                }
            }
        }

        // Check if the DB file was replaced
        DatabaseHelper.getInstance(appCtx).verifyTableCount(database);
    }

    private static synchronized SQLiteDatabase openConnection(Context context) {
        try {
            // if database is not opened, open connection
            if (openCount.incrementAndGet() == 1) {
                database = DatabaseHelper.getInstance(context).getWritableDatabase();
            }
        } catch (Exception e) {
            database = null;
            DebugLog.warn(LOG_TAG, "Exception at openDBConnection : " + e.getMessage());
        }

        // if database could not be opened, open count is reset to 0
        if (null == database) {
            openCount.set(0);
        }
        return database;
    }

    private static synchronized boolean decrementAndClose() {
        boolean result = false;
        try {
            // if open count drops to 0 or below, then close database and set count to 0
            if (openCount.decrementAndGet() <= 0) {
                if (null != database) {
                    if (database.isOpen()) {
                        database.close();
                    }
                }
                openCount.set(0);
            }
            result = true;
        } catch (Exception e) {
            DebugLog.warn(LOG_TAG, "Exception at closeDBConnection : " + e.getMessage());
        }
        return result;
    }

}
