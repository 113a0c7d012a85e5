/*
 * Content provider over notification log rows, organized by bucket. A query returns one bucket's
 * logs, an insert adds a log and notifies its bucket, and deletes and updates change rows and then
 * notify every bucket URI whose contents may have changed. The UriMatcher maps four path shapes to
 * codes; each operation accepts only some of those codes and throws IllegalArgumentException for
 * the rest. Row work goes to the NotificationDbHelper singleton captured in onCreate.
 * Notifications use BUCKET_ID_URI plus a numeric id, the same URI that query registers its cursor
 * on, so observers of a bucket's cursor see inserts, moves and deletes.
 */
package com.zenrivio.notifyassist.datastore;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.zenrivio.e.log.ConsoleLogger;
import com.zenrivio.e.log.TagLogger;
import com.zenrivio.notifyassist.datastore.database.NotificationDbHelper;
import com.zenrivio.notifyassist.datastore.model.RankedItem;

import java.util.HashMap;

public class NotificationLogProvider extends ContentProvider {

    private static final String TAG = NotificationLogProvider.class.getSimpleName();
    /**
     * The trailing slash is harmless: ContentUris.withAppendedId adds the id as one segment,
     * giving ".../logs/bucketid/5".
     */
    public static final Uri BUCKET_ID_URI = Uri.parse("content://com.zenrivio.notifyassist.provider.notification_logs/logs/bucketid/");
    public static final Uri LOGS_URI = Uri.parse("content://com.zenrivio.notifyassist.provider.notification_logs/logs");
    public static final Uri PRIVATE_CONTACT_URI = Uri.parse("content://com.zenrivio.notifyassist.provider.notification_logs/logs/private_contact");
    public static final Uri MOVE_BY_APP_URI = Uri.parse("content://com.zenrivio.notifyassist.provider.notification_logs/logs/move_by_app");
    /**
     * These codes only tell matched paths apart inside this class; their values carry no other
     * meaning.
     */
    private static final int BUCKET_ID_URI_CODE = 1;
    private static final int LOGS_URI_CODE = 2;
    private static final int PRIVATE_CONTACT_URI_CODE = 3;
    private static final int UPDATE_BY_APP_URI_CODE = 4;

    private static final UriMatcher uriMatcher = new UriMatcher(
            UriMatcher.NO_MATCH);

    static {
        // The "#" wildcard matches a segment of digits only, so a path like logs/bucketid/abc
        // falls to the default case.
        uriMatcher.addURI("com.zenrivio.notifyassist.provider.notification_logs", "logs/bucketid/#", BUCKET_ID_URI_CODE);
        uriMatcher.addURI("com.zenrivio.notifyassist.provider.notification_logs", "logs", LOGS_URI_CODE);
        uriMatcher.addURI("com.zenrivio.notifyassist.provider.notification_logs", "logs/private_contact", PRIVATE_CONTACT_URI_CODE);
        uriMatcher.addURI("com.zenrivio.notifyassist.provider.notification_logs", "logs/move_by_app", UPDATE_BY_APP_URI_CODE);
    }

    private NotificationDbHelper database;
    private SQLiteDatabase sqliteDatabase;

    @Override
    public boolean onCreate() {

        // Returns false when the helper yields no SQLiteDatabase, which tells the platform the
        // provider failed to start.
        this.database = NotificationDbHelper.getInstance(getContext());
        this.sqliteDatabase = database.getDatabase();
        return this.sqliteDatabase != null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {

        switch (uriMatcher.match(uri)) {

            case BUCKET_ID_URI_CODE:

                Cursor queryNotiLogs;
                int bucketId = -1;
                try {
                    // The matcher has already checked that the segment is digits, but a value
                    // beyond int range such as 99999999999 still throws and ends up as
                    // IllegalArgumentException.
                    bucketId = Integer.parseInt(uri.getLastPathSegment());
                    queryNotiLogs = database.queryNotiLogsByBucket(bucketId);
                    // Registering the cursor on the exact bucket URI lets notifyChange calls from
                    // insert, update and delete trigger reloads for this bucket.
                    if (queryNotiLogs != null)
                        queryNotiLogs.setNotificationUri(getContext().getContentResolver(), uri);

                } catch (NumberFormatException e) {

                    ConsoleLogger.info(TAG, "BuckerId not part of the Uri");
                    TagLogger.log(TAG, e.getMessage());
                    throw new IllegalArgumentException(
                            "URI doesn't have bucket-id: " + uri);
                }

                return queryNotiLogs;

            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public String getType(Uri uri) {
        // No MIME type is reported for any URI.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {

        long rowId = 0;

        switch (uriMatcher.match(uri)) {

            case LOGS_URI_CODE:

                try {
                    // values must contain a numeric bucket_id; it is read after the insert to
                    // choose which bucket URI to notify.
                    rowId = database.insertNotiLog(values);
                    long bucketId = values.getAsLong("bucket_id").longValue();
                    Uri bucketUri = ContentUris.withAppendedId(BUCKET_ID_URI, bucketId);
                    getContext().getContentResolver().notifyChange(bucketUri, null);
                    // Returning the logs URI with the row id appended lets callers recover the id
                    // with ContentUris.parseId.
                    return ContentUris.withAppendedId(uri, rowId);

                } catch (NumberFormatException e) {

                    ConsoleLogger.info(TAG, "Unsupported Uri");
                    TagLogger.log(TAG, e.getMessage());
                    throw new IllegalArgumentException(
                            "Unsupported Uri:" + uri);
                }

            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {

        switch (uriMatcher.match(uri)) {

            case BUCKET_ID_URI_CODE:

                try {

                    // Rows are chosen by the selection alone; the bucket id in the URI is not
                    // parsed here.
                    int del = database.deleteNotiLogs(selection, selectionArgs);

                    if (del > 0) {

                        // A delete by id can touch logs in several buckets, so every bucket in the
                        // cache's package map is notified, with repeats for packages that share a
                        // bucket; if the map is null, only the request URI is notified.
                        StoreCache storeCache = StoreCache.getInstance(getContext());
                        HashMap<String, RankedItem> bucketsByPackage = storeCache.getBucketsByPackage();

                        if (bucketsByPackage == null) {

                            getContext().getContentResolver().notifyChange(uri, null);
                        } else {

                            for (String pkg : bucketsByPackage.keySet()) {

                                RankedItem rankedItem = bucketsByPackage.get(pkg);
                                Uri bUri = ContentUris.withAppendedId(BUCKET_ID_URI, rankedItem.getRank());
                                getContext().getContentResolver().notifyChange(bUri, null);
                            }
                        }
                    }

                    return del;

                } catch (NumberFormatException e) {
                    ConsoleLogger.info(TAG, "Unsupported Uri");
                    TagLogger.log(TAG, e.getMessage());
                    throw new IllegalArgumentException(
                            "Unsupported Uri:" + uri);
                }

            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int rowRet = 0;

        // Read before the match, so every update must include bucket_id: a missing key makes
        // getAsInteger return null, and unboxing it into an int throws.
        int dstBucketId = values.getAsInteger("bucket_id");

        switch (uriMatcher.match(uri)) {

            case BUCKET_ID_URI_CODE:

                try {
                    // The source bucket comes from the URI and the destination from the values;
                    // both are notified, and only once when they are equal.
                    int srcBucketId = Integer.parseInt(uri.getLastPathSegment());
                    rowRet = database.updateNotiLogs(values, selection, selectionArgs);
                    // notify both buckets
                    if (rowRet > 0) {

                        Uri bucketUri = ContentUris.withAppendedId(BUCKET_ID_URI, srcBucketId);
                        getContext().getContentResolver().notifyChange(bucketUri, null);

                        if (srcBucketId != dstBucketId) {
                            bucketUri = ContentUris.withAppendedId(BUCKET_ID_URI, dstBucketId);
                            getContext().getContentResolver().notifyChange(bucketUri, null);
                        }
                    }

                } catch (NumberFormatException e) {
                    ConsoleLogger.info(TAG, "Unsupported Uri");
                    TagLogger.log(TAG, e.getMessage());
                    throw new IllegalArgumentException("Unsupported Uri:" + uri);
                }

                break;

            case PRIVATE_CONTACT_URI_CODE:

                try {

                    // src_bucket_ids must be present, as a comma-separated list such as "1, 3",
                    // which splits into "1" and " 3" and is trimmed before parsing.
                    String strBucketIds = values.getAsString("src_bucket_ids");
                    String[] arraySrcBucketIds = strBucketIds.split(",");

                    // bucket ids are not passed to update method
                    values.remove("src_bucket_ids");
                    rowRet = database.updateNotiLogs(values, selection, selectionArgs);

                    // notify src buckets one by one and also the destination bucket
                    if (rowRet > 0) {

                        // Each source bucket is notified, then the destination, even when the
                        // destination also appears among the sources.
                        for (String srcBucketId : arraySrcBucketIds) {

                            // A non-numeric entry throws after the rows have already been updated;
                            // the catch turns it into IllegalArgumentException.
                            Uri bUri = ContentUris.withAppendedId(BUCKET_ID_URI, Integer.valueOf(srcBucketId.trim()).intValue());
                            getContext().getContentResolver().notifyChange(bUri, null);
                        }

                        Uri bUri = ContentUris.withAppendedId(BUCKET_ID_URI, dstBucketId);
                        getContext().getContentResolver().notifyChange(bUri, null);
                    }

                } catch (NumberFormatException e) {
                    ConsoleLogger.info(TAG, "Unsupported Uri");
                    TagLogger.log(TAG, e.getMessage());
                    throw new IllegalArgumentException("Unsupported Uri:" + uri);
                }
                break;

            // Same handling as the private-contact path, matched on the move_by_app path.
            case UPDATE_BY_APP_URI_CODE:

                try {
                    String strBucketIds = values.getAsString("src_bucket_ids");
                    String[] arraySrcBucketIds = strBucketIds.split(",");

                    // bucket ids are not passed to update method
                    values.remove("src_bucket_ids");
                    rowRet = database.updateNotiLogs(values, selection, selectionArgs);

                    // notify src buckets one by one and also the destination bucket
                    if (rowRet > 0) {

                        for (String srcBucketId : arraySrcBucketIds) {

                            Uri bUri = ContentUris.withAppendedId(BUCKET_ID_URI, Integer.valueOf(srcBucketId.trim()));
                            getContext().getContentResolver().notifyChange(bUri, null);
                        }

                        Uri bUri = ContentUris.withAppendedId(BUCKET_ID_URI, dstBucketId);
                        getContext().getContentResolver().notifyChange(bUri, null);
                    }

                } catch (NumberFormatException e) {
                    ConsoleLogger.info(TAG, "Unsupported Uri");
                    TagLogger.log(TAG, e.getMessage());
                    throw new IllegalArgumentException("Unsupported Uri:" + uri);
                }
                break;

            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // The count of changed log rows, which is 0 when nothing matched and no notification was
        // sent.
        return rowRet;
    }
}
