/*
 * Listens for notifications posted on the device, classifies the ones from apps that have a stored
 * ConfigEntry, cancels some of them, and stores the resulting logs. Each callback except onUnbind
 * first checks that the database holds at least one bucket, supported app or label. When all three
 * counts are zero, onCreate skips its setup, onBind returns null and posted notifications are
 * ignored. onCreate loads stop words, trains the text classifier and fills the label and status
 * caches that later reads depend on. For each classified notification, up to two analytics events
 * go out through sendGaEvent, and the log is inserted unless hasLog reports it is already stored.
 */
package com.zenrivio.notifyassist.services;

import com.zenrivio.resources.ResourceIds;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import com.zenrivio.batteryoptimizer.ga.AnalyticsEvent;
import com.zenrivio.batteryoptimizer.ga.GATracker;
import com.zenrivio.e.log.ConsoleLogger;
import com.zenrivio.notifyassist.datastore.DataStoreHelper;
import com.zenrivio.notifyassist.datastore.StoreCache;
import com.zenrivio.notifyassist.datastore.database.NotificationDbHelper;
import com.zenrivio.notifyassist.datastore.model.ConfigEntry;
import com.zenrivio.notifyassist.datastore.model.RankedItem;
import com.zenrivio.notifyassist.notification.NotificationClassifier;
import com.zenrivio.notifyassist.notification.models.BucketCounts;
import com.zenrivio.notifyassist.notification.models.NotificationLog;
import com.zenrivio.notifyassist.services.filter.NotificationFilter;
import com.zenrivio.notifyassist.setup.LabelCache;
import com.zenrivio.notifyassist.setup.StatusCache;
import com.zenrivio.notifyassist.setup.state.Status;
import com.zenrivio.notifyassist.util.Prefs;
import com.zenrivio.textclassifier.TextClassifier;
import com.zenrivio.text.filter.TextFilter;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * This will run when OS notifies a incoming notification
 *
 */

public class NotificationInterceptorService extends NotificationListenerService {
    private static final String LOG_TAG = NotificationInterceptorService.class.getSimpleName();
    private static final int SDK_VERSION = Build.VERSION.SDK_INT;
    private Context context;

    @Override
    public void onCreate() {

        // The context is set first: the database is read before super.onCreate, and onBind and
        // onNotificationPosted read it too.
        context = getApplicationContext();
        // onCreate, onNotificationPosted and onBind all apply this gate, and any one positive
        // count passes it. For example, 0 buckets, 0 apps and 2 labels still passes.
        NotificationDbHelper notifDbHelper = NotificationDbHelper.getInstance(context);
        int dbBucketCount = notifDbHelper.countBuckets();
        int dbAppCount = notifDbHelper.countSupportedApps();
        int dbLabelCount = notifDbHelper.countLabels();
        // When the gate fails, the method returns without calling super.onCreate, setting the
        // listener status or building any cache.
        if (dbBucketCount > 0 || dbAppCount > 0 || dbLabelCount > 0) {

            ConsoleLogger.error(LOG_TAG, "Notify Assist OnActivity created");
            super.onCreate();
            // Marks the listener as active in preferences; onUnbind sets the flag back to false.
            Prefs.setListenerStatus(true, getApplicationContext());

            ConsoleLogger.error("notifmgr", "Initializing Classifier's preprocessor");
            // Stop words are loaded first, and then the model is trained with the uuid stored in
            // Prefs.
            TextFilter.loadStopWords(context, "classifier/preprocess/Stopwords.txt");
            ConsoleLogger.error("notifmgr", "Initializing complete");
            TextClassifier.trainModel(context, Prefs.getUuid(context));

            // build label names cache
            LabelCache labelCache = new LabelCache(context);
            // Fills the label-name and status caches. onNotificationPosted later reads statuses
            // through the static StatusCache.getStatus.
            labelCache.initLabelNames();

            // build status objects cache
            StatusCache statusCache = new StatusCache(context);
            statusCache.loadStatuses();
        }
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        // The gate is checked again for every posted notification, so three count queries run
        // before any filtering.
        NotificationDbHelper notifDbHelper = NotificationDbHelper.getInstance(context);
        int dbBucketCount = notifDbHelper.countBuckets();
        int dbAppCount = notifDbHelper.countSupportedApps();
        int dbLabelCount = notifDbHelper.countLabels();
        if (dbBucketCount > 0 || dbAppCount > 0 || dbLabelCount > 0) {

            String sbnDetails = "Pkg name: " + sbn.getPackageName();

            Date sbnDate = new Date(sbn.getPostTime());
            sbnDetails += "\nPosted time: " + sbnDate;

            // Notifications the filter rejects return before the app lookup and before
            // classification.
            if (NotificationFilter.shouldIgnore(context, sbn)) {
                return;
            }

            // Check application info is available in DB
            ConfigEntry appInfo = DataStoreHelper.NotificationDataAccess.getAppInfo(context, sbn.getPackageName());
            // The stored app entry's id is what every classify call below receives.
            if (appInfo == null) {
                // Ignore this notification
                return;
            }

            Notification notification = sbn.getNotification();
            if (notification == null) {
                // Ignore this notification
                return;
            }
            NotificationClassifier classifierObject;
            NotificationLog log = null;
            // A new classifier is built for each notification. log stays null unless a classify
            // call returns a log.
            classifierObject = new NotificationClassifier(context);

            // Notifications with text lines are classified line by line into per-bucket counts,
            // and a single log is then built from the ticker.
            if (NotificationFilter.hasTextLines(notification)) {
                // this is a #+ notification
                BucketCounts priorityPrivatSnoozedCount = classifierObject.classifyMultiLine(notification,
                        appInfo.getId());
                if (priorityPrivatSnoozedCount != null) {
                    ConsoleLogger.debug(LOG_TAG, "Notif Count Priority:" + priorityPrivatSnoozedCount
                            .getBucketOneCount() + " "
                            + "Private:" + priorityPrivatSnoozedCount.getBucketTwoCount() +
                            " Snoozed:" + priorityPrivatSnoozedCount.getOtherCount());
                    // The whole notification is cancelled if any line falls in bucket two, or if
                    // no line falls in bucket one. Counts given as one/two/other of 2/0/1 keep it,
                    // while 0/0/3 and 2/1/0 cancel it.
                    if (priorityPrivatSnoozedCount.getBucketTwoCount() > 0) {
                        // cancel multi line notification
                        // As it has private notification
                        ConsoleLogger.debug(LOG_TAG, "Cancelling multi line notification as it has private " +
                                "notification");
                        cancelNotification(sbn.getKey());
                    } else if (!(priorityPrivatSnoozedCount.getBucketOneCount() > 0)) {
                        // No priority count, cancel this notification
                        cancelNotification(sbn.getKey());
                    }
                    // get one line notification from ticker and classify it
                    log = classifierObject.classifyFromTicker(notification, appInfo.getId());
                }
            } else {
                log = classifierObject.classifyFromExtras(notification, appInfo.getId());

                if (log != null) {
                    // For a single notification, the cached Status of the classified bucket
                    // decides what happens: isDisplayed cancels the posted notification, and
                    // isHidden only logs at this point. A null status leaves the notification
                    // alone.
                    Status status = StatusCache.getStatus(log.getBucketId());
                    if (status != null) {
                        if (status.isDisplayed()) {
                            ConsoleLogger.debug(LOG_TAG, "Cancelling notification:");
                            cancelNotification(sbn.getKey());
                        }
                        if (status.isHidden()) {
                            ConsoleLogger.debug(LOG_TAG, "Regenerating notification");
                        }
                    }
                }
            }
            // Only a classified notification reaches analytics and storage.
            if (log != null) {

                // The integer visibility is sent as text for the second event's label; for
                // example, VISIBILITY_PUBLIC gives "1".
                String priority = Integer.toString(notification.visibility);
                HashMap<String, RankedItem> bucketsByPackage = StoreCache.getInstance(context).getBucketsByPackage();
                if (bucketsByPackage != null) {
                    Set<String> keys = bucketsByPackage.keySet();
                    HashMap<String, String> bucketMap = new HashMap<>();
                    String key = "";
                    // This is a reverse lookup: it scans the package-keyed map for an item whose
                    // rank equals the log's bucket id. If several items match, the last one
                    // iterated wins; if none match, key stays empty.
                    for (String r : keys) {
                        RankedItem rankedItem = bucketsByPackage.get(r);
                        if (rankedItem.getRank() == log.getBucketId()) {
                            key = r;
                        }
                    }
                    Context appContext = this.getApplicationContext();
                    if (appContext != null) {
                        // Both events pass the package name as sendGaEvent's key, which becomes
                        // the custom label-1 parameter. The first event's label is the matched
                        // bucket key, and the second's is the visibility.
                        sendGaEvent(appContext, sbn.getPackageName(), key, 1,
                                ResourceIds.StringIds.ga_feature_notification_intercepted,
                                ResourceIds.StringIds.ga_screen_notification_landing,
                                ResourceIds.StringIds.ga_category_notification_intercepted,
                                ResourceIds.StringIds.ga_unique_id_notification_intercepted,
                                ResourceIds.StringIds.ga_action_notification_intercepted);
                        sendGaEvent(appContext, sbn.getPackageName(), priority, 1,
                                ResourceIds.StringIds.ga_feature_notification_visibility,
                                ResourceIds.StringIds.ga_screen_notification_visibility,
                                ResourceIds.StringIds.ga_category_notification_visibility,
                                ResourceIds.StringIds.ga_unique_id_notification_visibility,
                                ResourceIds.StringIds.ga_action_notification_visibility);
                    }
                }

                // Save notification only if it is not a duplicate
                boolean checkNotificationExistsInDB = DataStoreHelper.NotificationDataAccess
                        .hasLog(log,
                                context);
                // The row id returned by insertLog is only logged and is not kept.
                ConsoleLogger.debug(LOG_TAG, "isNotificationExistsInDB:" + checkNotificationExistsInDB);
                if (!checkNotificationExistsInDB) {
                    ConsoleLogger.debug(LOG_TAG, "Saving in DB , NotificationLog object is:" + log.toString());
                    long id = DataStoreHelper.NotificationDataAccess.insertLog(this, log);
                    ConsoleLogger.debug(LOG_TAG, "Notification is inserted in DB. ID is:" + id);
                }
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {

        // When the gate fails, this returns null and leaves the listener flag unchanged. Otherwise
        // it sets the flag to active and returns the framework binder from super.onBind.
        NotificationDbHelper notifDbHelper = NotificationDbHelper.getInstance(context);
        int dbBucketCount = notifDbHelper.countBuckets();
        int dbAppCount = notifDbHelper.countSupportedApps();
        int dbLabelCount = notifDbHelper.countLabels();
        if (dbBucketCount > 0 || dbAppCount > 0 || dbLabelCount > 0) {

            IBinder bind = super.onBind(intent);
            Prefs.setListenerStatus(true, getApplicationContext());
            return bind;
        }
        return null;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Clears the listener flag on every unbind, whatever the outcome of the gate in onBind.
        boolean unbind = super.onUnbind(intent);
        Prefs.setListenerStatus(false, getApplicationContext());
        return unbind;
    }

    /**
     * Builds one non-interactive event whose feature, screen, category, event and action are the
     * strings behind the five resource ids. labelString becomes the event label and value becomes
     * the event value, which both callers here set to 1. key is stored under the custom parameter
     * named by ga_label_1_string.
     */
    private void sendGaEvent(Context context, String key, String labelString, int value, int featureId, int screenId,
                             int categoryId, int eventId, int actionId) {
        Map<String, String> customParams = new HashMap<>();
        AnalyticsEvent analyticsEvent = new AnalyticsEvent();
        analyticsEvent.setFeature(context.getResources().getString(featureId));
        analyticsEvent.setScreen(
                context.getResources().getString(screenId));
        analyticsEvent.setCategory(
                context.getResources().getString(categoryId));
        analyticsEvent.setEvent(
                context.getResources().getString(eventId));
        analyticsEvent.setAction(
                context.getResources().getString(actionId));
        analyticsEvent.setLabel(labelString);
        analyticsEvent.setValue(value);
        // not an event driven by user interaction
        analyticsEvent.setInteractive(false);

        String labelName1 = context.getResources().getString(ResourceIds.StringIds.ga_label_1_string);
        customParams.put(labelName1, key);

        analyticsEvent.setCustomParams(customParams);
        // Send event to Google Analytics
        GATracker.track(context, analyticsEvent);
    }
}
