package com.zenrivio.batteryadvisor.alerts.triggers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;

import com.zenrivio.batteryadvisor.activity.HogAppsActivity;
import com.zenrivio.batteryadvisor.activity.Screens;
import com.zenrivio.batteryadvisor.activity.SubPaneActivity;
import com.zenrivio.batteryadvisor.mc.MCMainActivity;
import com.zenrivio.batteryadvisor.mc.MemoryCacheManager;
import com.zenrivio.batteryadvisor.sc.StorageCleanActivity;
import com.zenrivio.cleaner.memory.ProcessKiller;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The re-engagement alerts: started by the battery broadcast, each opening its screen, and their quiet periods. */
@RunWith(RobolectricTestRunner.class)
public class RetentionAlertTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    /** The system's memory figures, read again as the memory monitor and the status manager do. */
    private void memoryUsed(int percent) {
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        info.totalMem = 1000L * 1024 * 1024;
        info.availMem = (100 - percent) * 10L * 1024 * 1024;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(info);
        ProcessKiller.getInstance(app).refreshMemoryPercent();
        MemoryCacheManager.getMemoryLevel(app, info.availMem);
    }

    private Notification alert() throws InterruptedException {
        for (int i = 0; i < 100 && shadowOf(notifications).getNotification(2) == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return shadowOf(notifications).getNotification(2);
    }

    /** The alerts' manager, made anew and started: Robolectric keeps static fields between tests. */
    private RetentionNotificationManager freshManager() throws Exception {
        Field instance = RetentionNotificationManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        RetentionNotificationManager manager = RetentionNotificationManager.getInstance(app);
        manager.start();
        return manager;
    }

    // Its own sandbox (instrumentedPackages; a package whose clock the alerts do not read), so
    // MBAComponent starts the alerts with this test's application, as in a new process.
    @Test
    @Config(instrumentedPackages = "com.zenrivio.batteryadvisor.ps")
    public void theBatteryBroadcastPostsTheMemoryAlertAndItsScreenDismissesIt() throws Exception {
        memoryUsed(50);
        Screens screens = Screens.acceptEula();
        assertNull(alert());

        memoryUsed(90);
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 79).putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING));
        Notification alert = alert();
        assertNotNull(alert);
        Intent opens = shadowOf(alert.contentIntent).getSavedIntent();
        assertEquals(MCMainActivity.class.getName(), opens.getComponent().getClassName());

        screens.start(opens);
        assertNull(shadowOf(notifications).getNotification(2));
    }

    @Test
    public void eachTypesAlertOpensItsScreen() throws Exception {
        RetentionNotificationManager manager = freshManager();
        String hog = HogAppsActivity.class.getName();
        String storage = StorageCleanActivity.class.getName();
        String memory = MCMainActivity.class.getName();
        String[] screens = {null, hog, memory, storage, storage, storage, storage, memory, SubPaneActivity.class.getName()};
        int[] pages = {0, -1, -1, 0, 0, 2, 1, -1, -1};
        for (int type = 1; type <= 8; type++) {
            RetentionNotifier.notifyTrigger(app, manager.triggers.get(type));
            Intent opens = shadowOf(shadowOf(notifications).getNotification(2).contentIntent).getSavedIntent();
            assertEquals("type " + type, screens[type], opens.getComponent().getClassName());
            assertEquals("type " + type, pages[type], opens.getIntExtra("STORAGE_PAGE", -1));
            assertEquals(type, opens.getIntExtra("trigger_type", 0));
        }
        assertEquals("com.zenrivio.batteryadvisor.action.dmmain",
                shadowOf(RetentionNotifier.buildContentIntent(app, 8)).getSavedIntent().getAction());

        // The hog apps screen, opened from the battery alert, dismisses it as the other screens do.
        RetentionNotifier.notifyTrigger(app, manager.triggers.get(1));
        new Screens().start(shadowOf(shadowOf(notifications).getNotification(2).contentIntent).getSavedIntent());
        assertNull(shadowOf(notifications).getNotification(2));
    }

    @Test
    public void noAlertWithinEightHoursOfALaunchOrAnAlertAndAPendingOneIsSkippedOnceItsCauseIsGone() throws Exception {
        RetentionNotificationManager manager = freshManager();
        memoryUsed(50);
        Screens screens = Screens.acceptEula();
        screens.start(Screens.launcher());
        memoryUsed(90);
        manager.new TriggerThread().run();
        assertNull("just launched", shadowOf(notifications).getNotification(2));

        NotificationTriggerStore.setLastLaunchTime(app, System.currentTimeMillis() - 9 * 3600 * 1000L);
        manager.new TriggerThread().run();
        assertNotNull("launched nine hours ago", shadowOf(notifications).getNotification(2));

        // Within 8 hours of the alert: it stays while memory is still high, and goes once it is not.
        notifications.cancel(2);
        manager.new TriggerThread().run();
        assertNull("just notified", shadowOf(notifications).getNotification(2));
        RetentionNotifier.notifyTrigger(app, manager.currentTrigger);
        manager.new TriggerThread().run();
        assertNotNull("still high", shadowOf(notifications).getNotification(2));
        memoryUsed(60);
        manager.new TriggerThread().run();
        assertNull("skipped", shadowOf(notifications).getNotification(2));
    }
}
