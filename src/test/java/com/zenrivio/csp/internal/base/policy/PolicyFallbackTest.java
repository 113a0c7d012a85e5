package com.zenrivio.csp.internal.base.policy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.zenrivio.csp.internal.constants.PolicyLookup;
import com.zenrivio.csp.service.CspStartTest;
import com.zenrivio.standin.StandInRunner;
import com.zenrivio.standin.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

// Its own sandbox (instrumentedPackages), so the CSP's singletons and service state start with this test.
@RunWith(StandInRunner.class)
@Config(instrumentedPackages = "com.zenrivio.csp.internal.base.policy")
public class PolicyFallbackTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** The server's policy for a known app id; its 404 for another app id falls back to the built-in defaults. */
    @Test
    public void anAppIdTheServerLacksGetsTheDefaultPolicy() throws Exception {
        assertTrue(CspStartTest.runCsp(app, () -> CspStartTest.query(app, "SELECT config FROM tb_policy") != null));
        PolicyClient client = new PolicyClient(app, true);

        PolicyEntry served = client.getMergedPolicy("00000000-0000-0000-0000-000000000001", PolicyLookup.cacheServerThenDefault);
        assertEquals(8, served.getPolicy().getSettings().getMaxNonceCount());

        int refused = StandInServer.calls("policy.ccs.vendorcom.example", "/").size();
        PolicyEntry fallback = client.getMergedPolicy("00000000-0000-0000-0000-000000000002", PolicyLookup.cacheServerThenDefault);
        assertTrue(StandInServer.calls("policy.ccs.vendorcom.example", "/").size() > refused);
        assertEquals(404, StandInServer.calls("policy.ccs.vendorcom.example", "/").get(refused).status());
        assertEquals(10, fallback.getPolicy().getSettings().getMaxNonceCount());
        assertEquals(3, fallback.getPolicy().getSettings().getReportEventFlume());
    }
}
