package com.zenrivio.batteryadvisor.cdw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zenrivio.batteryadvisor.activity.Screens;
import com.zenrivio.standin.Call;
import com.zenrivio.standin.StandInRunner;
import com.zenrivio.standin.StandInServer;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.TimerTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

/**
 * framework.xml's instrumentation component schedules the daily send; once the EULA is
 * accepted its run posts the XML with the provider's record. Its own sandbox, so the manager is
 * this start's.
 */
@RunWith(StandInRunner.class)
@Config(instrumentedPackages = {"com.zenrivio.batteryadvisor.cdw"})
public class InstrumentationTest {

    @Test
    public void theDailyRunPostsTheXml() {
        Screens.acceptEula();
        InstrumentationManager manager = InstrumentationManager.getInstance(RuntimeEnvironment.getApplication());
        TimerTask scheduled = ReflectionHelpers.getField(manager, "sendTask");
        int before = StandInServer.posted("instrumentation.example", "/apps/mobile/mms/submgr/AppInstru.asp").size();

        scheduled.run();

        List<Call> posted = StandInServer.posted("instrumentation.example", "/apps/mobile/mms/submgr/AppInstru.asp");
        assertEquals(before + 1, posted.size());
        String xml = new String(posted.get(posted.size() - 1).body, StandardCharsets.UTF_16);
        assertTrue(xml, xml.startsWith("<instrumentation "));
        assertTrue(xml, xml.contains("appid=\"batteryoptimizer\""));
    }
}
