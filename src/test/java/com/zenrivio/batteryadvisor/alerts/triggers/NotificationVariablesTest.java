package com.zenrivio.batteryadvisor.alerts.triggers;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.leanplum.Leanplum;
import com.zenrivio.feature.NotificationVariables;
import com.zenrivio.batteryoptimizer.R;
import com.zenrivio.cleaner.memory.ProcessKiller;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** A Leanplum variable is saved to pref_lpvariables and titles the retention alert. */
@RunWith(RobolectricTestRunner.class)
public class NotificationVariablesTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void restore() {
        NotificationVariables.notificationTitleOfMemory = "Hate a slow device?";
    }

    @Test
    public void aChangedVariableTitlesTheMemoryAlert() {
        // What a Leanplum sync brings; its variables-changed handler saves the variables.
        NotificationVariables.notificationTitleOfMemory = "Phone feeling slow?";
        Leanplum.start(app);
        assertEquals("Phone feeling slow?", app.getSharedPreferences("pref_lpvariables", 0)
                .getString("key_notification_title_memory", null));

        ReflectionHelpers.setStaticField(RetentionNotificationManager.class, "instance", null);
        RetentionNotificationManager manager = RetentionNotificationManager.getInstance(app);
        manager.start();
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        info.totalMem = 1000L * 1024 * 1024;
        info.availMem = 100L * 1024 * 1024;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(info);
        ProcessKiller.getInstance(app).refreshMemoryPercent();
        manager.checkTriggers();

        Notification alert = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(2);
        View shown = alert.contentView.apply(app, null);
        assertEquals("Phone feeling slow?", ((TextView) shown.findViewById(R.id.title)).getText().toString());
    }
}
