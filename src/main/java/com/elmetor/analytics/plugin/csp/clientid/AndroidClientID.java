/*
 * Reads the device's Settings.Secure ANDROID_ID once at construction and returns it unchanged; a
 * null context or any exception during the read leaves the id null.
 */
package com.elmetor.analytics.plugin.csp.clientid;

import android.content.Context;
import android.provider.Settings;

public class AndroidClientID implements IClientID {
    private String clientId;

    public AndroidClientID(final Context context){
        if (context != null) {
            try {
                clientId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            } catch (Exception e) {
                // ClientId not found
            }
        }
    }

    @Override
    public String getClientId() {
        return clientId;
    }
}
