package com.zenrivio.dynamicbranding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zenrivio.framework.FrameworkManager;
import com.zenrivio.standin.Call;
import com.zenrivio.standin.StandInRunner;
import com.zenrivio.standin.StandInServer;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The branding manager, initialized by the framework, asks the branding server once. */
// Its own sandbox, so the framework and its singletons are this start's.
@RunWith(StandInRunner.class)
@Config(instrumentedPackages = {"com.zenrivio.dynamicbranding"})
public class BrandingRequestTest {

    @Test
    public void theStartRequestsTheBranding() throws Exception {
        FrameworkManager.getInstance(RuntimeEnvironment.getApplication()).waitUntilInitialized();
        List<Call> posted = StandInServer.posted("branding.vendor.example", "/branding");
        for (int i = 0; i < 500 && posted.isEmpty(); i++) {
            Thread.sleep(10);
            posted = StandInServer.posted("branding.vendor.example", "/branding");
        }
        assertFalse(posted.isEmpty());
        assertTrue(posted.get(posted.size() - 1).text(), posted.get(posted.size() - 1).text().contains("locale"));
    }

    /** A download whose folder cannot be made (a file holds its parent's name) is a failure, not a success. */
    @Test
    public void aDownloadThatCannotBeSavedFails() throws Exception {
        StandInServer.route("branding.vendor.example", "/content", call -> call.reply(200, "application/octet-stream", new byte[] {1, 2, 3}));
        File blocker = new File(RuntimeEnvironment.getApplication().getFilesDir(), "blocker");
        assertTrue(blocker.createNewFile());
        BrandingTransaction download = new BrandingTransaction(RuntimeEnvironment.getApplication(),
                "https://branding.vendor.example/content", "", new File(blocker, "branding").getPath(), "", false, false);
        assertEquals(Integer.MAX_VALUE, download.execute());
    }
}
