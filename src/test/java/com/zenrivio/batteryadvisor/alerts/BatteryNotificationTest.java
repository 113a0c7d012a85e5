package com.zenrivio.batteryadvisor.alerts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.zenrivio.batteryadvisor.activity.MainActivity;
import com.zenrivio.batteryadvisor.activity.Screens;
import com.zenrivio.batteryadvisor.activity.SubPaneActivity;
import com.zenrivio.batteryadvisor.mc.MCMainActivity;
import com.zenrivio.batteryadvisor.sc.StorageCleanActivity;
import com.zenrivio.batteryadvisor.status.PSMainActivity;
import com.zenrivio.batteryadvisor.storage.BaStorageAgent;
import com.zenrivio.batteryoptimizer.R;
import com.zenrivio.data.storage.DataStorageSettings;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The ongoing status notification: started with the licensed features, it opens the home page and its battery row the battery screen. */
@RunWith(RobolectricTestRunner.class)
public class BatteryNotificationTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The notification the notifier posted. Robolectric keeps static fields between tests, so the
     * notifier keeps the application of the first test that started it and posts through that.
     */
    private Notification posted(BatteryNotifier notifier, int id) throws Exception {
        Field field = BatteryNotifier.class.getDeclaredField("mContext");
        field.setAccessible(true);
        Context context = (Context) field.get(notifier);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        for (int i = 0; i < 100 && shadowOf(manager).getNotification(id) == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return shadowOf(manager).getNotification(id);
    }

    @Test
    public void afterTheEulaTheOngoingNotificationIsPostedAndOpensTheHomeAndBatteryScreens() throws Exception {
        Screens screens = Screens.acceptEula();
        // General settings' "sticky notification" switch, as its screen stores it; ConfigWatcher
        // tells the notifier, and NotificationService redraws (the notifier is a static singleton
        // that other tests' components may have made, so these calls are made here).
        BaStorageAgent.putBoolean(app, "ba.cfg", "sticky_notification", true);
        BatteryNotifier notifier = BatteryNotifier.getInstance(app);
        notifier.onPreferenceChanged(null, "sticky_notification");
        notifier.updateNotification();

        Notification ongoing = posted(notifier, 1);
        assertNotNull(ongoing);
        assertTrue((ongoing.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        Intent content = shadowOf(ongoing.contentIntent).getSavedIntent();
        assertEquals("com.zenrivio.batteryoptimizer.action.Main", content.getAction());
        Activity front = screens.start(content);
        assertTrue(front instanceof PSMainActivity);

        // The battery row opens the battery screen.
        View row = ongoing.contentView.apply(front, null).findViewById(R.id.battery_area);
        assertTrue(row.performClick());
        Intent battery = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), battery.getComponent().getClassName());
    }

    // Its own sandbox (instrumentedPackages), so the framework, MBAComponent and the notifier start
    // with this test's application, as in a new process.
    @Test
    @Config(instrumentedPackages = "com.zenrivio.batteryadvisor.service")
    public void aThresholdChangeRedrawsTheNotificationAndItsOtherAreasOpenTheirScreens() throws Exception {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Screens screens = Screens.acceptEula();
        BaStorageAgent.putBoolean(app, "ba.cfg", "sticky_notification", true);
        BatteryNotifier notifier = BatteryNotifier.getInstance(app);
        posted(notifier, 1);
        manager.cancel(1);
        assertNull(shadowOf(manager).getNotification(1));

        // The data limit screen stores the alert threshold in dm.cfg; ConfigWatcher hears it.
        DataStorageSettings.setInt(app, "notify_threshold", 80);
        Notification ongoing = posted(notifier, 1);
        assertNotNull(ongoing);

        View views = ongoing.contentView.apply(screens.front(), null);
        assertEquals(MCMainActivity.class.getName(), clicked(views, R.id.memory_area).getComponent().getClassName());
        assertEquals(StorageCleanActivity.class.getName(), clicked(views, R.id.storage_area).getComponent().getClassName());
        Intent data = clicked(views, R.id.data_area);
        assertEquals(SubPaneActivity.class.getName(), data.getComponent().getClassName());
        assertEquals("com.zenrivio.batteryadvisor.action.dmmain", data.getAction());
        Intent boost = clicked(views, R.id.boost);
        assertEquals(PSMainActivity.class.getName(), boost.getComponent().getClassName());
        assertEquals("com.zenrivio.batteryoptimizer.action.Boost", boost.getAction());
    }

    private Intent clicked(View views, int area) {
        assertTrue(views.findViewById(area).performClick());
        return shadowOf(app).getNextStartedActivity();
    }
}
