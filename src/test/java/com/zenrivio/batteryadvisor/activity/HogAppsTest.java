package com.zenrivio.batteryadvisor.activity;

import static com.elmetor.accessibility.SettingsPages.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Rect;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Adapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.test.platform.app.InstrumentationRegistry;

import com.elmetor.accessibility.SettingsPages;
import com.elmetor.accessibility.battery.CallbackRegistry;
import com.elmetor.accessibility.battery.Constants;
import com.elmetor.accessibility.serviceImplementation.ElmeTorAccessibilityService;
import com.elmetor.battery.accessibilityimpl.ui.AccessibilityConfirmationDialog;
import com.elmetor.battery.accessibilityimpl.ui.AccessibilityTutorial;
import com.elmetor.battery.accessibilityimpl.ui.ForceStopViewStore;
import com.zenrivio.apptime.extend.AppTimeExtender;
import com.zenrivio.apptime.extend.ExtendAppDao;
import com.zenrivio.batteryadvisor.reports.ReportsActivity;
import com.zenrivio.batteryadvisor.service.FloatWinService;
import com.zenrivio.batteryadvisor.utils.DurationFormatter;
import com.zenrivio.batteryadvisor.adapter.AppRankAdapter;
import com.zenrivio.batteryadvisor.clouddata.CloudAppInfo;
import com.zenrivio.batteryadvisor.clouddata.CloudDataStore;
import com.zenrivio.batteryadvisor.rank.AppPowerUsage;
import com.zenrivio.batteryadvisor.rank.utils.ActionRecorder;
import com.zenrivio.batteryadvisor.utils.TimeFormatter;
import com.zenrivio.batteryoptimizer.R;
import com.zenrivio.batteryoptimizer.event.AppEventHub;
import com.zenrivio.batteryoptimizer.event.HogAppDataManager;
import com.zenrivio.framework.FrameworkManager;
import com.zenrivio.process.RunningAppProcesses;
import com.zenrivio.remaintimelib.BatteryInfoReceiver;
import com.zenrivio.remaintimelib.RemainTimeManager;
import com.zenrivio.remaintimelib.db.BatteryDbHelper;
import com.zenrivio.utils.BatteryStatusManager;
import com.zenrivio.widget.HorizontalListView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The apps that drain the battery: the battery screen's card, view all, and stopping them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SettingsPages.class)
public class HogAppsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<ActivityManager.RunningServiceInfo> services = new ArrayList<>();
    private final List<CloudAppInfo> cloud = new ArrayList<>();
    private Screens screens;

    @Before
    public void freshProcess() {
        FrameworkManager.getInstance(app).waitUntilInitialized();
        ReflectionHelpers.setStaticField(RunningAppProcesses.class, "instance", null);
        ReflectionHelpers.setStaticField(BatteryStatusManager.class, "instance", null);
        ReflectionHelpers.setStaticField(RemainTimeManager.class, "instance", null); // no earlier test's stopped apps in the time
        RunningAppProcesses.getInstance(app);
        CallbackRegistry.getCallbacks().clear();
        SettingsPages.freshProcess();
        ForceStopViewStore.getInstance().removeValue(Constants.FORCESTOPVIEW_ID.BATTERY);
    }

    @After
    public void forgetTheRecords() {
        BatteryDbHelper.getInstance(app).getWritableDatabase().delete("BatteryRecord", null, null);
    }

    /** An installed app running a service, with the energy figures the cloud lookup stored for it. */
    private void running(String pkg, String label, int pid, double energy, double cpu) {
        SettingsPages.install(pkg, label, "1.0");
        ActivityManager.RunningServiceInfo s = new ActivityManager.RunningServiceInfo();
        s.service = new ComponentName(pkg, pkg + ".Work");
        s.pid = pid;
        s.started = true;
        services.add(s);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(services);
        CloudAppInfo info = new CloudAppInfo();
        info.setPackageName(pkg);
        info.setEnergyScore(energy);
        info.setCpuScore(cpu);
        info.setNetworkScore(2);
        cloud.add(info);
        new CloudDataStore(app).replaceAll(cloud);
    }

    /** Lets the app's threads, timers and posted work run. */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(25);
        }
    }

    private void battery(int level) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        Intent changed = new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING);
        app.sendStickyBroadcast(changed);
        new BatteryInfoReceiver().onReceive(app, changed);
    }

    /** The user stops the app in the system's page: its process goes. */
    private void stopped(String pkg) {
        services.removeIf(s -> s.service.getPackageName().equals(pkg));
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(services);
    }

    /** A discharging history, the cloud's drain rates, the EULA accepted. */
    private void dischargingAfterEula() throws Exception {
        ActionRecorder.putDouble(app, "drain_rate_hight", 5.0);
        battery(91);
        screens = Screens.acceptEula();
        for (int level = 90; level > 79; level--) {
            battery(level);
        }
    }

    /** The battery screen, once its ranking has run. */
    private MainActivity openBatteryScreen() throws Exception {
        dischargingAfterEula();
        MainActivity main = (MainActivity) screens.start(new Intent(app, MainActivity.class));
        // The first ranking waits 2 s before it reads the running apps.
        for (int i = 0; i < 10 && main.findViewById(R.id.ll_hog_apps_content).getVisibility() != View.VISIBLE; i++) {
            settle();
        }
        return main;
    }

    /**
     * The card is the lower drawer, closed while Extend can still switch settings: the user pulls
     * the battery content up.
     */
    private static void pullUpTheCard(MainActivity main) throws InterruptedException {
        View slide = main.findViewById(R.id.slide_view);
        float x = slide.getWidth() / 2f;
        long down = SystemClock.uptimeMillis();
        slide.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, slide.getHeight() - 5, 0));
        for (int y = slide.getHeight() - 25; y > 0; y -= 20) {
            slide.dispatchTouchEvent(MotionEvent.obtain(down, down + 20, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        slide.dispatchTouchEvent(MotionEvent.obtain(down, down + 40, MotionEvent.ACTION_UP, x, 0, 0));
        settle();
    }

    /** The hog apps screen from the battery screen's view all, its list laid out. */
    private HogAppsActivity openHogApps() throws Exception {
        openBatteryScreen().findViewById(R.id.btn_battery_view_all_apps).performClick();
        HogAppsActivity hog = (HogAppsActivity) screens.settle();
        ListView list = hog.findViewById(R.id.listview);
        for (int i = 0; i < 10 && list.getAdapter().getCount() < 2; i++) {
            settle();
        }
        // The list lays out its rows as the screen draws.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return hog;
    }

    private static List<String> packages(Adapter adapter) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            names.add(((AppPowerUsage) adapter.getItem(i)).getPackageName());
        }
        return names;
    }

    @Test
    public void stopStopsTheTickedAppsBehindTheOverlayAndReportsTheMinutes() throws Exception {
        running("com.example.game", "Space Game", 501, 4.0, 2.0);
        running("com.example.maps", "City Maps", 502, 3.0, 0.0);
        ElmeTorAccessibilityService service = SettingsPages.turnOn();
        HogAppsActivity hog = openHogApps();
        ListView list = hog.findViewById(R.id.listview);
        assertTrue(((CheckBox) list.getChildAt(0).findViewById(R.id.iv_close_checkbox)).isChecked());

        hog.findViewById(R.id.stopapp_battery).performClick();
        String[][] apps = {{"com.example.maps", "City Maps"}, {"com.example.game", "Space Game"}};
        for (String[] stop : apps) {
            assertTrue(waitFor(() -> stop[0].equals(SettingsPages.openedDetailsOf())));
            assertNotNull(ForceStopViewStore.getInstance().getValue(Constants.FORCESTOPVIEW_ID.BATTERY));
            AccessibilityNodeInfo forceStop = SettingsPages.forceStopButton();
            SettingsPages.show(service, SettingsPages.detailsPage(stop[1], "1.0", forceStop));
            assertTrue(waitFor(() -> SettingsPages.clicked(forceStop)));
            AccessibilityNodeInfo ok = SettingsPages.okButton(SettingsPages.DIALOG_WINDOW);
            SettingsPages.show(service, SettingsPages.window(SettingsPages.DIALOG_WINDOW, ok));
            assertTrue(waitFor(() -> SettingsPages.clicked(ok)));
            stopped(stop[0]);
        }
        Intent[] report = new Intent[1];
        assertTrue(waitFor(() -> (report[0] = started(ReportsActivity.class)) != null));
        assertEquals(4, report[0].getIntExtra("report_type", 0));
        assertEquals(40L, report[0].getLongExtra("extra_report_type_battery_value", 0));
        assertEquals(null, ForceStopViewStore.getInstance().getValue(Constants.FORCESTOPVIEW_ID.BATTERY));
    }

    @Test
    public void withoutTheServiceTheAppsPageOpensAndTheTimeShowsOnceItStopped() throws Exception {
        running("com.example.game", "Space Game", 501, 4.0, 2.0);
        running("com.example.maps", "City Maps", 502, 3.0, 0.0);
        HogAppsActivity hog = openHogApps();
        ListView list = hog.findViewById(R.id.listview);
        list.performItemClick(list.getChildAt(1), 1, 1);

        assertEquals("com.example.game", SettingsPages.openedDetailsOf());
        Intent watch;
        do {
            watch = shadowOf(app).getNextStartedService();
        } while (watch != null && !FloatWinService.class.getName().equals(watch.getComponent().getClassName()));
        assertNotNull(watch);
        ActivityManager.RunningTaskInfo settingsTask = new ActivityManager.RunningTaskInfo();
        settingsTask.topActivity = new ComponentName("com.android.settings", "com.android.settings.InstalledAppDetails");
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Arrays.asList(settingsTask));
        ServiceController<FloatWinService> floatWin = Robolectric.buildService(FloatWinService.class, watch).create().startCommand(0, 1);
        String said = app.getString(R.string.popup_toast_extend_time, "Space Game", DurationFormatter.formatMinutes(16));
        settle();
        assertFalse(said.equals(toast()));

        stopped("com.example.game");
        assertTrue(waitFor(() -> said.equals(toast())));
        // Its stopService destroys it on a device; here its timer would tick on into later tests.
        floatWin.destroy();
    }

    /** The time a stopped app gave is taken back when it runs again, also after the process restarted in between. */
    @Test
    public void anAppStoppedBeforeARestartTakesItsTimeBackWhenItRunsAgain() throws Exception {
        AppTimeExtender.getInstance(app).register();
        AppEventHub.getInstance().publish("com.example.game", 16); // FloatWinService's, once the app stopped
        AppTimeExtender.getInstance(app).unregister();
        ReflectionHelpers.setStaticField(AppTimeExtender.class, "instance", null); // a new process
        AppTimeExtender.getInstance(app).register();
        List<Integer> heard = new CopyOnWriteArrayList<>();
        AppEventHub.Listener listener = (pkg, value) -> {
            if (pkg.equals("com.example.game")) {
                heard.add(value);
            }
        };
        AppEventHub.getInstance().addListener(listener);
        try {
            AppTimeExtender.getInstance(app).onAppLaunched("com.example.game");
            waitFor(() -> !heard.isEmpty());
            assertEquals(Arrays.asList(-16), heard);
        } finally {
            AppEventHub.getInstance().removeListener(listener);
            new ExtendAppDao(app).delete("com.example.game");
        }
    }

    @Test
    public void appsStoppedWhileAwayLeaveTheListOnReturn() throws Exception {
        running("com.example.game", "Space Game", 501, 4.0, 2.0);
        running("com.example.maps", "City Maps", 502, 3.0, 0.0);
        HogAppsActivity hog = openHogApps();
        ListView list = hog.findViewById(R.id.listview);
        assertEquals(2, list.getAdapter().getCount());

        leaveStopBothAndReturn(hog, list);
    }

    @Test
    @Config(qualifiers = "w360dp-h720dp")
    public void aTapOnTheCardWhileItReloadsEmptyOpensTheTappedApp() throws Exception {
        running("com.example.game", "Space Game", 501, 4.0, 2.0);
        running("com.example.maps", "City Maps", 502, 3.0, 0.0);
        MainActivity main = openBatteryScreen();
        pullUpTheCard(main);
        HorizontalListView rank = main.findViewById(R.id.hog_rank);
        assertEquals(2, rank.getChildCount());

        // Both apps stop while the user is away; back on the screen the user taps the first row
        // before the emptied reload has closed the card.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
        stopped("com.example.game");
        stopped("com.example.maps");
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
        Thread.sleep(1000);
        tapTheFirstRow(rank);

        assertEquals("com.example.maps", SettingsPages.openedDetailsOf());
    }

    @Test
    @Config(qualifiers = "w360dp-h720dp")
    public void aTapOnTheCardWhileItReloadsOpensTheTappedApp() throws Exception {
        running("com.example.game", "Space Game", 501, 4.0, 2.0);
        running("com.example.maps", "City Maps", 502, 3.0, 0.0);
        MainActivity main = openBatteryScreen();
        pullUpTheCard(main);
        HorizontalListView rank = main.findViewById(R.id.hog_rank);
        assertEquals(2, rank.getChildCount());

        // While the user is away the first app stops and another starts. Back on the screen the
        // user taps the first row while the reload, which has read the new apps, reports their
        // time, before it hands them to the card.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
        stopped("com.example.maps");
        running("com.example.chat", "Chat", 503, 3.5, 1.0);
        CountDownLatch reported = new CountDownLatch(1);
        CountDownLatch tapped = new CountDownLatch(1);
        HogAppDataManager.HogAppListener reload = (time, size) -> {
            if (Looper.myLooper() != Looper.getMainLooper() && size > 0) {
                reported.countDown();
                try {
                    tapped.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        };
        HogAppDataManager.getInstance().addHogListener(reload);
        try {
            InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(reported.await(10, TimeUnit.SECONDS));
            tapTheFirstRow(rank);
        } finally {
            tapped.countDown();
            HogAppDataManager.getInstance().removeHogListener(reload);
        }

        assertEquals("com.example.maps", SettingsPages.openedDetailsOf());
    }

    @Test
    @Config(qualifiers = "w360dp-h720dp")
    public void installedAsASystemAppEachTapOnTheCardTakesItsAppsTimeOff() throws Exception {
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.flags |= ApplicationInfo.FLAG_SYSTEM;
        running("com.example.game", "Space Game", 501, 4.0, 2.0);
        running("com.example.maps", "City Maps", 502, 3.0, 0.0);
        // 80 / (5 * (5 - 2.75)) * 2.75 = 19 minutes
        running("com.example.chat", "Chat", 503, 3.5, 1.0);
        MainActivity main = openBatteryScreen();
        pullUpTheCard(main);
        HorizontalListView rank = main.findViewById(R.id.hog_rank);
        assertEquals(3, rank.getChildCount());

        tapTheFirstRow(rank);
        tapTheFirstRow(rank);
        assertEquals(1, rank.getChildCount());
        assertEquals(new TimeFormatter(16 * 60000L).formatLong(main),
                ((TextView) main.findViewById(R.id.txv_hog_app_ext_time)).getText().toString());
    }

    /** The user taps the first app of the card's row. */
    private static void tapTheFirstRow(HorizontalListView rank) throws InterruptedException {
        float x = (rank.getChildAt(0).getLeft() + rank.getChildAt(0).getRight()) / 2f;
        long down = SystemClock.uptimeMillis();
        rank.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, 10, 0));
        rank.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, 10, 0));
        settle();
    }

    /** The text of the last toast shown, or null. */
    private static String toast() {
        Toast toast = ShadowToast.getLatestToast();
        TextView text = toast == null || toast.getView() == null ? null : toast.getView().findViewById(R.id.tv_toast_test);
        return text == null ? null : text.getText().toString();
    }

    @Test
    // Its own sandbox: the framework lives on with a sandbox's first app, whose components would answer for this device.
    @Config(instrumentedPackages = "com.elmetor.battery.accessibilityimpl")
    public void onASupportedDeviceATapOpensTheGuideAndTheServiceTurnedOnIsConfirmed() throws Exception {
        ShadowBuild.setManufacturer("Google");
        ShadowBuild.setModel("Pixel 8");
        running("com.example.game", "Space Game", 501, 4.0, 2.0);
        running("com.example.maps", "City Maps", 502, 3.0, 0.0);
        HogAppsActivity hog = openHogApps();
        ListView list = hog.findViewById(R.id.listview);
        list.performItemClick(list.getChildAt(1), 1, 1);
        Activity guide = screens.settle();
        assertTrue(guide instanceof AccessibilityTutorial);

        guide.findViewById(R.id.enableAccessibility).performClick();
        assertTrue(startedIntents().stream().anyMatch(i -> Settings.ACTION_ACCESSIBILITY_SETTINGS.equals(i.getAction())));
        SettingsPages.turnOn();
        assertTrue(waitFor(() -> started(AccessibilityConfirmationDialog.class) != null));
        // The connector's thread starts the dialog, then finishes the guide.
        assertTrue(waitFor(guide::isFinishing));
    }

    @Test
    public void installedAsASystemAppStopStopsTheTickedAppsItself() throws Exception {
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.flags |= ApplicationInfo.FLAG_SYSTEM;
        running("com.example.game", "Space Game", 501, 4.0, 2.0);
        running("com.example.maps", "City Maps", 502, 3.0, 0.0);
        openBatteryScreen().findViewById(R.id.btn_battery_view_all_apps).performClick();
        HogAppsActivity2 hog = (HogAppsActivity2) screens.settle();
        ListView list = hog.findViewById(R.id.listview2);
        for (int i = 0; i < 10 && list.getAdapter() == null; i++) {
            settle();
        }
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        assertEquals(2, list.getChildCount());

        hog.findViewById(R.id.btn_stop_apps).performClick();
        assertTrue(waitFor(() -> toast() != null && toast().contains(DurationFormatter.formatMinutes(40))));
    }

    @Test
    public void installedAsASystemAppAppsStoppedWhileAwayLeaveTheListOnReturn() throws Exception {
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.flags |= ApplicationInfo.FLAG_SYSTEM;
        running("com.example.game", "Space Game", 501, 4.0, 2.0);
        running("com.example.maps", "City Maps", 502, 3.0, 0.0);
        openBatteryScreen().findViewById(R.id.btn_battery_view_all_apps).performClick();
        HogAppsActivity2 hog = (HogAppsActivity2) screens.settle();
        ListView list = hog.findViewById(R.id.listview2);
        for (int i = 0; i < 10 && list.getAdapter().getCount() < 2; i++) {
            settle();
        }
        assertEquals(2, list.getAdapter().getCount());

        leaveStopBothAndReturn(hog, list);
    }

    /** The user leaves the screen, both apps stop, the user comes back to an empty list. */
    private void leaveStopBothAndReturn(Activity hog, ListView list) throws Exception {
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(hog);
        stopped("com.example.game");
        stopped("com.example.maps");
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(hog);
        for (int i = 0; i < 10 && list.getAdapter().getCount() > 0; i++) {
            settle();
        }
        assertEquals(0, list.getAdapter().getCount());
    }

    /** The screens the app started since the last look. */
    private List<Intent> startedIntents() {
        List<Intent> intents = new ArrayList<>();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            intents.add(intent);
        }
        return intents;
    }

    /** The last screen of the given class the app started, or null. */
    private Intent started(Class<?> screen) {
        Intent found = null;
        for (Intent intent : startedIntents()) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(screen.getName())) {
                found = intent;
            }
        }
        return found;
    }

    /** Whether the user sees all of the view, not empty, inside the window; r gets its rectangle there. */
    private static boolean wholeOnScreen(View view, Rect r) {
        return view.getGlobalVisibleRect(r) && r.height() > 0 && r.height() == view.getHeight() && r.width() == view.getWidth();
    }

    @Test
    @Config(qualifiers = "w360dp-h720dp")
    public void theCardShowsTheHogAppsAndTheirTimeAndViewAllListsThem() throws Exception {
        // At 80 %: 80 / (5 * (5 - 2.5)) * 2.5 = 16 minutes and 80 / (5 * 2) * 3 = 24 minutes.
        running("com.example.game", "Space Game", 501, 4.0, 2.0);
        running("com.example.maps", "City Maps", 502, 3.0, 0.0);
        MainActivity main = openBatteryScreen();
        pullUpTheCard(main);
        assertTrue(main.findViewById(R.id.hog_apps).isShown());
        TextView time = main.findViewById(R.id.txv_hog_app_ext_time);
        assertTrue(time.isShown());
        assertEquals(new TimeFormatter(40 * 60000L).formatLong(main), time.getText().toString());
        HorizontalListView rank = main.findViewById(R.id.hog_rank);
        // The row keeps its own 72dp (fragment_horizontal_rank), each app as high, its icon and time on screen.
        assertEquals(Math.round(72 * main.getResources().getDisplayMetrics().density), rank.getHeight());
        Rect seen = new Rect();
        List<String> ranked = packages(rank.getAdapter());
        assertEquals(Arrays.asList("com.example.maps", "com.example.game"), ranked);
        String[] minutes = {"+" + DurationFormatter.formatMinutes(24), "+" + DurationFormatter.formatMinutes(16)};
        assertEquals(2, rank.getChildCount());
        for (int i = 0; i < 2; i++) {
            TextView appTime = rank.getChildAt(i).findViewById(R.id.iv_extend_time_main);
            assertEquals(rank.getHeight(), rank.getChildAt(i).getHeight());
            assertTrue(wholeOnScreen(rank.getChildAt(i).findViewById(R.id.iv_app_icon), seen));
            assertTrue(wholeOnScreen(appTime, seen));
            assertEquals(minutes[i], appTime.getText().toString());
        }

        View viewAll = main.findViewById(R.id.btn_battery_view_all_apps);
        assertTrue(wholeOnScreen(viewAll, seen));
        viewAll.performClick();
        Activity all = screens.settle();
        assertTrue(all instanceof HogAppsActivity);
        settle();
        ListView list = all.findViewById(R.id.listview);
        assertEquals(ranked, packages(list.getAdapter()));
    }
}
