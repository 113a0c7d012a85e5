package com.zenrivio.notificationtray;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.zenrivio.batteryadvisor.activity.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class BadgeTest {

    /**
     * The framework's badge capability has its launchers' providers (framework.xml), so
     * NotificationComponent sets the launcher activity's badge to the tray's count (here, with the
     * HTC launcher's permission held, through its broadcast).
     */
    @Test
    @Config(instrumentedPackages = "com.zenrivio.capability.badge") // its own sandbox: a new process
    public void theLauncherBadgeShowsTheTraysCount() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent badge = null;
        for (int i = 0; i < 100 && badge == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
            for (Intent sent : shadowOf(app).getBroadcastIntents()) {
                if ("com.htc.launcher.action.SET_NOTIFICATION".equals(sent.getAction())) {
                    badge = sent;
                }
            }
        }
        assertNotNull(badge);
        assertEquals(app.getPackageName() + "/" + SplashActivity.class.getName(),
                badge.getStringExtra("com.htc.launcher.extra.COMPONENT"));
        assertEquals(NotificationTray.getInstance(app).visibleCount(),
                badge.getIntExtra("com.htc.launcher.extra.COUNT", -1));
    }
}
