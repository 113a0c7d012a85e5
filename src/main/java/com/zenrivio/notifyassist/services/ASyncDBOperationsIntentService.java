/*
 * Runs database changes to notification logs on the IntentService worker thread, one intent at a
 * time, and reports the result with toasts on the main thread. An intent is handled only if its
 * explicit component is in this app's package. Its action then picks one
 * DataStoreHelper.ProviderUpdater call, and several id and bucket lists arrive as comma-joined
 * strings in extras. When that call returns a positive row count, the branch stores a plural
 * resource and the count in fields, and showCountToast reads them. DbOperationLauncher builds the
 * delete and move-by-app intents that this service handles.
 */
package com.zenrivio.notifyassist.services;

import com.zenrivio.batteryoptimizer.R;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.Toast;

import com.zenrivio.e.log.ConsoleLogger;
import com.zenrivio.e.log.TagLogger;
import com.zenrivio.notifyassist.datastore.DataStoreHelper;
import com.zenrivio.notifyassist.datastore.model.Label;
import com.zenrivio.notifyassist.notification.models.NotificationLog;

import java.util.ArrayList;

/**
 * Intent service which does DB operations asynchronously.
 */
public class ASyncDBOperationsIntentService extends IntentService {
    private static final String logTag = ASyncDBOperationsIntentService.class.getSimpleName();
    /**
     * Plural resource used by showCountToast; each branch sets it before showing its toast.
     */
    private int quantityStringId;
    /**
     * Written on the worker thread and copied when the toast runnable is posted, so a later intent
     * cannot change what that toast shows.
     */
    private int affectedCount;

    /**
     * The name passed to super becomes the name of the worker thread that IntentService creates.
     */
    public ASyncDBOperationsIntentService() {
        super(ASyncDBOperationsIntentService.class.getName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String srcPkg = null;

        // Intents with no explicit component leave srcPkg null and are dropped below. Only a
        // component in this app's own package, compared case-insensitively, goes further.
        if (intent.getComponent() != null) {
            srcPkg = intent.getComponent().getPackageName();
        }
        if (srcPkg == null || !srcPkg.equalsIgnoreCase(this.getApplicationContext().getPackageName())) {
            return;
        }
        // Check for what event it is
        if ("com.zenrivio.notifyassist.intent.action.DELETE_NOTIFICATIONS".equalsIgnoreCase(intent.getAction())) {
            try {
                // noti_ids is the comma-joined string from sendDeleteRequest, so its form depends
                // on NotificationLog.toString. A missing noti_ids extra makes toString throw
                // inside the try, and src_bucket_id falls back to 0 when absent.
                affectedCount = DataStoreHelper.ProviderUpdater.deleteByIds(this,
                        intent.getIntExtra("src_bucket_id", 0),
                        intent.getCharSequenceExtra("noti_ids").toString());
                // A count of zero or less posts no toast, so a delete that touches no rows stays
                // silent.
                if (affectedCount > 0) {
                    quantityStringId = R.plurals.str_numberOfNotiLogsDeleted;
                    showCountToast();
                }
            } catch (Exception e) {
                // Any exception here, including a missing extra, is printed and logged under
                // logTag, and the service then moves on to the next queued intent.
                e.printStackTrace();
                TagLogger.log(logTag, e.getMessage());
                postNoOp();
            }
        }
        // Change label action
        else if ("com.zenrivio.notifyassist.intent.action.CHANGE_LABEL".equalsIgnoreCase(intent.getAction())) {
            // The label and the NotificationLog list are read as Parcelables and handed to
            // updateLabel as they are. The source bucket falls back to 0 when absent.
            Label label = intent.getParcelableExtra("label");
            ArrayList<NotificationLog> listOfLabelsToBeChanged = intent.getParcelableArrayListExtra("noti_logs");
            affectedCount = DataStoreHelper.ProviderUpdater.updateLabel(this, intent.getIntExtra("src_bucket_id",
                    0),
                    listOfLabelsToBeChanged, label);
            if (affectedCount > 0) {
                quantityStringId = R.plurals.str_numberOfNotiLogsMovedByApplication;
                showCountToast();
            }
        }
        // Move to other notification buckets
        else if ("com.zenrivio.notifyassist.intent.action.MOVE_TO".equalsIgnoreCase(intent.getAction())) {
            // Passes the source and destination bucket ids, each 0 when absent, along with the
            // comma-joined label_list to updateLabelBucket.
            affectedCount = DataStoreHelper.ProviderUpdater.updateLabelBucket(this, intent.getIntExtra("src_bucket_id",
                    0),
                    intent.getIntExtra("dst_bucket_id", 0),
                    intent.getCharSequenceExtra("label_list").toString());
            if (affectedCount > 0) {
                quantityStringId = R.plurals.str_numberOfNotiLogsMovedByApplication;
                showCountToast();
            }
        }
        // Private contact action
        else if ("com.zenrivio.notifyassist.intent.action.PRIVATE_CONTACT".equalsIgnoreCase(intent.getAction())) {
            try {
                // Works by notification title: the title, a comma-joined list of source bucket ids
                // and one destination bucket go to updateTitleBucket. A null title or
                // src_bucket_ids extra throws inside the try and is logged.
                affectedCount = DataStoreHelper.ProviderUpdater.updateTitleBucket(this, intent
                                .getCharSequenceExtra("title").toString(),
                        intent.getCharSequenceExtra("src_bucket_ids").toString(),
                        intent.getIntExtra("dst_bucket_id", 0));
                if (affectedCount > 0) {
                    quantityStringId = R.plurals.str_numberOfNotiLogsMovedByApplication;
                    showCountToast();
                }
            } catch (Exception e) {
                e.printStackTrace();
                TagLogger.log(logTag, e.getMessage());
                postNoOp();
            }
        }
        // Move by app
        else if ("com.zenrivio.notifyassist.intent.action.MOVE_BY_APP".equalsIgnoreCase(intent.getAction())) {
            try {
                // appid falls back to -1 when absent. src_bucket_ids is the list joined in
                // sendMoveByAppRequest; for example, source buckets [1, 3] arrive as "1,3".
                affectedCount = DataStoreHelper.ProviderUpdater.updateAppBucket(this, intent.getLongExtra
                                ("appid", -1L),
                        intent.getCharSequenceExtra("src_bucket_ids").toString(),
                        intent.getIntExtra("dst_bucket_id", 0));
                if (affectedCount > 0) {
                    quantityStringId = R.plurals
                            .str_numberOfNotiLogsMovedByApplication;
                    // Two toasts are posted in this order: first the moved count, then the long
                    // notice that the app's future notifications follow the rule.
                    showCountToast();
                    showRuleToast();
                }
            } catch (Exception e) {
                e.printStackTrace();
                TagLogger.log(logTag, e.getMessage());
                postNoOp();
            }
        }

    }

    // Show when the move by app is applied
    private void showRuleToast() {
        // Toasts are made on the main looper, not on the worker thread that calls this method.
        Handler handler = new Handler(getMainLooper());
        handler.post(new Runnable() {
            public void run() {
                Toast.makeText(ASyncDBOperationsIntentService.this, "Future notifications from this app will follow " +
                        "this rule", Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * getQuantityString gets count twice: once to choose the plural form and once as the format
     * argument. For example, a count of 5 picks the form for 5 and fills in 5.
     */
    private void showCountToast() {
        final int stringId = quantityStringId;
        final int count = affectedCount;
        Handler handler = new Handler(getMainLooper());
        handler.post(new Runnable() {
            public void run() {
                Toast.makeText(ASyncDBOperationsIntentService.this,
                        ASyncDBOperationsIntentService.this.getResources().getQuantityString(stringId,
                                count,
                                count),
                        Toast.LENGTH_SHORT).show();
            }
        });
    }

    // Post no op
    private void postNoOp() {
        Handler handler = new Handler(getMainLooper());
        handler.post(new Runnable() {
            public void run() {

            }
        });
    }

    @Override
    public void onStart(Intent intent, int startId) {
        // Logs every start request after IntentService has queued the intent for onHandleIntent.
        super.onStart(intent, startId);
        ConsoleLogger.error(logTag, "Service Started");
    }

    /**
     * Helper class to launch this service
     */
    public static class DbOperationLauncher {
        /**
         * Sends request to delete the specified logs, using the bucket id of the first entry
         * @param context
         * @param deletionLogList
         */
        public static void sendDeleteRequest(Context context, ArrayList<NotificationLog> deletionLogList) {
            // deletionLogList must not be empty, because get(0) throws on an empty list before any
            // intent is built. Only the first entry's bucket id is sent, so every entry is treated
            // as belonging to that bucket.
            Intent intent = new Intent("com.zenrivio.notifyassist.intent.action.DELETE_NOTIFICATIONS", null, context,
                    ASyncDBOperationsIntentService.class);
            // TextUtils.join calls toString on each NotificationLog, so noti_ids holds those
            // strings separated by commas.
            intent.putExtra("noti_ids", TextUtils.join(",", deletionLogList));
            intent.putExtra("src_bucket_id", deletionLogList.get(0).getBucketId());
            try {
                // A failure to start the service is only printed, and the caller gets no sign of
                // it.
                context.startService(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Sends a move by app request
         * @param context application context
         * @param appId application id whose notifications to be moved
         * @param listOfSrcBuckets list of source bucket
         * @param dstBktId destination bucket id
         */
        public static void sendMoveByAppRequest(Context context, long appId, ArrayList<Integer> listOfSrcBuckets,
                                                int dstBktId) {
            Intent intent = new Intent("com.zenrivio.notifyassist.intent.action.MOVE_BY_APP", null, context,
                    ASyncDBOperationsIntentService.class);
            intent.putExtra("appid", appId);
            intent.putExtra("src_bucket_ids", TextUtils.join(",", listOfSrcBuckets));
            intent.putExtra("dst_bucket_id", dstBktId);
            // Unlike sendDeleteRequest, this method lets any exception from startService reach the
            // caller.
            context.startService(intent);
        }
    }
}
