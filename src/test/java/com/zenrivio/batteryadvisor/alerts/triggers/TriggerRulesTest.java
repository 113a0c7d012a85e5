package com.zenrivio.batteryadvisor.alerts.triggers;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;

import com.zenrivio.cleaner.memory.ProcessKiller;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the retention alerts rest on: a trigger's threshold and its spacing. */
@RunWith(RobolectricTestRunner.class)
public class TriggerRulesTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** The system's memory figures, read again as the memory monitor does. */
    private void memoryUsed(int percent) {
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        info.totalMem = 1000L * 1024 * 1024;
        info.availMem = (100 - percent) * 10L * 1024 * 1024;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(info);
        ProcessKiller.getInstance(app).refreshMemoryPercent();
    }

    @Test
    public void theMemoryAlertFiresFromEightyFivePercentUsedAndNotBelow() {
        SecurityScoreTrigger memory = new SecurityScoreTrigger(app);
        memoryUsed(84);
        assertFalse("84 % used is below the threshold", memory.isEligible());
        assertTrue("and may be dismissed", memory.isSkippable());
        memoryUsed(85);
        assertTrue("85 % used reaches it", memory.isEligible());
        assertFalse(memory.isSkippable());
    }

    @Test
    public void aTriggerFiresAgainOnlyEightHoursAfterItLastFired() {
        SecurityScoreTrigger memory = new SecurityScoreTrigger(app);
        assertTrue("never fired", memory.shouldTrigger());
        long now = System.currentTimeMillis();
        memory.setLastRunTime(now - 7 * 3600 * 1000L);
        assertFalse("seven hours ago", memory.shouldTrigger());
        memory.setLastRunTime(now - 9 * 3600 * 1000L);
        assertTrue("nine hours ago", memory.shouldTrigger());
    }
}
