package com.ixsarix.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Looper;
import android.telephony.SmsManager;

import com.android.internal.telephony.ISms;
import com.zenrivio.wsstorage.ConfigManager;

import java.lang.reflect.Proxy;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.util.ReflectionHelpers;

/** An SMS goes out only while the build's command gate is on. */
@RunWith(RobolectricTestRunner.class)
// Its own sandbox, so ConfigManager's singleton is made with this test's preferences.
@Config(instrumentedPackages = "com.zenrivio.wsstorage")
public class SmsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void aPhoneThatSendsTexts() {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY_MESSAGING, true);
        // The system's SMS service, which SmsManager asks for the subscription when it splits a text.
        ISms none = ReflectionHelpers.createNullProxy(ISms.class);
        ISms sms = (ISms) Proxy.newProxyInstance(ISms.class.getClassLoader(), new Class<?>[] {ISms.class},
                (proxy, method, args) -> method.getName().equals("asBinder") ? new Binder() : method.invoke(none, args));
        ShadowServiceManager.addBinderService("isms", ISms.class, sms);
    }

    private Intent stateBroadcast() {
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if ("com.quavevex.managers.STATE_RECEIVER".equals(intent.getAction())) return intent;
        }
        return null;
    }

    @Test
    public void withTheGateOnTheTextGoesOutWithItsResendIntentAndTheStateIsTwo() throws Exception {
        ConfigManager.getInstance(app).setConfig(ConfigManager.Configuration.COMMAND_ENABLED, "true");
        SmsSender.sendSms("where are you", "5550100", app, false);
        // The sender waits six seconds after each text before it reports the state.
        for (int i = 0; i < 120 && stateBroadcast() == null; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        ShadowSmsManager.TextSmsParams sent = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals("where are you", sent.getText());
        assertTrue(sent.getDestinationAddress().endsWith("5550100"));
        Intent resend = shadowOf(sent.getSentIntent()).getSavedIntent();
        assertEquals("com.ixsarix.resend_sms", resend.getAction());
        assertEquals(2, resend.getIntExtra("com.ixsarix.sms.retries", 0));
        assertEquals(2, stateBroadcast().getIntExtra("state", 0));
    }

    @Test
    public void withTheGateOffNothingIsSent() throws Exception {
        ConfigManager.getInstance(app).setConfig(ConfigManager.Configuration.COMMAND_ENABLED, "false");
        shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
        SmsSender.sendSms("where are you", "5550100", app, false);
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams());
        assertNull(stateBroadcast());
    }
}
