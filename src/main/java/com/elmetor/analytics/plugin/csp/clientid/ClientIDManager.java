/*
 * Supplies one client id, reading a stored value from shared preferences first and building the
 * ADIDClientID, AndroidClientID and GUIDClientID providers only when none is stored. On the first
 * getClientId call with no stored id, it takes the first non-empty provider id, caches it in the
 * field and saves it.
 */
package com.elmetor.analytics.plugin.csp.clientid;

import android.content.Context;
import android.text.TextUtils;

import com.elmetor.analytics.plugin.csp.constants.CSPKeys;
import com.elmetor.analytics.framework.utility.Utility;

public class ClientIDManager implements IClientIDManager {
    private String clientId;
    private IClientID adidClientID;
    private IClientID androidClientID;
    private IClientID guidClientID;
    private Context mContext;

    public ClientIDManager(final Context context) {
        if (context != null) {
            this.mContext = context;
            initializeClientIdFromSharedPref(context);
        }
    }

    private void initializeClientIdFromSharedPref(Context context){
        clientId = Utility.getStringDataFromSharedPref(context, CSPKeys.SharedPreferenceKeys.SHARED_PREFERENCE_DB.value, CSPKeys.SharedPreferenceKeys.CLIENT_ID.value);
        // Providers are built only here, so getClientIDFromProviders may use them only while
        // clientId is still empty.
        if(TextUtils.isEmpty(clientId)){
            initializeClientIDProviders(context);
        }
    }

    private void initializeClientIDProviders(Context context){
        adidClientID = new ADIDClientID(context);
        androidClientID = new AndroidClientID(context);
        guidClientID = new GUIDClientID(context);
    }

    @Override
    public String getClientId() {
        if(TextUtils.isEmpty(clientId)){
            // A null context means nothing was read or built, so this returns null.
            if (mContext == null){
                // Client Id not initialized, Context not found.
                return clientId;
            }
            // Reaching this line means the context was set and the stored id was empty, so the
            // providers exist.
            clientId = getClientIDFromProviders();
            Utility.saveStringDataFromSharedPref(mContext, CSPKeys.SharedPreferenceKeys.SHARED_PREFERENCE_DB.value, CSPKeys.SharedPreferenceKeys.CLIENT_ID.value, clientId);
        }
        return clientId;
    }

    /**
     * The first non-empty id wins: null or empty from ADIDClientID falls to AndroidClientID, then
     * to GUIDClientID.
     */
    private String getClientIDFromProviders(){
        String id = adidClientID.getClientId();
        if(TextUtils.isEmpty(id)){
            id = androidClientID.getClientId();
            if(TextUtils.isEmpty(id)){
                id = guidClientID.getClientId();
            }
        }
        return id;
    }
}
