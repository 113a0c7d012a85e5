/*
 * Wraps the app's SQLite database, which the nested helper creates and migrates, and reads and
 * writes rows for buddies, safe SIMs, config name/value pairs, queued command URLs, MO and
 * branding rows, and the list of BSSIDs whose ARP checks are ignored. Callers call open() before
 * any query and close() afterwards, and a counter lets several callers share one open database.
 * Several text columns are AES-encrypted with a key from StateManager when that key is non-empty,
 * and are stored as given otherwise. Query methods hand back cursors for the caller to close,
 * while getConfigValue, getRawConfigValue and isArpIgnored close their own.
 */
package com.zenrivio.wsstorage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Log;

import com.zenrivio.debug.DebugLog;
import com.zenrivio.encryption.AESEncryption;

/**
 * This is the class which helps to access data from the database
 */
public final class DatabaseAdapter {

    /**
     * Handle from the most recent open(). It is null until open() runs, so every query method
     * needs open() to have been called first.
     */
    private SQLiteDatabase database;

    /**
     * Application context, so the adapter does not hold on to an activity.
     */
    private final Context context;

    public static Object dbLock = new Object();

    private DatabaseHelper helper;

    /**
     * Null or empty means values are written as plain text and read back without decryption.
     */
    private String encryptionKey = null;

    /**
     * Counts open() calls that have no matching close() yet. It changes only inside the
     * synchronized open() and close().
     */
    int openCount = 0;

    /**
     * This is the class which helps to create database, deriving from this
     * class will allows us to get the handles for specific database
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {

        /**
         * Schema version 6. Raising this number makes the helper call onUpgrade on existing
         * databases.
         */
        DatabaseHelper(Context context) {
            super(context, "QuaveVex", null, 6);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            DebugLog.warn("DBAdapter", "Creating databases");

            // The unique constraint on buddyNum means inserting a number that is already stored
            // fails, and the row is not duplicated.
            db.execSQL("create table buddy_info (_id INTEGER primary key autoincrement, buddyNum TEXT not null unique, buddyName TEXT, buddyNotified INTEGER not null);");
            db.execSQL("create table safe_sim (_id integer primary key autoincrement, imsi text not null, bootCount INTEGER not null, isSafe INTEGER not null);");
            db.execSQL("create table name_value (_id INTEGER primary key autoincrement, name TEXT not null, type TEXT not null, value TEXT);");
            db.execSQL("create table location_data (_id INTEGER primary key autoincrement, cid TEXT,lac TEXT,mcc TEXT,mnc TEXT,lat TEXT,lon TEXT,acc TEXT);");
            db.execSQL("create table backup_data (_id INTEGER primary key autoincrement, data_id TEXT not null,data_type INTEGER not null,data_hash TEXT not null);");
            db.execSQL("create table motable_data (_id INTEGER primary key autoincrement, mcc TEXT not null,mnc TEXT not null,msisdn TEXT not null);");
            db.execSQL("create table cmd_queue_data (_id INTEGER primary key autoincrement, command_url TEXT not null);");
            db.execSQL("create table if not exists eula_data (_id INTEGER primary key autoincrement, event_code TEXT not null, start_date long,end_date long, isValid INTEGER not null);");
            db.execSQL("create table branding_id_data (_id INTEGER primary key autoincrement, mcc TEXT not null,mnc TEXT not null,brandingID TEXT not null);");
            // These two tables have no _id column.
            db.execSQL("create table black_white_bssid (_bssi_d text not null, blocked INTEGER not null);");
            db.execSQL("create table ARP_ignore_bssid (_Arpssi_d text not null);");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            try{
                // Each step runs only when the upgrade crosses its version. For example, going
                // from 4 to 6 skips the first two steps, runs the "if not exists" eula step,
                // creates black_white_bssid, and then runs the version 6 steps.
                if(oldVersion < 2 && newVersion >= 2){  
                    db.execSQL("create table motable_data (_id INTEGER primary key autoincrement, mcc TEXT not null,mnc TEXT not null,msisdn TEXT not null);");
                    db.execSQL("create table branding_id_data (_id INTEGER primary key autoincrement, mcc TEXT not null,mnc TEXT not null,brandingID TEXT not null);");
                }
                if(newVersion >= 3 && oldVersion < 3){
                    db.execSQL("create table cmd_queue_data (_id INTEGER primary key autoincrement, command_url TEXT not null);");
                }
                // This step uses "if not exists", so it can run on every upgrade above 3 without
                // failing on an existing table.
                if (newVersion > 3) {
                    db.execSQL("create table if not exists eula_data (_id INTEGER primary key autoincrement, event_code TEXT not null, start_date long,end_date long, isValid INTEGER not null);");
                }
                if (newVersion >= 5  && oldVersion < 5) {
                    db.execSQL("create table black_white_bssid (_bssi_d text not null, blocked INTEGER not null);");
                }

                // Version 6 rebuilds buddy_info by copying it into a new table with the same
                // columns and swapping names, so existing buddies keep their _id values.
                if (newVersion >= 6) {
                    String createTempTableQuery = "create table buddy_info_temp (" +
                            "_id INTEGER primary key autoincrement, " +
                            "buddyNum TEXT not null UNIQUE, " +
                            "buddyName TEXT, " +
                            "buddyNotified INTEGER not null);";

                    // SELECT * copies by column position, so the temp table must list its columns
                    // in the same order as buddy_info.
                    String insertTempTableQuery = "INSERT INTO buddy_info_temp " +
                            "SELECT * FROM " +
                            "buddy_info;";

                    String dropTableQuery = "DROP TABLE " +
                            "buddy_info;";

                    String renameTableQuery = "ALTER TABLE buddy_info_temp " +
                            "RENAME TO " +
                            "buddy_info;";

                    // The four statements are run one at a time
                    db.execSQL(createTempTableQuery);
                    db.execSQL(insertTempTableQuery);
                    // The old table is dropped only after its rows are copied, so the rename that
                    // follows can take its name.
                    db.execSQL(dropTableQuery);
                    db.execSQL(renameTableQuery);

                    // Plain create with no "if not exists", so it fails if the table is already
                    // there.
                    db.execSQL("create table ARP_ignore_bssid (_Arpssi_d text not null);");
                }
            }
            catch(Exception e){
                // Every step shares this one catch, so if a statement throws, the rest of the
                // upgrade is skipped and only a log entry records it.
                DebugLog.errorThrowable("DBAdapter","Error thrown in creating MO table on upgrade",e);
            }
        }

    }

    public DatabaseAdapter(Context context) {
        this.context = context.getApplicationContext();
        helper = new DatabaseHelper(this.context);
        // StateManager may not have a key yet. open() asks again while this field stays null or
        // empty.
        encryptionKey = StateManager.getInstance(this.context).getEncryptionKey();
    }

    /**
     * Opens or Creates the DB if not already exists
     */
    public synchronized DatabaseAdapter open() {
        // Picks up a key that became available after construction, so later writes are encrypted.
        if (encryptionKey == null || encryptionKey.length() == 0) {
            encryptionKey = StateManager.getInstance(this.context).getEncryptionKey();
        }

        // Every open() must be paired with a close(), or the helper never closes.
        ++openCount;
        // The helper normally hands back its cached database on repeated calls, so nested opens
        // share one connection.
        database = helper.getWritableDatabase();
        return this;
    }

    /**
     * Close the Connection to the DataBase if all open connections are closed
     */
    public synchronized void close() {
        --openCount;
        // The count is clamped at zero, so an extra close() cannot push it negative. It closes the
        // helper again, though, while later open() calls reopen it.
        if (openCount <= 0) {
            openCount = 0;
            helper.close();
        }
    }

    /**
     * Inserts the safe sim imsi
     */
    public long insertSafeSim(String imsi, int bootCount, boolean isSafe) {
        // If encryption throws, the IMSI is stored unencrypted. Only the exception is logged.
        if (encryptionKey != null && encryptionKey.length() > 0) {
            try {
                imsi = AESEncryption.encrypt(imsi, encryptionKey);
            } catch (Exception exp) {
                if (DebugLog.isLoggable("DBAdapter", Log.ERROR))
                    DebugLog.errorThrowable("DBAdapter", "Error in encrypting imsi " + imsi , exp);
            }
        }
        ContentValues initialValues = new ContentValues();
        initialValues.put("imsi", imsi);
        initialValues.put("isSafe", isSafe ? 1 : 0);
        initialValues.put("bootCount", bootCount);

        // Returns the new row id, or -1 if the insert fails.
        return database.insert("safe_sim", null, initialValues);
    }

    /**
     * Updates the safe sim imsi, inserting it if the row does not exist
     */
    public long updateSafeSim(long rowId, String imsi, int bootCount, boolean isSafe) {
        // The plain IMSI is kept separately, because the fallback insert below encrypts it itself.
        // Passing the encrypted value there would encrypt it twice.
        String encryptedImsi = imsi;
        if (encryptionKey != null && encryptionKey.length() > 0) {
            try {
                encryptedImsi = AESEncryption.encrypt(imsi, encryptionKey);
            } catch (Exception exp) {
                if (DebugLog.isLoggable("DBAdapter", Log.ERROR))
                    DebugLog.errorThrowable("DBAdapter", "Error in encrypting imsi " + imsi , exp);
            }
        }

        ContentValues args = new ContentValues();
        args.put("imsi", encryptedImsi);
        args.put("isSafe", isSafe ? 1 : 0);
        args.put("bootCount", bootCount);
        // The row id is joined straight into the where clause, because it is a long and not user
        // text.
        long rows = database.update("safe_sim", args, "_id" + "=" + rowId, null);
        // The return value means two things: the number of updated rows when the row exists,
        // otherwise the id of the new row (or -1 if the insert fails).
        if (rows == 0) {
            rows = this.insertSafeSim(imsi, bootCount, isSafe);
        }
        return rows;
    }

    /**
     * Queries the safe sims
     */
    public Cursor querySafeSims() {
        // IMSIs come back as stored, which means encrypted whenever a key was set at write time.
        // Decrypting them is left to the caller.
        return database.query("safe_sim", new String[] {
                "_id", "imsi", "bootCount",
                "isSafe" }, null, null, null, null, null);

    }

    public boolean isArpIgnored(String bssid) {
        Cursor c = null;
        boolean result = false;
        // An empty or null BSSID never counts as ignored, and the table is not queried.
        if(TextUtils.isEmpty(bssid)){
            DebugLog.error("DBAdapter","bssid is empty.");
            return false;
        }
        // Any query error is swallowed, and the result stays false.
        try {
            c = database.query("ARP_ignore_bssid", new String[]{
                    "_Arpssi_d"}, "_Arpssi_d" +
                    "=?", new String[]{bssid}, null, null, null);
            // One or more matching rows means ignored. Duplicate rows change nothing.
            if (c != null && c.getCount() > 0){
                result = true;
            }
        } catch (Exception e) {

        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
                c = null;
            }
        }
        return result;
    }


    /**
     * Retrieves all the buddies.
     */
    public Cursor queryBuddies() {
        // Buddy numbers and names come back as stored, possibly encrypted. No order is requested.
        return database.query("buddy_info", new String[] {
                "_id", "buddyNum", "buddyName",
                "buddyNotified" }, null, null, null, null, null);
    }

    /**
     * Updates the buddy row in the buddy table based on the row id
     */
    public boolean updateBuddy(long rowId, String msisdn, String name, boolean stats) {

        // Null or empty values are never encrypted, so they are stored as given.
        if (encryptionKey != null && encryptionKey.length() > 0) { 
            // Starts as the plain number, so an encryption failure leaves it unencrypted. The name
            // keeps whatever state it reached before the exception.
            String encryptedMsisdn = msisdn;
            try {            
                if (msisdn != null && msisdn.length() > 0) {
                    encryptedMsisdn = AESEncryption.encrypt(msisdn, encryptionKey);
                } 
            
                if (name != null && name.length() > 0) {
                    name = AESEncryption.encrypt(name, encryptionKey);
                }
            } catch (Exception exp) {
                if (DebugLog.isLoggable("DBAdapter", Log.ERROR))
                    DebugLog.errorThrowable("DBAdapter", "Error in encrypting buddies " + msisdn
                            + " and " + name, exp);
            }
            msisdn = encryptedMsisdn;
        }

        ContentValues args = new ContentValues();
        args.put("buddyNum", msisdn);
        args.put("buddyName", name);
        args.put("buddyNotified", stats ? 1 : 0);
        // Returns true only if a row with this _id exists. Unlike updateSafeSim, it never inserts.
        int retval = database.update("buddy_info", args, "_id" + "=" + rowId, null);
        return retval > 0;
    }

    /**
     * Inserts the safe command urls
     */
    public long insertCommandUrl(String url) {
        ContentValues initialValues = new ContentValues();
        initialValues.put("command_url", url);
        
        // Rows get increasing autoincrement ids, which queryCommands uses to return them in
        // insertion order.
        return database.insert("cmd_queue_data", null, initialValues);
    }

    /**
     * Queries the command urls
     */
    public Cursor queryCommands() {
        Cursor mCursor = null;
        try {
            // Ordered by _id so commands come back in the order they were queued.
            mCursor = database.query("cmd_queue_data", new String[] {
                "_id", "command_url"
            }, null, null, null, null, "_id");
        } catch (Exception ex) {
            // Returns null when the query throws, so callers must check before using the cursor.
            DebugLog.errorThrowable("DBAdapter", "Error in db query" , ex);
        }
        return mCursor;
    }

    /**
     * Retrive value with given name from table of name_value pair
     */
    public ConfigValue getConfigValue(String name) {
        ConfigValue retValue = null;
        Cursor cur = database.query("name_value", new String[] {
                "type", "value" }, "name" + "=?",
                new String[] { name }, null, null, null);
        // Only the first matching row is used if a name appears more than once. A missing name
        // gives null.
        if (cur != null && cur.moveToFirst()) {
            String val = cur.getString(1);
            // Empty strings and nulls skip decryption. If decryption throws, the stored text is
            // returned as it is.
            if (encryptionKey != null && encryptionKey.length() > 0 && val != null) {
                try {
                    if (val.length() > 0) {
                        val = AESEncryption.decrypt(cur.getString(1), encryptionKey);
                    }
                        
                } catch (Exception exp) {
                    if (DebugLog.isLoggable("DBAdapter", Log.ERROR))
                        DebugLog.errorThrowable("DBAdapter", "Error in decrypting config val " + val, exp);
                }
            }

            // The ConfigValue constructor takes arguments in the order name, value, type, while
            // the query columns are type, value.
            retValue = new ConfigValue(name, val, cur.getString(0));
        }
        if (cur != null) {
            cur.close();
        }

        return retValue;
    }

    /**
     * Same lookup as getConfigValue, but the value comes back exactly as stored, with no
     * decryption. reloadCaches uses it.
     */
    public ConfigValue getRawConfigValue(String name) {
        ConfigValue retValue = null;
        Cursor cur = database.query("name_value", new String[] { 
                                    "type", 
                                    "value" }, "name" + "=?",
                                    new String[] { name }, null, null, null);
        if (cur != null && cur.moveToFirst()) {
            retValue = new ConfigValue(name, cur.getString(1), cur.getString(0));
        }
        if (cur != null) {
            cur.close();
        }

        return retValue;
    }
    
    /**
     * Store value with given name into table of name_value pair
     */
    public long insertConfig(String name, String type, String val) {
        String encryptedVal = val;
        // This encrypted copy is used only by the insert path below. updateConfig encrypts the
        // plain value on its own.
        if (encryptionKey != null && encryptionKey.length() > 0 && val != null) {
            try {
                if (val.length() > 0) {
                    encryptedVal = AESEncryption.encrypt(val, encryptionKey);
                }
            } catch (Exception exp) {
                if (DebugLog.isLoggable("DBAdapter", Log.ERROR))
                    DebugLog.errorThrowable("DBAdapter", "Error in encrypting config val " + val, exp);
            }
        }

        ContentValues initialValues = new ContentValues();
        initialValues.put("name", name);
        initialValues.put("type", type);
        initialValues.put("value", encryptedVal);
        // Updates an existing row of the same name first, so the name stays one row. Returns 1 in
        // that case, not a row id.
        if(updateConfig(name, val)){
            return 1;
        }
        // Reached only when no row has this name. Returns the new row id, or -1 on failure.
        return database.insert("name_value", null, initialValues);
    }

    /**
     * Changes only the value column. The type stays what it was at insert, and returns false when
     * no row has the name.
     */
    public boolean updateConfig( String name, String val) {
        if (encryptionKey != null && encryptionKey.length() > 0 && val != null) {
            try {
                if (val.length() > 0) {
                    val = AESEncryption.encrypt(val, encryptionKey);
                }
            } catch (Exception exp) {
                if (DebugLog.isLoggable("DBAdapter", Log.ERROR))
                    DebugLog.errorThrowable("DBAdapter", "Error in encrypting config val " + val, exp);
            }
        }

        ContentValues args = new ContentValues();
        args.put("value", val);
        int retval = database.update("name_value", args, "name" + "=?",
                new String[] { name });
        return retval > 0;
    }

    /**
     * Store msisdn in database.
     */
    public void saveMsisdn(String mcc, String mnc, String msisdn) {
        // Update first, then insert only when no row matched this MCC and MNC, so each pair keeps
        // at most one row.
        if (!updateMsisdn(mcc, mnc, msisdn)) {
            ContentValues initialValues = new ContentValues();
            initialValues.put("mcc", mcc);
            initialValues.put("mnc", mnc);
            initialValues.put("msisdn", msisdn);
            database.insert("motable_data", null, initialValues);
        }
    }

    /**
     * Store branding id with respective MCC and MNC
     */
    public void saveBrandingId(String mcc, String mnc, String brandingID) {
        // Same update-then-insert pattern as saveMsisdn, keyed by MCC and MNC.
        if (!updateBrandingId(mcc, mnc, brandingID)) {
            DebugLog.debug("DBAdapter", "inserting the branding configuration");
            ContentValues initialValues = new ContentValues();
            initialValues.put("mcc", mcc);
            initialValues.put("mnc", mnc);
            initialValues.put("brandingID", brandingID);
            long retRes = database.insert("branding_id_data", null, initialValues);
            if (DebugLog.isLoggable("DBAdapter", Log.DEBUG))
                DebugLog.debug("DBAdapter", "inseted succesfully: " + retRes);
        }
    }

    /**
     * Update MSISDN value in database for provided MCC and MNC.
     */
    public boolean updateMsisdn(String mcc, String mnc, String msisdn) {
        ContentValues args = new ContentValues();
        args.put("msisdn", msisdn);
        // String.valueOf turns a null MCC or MNC into the text "null", which is then compared as
        // an ordinary string.
        boolean stats = database.update("motable_data", args, "mcc" + "=? AND " + "mnc" + "=?",
                new String[] { String.valueOf(mcc), String.valueOf(mnc) }) > 0;
        return stats;
    }

    public boolean updateBrandingId(String mcc, String mnc, String brandingID) {
        ContentValues args = new ContentValues();
        args.put("brandingID", brandingID);
        boolean stats = database.update("branding_id_data", args, "mcc" + "=? AND " + "mnc" + "=?",
                new String[] { String.valueOf(mcc), String.valueOf(mnc) }) > 0;
        return stats;
    }

    /**
     * Drop existing MO table and create new table.
     */
    public void recreateMoTable() {
        // All stored MSISDNs are lost. The table comes back with the same columns as in onCreate.
        database.execSQL("DROP TABLE IF EXISTS motable_data");
        database.execSQL("create table motable_data (_id INTEGER primary key autoincrement, mcc TEXT not null,mnc TEXT not null,msisdn TEXT not null);");
    }

    /**
     * Drop existing Branding table and create new table.
     */
    public void recreateBrandingTable() {
        database.execSQL("DROP TABLE IF EXISTS branding_id_data");
        database.execSQL("create table branding_id_data (_id INTEGER primary key autoincrement, mcc TEXT not null,mnc TEXT not null,brandingID TEXT not null);");
    }

    /**
     * Walks the config entries known to ConfigManager, then every buddy, then every safe SIM, and
     * writes each stored value back through its encrypting update method. The value is encrypted
     * with the current key in the form it was read.
     */
    public void reloadCaches() {
        for (ConfigManager.Configuration config:ConfigManager.Configuration.values()) {
            // Config names with no stored row are skipped, so no rows are added here.
            if (getRawConfigValue(config.toString()) != null) {
                String value = getRawConfigValue(config.toString()).getValue();
                updateConfig(config.toString(), value);
            }
        }
        Cursor buddies = queryBuddies();
        // Each buddy row is rewritten by its own _id while the cursor is still open, and the
        // cursor is closed only after the loop.
        if (buddies.moveToFirst()) {
            while (!buddies.isAfterLast()) {
                updateBuddy(buddies.getInt(0), buddies.getString(1),
                        buddies.getString(2), buddies.getInt(3)==1 ? true : false);
                buddies.moveToNext();
            }
        }
        buddies.close();
        Cursor simList = querySafeSims();
        if(simList.moveToFirst()) {
            while (!simList.isAfterLast()) {
                // updateSafeSim finds the existing row by _id, so its insert fallback is not
                // reached for rows read here.
                updateSafeSim(simList.getInt(0), simList.getString(1),
                        simList.getInt(2), simList.getInt(3)==1 ? true : false);
                simList.moveToNext();
            }
        }
        simList.close();
    }

    /**
     * Use begin, then commitTx, then endTx. Calling endTx without commitTx rolls back everything
     * since beginTx.
     */
    public void beginTx() {
        database.beginTransaction();
    }

    /**
     * Only marks the transaction successful. Nothing is written until endTx.
     */
    public void commitTx() {
        database.setTransactionSuccessful();
    }

    /**
     * Must follow every beginTx, even after a failure, or the transaction stays open on this
     * connection.
     */
    public void endTx() {
        database.endTransaction();
    }

}
