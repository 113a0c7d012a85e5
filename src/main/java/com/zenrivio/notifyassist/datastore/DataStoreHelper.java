/*
 * Static helpers that send reads and writes for notification logs, app-to-bucket mappings and
 * labels to one of three places: the NotificationDbHelper singleton, the ContentResolver, or an
 * IntentService for deferred work. NotificationDataAccess covers direct lookups and queued moves.
 * updateBuckets and updateBucketsById first remap apps to a bucket in the database, then read back
 * those apps' logs, group their ids and queue one move request per group. ProviderUpdater builds
 * ContentValues and SQL selection strings for resolver updates and deletes. Where it adds a
 * src_bucket_ids value, the provider uses it to choose which buckets to notify.
 */
package com.zenrivio.notifyassist.datastore;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.text.TextUtils;

import com.zenrivio.notifyassist.datastore.database.NotificationDbHelper;
import com.zenrivio.notifyassist.datastore.database.NotificationUris;
import com.zenrivio.notifyassist.datastore.model.ConfigEntry;
import com.zenrivio.notifyassist.datastore.model.CounterPair;
import com.zenrivio.notifyassist.datastore.model.Label;
import com.zenrivio.notifyassist.listener.ListenerRegistry;
import com.zenrivio.notifyassist.notification.models.NotificationLog;
import com.zenrivio.notifyassist.services.ASyncDBOperationsIntentService;
import com.zenrivio.notifyassist.util.NotifUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Set;

/**
 * This is a collection of all the datastore (database) related
 * interactions for this application. All this is done to provide an abstraction layer
 * and separate the business logic from the data access
 */
public class DataStoreHelper {

    /**
     * Thin wrappers over the database singleton, plus methods that hand work to the async service
     * so callers on the UI thread do not wait for it.
     */
    public static class NotificationDataAccess {

        private static final String TAG = DataStoreHelper.class.getSimpleName();

        /**
         * Looks up the stored app entry for a package; the default populator treats a null result
         * or an id of -1 as not found.
         */
        public static ConfigEntry getAppInfo(Context context, String packageName) {

            return NotificationDbHelper.getInstance(context).getSupportedAppByPackage(packageName);
        }

        /**
         * Inserts through the ContentResolver rather than the helper, so the provider's insert
         * path also notifies the log's bucket URI; the values must carry a numeric bucket_id for
         * that step.
         */
        public static long insertLog(Context context, NotificationLog log) {

            ContentResolver resolver = context.getContentResolver();
            ContentValues values = NotificationLog.NotificationLogMapper.toContentValues(log);
            Uri uri = resolver.insert(NotificationLogProvider.LOGS_URI, values);
            // The provider returns the logs URI with the row id appended, so for example
            // ".../logs/42" yields 42.
            return ContentUris.parseId(uri);
        }

        public static int getBucketIdForApp(Context context, int appId) {

            NotificationDbHelper dbHelper = NotificationDbHelper.getInstance(context);
            return dbHelper.getBucketIdForApp(appId);
        }

        /**
         * Uses an `IntentService` to delete the logs from the database without blocking
         * the UI Thread.
         */
        public static void queueDelete(Context context, ArrayList<NotificationLog> logs) {

            // A null or empty list returns without starting the service, so no empty request is
            // queued.
            if (logs == null || logs.size() <= 0) {
                return;
            }

            ASyncDBOperationsIntentService.DbOperationLauncher.sendDeleteRequest(context, logs);
        }

        /**
         * Only sends the request; the move runs later on the service, so the change is not yet
         * stored when this returns.
         */
        public static void queueUpdate(Context context, int bucketId, ArrayList<Integer> appIds, int newBuck) {

            ASyncDBOperationsIntentService.DbOperationLauncher.sendMoveByAppRequest(context, bucketId, appIds, newBuck);
        }

        /**
         * Collects the app ids found in the given logs and moves every log of those apps, not only
         * the logs passed in; an empty or null id set ends the call before any database work.
         */
        public static void updateBuckets(Context context, ArrayList<NotificationLog> logs, int bucketId) {

            Set<Integer> appIds = NotifUtils.collectIds(logs);

            if (appIds == null || appIds.size() <= 0) {

                return;
            }

            NotificationDbHelper dbHelper = NotificationDbHelper.getInstance(context);
            dbHelper.moveAppsToBucket(appIds, bucketId);

            // Logs are read after moveAppsToBucket, so this list covers all stored logs of the
            // moved apps.
            ArrayList<NotificationLog> notifLogsUpdates = dbHelper.getNotiLogsByApps(appIds);

            if (notifLogsUpdates != null) {

                // Each group becomes one queued request, so the number of requests follows the
                // number of distinct keys, not the number of logs.
                HashMap<Integer, ArrayList<Integer>> bucketWise = NotifUtils.groupIdsByKey(notifLogsUpdates);

                for (int appId : bucketWise.keySet()) {

                    ArrayList<Integer> logIds = bucketWise.get(appId);
                    queueUpdate(context, appId, logIds, bucketId);
                }
            }
        }

        /**
         * Same flow as updateBuckets, but the app ids are given directly instead of being
         * collected from logs.
         */
        public static void updateBucketsById(Context context, Set<Integer> appIds, int bucketId) {

            if (appIds == null || appIds.size() <= 0) {

                return;
            }

            NotificationDbHelper dbHelper = NotificationDbHelper.getInstance(context);
            dbHelper.moveAppsToBucket(appIds, bucketId);

            // A negative id, such as the -1 that the populator uses for system apps, still changes
            // the app mapping above but queues no log moves.
            if (bucketId >= 0) {

                // ignore updating all history database items if this is a hidden apps

                ArrayList<NotificationLog> notifLogsUpdates = dbHelper.getNotiLogsByApps(appIds);

                if (notifLogsUpdates != null) {

                    HashMap<Integer, ArrayList<Integer>> bucketWise = NotifUtils.groupIdsByKey(notifLogsUpdates);

                    for (int appId : bucketWise.keySet()) {

                        ArrayList<Integer> logIds = bucketWise.get(appId);
                        queueUpdate(context, appId, logIds, bucketId);
                    }
                }
            }
        }


        public static ArrayList<CounterPair> getBuckets(Context context) {

            NotificationDbHelper dbHelper = NotificationDbHelper.getInstance(context);
            return dbHelper.getAppBucketMappings();
        }

        public static boolean hasLog(NotificationLog logEntry, Context context) {

            NotificationDbHelper dbHelper = NotificationDbHelper.getInstance(context);
            return dbHelper.notiLogExists(logEntry);
        }

        public static ArrayList<NotificationLog> getLogs(Context context, int bucketId) {

            NotificationDbHelper dbHelper = NotificationDbHelper.getInstance(context);
            return dbHelper.getNotiLogsByBucket(bucketId);
        }

        public static int deleteBucketRule(CounterPair result, Context context) {

            NotificationDbHelper dbHelper = NotificationDbHelper.getInstance(context);
            return dbHelper.deleteAppBucketMapping(result);
        }


    }

    public static class ProviderUpdater {

        /**
         * Moves logs whose preprocessed title matches and whose bucket is in strInClause, a
         * comma-separated id list such as "2,3" that is used both in the selection and as
         * src_bucket_ids; returns the resolver's row count.
         */
        public static int updateTitleBucket(Context ctx, String preProcessedTitle,
                                            String strInClause, int newBucketId) {

            ContentResolver cr = ctx.getContentResolver();
            Uri uri = NotificationUris.secondaryUri;
            ContentValues values = new ContentValues();
            values.put("src_bucket_ids", strInClause);
            values.put("bucket_id", newBucketId);
            // The escaped value is wrapped in single quotes with inner quotes doubled, so it's
            // becomes 'it''s'; a null title becomes the text "null".
            String title = DatabaseUtils.sqlEscapeString(String.valueOf(preProcessedTitle));
            String selection = "preprocessed_title = " + title +
                    " AND " + String.format("bucket_id IN (%s)", strInClause);
            return cr.update(uri, values, selection, null);
        }

        /**
         * The URI carries the current bucket, which the provider notifies along with the label's
         * bucket when the two differ; the _id list is built from each log's toString(), so that
         * output decides which rows match.
         */
        public static int updateLabel(Context ctx, int currentBucketId,
                                      ArrayList<NotificationLog> logs, Label label) {

            ContentResolver cr = ctx.getContentResolver();
            Uri uri = Uri.withAppendedPath(NotificationUris.primaryUri, Uri.encode(String.valueOf(currentBucketId)));
            ContentValues values = new ContentValues();
            values.put("bucket_id", label.getBucketId());
            values.put("label", label.getName());
            String selection = String.format("_id IN (%s)", TextUtils.join(",", logs));
            return cr.update(uri, values, selection, null);
        }

        /**
         * strIds must be a comma-separated id list; the provider's delete uses only this where
         * clause, and the bucket segment of the URI is not read for deletion.
         */
        public static int deleteByIds(Context ctx, int currentBucketId, String strIds) {

            ContentResolver cr = ctx.getContentResolver();
            Uri uri = Uri.withAppendedPath(NotificationUris.primaryUri, Uri.encode(String.valueOf(currentBucketId)));
            String where = String.format("_id IN (%s)", strIds);
            return cr.delete(uri, where, null);
        }


        /**
         * Moves logs carrying any of the given labels to newBucket, then applies the same
         * bucket_id to matching rows of the labels table; the returned count is for label rows
         * only, and the log update's count is dropped.
         */
        public static int updateLabelBucket(Context ctx, int oldBucket,
                                            int newBucket, String strLabels) {

            ContentResolver cr = ctx.getContentResolver();
            Uri uri = Uri.withAppendedPath(NotificationUris.primaryUri, Uri.encode(String.valueOf(oldBucket)));
            ContentValues values = new ContentValues();
            values.put("bucket_id", newBucket);

            // The labels are split on the quote-comma-quote separator, so the text Work','Home
            // gives ["Work", "Home"] and placeholders "?,?". A limit of -1 keeps trailing empty
            // entries, and a null argument becomes the single label "null".
            String[] labelArgs = String.valueOf(strLabels).split("','", -1);
            String placeholders = TextUtils.join(",", Collections.nCopies(labelArgs.length, "?"));

            String selection = String.format("label IN (%s)", placeholders);
            cr.update(uri, values, selection, labelArgs);

            // the same values are applied to the labels table
            NotificationDbHelper dbHelper = NotificationDbHelper.getInstance(ctx);
            String labelSelection = String.format("label_name IN (%s)", placeholders);
            int rows = dbHelper.updateLabels(values, labelSelection, labelArgs);

            // Listeners are told only when at least one label row changed, even if log rows moved.
            if (rows > 0) {
                ListenerRegistry.notifyListeners(ctx.getApplicationContext());
            }

            return rows;
        }

        /**
         * selectedBuckets is used both in the selection and as src_bucket_ids; with appId 7 and
         * "1,2" the selection is "app_id = 7 AND bucket_id IN (1,2)".
         */
        public static int updateAppBucket(Context ctx, long appId, String
                selectedBuckets, int newBucket) {

            ContentResolver cr = ctx.getContentResolver();
            Uri uri = NotificationUris.tertiaryUri;
            ContentValues values = new ContentValues();
            values.put("src_bucket_ids", selectedBuckets);
            values.put("bucket_id", newBucket);
            String selection = String.format("app_id = " + appId + " AND bucket_id IN (%s)",
                    selectedBuckets);
            return cr.update(uri, values, selection, null);
        }
    }
}
