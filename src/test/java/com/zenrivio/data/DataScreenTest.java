package com.zenrivio.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.provider.Settings;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;

import com.zenrivio.batteryadvisor.activity.Screens;
import com.zenrivio.batteryoptimizer.R;
import com.zenrivio.data.storage.DataStorageSettings;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The data usage screen (action dmmain): used data this cycle against the limit and the apps by
 * usage, the limit pane, and stopping an app from its detail page. The traffic is what the system's
 * netstats counted: com.example.video used 40 MB in the foreground and 20 MB in the background.
 */
@RunWith(RobolectricTestRunner.class)
// Its own sandbox (instrumentedPackages), so MobileDataManager's singleton is made with this
// class's process and reads the netstats it plays, not another test class's.
@Config(instrumentedPackages = "com.zenrivio.data.manager")
public class DataScreenTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<ActivityManager.RunningServiceInfo> services = new ArrayList<>();
    private Screens screens;

    @Before
    public void countedTraffic() {
        install("com.example.video", "Video", 10077, 501);
        install("com.example.notes", "Notes", 10078, 502);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(services);
        new FakeNetworkStats().add(10077, true, 30L << 20, 10L << 20).add(10077, false, 20L << 20, 0).install();
        screens = Screens.acceptEula();
    }

    @Test
    public void screenShowsTheCyclesUsageAgainstTheLimitAndTheAppsByUsage() {
        DataStorageSettings.setLong(app, "monthly_bandwidth", 100L << 20);
        Activity screen = open();

        assertEquals("60 MB / 60% of your limit", text(screen, R.id.used_content));
        assertEquals("100 MB", text(screen, R.id.id_quota_data));
        ListView apps = screen.findViewById(R.id.monitor_app_list);
        assertEquals(1, apps.getAdapter().getCount());
        assertEquals("Video", text(apps.getChildAt(0), R.id.name));
        assertEquals("60 MB / 100%", text(apps.getChildAt(0), R.id.app_data_state));
    }

    @Test
    public void limitPaneStoresLimitStartDayAndThresholdInDmCfg() {
        Activity screen = open();
        screen.findViewById(R.id.set_limit).performClick();
        screens.settle();
        ((TextView) screen.findViewById(R.id.editorLimitation)).setText("2");
        ((Spinner) screen.findViewById(R.id.settings_unit)).setSelection(1);
        ((NumberPicker) screen.findViewById(R.id.numberPicker)).setValue(15);
        ((Spinner) screen.findViewById(R.id.settings_thresHold)).setSelection(1);
        screen.findViewById(R.id.rightBtn).performClick();
        screens.settle();

        assertEquals(2L << 30, DataStorageSettings.getLong(app, "monthly_bandwidth", -1));
        assertEquals(15, DataStorageSettings.getInt(app, "start_day", -1));
        assertEquals(80, DataStorageSettings.getInt(app, "notify_threshold", -1));
        assertEquals("2 GB", text(screen, R.id.id_quota_data));
    }

    @Test
    public void okOnTheLimitPaneKeepsALimitOfNoWholeGb() {
        DataStorageSettings.setLong(app, "monthly_bandwidth", 1536L << 20);
        Activity screen = open();
        screen.findViewById(R.id.set_limit).performClick();
        screens.settle();
        screen.findViewById(R.id.rightBtn).performClick();
        screens.settle();

        assertEquals(1536L << 20, DataStorageSettings.getLong(app, "monthly_bandwidth", -1));
    }

    @Test
    public void stopOnTheDetailPageOpensTheSystemsAppPageWhenAccessibilityIsOff() {
        Activity screen = open();
        ListView apps = screen.findViewById(R.id.monitor_app_list);
        apps.performItemClick(apps.getChildAt(0), 0, 0);
        screens.settle();
        assertTrue(screen.findViewById(R.id.stopBtn).isShown());

        screen.findViewById(R.id.stopBtn).performClick();
        screens.settle();

        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, screens.lastStarted.getAction());
        assertEquals(Uri.fromParts("package", "com.example.video", null), screens.lastStarted.getData());
    }

    private Activity open() {
        return screens.start(new Intent("com.zenrivio.batteryadvisor.action.dmmain").setPackage(app.getPackageName()));
    }

    private static String text(Object parent, int id) {
        TextView view = parent instanceof Activity ? ((Activity) parent).findViewById(id)
                : ((android.view.View) parent).findViewById(id);
        return view.getText().toString();
    }

    /** An installed app with a started service in its own process. */
    private void install(String pkg, String label, int uid, int pid) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.name = label;
        info.applicationInfo.uid = uid;
        info.applicationInfo.enabled = true;
        info.applicationInfo.flags = ApplicationInfo.FLAG_HAS_CODE;
        info.requestedPermissions = new String[] {android.Manifest.permission.INTERNET};
        info.requestedPermissionsFlags = new int[] {PackageInfo.REQUESTED_PERMISSION_GRANTED};
        shadowOf(app.getPackageManager()).installPackage(info);
        ActivityManager.RunningServiceInfo service = new ActivityManager.RunningServiceInfo();
        service.service = new ComponentName(pkg, pkg + ".Work");
        service.pid = pid;
        service.uid = uid;
        service.started = true;
        services.add(service);
    }
}
