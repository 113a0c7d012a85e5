package com.zenrivio.batteryadvisor.gms;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.ListView;

import com.zenrivio.batteryadvisor.activity.Screens;
import com.zenrivio.batteryoptimizer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GmsOptimizationTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void enabledGoogleServicesAreReportedListedAndDisabled() throws Exception {
        Screens.acceptEula();
        String[] packages = app.getResources().getStringArray(R.array.gms_packages);
        for (String name : packages) {
            PackageInfo info = new PackageInfo();
            info.packageName = name;
            info.applicationInfo = new android.content.pm.ApplicationInfo();
            info.applicationInfo.packageName = name;
            info.applicationInfo.enabled = true;
            shadowOf(app.getPackageManager()).installPackage(info);
        }

        new GMSCheckTask(app).run();

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification posted = shadowOf(nm).getAllNotifications().get(0);
        assertEquals(app.getString(R.string.gms_optimization_content_title), shadowOf(posted).getContentTitle().toString());

        Intent tapped = shadowOf(posted.contentIntent).getSavedIntent();
        Robolectric.buildActivity(GMSOptimizationAlertDialog.class, tapped).setup();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(packages.length, ((ListView) dialog.findViewById(R.id.lst_packages)).getAdapter().getCount());

        ShadowToast.reset();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        for (int i = 0; i < 100 && ShadowToast.getLatestToast() == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        for (String name : packages) {
            assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER, app.getPackageManager().getApplicationEnabledSetting(name));
        }
        assertEquals(app.getString(R.string.gms_restore_tip), ShadowToast.getTextOfLatestToast());
    }
}
