package com.zenrivio.debug;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Looper;
import android.util.Log;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A privileged caller's command turns the debug log on in a debuggable build. */
@RunWith(RobolectricTestRunner.class)
public class PrivilegedReceiverTest {

    @Test
    public void aPrivilegedCommandReadsTheDebugFlagAgain() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertFalse(DebugLog.isLoggable("PrivilegedReceiver", Log.DEBUG));
        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        app.sendBroadcast(new Intent().setComponent(new ComponentName(app, PrivilegedReceiver.class))
                .putExtra(DebugLog.PLUGIN_GC, true), app.getPackageName() + ".permission.privileged");
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < 50 && !DebugLog.isLoggable("PrivilegedReceiver", Log.DEBUG); i++) {
            Thread.sleep(100);
        }
        assertTrue(DebugLog.isLoggable("PrivilegedReceiver", Log.DEBUG));
        app.getApplicationInfo().flags &= ~ApplicationInfo.FLAG_DEBUGGABLE;
        DebugFileLogger.setDebugEnabled(app, false);
    }
}
