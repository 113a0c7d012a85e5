package com.zenrivio.batteryadvisor.networkschedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Looper;

import com.zenrivio.batteryadvisor.activity.Screens;
import com.zenrivio.batteryadvisor.newmode.OptimizationManager;
import com.zenrivio.batteryadvisor.setting.DeviceManager;
import com.zenrivio.batteryadvisor.storage.BaConfig;
import com.zenrivio.framework.FrameworkManager;
import com.zenrivio.schedule.ScheduleEventReceiver;
import com.zenrivio.schedule.ScheduleManagerDelegate;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Smart data: the save mode switches it on; with the screen off the schedule's sync reminder turns the network off, the data reminder brings it back. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.zenrivio.schedule") // the schedule reads System.currentTimeMillis on Robolectric's clock
public class SmartDataTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);

    /** The app has started: a broadcast that comes before, such as the schedule's alarm, is postponed to EventPostponer. */
    @Before
    public void appStarted() {
        FrameworkManager.getInstance(app).waitUntilInitialized();
    }

    private boolean waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 250 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return condition.call();
    }

    @Test
    public void screenOffTurnsTheNetworkOffAndTheScheduleBringsItBack() throws Exception {
        // The platform: a device with wifi, connected over it; sync data every 30 minutes (settings).
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_WIFI, true);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.DISCONNECTED));
        BaConfig.setSyncDataThreshold(app, 30);
        Screens.acceptEula();

        // The battery falls below the auto-extend threshold: the save mode switches smart data on.
        OptimizationManager.getInstance(app).enableAutoMode();
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 30).putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING)
                .putExtra(BatteryManager.EXTRA_PLUGGED, 0));
        assertTrue("the save mode is on", waitFor(() -> "save".equals(OptimizationManager.getInstance(app).getModeManager().peekRestoreModeName())));
        assertTrue("smart data on", SyncDataManager.getInstance(app).isSyncStarted());
        wifi.setWifiEnabled(true); // the user turns wifi back on

        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        assertTrue("the sync schedule's alarm is set", waitFor(() -> shadowOf(alarms).getNextScheduledAlarm() != null));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(6));
        assertTrue("apps may sync for the first minutes", wifi.isWifiEnabled());
        app.sendBroadcast(new Intent(app, ScheduleEventReceiver.class)); // the schedule's alarm
        assertTrue("the sync reminder turns the network off and sets the data schedule", waitFor(() -> !wifi.isWifiEnabled()
                && new ScheduleManagerDelegate(app).get("mfe.schedule.ba.dataschedule") != null));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(31)); // the sync threshold
        app.sendBroadcast(new Intent(app, ScheduleEventReceiver.class));
        assertTrue("the data reminder brings it back", waitFor(() -> wifi.isWifiEnabled()));
        assertEquals(1, DeviceManager.getInstance(app).findToggle("smartdata").getCurrentState());
    }
}
