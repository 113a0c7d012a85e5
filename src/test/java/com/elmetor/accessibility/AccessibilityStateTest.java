package com.elmetor.accessibility;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.os.Process;
import android.view.accessibility.AccessibilityManager;

import com.elmetor.accessibility.serviceImplementation.ElmeTorAccessibilityService;
import com.elmetor.accessibility.vesioncontrol.ConnectionImpl.AccessibilityServiceConnector;
import com.elmetor.battery.accessibilityimpl.BAAccessibilityManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;

/**
 * The rule memory clean and the data part's stop-app rest on: the force-stop runs only when the
 * user has turned the app's accessibility service on (listed as enabled and running in the app's
 * process); otherwise the callers take their other path.
 */
@RunWith(RobolectricTestRunner.class)
public class AccessibilityStateTest {

    @Before
    public void freshProcess() {
        // The connector and its connection are process singletons holding the context they were
        // made with; a new process starts without them.
        ReflectionHelpers.setStaticField(AccessibilityServiceConnector.class, "instance", null);
        ReflectionHelpers.setStaticField(ReflectionHelpers.loadClass(getClass().getClassLoader(),
                "com.elmetor.accessibility.vesioncontrol.ConnectionImpl.AccessibilityConnectionV14"), "instance", null);
    }

    @Test
    public void forceStopIsAvailableOnlyWhileTheServiceIsTurnedOn() {
        Context context = RuntimeEnvironment.getApplication();
        assertFalse(BAAccessibilityManager.getInstance().isAccessibilityEnabled(context));

        ServiceInfo serviceInfo = new ServiceInfo();
        serviceInfo.packageName = context.getPackageName();
        serviceInfo.name = ElmeTorAccessibilityService.class.getName();
        serviceInfo.metaData = new Bundle();
        serviceInfo.metaData.putInt("com.elmetor.accessibility.version", 1);
        ResolveInfo resolveInfo = new ResolveInfo();
        resolveInfo.serviceInfo = serviceInfo;
        AccessibilityServiceInfo info = new AccessibilityServiceInfo();
        ReflectionHelpers.callInstanceMethod(info, "setResolveInfo",
                ReflectionHelpers.ClassParameter.from(ResolveInfo.class, resolveInfo));
        shadowOf((AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE))
                .setEnabledAccessibilityServiceList(Collections.singletonList(info));
        // Enabled in the settings but not yet bound by the system: still off.
        assertFalse(BAAccessibilityManager.getInstance().isAccessibilityEnabled(context));

        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.pid = Process.myPid();
        running.service = new ComponentName(context, ElmeTorAccessibilityService.class);
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE))
                .setServices(Collections.singletonList(running));
        assertTrue(BAAccessibilityManager.getInstance().isAccessibilityEnabled(context));
    }
}
