package com.zenrivio.residualfiles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.os.PowerManager;

import com.zenrivio.batteryadvisor.activity.Screens;
import com.zenrivio.residualfiles.storage.PackageTable;
import com.zenrivio.residualfiles.synchronizer.AlarmReceiver;
import com.zenrivio.residualfiles.synchronizer.RegularSyncSerice;
import com.zenrivio.standin.ResidualHandler;
import com.zenrivio.standin.StandInRunner;
import com.zenrivio.standin.StandInServer;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPowerManager;

// Its own sandbox (instrumentedPackages), so the framework and its components start with this test.
@RunWith(StandInRunner.class)
@Config(instrumentedPackages = "com.zenrivio.residualfiles.synchronizer")
public class ResidualSyncTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private void installGame() {
        ApplicationInfo game = new ApplicationInfo();
        game.packageName = "com.example.game";
        game.flags = ApplicationInfo.FLAG_INSTALLED;
        PackageInfo info = new PackageInfo();
        info.packageName = game.packageName;
        info.applicationInfo = game;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /** On the first start the user apps are sent to the residual-file server and its paths stored. */
    @Test
    public void theFirstStartSyncsTheUserAppsAndStoresTheServersPaths() throws Exception {
        installGame();
        int posted = StandInServer.posted("appinfo.service.example", "/apprep/").size();

        Screens.acceptEula();

        List<String> files = null;
        for (int i = 0; i < 300 && (files == null || files.isEmpty()); i++) {
            Thread.sleep(100);
            files = ResidualFileManager.getInstance(app).getResidualFiles("com.example.game", 0, true);
        }
        assertEquals(Arrays.asList("/GameData", "/Pictures/GameShots"), files);
        List<com.zenrivio.standin.Call> calls = StandInServer.posted("appinfo.service.example", "/apprep/");
        assertTrue(calls.get(posted).text().contains("\"pkgName\":\"com.example.game\""));
        // The next sync is the alarm's, a day later, handed to the declared receiver.
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm next = null;
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if ("com.zenrivio.intent.regular_sync".equals(intent.getAction())) {
                next = alarm;
            }
        }
        assertNotNull(next);
        assertEquals(AlarmManager.INTERVAL_DAY, next.getIntervalMs());
        List<ResolveInfo> receivers = app.getPackageManager().queryBroadcastReceivers(
                new Intent("com.zenrivio.intent.regular_sync").setPackage(app.getPackageName()), 0);
        assertEquals(AlarmReceiver.class.getName(), receivers.get(0).activityInfo.name);
    }

    /** A week after the first sync, the daily alarm's sync keeps the device awake until the server has answered. */
    @Test
    @Config(instrumentedPackages = {"com.zenrivio.residualfiles.synchronizer", "com.zenrivio.residualfiles.storage"}) // its own sandbox: a new process
    public void aWeekOnTheAlarmsSyncHoldsTheWakeLockUntilTheServerHasAnswered() throws Exception {
        installGame();
        Screens.acceptEula();
        PackageTable table = new PackageTable(app);
        for (int i = 0; i < 300 && table.queryPackage("com.example.game").getUpdateTime() == 0; i++) {
            Thread.sleep(100);
        }
        assertTrue(table.getExpiredPackages().isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofDays(8));
        PowerManager.WakeLock[] lock = new PowerManager.WakeLock[1];
        List<Boolean> heldWhenAsked = new CopyOnWriteArrayList<>();
        StandInServer.route("appinfo.service.example", "/apprep/junk/v1/sdk/app/sync/", call -> {
            if (lock[0] != null && call.text().contains("\"pkgName\":\"com.example.game\"")) {
                heldWhenAsked.add(lock[0].isHeld());
            }
            StandInServer.handler(ResidualHandler.class).handle(call);
        });

        new AlarmReceiver().onReceive(app, new Intent("com.zenrivio.intent.regular_sync"));
        lock[0] = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock[0].isHeld());
        Robolectric.buildService(RegularSyncSerice.class, new Intent(app, RegularSyncSerice.class)).create().startCommand(0, 1);
        for (int i = 0; i < 100 && (heldWhenAsked.isEmpty() || lock[0].isHeld()); i++) {
            Thread.sleep(100);
        }
        assertEquals(Arrays.asList(true), heldWhenAsked);
        assertFalse(lock[0].isHeld());
    }
}
