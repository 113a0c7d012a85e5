package com.elmetor.accessibility.vesioncontrol.ConnectionImpl;

import static com.elmetor.accessibility.SettingsPages.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.IBinder;
import android.os.Looper;

import com.elmetor.accessibility.Constants;
import com.elmetor.accessibility.IElmeTorRemoteAccessibilityEventReceiver;
import com.elmetor.accessibility.IElmeTorRemoteAccessibilityListenerService;
import com.elmetor.accessibility.IElmeTorRemoteAccessibilityResultCallback;
import com.elmetor.accessibility.IElmeTorRemoteAccessibilityServiceManager;
import com.elmetor.accessibility.SettingsPages;
import com.elmetor.accessibility.serviceImplementation.ElmeTorAccessibilityService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Another app binds the accessibility service's events and its manager, as the manifest offers them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SettingsPages.class)
public class BinderServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> heard = new CopyOnWriteArrayList<>();

    @Before
    public void freshProcess() {
        SettingsPages.freshProcess();
        ReflectionHelpers.setStaticField(ElmeTorAccessibilityService.class, "serviceImplementation", null);
    }

    /** The system resolves the other app's intent through the manifest and binds the service. */
    private IBinder bind(String action) {
        Intent intent = new Intent(app.getPackageName() + action).setPackage(app.getPackageName());
        ResolveInfo info = app.getPackageManager().resolveService(intent, 0);
        assertEquals(ElmeTorAccessibilityBinderService.class.getName(), info.serviceInfo.name);
        return Robolectric.buildService(ElmeTorAccessibilityBinderService.class, intent).create().get().onBind(intent);
    }

    @Test
    public void anotherAppHearsTheServiceConnectAndRunsScriptsThroughIt() throws Exception {
        IElmeTorRemoteAccessibilityListenerService events =
                IElmeTorRemoteAccessibilityListenerService.Stub.asInterface(bind(".intent.action.bindeventreceiver"));
        events.registerCallback(new IElmeTorRemoteAccessibilityEventReceiver.Stub() {
            public void onAccessibilityEventReceived(String event) {
            }

            public void onAccessibilityServiceConnected() {
                heard.add("connected");
            }

            public void onGestureReceived(int gesture) {
            }

            public void onKeyEventReceived(int type) {
            }
        });
        IElmeTorRemoteAccessibilityServiceManager manager =
                IElmeTorRemoteAccessibilityServiceManager.Stub.asInterface(bind(".intent.action.bindmanager"));
        IElmeTorRemoteAccessibilityResultCallback result = new IElmeTorRemoteAccessibilityResultCallback.Stub() {
            public void onResult(int code) {
                heard.add(Constants.PerformActionErrorCode.values()[code].name());
            }
        };

        manager.performAction("com.zenrivio.batteryoptimizer_forcestop", 5000, result);
        shadowOf(Looper.getMainLooper()).idle();
        SettingsPages.turnOn();
        assertTrue(waitFor(() -> heard.contains("connected")));
        manager.performAction("no.such.script", 5000, result);
        manager.performAction("com.zenrivio.batteryoptimizer_forcestop", 5000, result);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("SERVICE_NOT_INITILIZED", "connected", "SCRIPT_NOT_FOUND", "SUCCESS"), heard);
    }
}
