package com.zenrivio.batteryadvisor.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.preference.Preference;
import android.provider.Settings;
import android.widget.ListView;

import com.zenrivio.batteryadvisor.activity.HomeMenu;
import com.zenrivio.batteryadvisor.activity.Screens;
import com.zenrivio.batteryadvisor.alerts.BatteryNotifier;
import com.zenrivio.batteryadvisor.newmode.OptimizationManager;
import com.zenrivio.batteryadvisor.newmode.RuleManager;
import com.zenrivio.batteryadvisor.service.CallReminderService;
import com.zenrivio.batteryadvisor.settings.AutoCleanConfig;
import com.zenrivio.batteryoptimizer.R;
import com.zenrivio.data.storage.DataStorageSettings;
import com.zenrivio.utils.BatteryStatusManager;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** Each settings page's change, seen where the app reads it. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.zenrivio.batteryadvisor.storage")
public class SettingsPagesTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private Screens screens;
    private Activity settings;

    /**
     * The rule engine's singletons would keep an earlier test's Application; they start anew. The
     * framework, with the settings' storages and the notifier, is the first test's of this class's
     * own sandbox (instrumentedPackages), so no other test's settings reach these, nor these theirs.
     */
    @Before
    public void openSettings() throws Exception {
        for (Class<?> c : new Class<?>[] {OptimizationManager.class, RuleManager.class, BatteryStatusManager.class}) {
            Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        screens = Screens.acceptEula();
        HomeMenu.choose(screens.front(), R.string.menu_settings);
        settings = screens.settle();
    }

    /** Unfolds the page under its row. */
    private ListView page(int row, int container) {
        settings.findViewById(row).performClick();
        screens.settle();
        return (ListView) settings.findViewById(container).findViewById(android.R.id.list);
    }

    /** Taps the preference with the key, as a user taps its row. */
    private void tap(ListView list, String key) {
        for (int i = 0; i < list.getCount(); i++) {
            Object item = list.getItemAtPosition(i);
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
                list.performItemClick(list.getChildAt(i), i, list.getItemIdAtPosition(i));
                screens.settle();
                return;
            }
        }
        throw new AssertionError(key + " is not on the page");
    }

    /** Taps the list preference and picks the entry at the index in its dialog. */
    private void choose(ListView list, String key, int entry) {
        tap(list, key);
        ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        choices.performItemClick(choices.getChildAt(entry), entry, choices.getItemIdAtPosition(entry));
        screens.settle();
    }

    private void battery(int level) throws InterruptedException {
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING));
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    @Test
    public void stickyNotificationPostsTheOngoingNotification() throws Exception {
        // The notifier posts through the Application it was made with.
        Field made = BatteryNotifier.class.getDeclaredField("mContext");
        made.setAccessible(true);
        Context context = (Context) made.get(BatteryNotifier.getInstance(app));
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(null, shadowOf(nm).getNotification(1));

        tap(page(R.id.settings_general_row, R.id.settings_general), "pre_sticky_notification");
        Notification ongoing = null;
        for (int i = 0; i < 100 && ongoing == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
            ongoing = shadowOf(nm).getNotification(1);
        }

        assertNotNull(ongoing);
        assertTrue((ongoing.flags & Notification.FLAG_ONGOING_EVENT) != 0);
    }

    @Test
    public void autoExtendSavesBelowItsThreshold() throws Exception {
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 60000);
        battery(50);

        tap(page(R.id.settings_battery_row, R.id.settings_battery), "pre_auto_extend");
        battery(39);

        assertEquals(15000, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT));
    }

    @Test
    public void theCallHelperSetOffStartsNoReminder() {
        choose(page(R.id.settings_battery_row, R.id.settings_battery), "pre_call_helper_threshold", 4);
        app.sendBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).setPackage(app.getPackageName())
                .putExtra(Intent.EXTRA_PHONE_NUMBER, "5550100"));
        shadowOf(Looper.getMainLooper()).idle();

        for (Intent started = shadowOf(app).getNextStartedService(); started != null;
                started = shadowOf(app).getNextStartedService()) {
            assertFalse(CallReminderService.class.getName().equals(started.getComponent().getClassName()));
        }
    }

    @Test
    public void theMemoryThresholdIsTheAutoCleansThreshold() {
        choose(page(R.id.settings_memory_row, R.id.settings_memory), "pre_clean_memory_threshold", 2);

        assertEquals(90, AutoCleanConfig.getAutoCleanMemoryThreshold(app));
    }

    @Test
    public void theDataThresholdIsTheUsageAlertsThreshold() {
        choose(page(R.id.settings_data_row, R.id.settings_data), "pre_data_threshold", 1);

        assertEquals(80, DataStorageSettings.getInt(app, "notify_threshold", 70));
    }
}
