package com.zenrivio.notifyassist.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.os.Looper;
import android.os.Process;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import com.zenrivio.batteryadvisor.activity.Screens;
import com.zenrivio.notifyassist.datastore.DataStoreHelper;
import com.zenrivio.notifyassist.datastore.NotificationLogProvider;
import com.zenrivio.notifyassist.datastore.model.Label;
import com.zenrivio.notifyassist.initializers.AppInitializer;
import com.zenrivio.notifyassist.util.NotificationQueries;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

/** The notification assistant: the system's notifications logged by bucket, its rules and its reminders. */
@RunWith(RobolectricTestRunner.class)
public class NotificationAssistantTest {
    private final Application app = RuntimeEnvironment.getApplication();

    static void install(String packageName, String label) {
        PackageInfo pkg = new PackageInfo();
        pkg.packageName = packageName;
        pkg.applicationInfo = new ApplicationInfo();
        pkg.applicationInfo.packageName = packageName;
        pkg.applicationInfo.nonLocalizedLabel = label;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(pkg);
    }

    /** A notification another app posts, as the system hands it to the listener. */
    static StatusBarNotification posted(String packageName, int id, String title, String text, long when) {
        Notification notification = new Notification.Builder(RuntimeEnvironment.getApplication(), "default")
                .setContentTitle(title).setContentText(text).setSmallIcon(android.R.drawable.star_on)
                .setWhen(when).build();
        return new StatusBarNotification(packageName, packageName, id, null, Process.myUid(), 0,
                notification, Process.myUserHandle(), null, System.currentTimeMillis());
    }

    /** The logged notifications of a bucket, as the assistant's provider gives them: title and label. */
    static List<String> logs(int bucketId) {
        List<String> logs = new ArrayList<>();
        Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver()
                .query(NotificationLogProvider.BUCKET_ID_URI.buildUpon().appendPath(String.valueOf(bucketId)).build(),
                        null, null, null, null);
        for (boolean more = cursor != null && cursor.getCount() > 0; more; more = cursor.moveToNext()) {
            logs.add(cursor.getString(cursor.getColumnIndex("ticker_text")) + ": " + cursor.getString(cursor.getColumnIndex("label")));
        }
        return logs;
    }

    /** The assistant started with the licensed features, as after the EULA, and the system bound to it. */
    private NotificationInterceptorService start() throws Exception {
        install("com.example.shop", "Shop");
        Screens.acceptEula();
        AppInitializer initializer = AppInitializer.getInstance(app);
        for (int i = 0; i < 200 && initializer.getState() != AppInitializer.AppInitializerState.COMPLETED; i++) {
            Thread.sleep(20);
        }
        NotificationInterceptorService listener = Robolectric.buildService(NotificationInterceptorService.class).create().get();
        assertNotNull(listener.onBind(new Intent(NotificationListenerService.SERVICE_INTERFACE)));
        return listener;
    }

    private void post(NotificationInterceptorService listener, StatusBarNotification sbn) {
        shadowOf(listener).addActiveNotification(sbn);
        listener.onNotificationPosted(sbn);
    }

    /** Runs the service the assistant started, as the system does, and returns its toast. */
    private String runStartedService() {
        Intent intent = shadowOf(app).getNextStartedService();
        while (!intent.getComponent().getClassName().startsWith("com.zenrivio.notifyassist")) {
            intent = shadowOf(app).getNextStartedService(); // the app's other services
        }
        if (intent.getComponent().getClassName().equals(WakefulIntentService.class.getName())) {
            Robolectric.buildService(WakefulIntentService.class, intent).create().get().onHandleIntent(intent);
        } else {
            Robolectric.buildService(ASyncDBOperationsIntentService.class, intent).create().get().onHandleIntent(intent);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowToast.getTextOfLatestToast();
    }

    /** The daily alarm for the action goes off. */
    private void alarm(String action) {
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if (action.equals(intent.getAction())) {
                app.sendBroadcast(intent);
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
    }

    // Its own sandbox (instrumentedPackages), so the assistant's database and caches start with
    // this test's application, as in a new process.
    @Test
    @Config(instrumentedPackages = "com.zenrivio.notifyassist.setup")
    public void onceBoundTheListenerLogsAnAppsNotificationsAndTakesHiddenOnesOutOfTheStatusBar() throws Exception {
        NotificationInterceptorService listener = start();
        StatusBarNotification promotion = posted("com.example.shop", 1, "Shop", "Get 20% off on all shoes today", System.currentTimeMillis());
        StatusBarNotification order = posted("com.example.shop", 2, "Shop", "Your order is on its way", System.currentTimeMillis() + 1);
        post(listener, promotion);
        post(listener, order);

        // The promotion goes to the Hidden bucket (3) and out of the status bar; the other, which
        // the untrained classifier cannot place, stays in Priority (1) and in the status bar.
        assertEquals(List.of("Get 20% off on all shoes today: Promotion"), logs(3));
        assertEquals(List.of("Your order is on its way: Unknown"), logs(1));
        StatusBarNotification[] active = listener.getActiveNotifications();
        assertEquals(1, active.length);
        assertEquals(order.getKey(), active[0].getKey());
    }

    @Test
    @Config(instrumentedPackages = "com.zenrivio.notifyassist.listener") // its own sandbox, as above
    public void anAppMovedToABucketTakesItsLogsAndNextNotificationsAndTheDailyAlarmsRemindAndClean() throws Exception {
        install("com.example.news", "News");
        NotificationInterceptorService listener = start();
        long now = System.currentTimeMillis();
        post(listener, posted("com.example.shop", 1, "Shop", "Your order is on its way", now));
        post(listener, posted("com.example.shop", 2, "Shop", "Last month's receipt", now - 40 * 24 * 3600 * 1000L));
        post(listener, posted("com.example.news", 3, "News", "Flash sale: 50% off shoes", now + 1));

        // The user's rule: the app's notifications go to Private (2); its logged ones move there.
        int shop = NotificationQueries.getEntryByPackage(app, "com.example.shop").getId();
        DataStoreHelper.NotificationDataAccess.updateBucketsById(app, Set.of(shop), 2);
        assertEquals("Future notifications from this app will follow this rule", runStartedService());
        assertTrue(ShadowToast.showedToast("2 notifications moved"));
        assertEquals(List.of("Your order is on its way: Unknown", "Last month's receipt: Unknown"), logs(2));
        // and the app's next notification goes there too, out of the status bar.
        StatusBarNotification next = posted("com.example.shop", 4, "Shop", "Your order has arrived", now + 2);
        post(listener, next);
        assertEquals("Your order has arrived: Unknown", logs(2).get(0));
        for (StatusBarNotification active : listener.getActiveNotifications()) {
            assertNotEquals(next.getKey(), active.getKey());
        }

        // The evening reminder counts today's hidden notifications (the news app's promotion).
        alarm("com.zenrivio.notifyassist.intent.action.CREATE_UNSEEN_NOTIFICATION");
        runStartedService();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("1 notification was hidden today",
                shadowOf(notifications).getNotification(123).extras.getString(Notification.EXTRA_TEXT));

        // The clean-up deletes the logs older than 30 days.
        alarm("com.zenrivio.notifyassist.intent.action.AUTO_DELTE_NOTIFICATION");
        runStartedService();
        assertEquals("1 notification deleted", runStartedService());
        assertEquals(List.of("Your order has arrived: Unknown", "Your order is on its way: Unknown"), logs(2));
    }

    @Test
    @Config(instrumentedPackages = "com.zenrivio.notifyassist.util") // its own sandbox, as above
    public void aRelabelledNotificationAndAMovedLabelEachToastTheNotificationsMoved() throws Exception {
        NotificationInterceptorService listener = start();
        long now = System.currentTimeMillis();
        post(listener, posted("com.example.shop", 1, "Shop", "Your order is on its way", now));
        post(listener, posted("com.example.shop", 2, "Shop", "Get 20% off on all shoes today", now + 1));

        // The user gives the order in Priority (1) a label of its own,
        Intent relabel = new Intent("com.zenrivio.notifyassist.intent.action.CHANGE_LABEL", null, app,
                ASyncDBOperationsIntentService.class);
        relabel.putExtra("src_bucket_id", 1).putExtra("label", new Label("Bill", 1));
        relabel.putParcelableArrayListExtra("noti_logs", DataStoreHelper.NotificationDataAccess.getLogs(app, 1));
        app.startService(relabel);
        assertEquals("1 notification moved", runStartedService());
        assertEquals(List.of("Your order is on its way: Bill"), logs(1));

        // and moves the Promotion label's notifications from Hidden (3) to Private (2).
        Intent move = new Intent("com.zenrivio.notifyassist.intent.action.MOVE_TO", null, app,
                ASyncDBOperationsIntentService.class);
        move.putExtra("src_bucket_id", 3).putExtra("dst_bucket_id", 2).putExtra("label_list", "Promotion");
        app.startService(move);
        assertEquals("1 notification moved", runStartedService());
        assertEquals(List.of("Get 20% off on all shoes today: Promotion"), logs(2));
    }

    @Test
    @Config(instrumentedPackages = "com.zenrivio.notifyassist.datastore") // its own sandbox, as above
    public void twoAppsOfOneLabelAreBothInTheAssistantsTable() throws Exception {
        install("com.example.outlet", "Shop");
        start();
        assertNotNull(NotificationQueries.getEntryByPackage(app, "com.example.shop"));
        assertNotNull(NotificationQueries.getEntryByPackage(app, "com.example.outlet"));
    }
}
