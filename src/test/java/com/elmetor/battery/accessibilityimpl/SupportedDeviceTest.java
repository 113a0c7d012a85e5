package com.elmetor.battery.accessibilityimpl;

import static com.elmetor.accessibility.battery.Constants.ACCESSIBILITY_NOT_ALLOW_REASON.REASON_DEVICE_NOT_SUPPORTED;
import static com.elmetor.accessibility.battery.Constants.ACCESSIBILITY_NOT_ALLOW_REASON.SUPPORTED;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.elmetor.accessibility.SettingsPages;
import com.elmetor.accessibility.battery.Constants;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.util.ReflectionHelpers;

/**
 * The force-stop is offered only on the devices of res/raw/supporteddevice.json: the maker (in
 * any case), the model and the SDK must match. The match is stored and made again after an update.
 */
@RunWith(RobolectricTestRunner.class)
public class SupportedDeviceTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void freshProcess() {
        SettingsPages.freshProcess();
    }

    /** The reason the app gives, started anew on the given device. */
    private Constants.ACCESSIBILITY_NOT_ALLOW_REASON reasonOn(String maker, String model) {
        ShadowBuild.setManufacturer(maker);
        ShadowBuild.setModel(model);
        ReflectionHelpers.setStaticField(SupportedDeviceManager.class, "instance", null);
        return BAAccessibilityManager.getInstance().getNotAllowedReason(app);
    }

    /** The system tells the app it was updated. */
    private void updated() throws InterruptedException {
        app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(200);
    }

    @Test
    public void theListMatchesMakerAndModelAndAnUpdateMatchesAgain() throws Exception {
        assertEquals(SUPPORTED, reasonOn("google", "Pixel 8"));
        // Stored: another start keeps the answer until the app is updated.
        assertEquals(SUPPORTED, reasonOn("Google", "Pixel 7"));
        updated();
        assertEquals(REASON_DEVICE_NOT_SUPPORTED, reasonOn("Google", "Pixel 7"));
        updated();
        assertEquals(REASON_DEVICE_NOT_SUPPORTED, reasonOn("Samsung", "Pixel 8"));
    }
}
