/*
 * Reports whether the device has an active network that is connected or still connecting.
 */
package com.zenrivio.batteryadvisor.clouddata;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtil {
    private static String accessStatusKey = "access_cloud_data_status";
    
    public static boolean isNetworkConnected(Context context) {
        boolean connected = false;
        ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivityManager.getActiveNetworkInfo();
        // A null active network means no connection, so the method returns false.
        if (network != null) {
            NetworkInfo.State state = network.getState();
            // A network that is still connecting also counts, so callers may proceed before it is
            // usable.
            if (state == NetworkInfo.State.CONNECTED ||
                state == NetworkInfo.State.CONNECTING){
                connected =  true;
            }
        }
        
        return connected;
    }

 }
