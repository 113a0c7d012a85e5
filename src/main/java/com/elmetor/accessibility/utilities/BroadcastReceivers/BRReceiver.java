/*
 * Receives system broadcasts for the app and forwards each one with a non-empty action to
 * IntentBroadcaster. When the app package is replaced, it first resets two stored device-support
 * flags through AccessibilityStorage. Any failure there is logged, so forwarding still happens.
 */
package com.elmetor.accessibility.utilities.BroadcastReceivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.elmetor.accessibility.battery.AccessibilityStorage;
import com.zenrivio.debug.DebugLog;

public class BRReceiver extends  BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if(intent==null|| TextUtils.isEmpty(intent.getAction()))
            return;
        if(intent.getAction().equals(Intent.ACTION_MY_PACKAGE_REPLACED))
        {
           try {
                DebugLog.debug("BRReceiver", "onReceived MY_PACKAGE_REPLACED");
                AccessibilityStorage.getInstance(context.getApplicationContext()).setSupportedDeviceFile(false);
                AccessibilityStorage.getInstance(context).setDeviceSupportDone(false);
            }
            catch (Exception e)
            {
                DebugLog.errorThrowable("BRReceiver","exception ",e);
            }
        }
        // Runs for every action, including the package-replaced one.
        IntentBroadcaster.getInstance().dispatch(intent);
    }
}
