/*
 * Tests which fragment and cards ReportsActivity shows. One test builds the activity from a range
 * of report intents and compares the class and tag of the fragment in its container. The other two
 * fake memory figures, in one case with a running app, build a storage report and let the main
 * looper run before reading card visibility and clicking. Static singletons, ReportRules among
 * them, are dropped before each test, and the memory ones are rebuilt on the current Application.
 */
package com.zenrivio.batteryadvisor.reports;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;

import com.zenrivio.batteryadvisor.activity.Screens;
import com.zenrivio.batteryadvisor.mc.MCMainActivity;
import com.zenrivio.batteryadvisor.mc.MemoryCacheManager;
import com.zenrivio.batteryoptimizer.R;
import com.zenrivio.cleaner.memory.ProcessKiller;
import com.zenrivio.cleaner.memory.ProcessMemoryShadow;
import com.zenrivio.process.RunningAppProcesses;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * What the report screen shows: the fragment its extras call for, and the cards ReportRules picks
 * from the device's state.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ProcessMemoryShadow.class)
public class ReportChoiceTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void freshSingletons() throws Exception {
        // Each class must declare a static field named instance, or setup throws. ReportRules is
        // only cleared here, so it is built when the code under test next asks for it.
        for (Class<?> c : new Class<?>[]{ProcessKiller.class, RunningAppProcesses.class,
                MemoryCacheManager.class, ReportRules.class}) {
            Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        // Work left running by an earlier test may ask for them again with its own app: they are
        // made at once for this test's app.
        ProcessKiller.getInstance(app);
        RunningAppProcesses.getInstance(app);
        MemoryCacheManager.getInstance(app);
    }

    /**
     * Bundles a report intent; the tests pass -1 for values that do not matter to them.
     */
    private static Intent report(int type, long battery, long memory, long storage, boolean empty) {
        return new Intent(RuntimeEnvironment.getApplication(), ReportsActivity.class)
                .putExtra("report_type", type)
                .putExtra("extra_report_type_battery_value", battery)
                .putExtra("extra_report_type_memory_value", memory)
                .putExtra("extra_report_type_storage_value", storage)
                .putExtra("extra_report_type_empty", empty);
    }

    private static String shown(Intent intent) {
        // setup drives the activity through create, start and resume, so the fragment is already
        // in place when it is looked up.
        ReportsActivity activity = Robolectric.buildActivity(ReportsActivity.class, intent).setup().get();
        Fragment f = activity.getSupportFragmentManager().findFragmentById(R.id.ll_report_container);
        // A container with no fragment makes this throw; a result reads like
        // QuickBoostReportFragment:quick_boost_report.
        return f.getClass().getSimpleName() + ":" + f.getTag();
    }

    @Test
    public void typeAndSavedValuesPickTheFragment() {
        // Type 1 with a battery value gives the quick boost report.
        assertEquals("QuickBoostReportFragment:quick_boost_report", shown(report(1, 5, -1, -1, false)));
        // Type 19 with every value zero gives the empty summary, yet under the quick_boost_report
        // tag.
        assertEquals("EmptySummaryReportFragment:quick_boost_report", shown(report(19, 0, 0, 0, false)));
        assertEquals("CommonReportFragment:memory_report", shown(report(2, -1, 50, -1, false)));
        // Type 2 with a zero memory value switches to the empty summary under the empty_report
        // tag, while a value of 50 gives the memory report above.
        assertEquals("EmptySummaryReportFragment:empty_report", shown(report(2, -1, 0, -1, false)));
        assertEquals("CommonReportFragment:battery_report", shown(report(4, 10, -1, -1, false)));
        assertEquals("CommonReportFragment:storage_report", shown(report(7, -1, -1, 100, false)));
        // Types 7 and 16 both use CommonReportFragment with a storage value of 100 and differ only
        // in tag.
        assertEquals("CommonReportFragment:storage_report_similar", shown(report(16, -1, -1, 100, false)));
        // The empty flag wins over any saving.
        assertEquals("EmptySummaryReportFragment:quick_boost_report", shown(report(2, -1, 50, -1, true)));
    }

    private static View settledCard(ReportsActivity activity, int id) {
        // Always runs all 20 rounds, with no early exit: 20 times 200 ms is 4 s of looper time and
        // about 1 s of real sleep. The view is looked up only afterwards and may be null if the id
        // is absent.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and goes on waiting.
                Thread.currentThread().interrupt();
            }
        }
        return activity.findViewById(id);
    }

    @Test
    public void aFullMemoryWithAppsToStopShowsTheMemoryCardWhichOpensTheMemoryScreen() {
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // Available memory is 100 MB of 2048 MB, about 4.9 percent, with one running app to stop.
        memory.totalMem = 2048L << 20;
        memory.availMem = 100L << 20;
        shadowOf(am).setMemoryInfo(memory);
        ApplicationInfo ai = new ApplicationInfo();
        ai.packageName = "com.example.game";
        ai.processName = ai.packageName;
        ai.uid = 10100;
        ai.enabled = true;
        ai.flags = ApplicationInfo.FLAG_HAS_CODE;
        PackageInfo pi = new PackageInfo();
        pi.packageName = ai.packageName;
        pi.applicationInfo = ai;
        shadowOf(app.getPackageManager()).installPackage(pi);
        ActivityManager.RunningServiceInfo s = new ActivityManager.RunningServiceInfo();
        s.service = new ComponentName(ai.packageName, ai.packageName + ".Work");
        s.pid = 501;
        s.uid = ai.uid;
        s.started = true;
        // Only the game's service is listed, so it is the one app the memory card can offer.
        shadowOf(am).setServices(Collections.singletonList(s));

        Screens.acceptEula();
        // A storage report of type 3 with a storage value of 100; both card tests use this same
        // intent and differ only in device state.
        ReportsActivity activity = Robolectric.buildActivity(ReportsActivity.class, report(3, -1, -1, 100, false)).setup().get();
        View card = settledCard(activity, R.id.card_common_mem);
        assertEquals(View.VISIBLE, card.getVisibility());
        // While the memory card shows, the tips card stays hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.card_common_tips_card).getVisibility());

        card.findViewById(R.id.btn_card).performClick();
        // The card's button starts the memory screen.
        assertEquals(MCMainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void withNoDataPlanTheDataLimitCardShowsAndClosingTheLastCardBringsATip() {
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        memory.totalMem = 2048L << 20;
        // Half the memory is free, 1024 of 2048 MB, and no running services are set, so no memory
        // card is expected.
        memory.availMem = 1024L << 20;
        shadowOf(am).setMemoryInfo(memory);

        Screens.acceptEula();
        ReportsActivity activity = Robolectric.buildActivity(ReportsActivity.class, report(3, -1, -1, 100, false)).setup().get();
        View dataLimit = settledCard(activity, R.id.card_common_data_limit);
        assertEquals(View.VISIBLE, dataLimit.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.card_common_mem).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.card_common_tips_card).getVisibility());

        // Closing the data limit card leaves no card showing, which brings up the tips card.
        dataLimit.findViewById(R.id.iv_report_item_close).performClick();
        View tips = settledCard(activity, R.id.card_common_tips_card);
        assertEquals(View.GONE, dataLimit.getVisibility());
        assertEquals(View.VISIBLE, tips.getVisibility());
    }
}
