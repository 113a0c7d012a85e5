/*
 * Stores and reads the app's notification data in one SQLite database, through a shared helper
 * that is created the first time it is requested. The constructor opens a writable connection once
 * and keeps it in a field that every data method reuses. If opening fails, that field stays null,
 * and each data method then returns a default result (-1, 0, false, null or an empty collection)
 * or does nothing, without touching the database. Supported apps and buckets are registered as
 * rows, each app's chosen bucket lives in a separate mapping table, and notification log rows
 * carry an app id, bucket id, seen flag and creation date text that the query, count, update and
 * delete methods filter on. Methods that return a Cursor leave it open for the caller to close,
 * while the list and map readers close their own cursors.
 */
package com.zenrivio.notifyassist.datastore.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.zenrivio.e.log.ConsoleLogger;
import com.zenrivio.notifyassist.datastore.model.CounterPair;
import com.zenrivio.notifyassist.datastore.model.ConfigEntry;
import com.zenrivio.notifyassist.datastore.model.Label;
import com.zenrivio.notifyassist.datastore.model.RankedItem;
import com.zenrivio.notifyassist.notification.models.NotificationLog;
import com.zenrivio.notifyassist.util.log.NotifyLogger;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Set;

/**
 * @description : Helper class managing data access to the notification database
 */
public class NotificationDbHelper extends SQLiteOpenHelper {
    /**
     * Tag used when this class writes to the console log.
     */
    private static final String logTag = NotificationDbHelper.class.getSimpleName();

    /**
     * Single shared helper handed out by getInstance; it stays set for the life of the process
     * once created.
     */
    private static NotificationDbHelper instance;
    /**
     * Writable connection opened in the constructor and shared by every data method; it stays null
     * if opening failed, which is why each method checks it before use.
     */
    private SQLiteDatabase database;

    public NotificationDbHelper(Context context) {
        super(context, "SmartNotiManager", null, 1);
        // Opening here, rather than on first use, creates the tables through onCreate on first
        // run; a failure is logged to both loggers and swallowed, so construction never throws.
        try {
            database = getWritableDatabase();
        } catch (Exception e) {
            ConsoleLogger.error("DbhelperCrash", e.toString());
            NotifyLogger.logMessage(context, "dbCrash", e.toString());
        }
    }

    /**
     * Synchronized so that two threads calling at once cannot both see null and build two helpers
     * with two connections.
     */
    public synchronized static NotificationDbHelper getInstance(Context context) {
        if (instance == null) {
            // Passing the application context keeps the long-lived singleton from holding whatever
            // shorter-lived context the caller passed in.
            instance = new NotificationDbHelper(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * @description : Returns an instance of the {@link SQLiteDatabase}
     */
    public SQLiteDatabase getDatabase() {
        // May return null when the constructor could not open the database.
        return database;
    }

    /**
     * Runs only when the database file is first created at version 1; with an empty onUpgrade,
     * changing this schema later will not alter tables on devices that already have the file.
     */
    @Override
    public void onCreate(SQLiteDatabase database) {
        database
                .execSQL("CREATE TABLE supported_apps("
                        + "_id INTEGER PRIMARY KEY,"
                        + "app_name TEXT,"
                        + "package_name TEXT,"
                        + "is_intercept_noti INTEGER,"
                        + "is_label_noti INTEGER,"
                        + "is_messaging INTEGER"
                        + ")");
        database
                .execSQL("CREATE TABLE buckets("
                        + "_id INTEGER PRIMARY KEY,"
                        + "bucket_name TEXT"
                        + ")");
        // label_content has a default of an empty string, so inserts that omit it, such as
        // insertLabel, still get a non-null value.
        database
                .execSQL("CREATE TABLE labels("
                        + "_id INTEGER PRIMARY KEY,"
                        + "label_name TEXT,"
                        + "bucket_id INTEGER, "
                        + "label_content TEXT DEFAULT ''"
                        + ")");

        // created_date is declared DATETIME, but the queries below compare it as text against
        // formatted strings, so range and equality checks depend on the stored string format.
        database
                .execSQL("CREATE TABLE noti_logs("
                        + "_id INTEGER PRIMARY KEY,"
                        + "app_id INTEGER,"
                        + "bucket_id INTEGER,"
                        + "title TEXT,"
                        + "ticker_text TEXT,"
                        + "label TEXT,"
                        + "created_date DATETIME,"
                        + "is_seen INTEGER,"
                        + "preprocessed_title TEXT "
                        + ")");

        database
                .execSQL("CREATE TABLE sender_info("
                        + "_id INTEGER PRIMARY KEY,"
                        + "app_id INTEGER,"
                        + "title TEXT, "
                        + "preprocessed_title TEXT, "
                        + "bucket_id INTEGER "
                        + ")");

        // The app_id and bucket_id columns here and in the other tables are plain integers with no
        // foreign-key constraint, so deleting an app or bucket row leaves the rows that refer to
        // it in place.
        database
                .execSQL("CREATE TABLE app_bucket_map("
                        + "_id INTEGER PRIMARY KEY,"
                        + "app_id INTEGER,"
                        + "bucket_id INTEGER "
                        + ")");
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
    }

    /**
     * @description : Insert a supported App in the database
     */
    public long insertSupportedApp(ConfigEntry item) {
        // The ConfigEntry fields map onto columns as name to app_name, path to package_name,
        // visible to is_intercept_noti, enabled to is_label_noti and persistent to is_messaging;
        // the boolean getters are stored as 1 or 0.
        ContentValues values = new ContentValues();
        values.put("app_name", item.getName());
        values.put("package_name", item.getPath());
        values.put("is_intercept_noti", item.isVisible());
        values.put("is_label_noti", item.isEnabled());
        values.put("is_messaging", item.isPersistent());

        // SQLiteDatabase.insert returns the new row id, or -1 on a constraint or SQL error, so -1
        // here means either no database or a failed insert.
        return database != null ? database.insert("supported_apps", null, values) : -1;
    }

    /*
     * Get the supported app from database
     */
    public ConfigEntry getSupportedAppById(int id) {
        ConfigEntry item = null;
        // An id of 0 skips the query entirely and returns null.
        if (id != 0) {
            Cursor cursor = null;
            String whereClause = "_id=?";
            String[] whereArgs = {String.valueOf(id)};
            if (database != null)
                cursor = database.query("supported_apps", null, whereClause, whereArgs, null, null, null);

            try {
                if (cursor != null && cursor.getCount() > 0) {
                    // Only the first matching row is read; the is_* integer columns are turned
                    // back into booleans by treating any non-zero value as true.
                    cursor.moveToFirst();

                    item = new ConfigEntry();
                    item.setId(cursor.getInt(cursor.getColumnIndex("_id")));
                    item.setName(cursor.getString(cursor.getColumnIndex("app_name")));
                    item.setPath(cursor.getString(cursor.getColumnIndex("package_name")));
                    item.setVisible(cursor.getInt(cursor.getColumnIndex("is_intercept_noti")) != 0);
                    item.setEnabled(cursor.getInt(cursor.getColumnIndex("is_label_noti")) != 0);
                    item.setPersistent(cursor.getInt(cursor.getColumnIndex("is_messaging")) != 0);
                }
            } catch (Exception e) {
                // Any read failure, such as a missing column, is reported as "not found" by
                // returning null.
                item = null;
            } finally {
                if (cursor != null)
                    cursor.close();
            }
        }
        return item;
    }

    /*
     * Get the supported app id when app name is matched
     */
    public HashMap<String, Integer> getSupportedAppIdsByName() {
        // Builds a map from app_name to row id; if two rows share a name, the one read later
        // replaces the earlier entry.
        HashMap<String, Integer> supportedAppIdsMap = new HashMap<>();
        Cursor cursor = null;
        if (database != null)
            cursor = database.query("supported_apps", null, null, null, null, null, null);

        try {
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                do {
                    String appName = cursor.getString(cursor.getColumnIndex("app_name"));
                    supportedAppIdsMap.put(appName, cursor.getInt(cursor.getColumnIndex("_id")));
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            // Returns null on a read error, while having no database or no rows gives an empty
            // map, so callers must handle both.
            return null;
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return supportedAppIdsMap;
    }

    /*
     * Get the supported app from database for the given package name
     */
    public ConfigEntry getSupportedAppByPackage(String packageName) {
        ConfigEntry item = null;
        // Null or empty package names return null without querying; the lookup then reads the
        // first row whose package_name matches exactly.
        if (!TextUtils.isEmpty(packageName)) {
            Cursor cursor = null;
            String whereClause = "package_name=?";
            String[] whereArgs = {packageName};
            if (database != null)
                cursor = database.query("supported_apps", null, whereClause, whereArgs, null, null, null);

            try {
                if (cursor != null && cursor.getCount() > 0) {
                    cursor.moveToFirst();

                    item = new ConfigEntry();
                    item.setId(cursor.getInt(cursor.getColumnIndex("_id")));
                    item.setName(cursor.getString(cursor.getColumnIndex("app_name")));
                    item.setPath(cursor.getString(cursor.getColumnIndex("package_name")));
                    item.setVisible(cursor.getInt(cursor.getColumnIndex("is_intercept_noti")) != 0);
                    item.setEnabled(cursor.getInt(cursor.getColumnIndex("is_label_noti")) != 0);
                    item.setPersistent(cursor.getInt(cursor.getColumnIndex("is_messaging")) != 0);
                }
            } catch (Exception e) {
                item = null;
            } finally {
                if (cursor != null)
                    cursor.close();
            }
        }
        return item;
    }

    /*
     * Count the supported apps in the database
     */
    public int countSupportedApps() {
        // Counts by loading every row and reading the cursor's row count; when the database is
        // unavailable the result is 0.
        Cursor cursor = null;
        if (database != null)
            cursor = database.query("supported_apps", null, null, null, null, null, null);

        int count = 0;
        if (cursor != null && cursor.getCount() > 0) {
            count = cursor.getCount();
        }
        if (cursor != null)
            cursor.close();
        return count;
    }

    /**
     * @description : Insert a bucket in the database
     */
    public long insertBucket(RankedItem bucket) {
        ContentValues values = new ContentValues();
        // Only the label is stored; the row id assigned by SQLite becomes the bucket id that other
        // tables refer to.
        values.put("bucket_name", bucket.getLabel());

        return database != null ? database.insert("buckets", null, values) : -1;
    }

    /*
     * Get the buckets from database
     */
    public HashMap<String, RankedItem> getBuckets() {
        // Returns a map from bucket_name to a RankedItem built from (_id, bucket_name); a table
        // with no rows yields null rather than an empty map, and duplicate names keep the last row
        // read.
        Cursor cursor = null;
        HashMap<String, RankedItem> bucketsMap = null;
        if (database != null)
            cursor = database.query("buckets", null, null, null, null, null, null);

        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            bucketsMap = new HashMap<>(3);
            do {
                String bucketName = cursor.getString(cursor.getColumnIndex("bucket_name"));
                bucketsMap.put(
                        bucketName,
                        new RankedItem(cursor.getInt(cursor.getColumnIndex("_id")), bucketName)
                );
            } while (cursor.moveToNext());
        }
        if (cursor != null)
            cursor.close();
        return bucketsMap;
    }

    /*
     * Count the buckets in the database
     */
    public int countBuckets() {
        // Same full-scan count as countSupportedApps, applied to the buckets table.
        Cursor cursor = null;
        if (database != null)
            cursor = database.query("buckets", null, null, null, null, null, null);

        int count = 0;
        if (cursor != null && cursor.getCount() > 0) {
            count = cursor.getCount();
        }
        if (cursor != null)
            cursor.close();
        return count;
    }

    /**
     * @description : Insert a label in the database
     */
    public long insertLabel(Label label) {
        // label_content is left out, so the column default of an empty string is stored.
        ContentValues values = new ContentValues();
        values.put("label_name", label.getName());
        values.put("bucket_id", label.getBucketId());
        return database != null ? database.insert("labels", null, values) : -1;
    }

    /*
     * Get the labels from database
     */
    public HashMap<String, Label> getLabels() {
        // Keys each Label (id, name, bucket id) by label_name; it returns null when there are no
        // rows or no database, and a repeated name keeps the last row.
        Cursor cursor = null;
        HashMap<String, Label> labelsMap = null;
        if (database != null)
            cursor = database.query("labels", null, null, null, null, null, null);

        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            labelsMap = new HashMap<>(3);
            do {
                String labelName = cursor.getString(cursor.getColumnIndex("label_name"));
                int id = cursor.getInt(cursor.getColumnIndex("_id"));
                int bucketId = cursor.getInt(cursor.getColumnIndex("bucket_id"));
                Label label = new Label(id, labelName, bucketId);
                labelsMap.put(
                        labelName,
                        label
                );
            } while (cursor.moveToNext());
        }
        if (cursor != null)
            cursor.close();
        return labelsMap;
    }

    /*
     * Count the labels in the database
     */
    public int countLabels() {
        // Same full-scan count as countSupportedApps, applied to the labels table.
        Cursor cursor = null;
        if (database != null)
            cursor = database.query("labels", null, null, null, null, null, null);

        int count = 0;
        if (cursor != null && cursor.getCount() > 0) {
            count = cursor.getCount();
        }
        if (cursor != null)
            cursor.close();
        return count;
    }

    /**
     * Get the app bucket mappings from database
     */
    public HashMap<Integer, Integer> getAppBucketIds() {
        // Builds an app id to bucket id map from the mapping table; if an app has several rows,
        // the last one read wins.
        Cursor cursor = null;
        HashMap<Integer, Integer> appBucketsMap = new HashMap<>();
        if (database != null)
            cursor = database.query("app_bucket_map", null, null, null, null, null, null);

        try {
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                int count = cursor.getCount();
                do {
                    int appId = cursor.getInt(cursor.getColumnIndex("app_id"));
                    int bucketId = cursor.getInt(cursor.getColumnIndex("bucket_id"));
                    appBucketsMap.put(appId, bucketId);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            ConsoleLogger.error(logTag, e.toString());
            // A read error returns null, while no rows or no database give an empty map.
            return null;
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return appBucketsMap;
    }


    /**
     * update the labels in the database based on selection
     */
    public int updateLabels(ContentValues values, String whereClause, String[] whereArgs) {
        // Thin pass-through to update; it returns the number of changed rows, or -1 without a
        // database.
        return database != null ? database.update("labels", values, whereClause, whereArgs) : -1;
    }


    /**
     * Sets is_seen to 1 on rows of the bucket that are still 0, so the returned count is only the
     * logs newly marked, and a second call returns 0.
     */
    public int markNotiLogsSeen(int bucketId) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("is_seen", 1);
        // The bucket id is an int, so building the clause by concatenation only inserts digits,
        // for example "is_seen = 0 AND bucket_id = 7".
        String whereSelection = "is_seen = 0 AND bucket_id = " + bucketId;
        return database != null ? database.update("noti_logs", contentValues, whereSelection, null) : -1;
    }

    /* *
       * Counts the number of Unseen Notifications logs by the given bucket
       *
       * @param bucketId
       *            Bucket Id
       * @return Count Result
       */
    public int countUnseenNotiLogs(int bucketId) {
        // Returns the number of log rows in the bucket with is_seen = 0, and 0 when there is no
        // database or no cursor.
        Cursor cursor = null;
        String whereClause = "is_seen = 0 AND bucket_id = " + bucketId;
        if (database != null) {
            cursor = database.query("noti_logs", null, whereClause, null, null, null, null);
            if (cursor == null) {
                return 0;
            }
        }
        if (cursor == null)
            return 0;
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    /**
     * Insert a notification log in the database
     */
    public long insertNotiLog(ContentValues contentValues) {
        // The caller supplies ContentValues keyed by noti_logs column names; the result is the new
        // row id or -1.
        return database != null ? database.insert("noti_logs", null, contentValues) : -1;
    }

    /*
     * Query the notification logs from database for the given bucket
     */
    public Cursor queryNotiLogsByBucket(int bucketId) {
        // Returns an open cursor positioned on the newest row, since rows are ordered by
        // created_date descending, or null for a bucket id of 0 or less; the caller must close it.
        Cursor cursor = null;

        if (bucketId > 0) {
            String[] selectionArgs = {String.valueOf(bucketId)};
            if (database != null)
                cursor = database.query("noti_logs", null,
                        "bucket_id =? AND created_date like '%:%' ", selectionArgs,
                        null, null, "created_date DESC");
            if (cursor != null && cursor.getCount() > 0)
                cursor.moveToFirst();
        }

        return cursor;
    }

    /*
     * Get the notification logs from database for the given bucket
     */
    public ArrayList<NotificationLog> getNotiLogsByBucket(int bucketId) {
        // The do-while reads the current row before advancing, which relies on
        // queryNotiLogsByBucket having already moved the cursor to its first row.
        Cursor cursor = queryNotiLogsByBucket(bucketId);
        ArrayList<NotificationLog> notiLogs = null;

        if (cursor != null && cursor.getCount() > 0) {
            // The result is null rather than an empty list when the bucket has no matching logs or
            // the id is not positive.
            notiLogs = new ArrayList<>(10);
            do {
                notiLogs.add(NotificationLog.NotificationLogMapper.fromCursor(cursor));
            } while (cursor.moveToNext());
        }
        if (cursor != null)
            cursor.close();
        return notiLogs;
    }

    /**
     * Deletes log rows matching the caller's clause and returns how many were removed; a null
     * clause deletes every row in noti_logs.
     */
    public int deleteNotiLogs(String whereSelection, String[] whereArgs) {
        return database != null ? database.delete("noti_logs", whereSelection, whereArgs) : -1;
    }

    /**
     * update the notification log from database
     */
    public int updateNotiLogs(ContentValues contentValues, String whereSelection, String[] whereArgs) {
        // Applies the caller's values to matching log rows and returns the number changed, or -1
        // without a database.
        return database != null ? database.update("noti_logs", contentValues, whereSelection, whereArgs) : -1;
    }

    /**
     * Builds a comma separated list of len "?" placeholders
     */
    private String makePlaceholders(int len) {
        if (len < 1) {
            // It will lead to an invalid query anyway ..
            return null;
        } else {
            // For len 3 this builds "?,?,?", and the initial capacity 3 * 2 - 1 = 5 is exactly
            // that length.
            StringBuilder sb = new StringBuilder(len * 2 - 1);
            sb.append("?");
            for (int i = 1; i < len; i++) {
                sb.append(",?");
            }
            return sb.toString();
        }
    }


    /**
     * get the bucket id for the given app id from database
     * Here, -1 - no user preference
     */
    public int getBucketIdForApp(int appId) {
        // -1 is treated as "no app", so it returns at once with the same -1 used for "no
        // preference".
        if (appId == -1)
            return -1;

        Cursor cursor = null;
        String whereSelection = "app_id = ?";
        String[] appIdString = {String.valueOf(appId)};
        if (database != null) {
            String[] columns = {"bucket_id"};
            // Only the bucket_id column is fetched for rows whose app_id matches.
            cursor = database.query("app_bucket_map", columns, whereSelection, appIdString, null, null, null);
        }

        try {
            if (cursor != null && cursor.getCount() > 0) {
                // A fresh cursor sits before its first row, so the first moveToNext lands on row
                // one and its bucket id is returned; any further rows are ignored.
                while (cursor.moveToNext()) {
                    return cursor.getInt(cursor.getColumnIndex("bucket_id"));
                }
            }
        } finally {
            if (cursor != null) cursor.close();
        }
        // Reached when the app has no mapping row or the database is unavailable.
        return -1;
    }

    /**
     * Query the notification logs for the given apps from the database
     */
    public Cursor queryNotiLogsByApps(Set<Integer> appIds) {
        // One placeholder per app id is added, so for ids {4, 9} the query ends in "IN ( ?,?)" and
        // the values bind as "4" and "9" in the set's iteration order.
        String getNotiLogsWithinBucketQuery = "SELECT " + " * FROM noti_logs"
                + " WHERE app_id IN ( "
                + makePlaceholders(appIds.size()) + ")";
        // The logged SQL text shows only placeholders, not the app ids.
        ConsoleLogger.info(logTag, getNotiLogsWithinBucketQuery);

        String[] selectionArgs = new String[appIds.size()];
        int i = 0;
        for (int appId : appIds) {
            selectionArgs[i++] = String.valueOf(appId);
        }

        Cursor cursor = null;
        if (database != null)
            cursor = database.rawQuery(getNotiLogsWithinBucketQuery, selectionArgs);
        // The returned cursor is left on its first row when it has one, and the caller owns it and
        // must close it.
        if (cursor != null && cursor.getCount() > 0) cursor.moveToFirst();
        return cursor;
    }

    /**
     * determine whether notification log already exist in the database
     */
    public boolean notiLogExists(NotificationLog notificationLog) {
        // A null log is reported as absent without querying.
        if (notificationLog == null) {
            return false;
        }
        Cursor cursor = null;
        // The creation time in milliseconds is formatted with a fixed US-locale pattern, and
        // created_date must equal that string exactly, together with app id, title and ticker
        // text, for a row to count as a match.
        SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSS", Locale.US);
        String currentDateandTime = sdf1.format(new Date(notificationLog.getCreatedTime()));
        String whereSelection = "app_id = ? AND " +
                "created_date= ? AND " +
                "title= ? AND " +
                "ticker_text=?";
        String[] ids = {String.valueOf(notificationLog.getAppId()), currentDateandTime, notificationLog.getTitle(),
                notificationLog.getTickerText()};
        if (database != null) {
            String[] columns = {"_id"};
            cursor = database.query("noti_logs", columns, whereSelection, ids,
                    null, null, null);
        }

        try {
            // Only the existence of a matching row matters, so the count is compared with zero and
            // the cursor is closed in finally on both return paths.
            if (cursor != null && cursor.getCount() > 0) {
                return true;
            } else {
                return false;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }


    /**
     * Moves the given list of App, from their current Bucket to the target Bucket
     *
     * @param appsToMove
     * @param destBucketId
     */

    public void moveAppsToBucket(Set<Integer> appsToMove, int destBucketId) {
        // Does nothing when the database is unavailable.
        if (database != null) {
            ContentValues contentValues;
            long affectedRows;
            for (int currentApp : appsToMove) {
                String deleteSelection = "app_id=?";
                String[] ids = {String.valueOf(currentApp)};
                // Every existing mapping for the app is removed before the new one is inserted, so
                // after a successful pass each moved app has a single row pointing at
                // destBucketId.
                affectedRows = database.delete("app_bucket_map", deleteSelection, ids);
                ConsoleLogger.debug(logTag, "Deleted RowCount If App exists in DB For Move operation:" + affectedRows);
                contentValues = new ContentValues();
                contentValues.put("app_id", currentApp);
                contentValues.put("bucket_id", destBucketId);
                // Each delete and insert runs as its own statement, so an app whose insert fails
                // is left with no mapping row.
                long rowID = database.insert("app_bucket_map", null, contentValues);
                ConsoleLogger.error(logTag, "Inserted App User preference for move Operation:" + rowID);

            }
        }
    }

    /*
     * Get the notification logs from database for the given apps
     */
    public ArrayList<NotificationLog> getNotiLogsByApps(Set<Integer> appIds) {
        // Relies on queryNotiLogsByApps having moved the cursor to its first row, so the do-while
        // maps the current row before advancing.
        Cursor cursor = queryNotiLogsByApps(appIds);
        ArrayList<NotificationLog> notiLogs = null;

        if (cursor != null && cursor.getCount() > 0) {
            notiLogs = new ArrayList<>(10);
            try {
                do {
                    notiLogs.add(NotificationLog.NotificationLogMapper.fromCursor(cursor));
                } while (cursor.moveToNext());
            } finally {
                // Closing in finally releases the cursor even if mapping a row throws.
                cursor.close();
            }
        } else if (cursor != null) {
            cursor.close();
        }
        // Null means no matching logs or no database.
        return notiLogs;
    }

    /**
     * Gets the List of Application Bucket Mappings
     */
    public ArrayList<CounterPair> getAppBucketMappings() {
        ArrayList<CounterPair> appBucketMappings = null;
        // Rows come back sorted by app_id ascending, so mappings for one app are adjacent in the
        // list.
        String getAppBucketMappingsQuery = "SELECT " + " * FROM app_bucket_map" + " ORDER BY app_id" + " ASC ";
        Cursor cursor = null;
        if (database != null) {
            cursor = database.rawQuery(getAppBucketMappingsQuery, null);
            // readAppBucketMappings closes the cursor, so nothing is left open here.
            appBucketMappings = readAppBucketMappings(cursor);
        }

        return appBucketMappings;
    }

    /**
     * Reads the App Bucket Mappings from the Cursor
     */
    private ArrayList<CounterPair> readAppBucketMappings(Cursor cursor) {
        // Returns null for a null cursor or one with no rows; otherwise it returns a list of every
        // row.
        ArrayList<CounterPair> appBucketMappings = null;
        if (cursor != null) {
            try {
                if (cursor.getCount() > 0) {
                    appBucketMappings = new ArrayList<>();
                    // The cursor has not been moved yet, so moveToNext first lands on row one and
                    // the loop visits each row once.
                    while (cursor.moveToNext()) {
                        CounterPair mapping = new CounterPair();
                        // In each CounterPair the primary value holds app_id and the secondary
                        // holds bucket_id.
                        mapping.setPrimary(cursor.getInt(cursor.getColumnIndex("app_id")));
                        mapping.setSecondary(cursor.getInt(cursor.getColumnIndex("bucket_id")));
                        appBucketMappings.add(mapping);
                    }
                }
            } finally {
                cursor.close();
            }
        }
        return appBucketMappings;
    }

    /**
     * Deletes the given App Bucket Mapping from the database if its present
     */
    public int deleteAppBucketMapping(CounterPair appBucketMapping) {
        // Removes only rows matching both the bucket and the app of the pair, and returns how many
        // rows were deleted.
        return database != null ? database.delete("app_bucket_map", "bucket_id = " + appBucketMapping.getSecondary()
                + " AND app_id = " + appBucketMapping.getPrimary(), null) : -1;
    }

    /*
     * Query the notification logs from database
     */
    public Cursor queryNotiLogsBefore(String currentDate) {
        // Matches log rows whose created_date text sorts before the given string, so the caller's
        // date must use the same text format for the comparison to follow time order.
        String whereSelection;
        whereSelection = "created_date < ?";

        String[] ids = {currentDate};
        Cursor cursor = null;
        if (database != null)
            cursor = database.query("noti_logs", null, whereSelection, ids, null, null, null);

        if (cursor != null) {
            // moveToFirst just returns false on an empty cursor, so the caller gets an open cursor
            // either way and must close it.
            cursor.moveToFirst();
        }
        return cursor;
    }

    /*
     * Counts the number of Unread Notification logs for the given bucket in the range
     *
     * @param bucketId bucket id for which the unread notification logs need to be counted
     * @param start Range of messages from this timestamp
     * @param end , to this timestamp
     * @return Unread Notification Count
     */
    public int countUnseenNotiLogsInRange(int bucketId, String start, String end) {
        // A bucket id of 0 skips the query and returns 0.
        int result = 0;
        if (bucketId != 0) {
            Cursor cursor = null;
            // The range is start inclusive and end exclusive, compared as text: with start
            // "2020-01-01" and end "2020-01-02", a row dated "2020-01-01 10:00" counts, while one
            // dated "2020-01-02" does not.
            String whereSelection = "bucket_id = ? AND created_date >= ? " +
                    "AND created_date < ? " + " AND is_seen = ?";

            String[] ids = {String.valueOf(bucketId), start, end, String.valueOf(0)};
            if (database != null) {
                cursor = database.query("noti_logs", null,
                        whereSelection, ids, null, null, null);
            }
            if (cursor != null) {
                // The count is the number of rows in the cursor, which is then closed.
                result = cursor.getCount();
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Deletes the App Bucket Mappings for the given application
     */
    public int deleteAppBucketMappingsForApp(int appId) {
        // Removes every bucket mapping for the app and returns the number of rows deleted, or -1
        // without a database.
        return database != null ? database.delete("app_bucket_map", "app_id = " + appId, null) : -1;
    }

    /**
     * Delete the given supported App from the Database
     */
    public int deleteSupportedApp(int appId) {
        // Deletes only the supported_apps row; the app's log and mapping rows are kept, since
        // nothing cascades.
        return database != null ? database.delete("supported_apps", "_id = " + appId, null) : -1;
    }
}
