package com.zenrivio.diagnostic;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Enabled diagnostics keep their figures in DebugDatabase. Its own sandbox, so the singletons are this start's. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"com.zenrivio.diagnostic"})
public class DiagnosticReporterTest {

    @Test
    public void networkDumpsAddUp() {
        Application app = RuntimeEnvironment.getApplication();
        DiagnosticReporter reporter = DiagnosticReporter.getInstance(app);
        reporter.enable();
        // Type 6 is the feedback's, which no start sends; the start's own lookups add to the total.
        reporter.dumpNetworkByType(6, 100);
        reporter.dumpNetworkByType(6, 50);
        assertEquals(150, DebugDatabase.getInstance(app).getNetworkUsageByType(6));
    }
}
