/*
 * Checks that the ConfigManager singleton serves shipped defaults both as strings and as typed
 * values. It also checks that client sequence numbers come one apart, and that reading a counter
 * through getConfigValue throws UseConfigSpecificMethod.
 */
package com.zenrivio.wsstorage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zenrivio.exceptions.UseConfigSpecificMethod;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConfigManagerTest {

    @Test
    public void servesTheShippedValuesAndKeepsItsCounters() throws Exception {
        ConfigManager cm = ConfigManager.getInstance(RuntimeEnvironment.getApplication());

        assertEquals("3", cm.getConfigValue(ConfigManager.Configuration.SERVER_SEQ_NUM_LEN).getValue());
        assertEquals(30, cm.getIntConfig(ConfigManager.Configuration.NET_REQUEST_TIMEOUT_SECS));
        assertTrue(cm.shouldShowHelpOption());

        // Whatever the starting value is, the next call must return exactly one more.
        long seq = cm.nextClientSeqNum();
        assertEquals(seq + 1, cm.nextClientSeqNum());
        // fail is reached only if getConfigValue throws nothing.
        try {
            cm.getConfigValue(ConfigManager.Configuration.CLIENT_SEQ_NUM);
            fail("a counter is read through its own method");
        } catch (UseConfigSpecificMethod expected) {
        }
    }
}
