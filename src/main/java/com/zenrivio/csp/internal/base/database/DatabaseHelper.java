package com.zenrivio.csp.internal.base.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.zenrivio.csp.internal.base.dbupgrade.CspClock;
import com.zenrivio.csp.internal.base.dbupgrade.DbUpgrader;
import com.zenrivio.csp.internal.base.dbupgrade.FileUtils;
import com.zenrivio.debug.DebugLog;

import java.io.File;

/**
 * Helper for creating and opening the csp database.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * Instance of db helper class.
     */
    private static DatabaseHelper instance = null;

    /**
     * Overwritten on every getInstance call, so file paths use the latest context even though the
     * helper was built with the first.
     */
    static Context appContext;

    /**
     * Gets singleton instance of DatabaseHelper.
     *
     * @return the DatabaseHelper singleton instance
     */
    public static synchronized DatabaseHelper getInstance(Context context) {

        appContext = context;

        // Synchronized, so concurrent first calls share a single helper.
        if (null == instance) {
            instance = new DatabaseHelper(context);
        }

        return instance;
    }

    private DatabaseHelper(Context context) {
        super(context, "csp.db", null, 1);
    }

    /**
     * Opens the existing database file directly, or creates it through the helper and records the
     * creation timestamp.
     *
     * @see android.database.sqlite.SQLiteOpenHelper#getWritableDatabase()
     */
    @Override
    public synchronized SQLiteDatabase getWritableDatabase() {
        SQLiteDatabase db;

        // Open the DB file directly if it already exists
        File dbFile = appContext.getDatabasePath("csp.db");
        // An existing file is opened directly, bypassing SQLiteOpenHelper so onCreate and
        // onUpgrade never run for it.
        if ((null != dbFile) && dbFile.exists()) {
            db = SQLiteDatabase.openDatabase(dbFile.getAbsolutePath(), null,
                    SQLiteDatabase.OPEN_READWRITE | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
        } else {
            db = super.getWritableDatabase();

            if (null != db) {
                // The creation timestamp is only recorded when the file did not exist before this
                // call.
                DbUpgrader.setTimestamp(String.valueOf(CspClock.getCurrentUnixSeconds()));
            }
        }

        return db;
    }

    /*
     * (non-Javadoc)
     *
     * @see android.database.sqlite.SQLiteOpenHelper#onCreate(android.database.sqlite.SQLiteDatabase)
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        try {
            // Runs every statement, including the seed inserts, when the helper creates a new
            // file.
            String cDml[] = DatabaseSchema.createStatements;

            if (null != cDml) {
                if (cDml.length > 0) {
                    for (String item : cDml) {
                        db.execSQL(item);
                    }
                }
            }
        } catch (Exception e) {
            // Schema creation failed, so delete the db file
            FileUtils.deleteFile(appContext.getDatabasePath("csp.db").getAbsolutePath());

            DebugLog.warn("CspDbOpenHelper", "Exception in onCreate :" + e.getMessage());
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see android.database.sqlite.SQLiteOpenHelper#onUpgrade(android.database.sqlite.SQLiteDatabase, int, int)
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Verify the DB table count.
     *
     * @param db Database object
     */
    public void verifyTableCount(SQLiteDatabase db) {
        if (null != db) {
            // Count the number of DB tables we are expecting
            int expectedCount = this.countExpectedTables();

            // Count the tables in the opened DB file
            int dbCount = this.countDatabaseTables(db);

            // Only the number of tables is compared, not their names or columns.
            if (expectedCount != dbCount) {
                DebugLog.warn("CspDbOpenHelper", String.format("Table count mismatch in DB where query has %d tables and " +
                        "db has %d tables", expectedCount, dbCount));

                // Table count mismatch, therefore delete the file so that a new one gets created
                FileUtils.deleteFile(appContext.getDatabasePath("csp.db").getAbsolutePath());
            }
        }
    }

    public int countExpectedTables() {
        int expectedCount = 0;

        String cDml[] = DatabaseSchema.createStatements;

        if (null != cDml) {
            if (cDml.length > 0) {
                for (String item : cDml) {
                    // Counts only entries containing "CREATE TABLE", so the INSERT rows are
                    // excluded; with this schema that is 28.
                    if (item.contains("CREATE TABLE")) {
                        ++expectedCount;
                    }
                }
            }
        }

        return expectedCount;
    }

    public int countDatabaseTables(SQLiteDatabase db) {
        int dbCount = 0;

        if (null != db) {
            // Lists user tables only, excluding android_metadata and sqlite_sequence so the total
            // matches the expected count.
            Cursor cursor = db.rawQuery(DatabaseSchema.tableListQuery, null);

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    while (cursor.isAfterLast() == false) {
                        ++dbCount;

                        cursor.moveToNext();
                    }
                }

                cursor.close();
            }
        }

        return dbCount;
    }

    /**
     * Resets the instance.
     */
    public void resetInstance() {
        instance = null;
    }

    /** Creates the named database with the given statements, and closes it. */
    public static void createDatabase(Context context, String name, String[] statements) {
        SQLiteDatabase db = context.openOrCreateDatabase(name, Context.MODE_PRIVATE, null);
        try {
            for (String statement : statements) {
                db.execSQL(statement);
            }
        } finally {
            db.close();
        }
    }
}
