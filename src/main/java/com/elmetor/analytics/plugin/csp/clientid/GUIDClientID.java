/*
 * Supplies a random UUID string that is generated once, saved in shared preferences under its own
 * key, and read back by every later instance instead of being regenerated.
 */
package com.elmetor.analytics.plugin.csp.clientid;

import android.content.Context;
import android.text.TextUtils;

import com.elmetor.analytics.plugin.csp.constants.CSPKeys;
import com.elmetor.analytics.framework.utility.Utility;

import java.util.UUID;

public class GUIDClientID implements IClientID {
    private String clientId;

    public GUIDClientID(Context context){
        // With a null context nothing is read or generated, and getClientId returns null.
        if (context != null) {
            clientId = Utility.getStringDataFromSharedPref(context, CSPKeys.SharedPreferenceKeys.SHARED_PREFERENCE_DB.value, CSPKeys.SharedPreferenceKeys.GUID_CLIENT_ID.value);
            if(TextUtils.isEmpty(clientId)){
                clientId = generateGUID();
                Utility.saveStringDataFromSharedPref(context, CSPKeys.SharedPreferenceKeys.SHARED_PREFERENCE_DB.value, CSPKeys.SharedPreferenceKeys.GUID_CLIENT_ID.value, clientId);
            }
        }
    }

    private String generateGUID(){
        UUID uuid = UUID.randomUUID();
        // The hyphenated 8-4-4-4-12 hex form, 36 characters long.
        return uuid.toString();
    }

    @Override
    public String getClientId() {
        return clientId;
    }
}
