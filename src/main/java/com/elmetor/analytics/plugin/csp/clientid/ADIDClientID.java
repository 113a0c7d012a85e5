/*
 * Looks up the Google Play advertising ID on a background AsyncTask and returns it from
 * getClientId once the task finishes. Until onPostExecute runs on the main thread, getClientId
 * returns null. It also returns null when Play services is missing or the lookup fails.
 */
package com.elmetor.analytics.plugin.csp.clientid;

import android.content.Context;
import android.os.AsyncTask;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;

public class ADIDClientID implements IClientID {

    private String mAdvertId;

    public ADIDClientID(final Context context) {
        // With a null context no task is started, so the id stays null for good.
        if (context != null) {
            new AsyncTask<Void, Void, String>() {
                @Override
                protected String doInBackground(Void... params) {
                    AdvertisingIdClient.Info idInfo = null;
                    try {
                        idInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
                    } catch (IOException | GooglePlayServicesNotAvailableException | GooglePlayServicesRepairableException e) {
                        // Nothing to do, google play services not available
                    }
                    // A failed lookup leaves idInfo null, so the task delivers null instead of
                    // throwing.
                    return idInfo != null ? idInfo.getId() : null;
                }

                @Override
                protected void onPostExecute(String advertId) {
                    // This is the only write to mAdvertId.
                    mAdvertId = advertId;
                }
            }.execute();
        }
    }

    @Override
    public String getClientId() {
        return mAdvertId;
    }
}
