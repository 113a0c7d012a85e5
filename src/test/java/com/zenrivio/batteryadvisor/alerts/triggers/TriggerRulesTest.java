package com.zenrivio.batteryadvisor.alerts.triggers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

import com.zenrivio.batteryadvisor.mc.MCMainActivity;

import com.zenrivio.cleaner.memory.ProcessKiller;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the retention alerts rest on: a trigger's threshold and its spacing. */
@RunWith(RobolectricTestRunner.class)
public class TriggerRulesTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** The system's memory figures, read again as the memory monitor does. */
    private void memoryUsed(int percent) {
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        info.totalMem = 1000L * 1024 * 1024;
        info.availMem = (100 - percent) * 10L * 1024 * 1024;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(info);
        ProcessKiller.getInstance(app).refreshMemoryPercent();
    }

    /** The alerts' manager, made anew: Robolectric keeps static fields between tests. */
    private RetentionNotificationManager freshManager() throws Exception {
        Field instance = RetentionNotificationManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        RetentionNotificationManager manager = RetentionNotificationManager.getInstance(app);
        manager.start();
        return manager;
    }

    @Test
    public void theRetentionAlertIsPostedAtTheMemoryThresholdAndNotBelow() throws Exception {
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        RetentionNotificationManager manager = freshManager();
        memoryUsed(84);
        manager.checkTriggers();
        assertNull(shadowOf(notifications).getNotification(2));

        memoryUsed(85);
        manager.checkTriggers();
        Notification alert = shadowOf(notifications).getNotification(2);
        assertNotNull(alert);
        Intent opens = shadowOf(alert.contentIntent).getSavedIntent();
        assertEquals(MCMainActivity.class.getName(), opens.getComponent().getClassName());
        assertEquals(NotificationTriggerStore.TRIGGER_MEMORY, opens.getIntExtra("trigger_type", 0));
    }

    @Test
    public void aTriggerFiresAgainOnlyEightHoursAfterItLastFired() {
        SecurityScoreTrigger memory = new SecurityScoreTrigger(app);
        assertTrue("never fired", memory.shouldTrigger());
        long now = System.currentTimeMillis();
        memory.setLastRunTime(now - 7 * 3600 * 1000L);
        assertFalse("seven hours ago", memory.shouldTrigger());
        memory.setLastRunTime(now - 9 * 3600 * 1000L);
        assertTrue("nine hours ago", memory.shouldTrigger());
    }

    @Test
    public void theAdJunkAlertTooWaitsEightHoursAfterItFired() {
        JunkFileTrigger adJunk = new JunkFileTrigger(app);
        assertTrue("never fired", adJunk.shouldTrigger());
        adJunk.setLastRunTime(System.currentTimeMillis());
        assertFalse("just fired", adJunk.shouldTrigger());
    }

    @Test
    public void theHeatAlertIsSkippedAtRoomTemperatureButNotWhenHot() {
        // The battery reports tenths of a degree: 25 °C, then 40 °C.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_TEMPERATURE, 250));
        TemperatureTrigger heat = new TemperatureTrigger(app);
        assertTrue(heat.isSkippable());
        assertFalse(heat.isEligible());
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_TEMPERATURE, 400));
        assertFalse(heat.isSkippable());
    }
}
