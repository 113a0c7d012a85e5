package com.zenrivio.batteryadvisor.clouddata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.zenrivio.batteryadvisor.activity.Screens;
import com.zenrivio.batteryadvisor.clouddata.drainrate.DrainRateUtil;
import com.zenrivio.batteryadvisor.rank.utils.ActionRecorder;
import com.zenrivio.schedule.ScheduleEventReceiver;
import com.zenrivio.standin.StandInRunner;
import com.zenrivio.standin.StandInServer;

import java.time.Duration;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

// Its own sandbox (instrumentedPackages), so the cloud clients' singleton is made at this test's start
// and the schedule reads the clock that the test moves.
@RunWith(StandInRunner.class)
@Config(instrumentedPackages = {"com.zenrivio.batteryadvisor.clouddata", "com.zenrivio.schedule"})
public class CloudDataTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Every start fetches the model's drain rate, which the remaining time and the ranking read;
     * after the EULA the daily lookup sends the installed apps and stores their scores for the
     * ranking.
     */
    @Test
    public void theStartFetchesTheDrainRateAndTheScheduledLookupStoresTheAppsScores() throws Exception {
        ApplicationInfo game = new ApplicationInfo();
        game.packageName = "com.example.game";
        game.uid = 10100;
        PackageInfo info = new PackageInfo();
        info.packageName = game.packageName;
        info.applicationInfo = game;
        shadowOf(app.getPackageManager()).installPackage(info);

        int lookups = StandInServer.posted("appinfo.vendor.example", "/rep/v1/models/").size(); // calls of earlier tests
        Screens.acceptEula();
        for (int i = 0; i < 100 && ActionRecorder.getString(app, "drain_rate_mean") == null; i++) {
            Thread.sleep(100);
        }
        assertEquals(0.2, DrainRateUtil.getMeanDrainRate(app), 1e-6);
        assertEquals(0.24, ActionRecorder.getDouble(app, "drain_rate_hight"), 1e-6);
        assertEquals(0.23, ActionRecorder.getDouble(app, "drain_rate_mid"), 1e-6);

        // The first lookup at Accept reads "enabled" as off; only the schedule (on by default) looks up.
        assertEquals(lookups, StandInServer.posted("appinfo.vendor.example", "/rep/v1/models/").size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(32));
        app.sendBroadcast(new Intent(app, ScheduleEventReceiver.class)); // the schedule's alarm
        Map<String, CloudAppInfo> scores = null;
        for (int i = 0; i < 100 && (scores == null || scores.isEmpty()); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
            scores = new CloudDataStore(app).queryByPkgNames(new String[] {"com.example.game"});
        }
        CloudAppInfo score = scores.get("com.example.game");
        assertEquals(0.12, score.getEnergyScore(), 1e-6);
        assertEquals(0.02, score.getCpuScore(), 1e-6);
        assertEquals(2, score.getNetworkScore(), 1e-6);
        assertTrue(StandInServer.posted("appinfo.vendor.example", "/rep/v1/models/robolectric/apps").get(lookups)
                .text().contains("com.example.game"));
    }
}
