package com.quavevex.suite.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;

/** The user enables the device admin in the system settings; unlocks reset the failure count. */
@RunWith(RobolectricTestRunner.class)
// Its own sandbox, so PhoneUtils' screen receiver and DeviceManager start fresh as in a new process.
@Config(instrumentedPackages = "com.ixsarix")
public class DeviceAdminTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ComponentName admin = new ComponentName(app, WSDeviceReceiver.class);

    /** The system hands a device-admin broadcast to the receiver the manifest declares for it. */
    private void deliver(String action) throws Exception {
        Intent intent = new Intent(action).setComponent(admin);
        ResolveInfo declared = null;
        for (ResolveInfo info : app.getPackageManager().queryBroadcastReceivers(
                new Intent(action).setPackage(app.getPackageName()), 0)) {
            if (info.activityInfo.name.equals(WSDeviceReceiver.class.getName())) declared = info;
        }
        assertEquals("android.permission.BIND_DEVICE_ADMIN", declared.activityInfo.permission);
        ((BroadcastReceiver) Class.forName(declared.activityInfo.name).newInstance()).onReceive(app, intent);
    }

    @Test
    public void enablingRegistersTheScreenReceiverAndNotifiesTheAdminUri() throws Exception {
        AtomicBoolean notified = new AtomicBoolean();
        app.getContentResolver().registerContentObserver(Uri.parse("content://" + app.getPackageName() + "/da"),
                false, new ContentObserver(new Handler(Looper.getMainLooper())) {
                    @Override
                    public void onChange(boolean selfChange) {
                        notified.set(true);
                    }
                });
        DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        shadowOf(dpm).setActiveAdmin(admin);
        deliver(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED);
        for (int i = 0; i < 50 && !notified.get(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(notified.get());
        boolean screenOn = false;
        for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
            screenOn |= wrapper.getIntentFilter().hasAction(Intent.ACTION_SCREEN_ON);
        }
        assertTrue(screenOn);
    }

    @Test
    public void aFailedUnlockIsNotCountedWithoutTheMugshotFeatureAndASuccessfulOneClearsTheCount() throws Exception {
        SharedPreferences prefs = app.getSharedPreferences("mugshot_shared_prefs", Context.MODE_PRIVATE);
        prefs.edit().putInt("wrong_pwd_attempt", 2).commit();
        deliver(DeviceAdminReceiver.ACTION_PASSWORD_FAILED);
        assertEquals(2, prefs.getInt("wrong_pwd_attempt", -1));
        deliver(DeviceAdminReceiver.ACTION_PASSWORD_SUCCEEDED);
        assertEquals(0, prefs.getInt("wrong_pwd_attempt", -1));
    }
}
