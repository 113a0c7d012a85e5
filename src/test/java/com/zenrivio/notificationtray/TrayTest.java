package com.zenrivio.notificationtray;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;

import com.zenrivio.app.IntentHelper;
import com.zenrivio.app.NotificationsActivity;
import com.zenrivio.batteryadvisor.activity.Screens;
import com.zenrivio.batteryoptimizer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TrayTest {

    /**
     * The screen that a tap on the tray icon opens (the intent NotificationHelperService builds)
     * lists the tray's notifications: with the tray empty it shows the empty text.
     */
    @Test
    public void theTrayIconsScreenShowsTheEmptyTray() {
        Application app = RuntimeEnvironment.getApplication();
        Intent open = IntentHelper.createPackageIntent(app, "mcafee.intent.action.notifications");
        assertEquals(NotificationsActivity.class.getName(), new Screens().resolve(open));

        Activity list = Robolectric.buildActivity(NotificationsActivity.class, open).setup().get();

        assertEquals(0, NotificationTray.getInstance(app).visibleCount());
        assertEquals(View.VISIBLE, list.findViewById(R.id.empty).getVisibility());
    }
}
