package com.zenrivio.sc.fileinfo;

import static org.junit.Assert.assertSame;

import android.content.Context;

import com.zenrivio.storageclean.FreshProcess;
import com.zenrivio.storageclean.SCManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Two screens that ask at once for a service not made yet share one service. */
@RunWith(RobolectricTestRunner.class)
public class FileInfoServiceManagerTest {

    @Before
    public void freshProcess() throws Exception {
        FreshProcess.start();
    }

    @Test
    public void twoCallersAskingAtOnceForANewServiceGetTheSameOne() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        FileInfoServiceManager files = SCManager.getInstance(context).getStorage().getFileInfo();
        FilesInfoService[] got = new FilesInfoService[2];
        Thread[] callers = new Thread[2];
        // start registers through SCManager.getInstance, so holding its lock stops the first caller
        // just before it registers the new service; only then does the second caller ask.
        synchronized (SCManager.class) {
            for (int i = 0; i < 2; i++) {
                int n = i;
                callers[n] = new Thread(() -> got[n] = files.obtainService(context, "app"));
                callers[n].start();
                while (callers[n].isAlive() && callers[n].getState() != Thread.State.BLOCKED) {
                    Thread.sleep(5);
                }
            }
        }
        callers[0].join();
        callers[1].join();
        assertSame(got[0], got[1]);
    }
}
