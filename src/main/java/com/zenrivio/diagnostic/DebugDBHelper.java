/*
 * Stores diagnostic records in one SQLite table, each row holding an integer type, a name, a text
 * value and a millisecond timestamp. The open-helper callbacks build the table, and on a version
 * change they drop and rebuild it. getDatabase lazily opens a writable handle and caches it in the
 * database field. insertRecord first calls freeSpaceIfFull, which deletes the oldest rows in
 * batches of ten while isDatabaseFull reports the file at or over 4 MiB; updateRecord rewrites all
 * rows of a type, and queryRecords returns them as ContentValues. Exceptions are logged and
 * swallowed, so callers see null results or no effect instead.
 */
package com.zenrivio.diagnostic;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.zenrivio.debug.DebugLog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Diagnostic data related SQLite database operator
 *
 */
public class DebugDBHelper extends SQLiteOpenHelper{
    /**
     * SQLite database instance
     */
    private SQLiteDatabase database = null;

    /**
     * default constructor
     * @param context application context
     */
    public DebugDBHelper(Context context){
        // Version 1 of the database file named here; raising the version makes the framework call
        // onUpgrade, which discards every stored record.
        super(context, "debug_helper_db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        // The integer primary key is an alias for SQLite's rowid, so new rows get increasing ids
        // and freeSpaceIfFull can treat the lowest ids as the oldest rows. Every other column is
        // TEXT, so types, values and timestamps are stored as decimal strings.
        String createTable = "CREATE TABLE debug_helper_table(id INTEGER PRIMARY KEY,"
                + "key_debug_type TEXT, key_debug_name TEXT, key_debug_value TEXT,"
                + " key_debug_timestamp TEXT)";

        try {
            sqLiteDatabase.execSQL(createTable);
        } catch(Exception e){
            DebugLog.errorThrowable("DebugDBHelper", "fail to create debug table", e);
        }
        // Caches the handle supplied during creation so getDatabase reuses it; resetTable also
        // comes through here with the already cached handle.
        database = sqLiteDatabase;
    }

    private SQLiteDatabase getDatabase() {
        // Opens lazily on first use; if opening throws, the field stays null, the caller gets
        // null, and the next call tries again.
        if (database == null) {
            try {
                database = getWritableDatabase();
            } catch (Exception e) {
                DebugLog.errorThrowable("DebugDBHelper", "fail to get database!", e);
            }
        }
        return database;
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        try {
            // Drops rather than migrates, so every record is lost on a version change before
            // onCreate rebuilds the empty table.
            sqLiteDatabase.execSQL("DROP TABLE IF EXISTS debug_helper_table");
        } catch(Exception e){
            DebugLog.errorThrowable("DebugDBHelper", "fail to delete table", e);
        }
        onCreate(sqLiteDatabase);

    }

    /**
     * create new record
     * @param type type of record
     * @param name name of record
     * @param value value of record
     */
    public void insertRecord(int type, String name, String value){
        SQLiteDatabase sqLiteDatabase = getDatabase();

        if (sqLiteDatabase == null)
            return;

        // Skips the insert without reporting an error when trimming could not bring the file under
        // the size limit.
        if (!freeSpaceIfFull(sqLiteDatabase))
            return;

        try {
            ContentValues values = new ContentValues();
            // The type is written as text so that the string arguments used by updateRecord and
            // queryRecords compare equal to it.
            values.put("key_debug_type", String.valueOf(type));
            values.put("key_debug_name", name);
            values.put("key_debug_value", value);
            values.put("key_debug_timestamp", String.valueOf(System.currentTimeMillis()));
            sqLiteDatabase.insert("debug_helper_table", null, values);
        } catch(Exception e){
            DebugLog.errorThrowable("DebugDBHelper", "fail to insert debug data", e);
        }
    }

    /**
     * update record by type
     * @param type type of record
     * @param name name of record
     * @param value value of record
     */
    public void updateRecord(int type, String name, String value){
        SQLiteDatabase sqLiteDatabase = getDatabase();
        if (sqLiteDatabase == null)
            return;
        try {
            ContentValues values = new ContentValues();
            values.put("key_debug_type", String.valueOf(type));
            values.put("key_debug_name", name);
            values.put("key_debug_value", value);
            values.put("key_debug_timestamp", String.valueOf(System.currentTimeMillis()));
            // Matches every row with this type, so all of them receive the same name, value and
            // timestamp; when no row matches nothing is written, which is why callers insert
            // first.
            String selections = "key_debug_type = ?";
            String[] selectionArgs = {String.valueOf(type)};
            sqLiteDatabase.update("debug_helper_table", values, selections, selectionArgs);

        } catch(Exception e){
            DebugLog.errorThrowable("DebugDBHelper", "fail to update debug info for type " + type, e);
        }
    }

    /**
     * query record by type
     * @param type type of record to query
     * @return records list
     */
    public List<ContentValues> queryRecords(int type){
        SQLiteDatabase sqLiteDatabase = getDatabase();
        if (sqLiteDatabase == null) {
            return null;
        }
        List<ContentValues> list = null;
        try {
            Cursor cursor = sqLiteDatabase.query("debug_helper_table", new String[]{"id",
                            "key_debug_type", "key_debug_name", "key_debug_value", "key_debug_timestamp"},
                    "key_debug_type=?", new String[]{String.valueOf(type)}, null, null, null, null);
            // The list is only created when at least one row matches, so no match and a failed
            // query both return null, never an empty list.
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                list = new ArrayList<ContentValues>();
                do {
                    ContentValues values = new ContentValues();
                    // Column 0 (id) is selected but not copied; the returned values hold only the
                    // four data columns.
                    values.put("key_debug_type", cursor.getString(1));
                    values.put("key_debug_name", cursor.getString(2));
                    values.put("key_debug_value", cursor.getString(3));
                    values.put("key_debug_timestamp", cursor.getString(4));
                    list.add(values);
                } while(cursor.moveToNext());
            }
            if (cursor != null) {
                cursor.close();
            }

        } catch(Exception e){
            DebugLog.errorThrowable("DebugDBHelper", "fail to query debug database", e);
        }

        return list;

    }

    private boolean freeSpaceIfFull(SQLiteDatabase database){
        int count = 0;
        // At most three rounds of ten deletions, so one call removes no more than thirty rows.
        // Fullness is judged from the file length alone, so a round only counts as freeing space
        // when the file on disk becomes smaller.
        while (isDatabaseFull(database) && count < 3){
            try{
                database.execSQL("DELETE FROM debug_helper_table WHERE id IN " +
                        "(SELECT id FROM debug_helper_table ORDER BY id LIMIT 10);");
                count++;
            } catch (Exception e){
                DebugLog.errorThrowable("DebugDBHelper", "fail to delete db record to release space", e);
                // A failed delete ends the loop; the result then depends only on the current file
                // size.
                break;
            }
        }
        return !isDatabaseFull(database);
    }

    private boolean isDatabaseFull(SQLiteDatabase database){
        File file = new File(database.getPath());
        long size = file.length();
        // The limit is 1024 * 1024 * 4 = 4,194,304 bytes; a file of exactly that size already
        // counts as full.
        if (size < 1024 * 1024 * 4){
            return false;
        }
        else{
            return true;
        }
    }

    public void resetTable(){
        SQLiteDatabase sqLiteDatabase = getDatabase();
        if (sqLiteDatabase != null) {
            try {
                // Removes every record of every type; onCreate then recreates the empty table on
                // the same handle.
                sqLiteDatabase.execSQL("DROP TABLE IF EXISTS debug_helper_table");
            } catch (Exception e) {
                DebugLog.errorThrowable("DebugDBHelper", "fail to delete table", e);
            }
            onCreate(sqLiteDatabase);
        }
    }
}
