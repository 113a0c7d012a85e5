package com.zenrivio.reporting;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import com.zenrivio.batteryadvisor.activity.Screens;
import com.zenrivio.debug.DebugFileLogger;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

/**
 * The activity plugin starts ReportManager; once the EULA is accepted an activity start
 * passes each report channel's EULA check.
 */
// Its own sandbox, so the framework and its singletons are this start's.
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"com.zenrivio.reporting"})
public class ReportPipelineTest {

    @After
    public void quiet() {
        DebugFileLogger.setDebugEnabled(RuntimeEnvironment.getApplication(), false);
    }

    @Test
    public void anActivityStartReachesEachChannel() {
        Application app = RuntimeEnvironment.getApplication();
        Screens screens = Screens.acceptEula();
        DebugFileLogger.setDebugEnabled(app, true);
        ShadowLog.reset();

        screens.start(new Intent("mcafee.intent.action.settings.ge").setPackage(app.getPackageName()));

        assertTrue(logged("GAReportChannel", "trackActivityStart activity["));
        assertFalse(logged("GAReportChannel", "Eula hasn't been accepted yet!"));
        assertFalse(logged("AppsFlyerReportChannel", "Eula hasn't been accepted yet!"));
    }

    private static boolean logged(String tag, String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }
}
