package com.zenrivio.notificationtray;

import com.zenrivio.batteryoptimizer.R;
import com.zenrivio.resources.ResourceIds;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.zenrivio.concurrent.BackgroundExecutors;
import com.zenrivio.debug.DebugLog;
import com.zenrivio.notificationtray.tray.TrayUpdateListener;
import com.zenrivio.settings.ProductInfo;
import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.StateManager;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Observable;

/**
 * NotificationTray is an observable singleton that manages and provides notifications information.
 */
public class NotificationTray extends Observable {
    static class TrayStatus {
        /**
         * One fixed id, so each post replaces the single tray entry instead of adding another.
         */
        static final int TRAY_NOTIFICATION_ID = 4369;
        /**
         * Minimum spacing in milliseconds between tray updates, so each ticker stays visible.
         */
        static final long TICKER_TIMEOUT = 3000;

        boolean showing = false;
        CharSequence ticker = null;
        CharSequence contentText = null;
        int number = 0;
        NotificationItem event = null;
    }

    static class PendingTicker {
        CharSequence ticker;
        CharSequence text;
        int priority;
        NotificationItem event;
    }

    private static NotificationTray instance = null;

    private static PendingIntent contentIntent = null;
    private static PendingIntent deleteIntent = null;
    private static PendingIntent tickerIntent = null;


    private final Context context;
    // Holds the high priority level (Default 0)
    private int highPriorityLevel = 0;
    private int tickerPriorityLevel = 0;
    /**
     * With its initial Integer.MIN_VALUE, no priority falls below it.
     */
    private int tickerThreshold = Integer.MIN_VALUE;
    // Holds the notifications by id
    private final HashMap<Integer, NotificationItem> notificationsById = new HashMap<Integer, NotificationItem>();

    // list of user cancelled ids
    private final HashMap<Integer, Integer> userCancelledIds = new HashMap<Integer, Integer>();
    // Holds a list of high priority notifications
    private final LinkedList<NotificationItem> visibleList = new LinkedList<NotificationItem>();
    // Holds a list of low priority notifications
    private final LinkedList<NotificationItem> recommendedList = new LinkedList<NotificationItem>();
    // List of tickers
    private final LinkedList<PendingTicker> tickerQueue = new LinkedList<PendingTicker>();
    // Flag to indicate if a tray refresh is scheduled
    private boolean refreshScheduled = false;

    // List of Listeners to be notified when the user cancels an application module related notification
    private final HashMap<Integer, WeakReference<TrayUpdateListener>> listeners = new HashMap<Integer, WeakReference<TrayUpdateListener>>();
    private final TrayStatus status = new TrayStatus();
    // Handler to run our tasks
    private final Handler handler;
    /**
     * nanoTime of the last tray update that changed something. Starting at 0 makes the first
     * refresh delay negative, so that refresh runs at once.
     */
    private long lastRefreshTime = 0;
    // Tag to Filter our messages
    private static final String TAG = "NotificationTray";

    /**
     * Resets the tray status.
     */
    void clearShowing() {
        // With showing false, a refresh that has no ticker and an unchanged count leaves the tray
        // untouched.
        synchronized (this) {
            status.showing = false;
        }
    }

    private NotificationTray(Context context) {
        // The application context is kept because the singleton outlives any activity.
        this.context = context.getApplicationContext();
        this.handler = BackgroundExecutors.getBackgroundHandler();

        // Cancel any tray icon and intent left from before
        final NotificationManager nm = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Clears an icon and intent left by an earlier process before any state is rebuilt.
        nm.cancel(TrayStatus.TRAY_NOTIFICATION_ID);
        new NotificationHelperService.NotificationIntentBuilder(this.context, 1)
                .build().cancel();
        // Retrieve on notify level from configurations manager
        final ConfigManager cm = ConfigManager.getInstance(context);
        highPriorityLevel = cm.getIntConfig(ConfigManager.Configuration.MIN_HIGH_PRIORITY_NOTIFICATION_LEVEL);
        tickerPriorityLevel = cm.getIntConfig(ConfigManager.Configuration.MIN_TICKER_PRIORITY_NOTIFICATION_LEVEL);

        // Adding userCancelledNotifications to our list
        SharedPreferences prefs = this.context.getSharedPreferences("nt_prefs", Context.MODE_PRIVATE);
        String cancelledList = prefs.getString("user_cancel_map", null);
        if (cancelledList != null) {
            // The ids are stored as the key set's toString, e.g. "[12, 40]". Brackets and spaces
            // are stripped and the rest is split on commas. "[]" leaves one empty entry, which
            // fails to parse and is skipped.
            String entries = cancelledList.replaceAll("[\\[\\] ]", "");
            String list[] = null;
            if (DebugLog.isLoggable(TAG, Log.DEBUG)) {
                DebugLog.debug(TAG, "Cancelled Entries = " + entries);
            }
            list = entries.split(",");
            for (int i = 0; i < list.length; i++) {
                try {
                    userCancelledIds.put(Integer.parseInt(list[i]), -1);
                } catch (NumberFormatException e) {
                }
            }
        }

        DebugLog.debug(TAG, "New instance for NotificationTray :: Constructor");
    }

    /**
     * Retrieve instance of the notification tray.
     * @param context Initialization context.
     * @return Instance of NotificationTray.
     */
    public static synchronized NotificationTray getInstance(Context context) {
        // The first caller's context is used; contexts passed by later calls are ignored.
        if (instance == null) {
            instance = new NotificationTray(context);
        }
        return instance;
    }

    /**
     * Starts the tray. The constructor already clears what an earlier process left, so getting
     * the instance is all that start needs.
     */
    public void start() {
    }

    /**
     * Dismiss the notification associated with the given id.
     * @param id Id of the notification to be dismissed.
     * @param user True if user has dismissed the notification, false otherwise.
     */
    public void dismiss(final int id, boolean user) {
        synchronized (this) {
            // Validate if user dismissed the notification
            if (user) {
                // Recorded and persisted before removal, even when the id is no longer in the
                // tray.
                onAction(id, 0);
            }

            final NotificationItem notification = notificationsById.remove(id);
            if (notification != null) {
                removeNotification(notification);

                // Items below the threshold are neither removed from the lists nor announced.
                if (!(notification.priority < tickerThreshold)) {
                    notifyChanged();
                    if (status.showing) {
                        // A refresh is only needed while the icon is shown.
                        scheduleRefresh();
                    }
                }
            }
        }
    }

    /**
     * Dismiss the notification associated with the given id.
     * @param id Id of the notification to be dismissed.
     */
    public void dismiss(final int id) {
        this.dismiss(id, false);
    }

    /*
     * Method to execute the user action on the tray icon
     */
    private void onAction(int id, int action) {
        boolean notify = false;

        switch (action) {
            case 0:
                // User cancel: remember the id
                notify = true;
                // Only the keys matter; the -1 value is never read.
                userCancelledIds.put(id, -1);
                SharedPreferences prefs = this.context.getSharedPreferences("nt_prefs", Context.MODE_PRIVATE);
                // commit writes synchronously while the tray lock is held.
                prefs.edit().putString("user_cancel_map", userCancelledIds.keySet().toString()).commit();
                break;
            default:
                notify = false;
                break;
        }

		/*
		 * Notify the listener registered for this notification id, if any.
		 */
        if (notify && listeners.get(id) != null) {
            final WeakReference<TrayUpdateListener> wr = listeners.get(id);
            final TrayUpdateListener trayListener = wr.get();
            if (trayListener != null) {
                trayListener.updateTray(action, id);
            }
        }
    }

    /**
     * Clears all notifications and refreshes the tray.
     */
    public void reset() {
        synchronized (this) {
            notificationsById.clear();
            visibleList.clear();
            recommendedList.clear();
            tickerQueue.clear();

            notifyChanged();
            // Forcing showing to true makes the next refresh proceed with nothing left, which
            // cancels the icon.
            status.showing = true;
            scheduleRefresh();
        }
    }

    /**
     * Returns the number of notifications in our list (VISIBLE + Recommended).
     * @return number of notifications.
     */
    public int visibleCount() {
        synchronized (this) {
            return visibleList.size() + recommendedList.size();
        }
    }

    /**
     * Returns an array of all notifications.
     * @return an array of all notifications.
     */
    public NotificationItem[] getNotifications() {
        synchronized (this) {
            // Merge the two lists
            final LinkedList<NotificationItem> merged = new LinkedList<NotificationItem>();
            merged.addAll(this.visibleList);
            merged.addAll(this.recommendedList);

            // High priority items come first, then recommended ones, in a new array on each call.
            return merged.toArray(new NotificationItem[merged.size()]);
        }
    }

    /**
     * This function removes a notification along with all the data associated to it.
     * @param notification Notification to be removed.
     */
    private void removeNotification(NotificationItem notification) {
        if (!(notification.priority < tickerThreshold)) {
            removeFromLists(notification);
        }

        // Drop the pending ticker of the notification unless flag 4 is set
        if (!notification.hasFlag(4)) {
            for (Iterator<PendingTicker> it = tickerQueue.iterator(); it.hasNext(); ) {
                if (it.next().event == notification) {
                    it.remove();
                    DebugLog.debug(TAG, "Removed from pending ticker list.");
                    return;
                }
            }
        }
    }

    /**
     * Invoked when there is a change in the notification list.
     */
    private void notifyChanged() {
        // While the changed flag is set, a notify is already posted and later changes fold into
        // it. notifyObservers clears the flag.
        if (!hasChanged()) {
            setChanged();
            handler.post(notifyRunnable);
        }
    }

    /**
     * Schedule a new notification tray refresh if one is not already scheduled.
     */
    private void scheduleRefresh() {
        // At most one refresh is pending. refreshTicker either clears the flag or posts the next
        // refresh.
        if (!refreshScheduled) {
            refreshScheduled = true;
            postRefresh();
        }
    }

    /**
     * Post a task to refresh the notification tray.
     */
    private void postRefresh() {
        // Delay = 3000 ms minus the ms since the last update. Example: an update 1200 ms ago gives
        // 1800 ms. More than 3 s ago gives a negative delay, and the refresh runs at once.
        final long delay = (TrayStatus.TICKER_TIMEOUT) - ((System.nanoTime() - lastRefreshTime) / (1000 * 1000));
        handler.postDelayed(refreshRunnable, delay);
        if (DebugLog.isLoggable(TAG, Log.DEBUG)) {
            DebugLog.debug(TAG, "Scheduled next refresh action, delay = " + Long.toString(delay));
        }
    }

    /**
     * Refreshes the notification tray, it will schedule it's execution to be sure that the user gets the right tickers
     */
    private void refreshTicker() {
        synchronized (this) {
            PendingTicker ticker = null;
            // Queued tickers below the threshold are discarded until one qualifies or the queue is
            // empty.
            do {
                if (tickerQueue.isEmpty()) {
                    ticker = null;
                    break;
                }
                ticker = tickerQueue.removeFirst();
                if (ticker.priority >= tickerThreshold) {
                    break;
                }
            } while (true);

            boolean updated = updateTrayContent(
                    ticker != null ? ticker.ticker : null,
                    ticker != null ? ticker.text : null,
                    visibleList.size(),
                    highestPriority());
            // The time is stamped only when the tray changed, so the spacing counts from visible
            // updates.
            if(updated){
            	lastRefreshTime = System.nanoTime();
            	DebugLog.debug(TAG, "Updated refresh time stamp.");
            }
            if(DebugLog.isLoggable(TAG, Log.DEBUG)){
            	DebugLog.debug(TAG,
                        "Number of pending tickers = " + Integer.toString(
                                tickerQueue.size()) + ", number of visible ntofications = " + Integer.toString(visibleList.size()));
            }
            // Schedule next refresh only if there are tickers in the waiting queue as there might be another ticker.
            // Or if there was a ticker that needs to be shown.
            if (tickerQueue.isEmpty() && (!visibleList.isEmpty() || ticker == null)){
                // After a ticker is shown with no visible notifications, the else branch runs one
                // more pass. That pass finds no ticker and a count of 0, and cancels the icon.
                refreshScheduled = false;
            }
            else{
                postRefresh();
            }
        }
    }

    /**
     * Displays a ticker within the notification tray.
     * @param ticker Text to be shown within tray.
     * @param text Text to be shown within tray.
     * @param number Number of notifications in the list.
     * @param event the Event that was queued to be displayed.
     * @return True if an update occurred.
     */
    private boolean updateTrayContent(CharSequence ticker, CharSequence text, int number, NotificationItem event) {
        final StateManager sm = StateManager.getInstance(context);
        if (DebugLog.isLoggable(TAG, Log.DEBUG)) {
            DebugLog.debug(TAG,
                    "updateTrayContent: ticker = " + (ticker == null ? "null" : ticker) + ", number = " + Integer.toString(number) + ", event = " + (event == null ? "null" : event.toString()));
            DebugLog.debug(TAG,
                    "old status: " + "showing = " + Boolean.toString(status.showing) + ", ticker = " + (status.ticker == null ? "null" : status.ticker) + ", number = " + Integer.toString(status.number) + ", event = " + (status.event == null ? "null" : status.event.toString()));
        }
		/*
		 * Validates if the notification tray will be updated or not.
		 * The tray is updated when there is a ticker, when the number or the event changed,
		 * or when it is showing but has nothing left to show.
		 */
        if (ticker == null && number == status.number && event == status.event && (!status.showing || number != 0)) {
            // Example: showing, no ticker and a count of 0 does not return here, so the icon gets
            // cancelled below.
            return false;
        }

        // Status is stored before the notification manager calls, so the next comparison sees
        // these values.
        status.ticker = ticker;
        status.contentText = text;
        status.number = number;
        status.event = event;

        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		/*
         * Will hide the information tray icon if there is no ticker and the number of notifications is 0.
		 */
        if (ticker == null && number == 0) {
            status.showing = false;
            nm.cancel(TrayStatus.TRAY_NOTIFICATION_ID);
            DebugLog.debug(TAG, "Cancled tray icon.");
        } else {
            createDeleteIntent(context);

            final NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
            builder.setSmallIcon(R.drawable.shell);
            builder.setTicker(status.ticker);
            builder.setDeleteIntent(deleteIntent);
            // For 1 or more, event is not null: number is visibleList's size and event is picked
            // from the same list under the same lock.
            switch (number) {
                case 0: {
                    createTickerIntent(context);
                    builder.setContentTitle(ProductInfo.getString(context, "product_name"));
                    builder.setContentText(status.ticker);
                    builder.setContentIntent(tickerIntent);
                    DebugLog.debug(TAG, "To show ticker tray icon.");
                    break;
                }
                case 1: {
                    createContentIntent(context, event.id);
                    builder.setContentTitle(context.getString(ResourceIds.StringIds.notification_one));
                    builder.setContentText(event.text);
                    builder.setContentIntent(contentIntent);
                    DebugLog.debug(TAG, "To show single event tray icon.");
                    break;
                }
                default: {
                    createContentIntent(context, event.id);
                    builder.setContentTitle(context.getString(ResourceIds.StringIds.notification_multiple, number));
                    builder.setContentText(event.text);
                    builder.setContentIntent(contentIntent);
                    DebugLog.debug(TAG, "To show multi event tray icon.");
                    break;
                }
            }

            // showing is set even when notifications are not managed and nothing is posted.
            status.showing = true;
            if (sm.isManageNotifications()) {
                nm.notify(TrayStatus.TRAY_NOTIFICATION_ID, builder.build());
            }
        }

        return true;
    }

    /**
     * Creates a PendingIntent to bind to notification tray icon.
     * The buy notification gets an intent that also cancels the tray icon.
     * @param context Application's execution context.
     * @param notificationId ID of associated notification to perform custom content operations.
     */
    private static synchronized void createContentIntent(Context context,int notificationId) {
		// Only the buy notification gets the variant built with withCancel. The shared intent is
		// rebuilt on every update because it depends on the id.
		if(notificationId == context.getResources().getInteger(R.integer.ws_ntf_buy_id)){
			NotificationHelperService.NotificationIntentBuilder builder = new NotificationHelperService.NotificationIntentBuilder(
		            context,
		            1,
		            notificationId);
			contentIntent = builder.withCancel().build();
		}
		else{
	        NotificationHelperService.NotificationIntentBuilder builder = new NotificationHelperService.NotificationIntentBuilder(
	                context,
	                1,
	                notificationId);
	        contentIntent = builder.build();
		}
    }

    /**
     * Creates a PendingIntent to bind to tray icon delete event.
     * @param context Application's execution context.
     */
    private static synchronized void createDeleteIntent(Context context) {
        // Built once and reused for the life of the process.
        if (deleteIntent == null) {
            NotificationHelperService.NotificationIntentBuilder delBuilder = new NotificationHelperService.NotificationIntentBuilder(
                    context,
                    2);
            deleteIntent = delBuilder.build();
        }
    }

    /**
     * Creates a PendingIntent to bind to the ticker tray icon.
     * @param context Application's execution context.
     */
    private static synchronized void createTickerIntent(Context context) {
        if (tickerIntent == null) {
            NotificationHelperService.NotificationIntentBuilder tickerBuilder = new NotificationHelperService.NotificationIntentBuilder(
                    context,
                    0);
            tickerIntent = tickerBuilder.build();
        }
    }

    /**
     * Returns the notification with the highest priority.
     * @return Notification with the top priority.
     */
    private NotificationItem highestPriority() {
        NotificationItem notification = null;

        // get the first element from visible list
        if (visibleList != null && visibleList.size() > 0) {
            notification = visibleList.peekFirst();
            for (NotificationItem item : visibleList) {
                // Only a strictly higher priority replaces the current pick, so on ties the
                // earliest item in the list wins.
                if (item.priority > notification.priority) {
                    notification = item;
                }
            }
        }

        return notification;
    }


    /**
     * Remove the selected notification from the corresponding lists.
     * @param item Notification to be removed.
     */
    private void removeFromLists(NotificationItem item) {
        // The id's listener is dropped together with the notification.
        this.listeners.remove(item.id);
        if (item != null) {
            // Remove the notification from the correct list
            if (item.priority >= highPriorityLevel) {
                visibleList.remove(item);
                if (DebugLog.isLoggable(TAG, Log.DEBUG)) {
                    DebugLog.debug(TAG, "Removed from visible list: " + item.ticker);
                }
            } else {
                recommendedList.remove(item);
                if (DebugLog.isLoggable(TAG, Log.DEBUG)) {
                    DebugLog.debug(TAG, "Removed from recommended list: " + item.ticker);
                }
            }
        }
    }

    /**
     * Retrieve the minimum priority level of the high priority notifications.
     * @return High priority level value.
     */
    public int getHighPriorityLevel() {
        return highPriorityLevel;
    }

    /*
     * Thread to update the Events Notification tray.
     */
    private final Runnable notifyRunnable = new Runnable() {
        @Override
        public void run() {
            if (DebugLog.isLoggable("Thread_detect", Log.DEBUG)) {
                DebugLog.debug("Thread_detect",
                        "NotificationTray" +
                                " name=" + Thread.currentThread().getName() +
                                ";id=" + Thread.currentThread().getId());
            }
            // Runs on the background handler thread, so observers are called off the main thread;
            // the fragment's update defers its rebuild for this reason.
            notifyObservers();
        }
    };

    private final Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            refreshTicker();
        }
    };
}
