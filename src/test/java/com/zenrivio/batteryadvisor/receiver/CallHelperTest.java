package com.zenrivio.batteryadvisor.receiver;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.zenrivio.batteryadvisor.service.CallReminderService;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A call starts the call helper and the end of the call stops it. */
@RunWith(RobolectricTestRunner.class)
public class CallHelperTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private List<String> services(boolean started) {
        List<String> names = new ArrayList<>();
        for (Intent i = next(started); i != null; i = next(started)) {
            names.add(i.getComponent().getClassName());
        }
        return names;
    }

    private Intent next(boolean started) {
        return started ? shadowOf(app).getNextStartedService() : shadowOf(app).getNextStoppedService();
    }

    @Test
    public void anOutgoingCallStartsTheReminderAndHangingUpStopsIt() {
        app.sendBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).setPackage(app.getPackageName())
                .putExtra(Intent.EXTRA_PHONE_NUMBER, "5550100"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(services(true).contains(CallReminderService.class.getName()));

        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).setPackage(app.getPackageName())
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_IDLE));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(services(false).contains(CallReminderService.class.getName()));
    }
}
