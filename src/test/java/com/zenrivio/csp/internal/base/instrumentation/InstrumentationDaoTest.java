package com.zenrivio.csp.internal.base.instrumentation;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.zenrivio.standin.StandInRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

// Its own sandbox (instrumentedPackages), so the CSP's database handle starts with this test.
@RunWith(StandInRunner.class)
@Config(instrumentedPackages = "com.zenrivio.csp.internal.base.instrumentation")
public class InstrumentationDaoTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Five upload times of 10 to 50 ms: the 50% value is the median, 30, and the 80% and 95% values are 50. */
    @Test
    public void percentilesAreTheSamplesAtTheirRank() {
        InstrumentationDao dao = new InstrumentationDao(app);
        for (String time : new String[] {"50", "10", "40", "20", "30"}) {
            dao.storeRecord("daUpload_android", time);
        }

        InstrumentationData data = dao.getInstrumentationData("daUpload_android");
        assertEquals("5", data.getCallCount());
        assertEquals("30", data.getPercent50Time());
        assertEquals("50", data.getPercent80Time());
        assertEquals("50", data.getPercent95Time());
    }
}
