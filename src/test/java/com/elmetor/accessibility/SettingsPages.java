package com.elmetor.accessibility;

import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.view.accessibility.AccessibilityNodeInfo;

import com.elmetor.accessibility.battery.AccessibilityStorage;
import com.elmetor.accessibility.script.ScriptManager;
import com.elmetor.accessibility.serviceImplementation.ElmeTorAccessibilityService;
import com.elmetor.accessibility.vesioncontrol.ConnectionImpl.AccessibilityServiceConnector;
import com.elmetor.battery.accessibilityimpl.SupportedDeviceManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAccessibilityNodeInfo;
import org.robolectric.shadows.ShadowAccessibilityRecord;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Plays the system's side of the force-stop: the accessibility service turned on and bound, and
 * the Settings app's pages (an app's details page, then its "Force stop" dialog) as events whose
 * nodes the service searches. As a shadow it answers findAccessibilityNodeInfosByText/ByViewId
 * over the nodes built here, which Robolectric does not.
 */
@Implements(AccessibilityNodeInfo.class)
public class SettingsPages extends ShadowAccessibilityNodeInfo {
    public static final int PAGE_WINDOW = 31;
    public static final int DIALOG_WINDOW = 32;

    @RealObject
    private AccessibilityNodeInfo self;

    @Implementation
    protected List<AccessibilityNodeInfo> findAccessibilityNodeInfosByText(String text) {
        List<AccessibilityNodeInfo> found = new ArrayList<>();
        collect(self, text.toLowerCase(), null, found);
        return found;
    }

    @Implementation
    protected List<AccessibilityNodeInfo> findAccessibilityNodeInfosByViewId(String viewId) {
        List<AccessibilityNodeInfo> found = new ArrayList<>();
        collect(self, null, viewId, found);
        return found;
    }

    private static void collect(AccessibilityNodeInfo node, String text, String viewId, List<AccessibilityNodeInfo> found) {
        boolean match = text != null
                ? node.getText() != null && node.getText().toString().toLowerCase().contains(text)
                : viewId.equals(node.getViewIdResourceName());
        if (match) {
            found.add(node);
        }
        for (int i = 0; i < node.getChildCount(); i++) {
            collect(node.getChild(i), text, viewId, found);
        }
    }

    /** A node of a window: class, text and view id as the Settings app shows them. */
    public static AccessibilityNodeInfo node(int window, String className, String text, String viewId) {
        AccessibilityNodeInfo node = AccessibilityNodeInfo.obtain();
        node.setClassName(className);
        node.setText(text);
        node.setViewIdResourceName(viewId);
        ReflectionHelpers.setField(node, "mWindowId", window);
        return node;
    }

    /** A window's root holding the given nodes. */
    public static AccessibilityNodeInfo window(int window, AccessibilityNodeInfo... children) {
        AccessibilityNodeInfo root = node(window, "android.widget.FrameLayout", null, null);
        for (AccessibilityNodeInfo child : children) {
            ((ShadowAccessibilityNodeInfo) Shadow.extract(root)).addChild(child);
        }
        return root;
    }

    /** The app's details page: its name, version and the Force stop button. */
    public static AccessibilityNodeInfo detailsPage(String label, String version, AccessibilityNodeInfo forceStop) {
        return window(PAGE_WINDOW, node(PAGE_WINDOW, "android.widget.TextView", label, null),
                node(PAGE_WINDOW, "android.widget.TextView", version, null), forceStop);
    }

    public static AccessibilityNodeInfo forceStopButton() {
        return node(PAGE_WINDOW, "android.widget.Button", "Force stop", "com.android.settings:id/force_stop_button");
    }

    public static AccessibilityNodeInfo okButton(int window) {
        return node(window, "android.widget.Button", "OK", "android:id/button1");
    }

    public static boolean clicked(AccessibilityNodeInfo node) {
        return ((ShadowAccessibilityNodeInfo) Shadow.extract(node)).getPerformedActions()
                .contains(AccessibilityNodeInfo.ACTION_CLICK);
    }

    /** An installed app with its label and version, as the package manager lists it. */
    public static void install(String pkg, String label, String version) {
        Application app = RuntimeEnvironment.getApplication();
        ApplicationInfo ai = new ApplicationInfo();
        ai.packageName = pkg;
        ai.name = label;
        ai.nonLocalizedLabel = label;
        ai.processName = pkg;
        ai.enabled = true;
        ai.flags = ApplicationInfo.FLAG_HAS_CODE;
        PackageInfo pi = new PackageInfo();
        pi.packageName = pkg;
        pi.versionName = version;
        pi.applicationInfo = ai;
        shadowOf(app.getPackageManager()).installPackage(pi);
    }

    /** A new process: the accessibility part's singletons start without another test's app. */
    public static void freshProcess() {
        ReflectionHelpers.setStaticField(AccessibilityServiceConnector.class, "instance", null);
        ReflectionHelpers.setStaticField(ReflectionHelpers.loadClass(SettingsPages.class.getClassLoader(),
                "com.elmetor.accessibility.vesioncontrol.ConnectionImpl.AccessibilityConnectionV14"), "instance", null);
        ReflectionHelpers.setStaticField(ScriptManager.class, "instance", null);
        ReflectionHelpers.setStaticField(AccessibilityStorage.class, "instance", null);
        ReflectionHelpers.setStaticField(SupportedDeviceManager.class, "instance", null);
    }

    /** The user turns the service on in the settings and the system binds it. */
    public static ElmeTorAccessibilityService turnOn() {
        Context context = RuntimeEnvironment.getApplication();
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
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.pid = Process.myPid();
        running.service = new ComponentName(context, ElmeTorAccessibilityService.class);
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> services = new ArrayList<>(am.getRunningServices(400));
        services.add(running);
        shadowOf(am).setServices(services);
        ElmeTorAccessibilityService service = Robolectric.setupService(ElmeTorAccessibilityService.class);
        ReflectionHelpers.callInstanceMethod(service, "onServiceConnected");
        return service;
    }

    /** The window shows: the system hands the service its event. */
    public static void show(ElmeTorAccessibilityService service, AccessibilityNodeInfo root) {
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        ((ShadowAccessibilityRecord) Shadow.extract(event)).setSourceNode(root);
        service.onAccessibilityEvent(event);
    }

    /** The app details page the app opened last, or null. */
    public static String openedDetailsOf() {
        Intent intent;
        String pkg = null;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (Settings.ACTION_APPLICATION_DETAILS_SETTINGS.equals(intent.getAction())) {
                pkg = intent.getData().getSchemeSpecificPart();
            }
        }
        return pkg;
    }

    /**
     * Lets the script's threads and the main thread run, the clock moving by small steps (the
     * script's handler delays its messages 100 ms; its timeout is 15 s), until the condition holds.
     */
    public static boolean waitFor(BooleanSupplier done) {
        boolean held = done.getAsBoolean();
        for (int i = 0; i < 40 && !held; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            held = done.getAsBoolean();
        }
        return held;
    }
}
