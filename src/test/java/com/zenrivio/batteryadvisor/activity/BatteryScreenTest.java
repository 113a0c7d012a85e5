package com.zenrivio.batteryadvisor.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentResolver;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.SystemClock;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.zenrivio.batteryadvisor.adapter.DeviceControlAdapter;
import com.zenrivio.batteryadvisor.utils.TimeFormatter;
import com.zenrivio.batteryadvisor.view.BatteryView;
import com.zenrivio.batteryoptimizer.R;
import com.zenrivio.remaintimelib.BatteryInfoReceiver;
import com.zenrivio.remaintimelib.RemainTimeManager;
import com.zenrivio.remaintimelib.db.BatteryDbHelper;
import com.zenrivio.widget.HorizontalListView;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

/** The battery screen as the user sees and uses it. */
@RunWith(RobolectricTestRunner.class)
public class BatteryScreenTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private Screens screens;

    /** The system's battery broadcast, a minute after the last one. */
    private void battery(int level, int status, int plugged) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        Intent changed = new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_STATUS, status).putExtra(BatteryManager.EXTRA_PLUGGED, plugged);
        app.sendStickyBroadcast(changed);
        new BatteryInfoReceiver().onReceive(app, changed);
        settle();
    }

    /** Lets the app's threads, timers and posted work run. */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(15);
        }
    }

    /** A discharging history, the EULA accepted, and the battery screen opened. */
    private MainActivity openBatteryScreen() throws Exception {
        battery(91, BatteryManager.BATTERY_STATUS_DISCHARGING, 0);
        screens = Screens.acceptEula();
        for (int level = 90; level > 82; level--) {
            battery(level, BatteryManager.BATTERY_STATUS_DISCHARGING, 0);
        }
        MainActivity main = (MainActivity) screens.start(new Intent(app, MainActivity.class));
        settle();
        return main;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private String remaining() {
        return new TimeFormatter(RemainTimeManager.getInstance(app).getRemainingTime()).formatLong(app);
    }

    @After
    public void forgetTheRecords() {
        BatteryDbHelper.getInstance(app).getWritableDatabase().delete("BatteryRecord", null, null);
    }

    @Test
    public void theScreenShowsTheLevelAndTheRemainingTimeThenTheTimeToFull() throws Exception {
        MainActivity main = openBatteryScreen();
        BatteryView batteryView = main.findViewById(R.id.cv_battery_view);

        assertEquals(83, batteryView.getLevel());
        assertEquals(app.getString(R.string.battery_discharging_time_desc), text(main, R.id.txv_battery_time_desc));
        assertTrue(RemainTimeManager.getInstance(app).getRemainingTime() > 0);
        assertEquals(remaining(), text(main, R.id.txv_battery_time));

        for (int level = 84; level < 90; level++) {
            battery(level, BatteryManager.BATTERY_STATUS_CHARGING, BatteryManager.BATTERY_PLUGGED_AC);
        }
        // Opened again while charging, as from the ongoing notification.
        main = (MainActivity) screens.start(new Intent(app, MainActivity.class));
        settle();
        batteryView = main.findViewById(R.id.cv_battery_view);
        assertEquals(89, batteryView.getLevel());
        assertEquals(app.getString(R.string.battery_charging_time_desc), text(main, R.id.txv_battery_time_desc));
        assertNotEquals(remaining(), text(main, R.id.txv_battery_time));
        assertFalse(text(main, R.id.txv_battery_time).isEmpty());
    }

    // Its own sandbox (instrumentedPackages), so the settings and the remaining time start fresh with
    // this test's Application, as in a new process.
    @Test
    @Config(instrumentedPackages = "com.zenrivio.batteryadvisor.setting")
    public void extendSwitchesTheChosenSettingsAndSaysWhatTheyGain() throws Exception {
        ContentResolver.setMasterSyncAutomatically(true);
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 60000);
        MainActivity main = openBatteryScreen();
        View extend = main.findViewById(R.id.btn_battery_extend);
        assertEquals(View.VISIBLE, extend.getVisibility());
        long before = RemainTimeManager.getInstance(app).getRemainingTime();

        extend.performClick();
        Activity dialog = screens.settle();
        assertTrue(dialog instanceof OptimizationDialogActivity);
        int request = shadowOf(main).getNextStartedActivityForResult().requestCode;
        String gain = text(dialog, R.id.title_time);
        dialog.findViewById(R.id.extend).performClick();
        ShadowActivity result = shadowOf(dialog);
        assertEquals(Activity.RESULT_OK, result.getResultCode());
        assertEquals(gain, result.getResultIntent().getStringExtra("extended_times"));
        long gained = result.getResultIntent().getLongExtra("extended_times_ms", 0);
        assertTrue(gained >= 60000);
        screens.settle();
        shadowOf(main).callOnActivityResult(request, result.getResultCode(), result.getResultIntent());
        // The system's word that Wi-Fi and sync went off, as it follows each switch.
        app.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLED));
        app.sendBroadcast(new Intent("com.android.sync.SYNC_CONN_STATUS_CHANGED"));
        settle();

        assertFalse("sync switched off", ContentResolver.getMasterSyncAutomatically());
        assertEquals(15000, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT));
        assertTrue("the remaining time grows", RemainTimeManager.getInstance(app).getRemainingTime() > before);
        assertEquals(remaining(), text(main, R.id.txv_battery_time));
        // The manual extend says its gain on the screen (switchMode(.., false) tells no change
        // listener, so RemainTimePresenter's result toast belongs to the forced switches).
        assertEquals(app.getString(R.string.extended) + " " + new TimeFormatter(gained).formatShort(app),
                text(main, R.id.extend_time_status));
    }

    @Test
    public void aTapOnTheToggleStripSwitchesThatSettingAlone() throws Exception {
        ContentResolver.setMasterSyncAutomatically(true);
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 60000);
        MainActivity main = openBatteryScreen();
        HorizontalListView strip = main.findViewById(R.id.deviceLisView);
        View sync = null;
        for (int i = 0; i < strip.getChildCount(); i++) {
            Object tag = strip.getChildAt(i).getTag();
            if (tag instanceof DeviceControlAdapter.DeviceControl
                    && "sync".equals(((DeviceControlAdapter.DeviceControl) tag).getDeviceName())) {
                sync = strip.getChildAt(i);
            }
        }

        float x = (sync.getLeft() + sync.getRight()) / 2f;
        long down = SystemClock.uptimeMillis();
        strip.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, 10, 0));
        strip.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, 10, 0));
        settle();

        assertFalse(ContentResolver.getMasterSyncAutomatically());
        assertEquals(60000, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT));
    }

    @Test
    public void theOptimizeMenuOpensTheRecommendationsOnceLocationIsGranted() throws Exception {
        MainActivity main = openBatteryScreen();

        shadowOf(main).clickMenuItem(R.id.menu_optimize);
        settle();
        String[] asked = shadowOf(main).getLastRequestedPermission().requestedPermissions;
        assertEquals("android.permission.ACCESS_FINE_LOCATION", asked[0]);
        shadowOf(app).grantPermissions(asked);
        main.onRequestPermissionsResult(shadowOf(main).getLastRequestedPermission().requestCode, asked,
                new int[] {android.content.pm.PackageManager.PERMISSION_GRANTED});

        assertTrue(screens.settle() instanceof RecommendOptimizationsActivity);
    }
}
