package com.zenrivio.utils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.os.Looper;

import com.zenrivio.batteryadvisor.activity.Screens;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowBuild;

/** On a Samsung device the battery is polled by an alarm, whose receiver reports the level. */
@RunWith(RobolectricTestRunner.class)
// Its own sandbox, so BatteryStatusManager's singleton starts fresh as in a new process.
@Config(instrumentedPackages = "com.zenrivio.utils")
public class BatteryAlarmTest {

    @Test
    public void theAlarmsReceiverTellsTheListenersTheBatteryLevel() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowBuild.setManufacturer("samsung");
        new Screens(); // the system's sticky battery state: 80%
        List<Integer> levels = new ArrayList<>();
        BatteryStatusManager.getInstance(app).addListener(new BatteryMonitor.BatteryListener() {
            @Override
            public void onBatteryChanged() {
            }

            @Override
            public void onBatteryInfo(BatteryMonitor.BatteryInfo2 info) {
                levels.add(info.level);
            }
        });
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        assertEquals(300000L, alarm.getIntervalMs());
        // The alarm goes off: the system sends its broadcast to the receiver the manifest declares.
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(80), levels);
    }
}
