/*
 * Static checks that each ask PackageManager, a system service or the NFC adapter. Each returns
 * false when that service or adapter is missing, so callers get a plain boolean and need no null
 * handling.
 */
package com.zenrivio.batteryadvisor.rank.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.nfc.NfcAdapter;

/**
 * Reads the state of the toggles the app cannot switch itself (GPS, NFC) and the network.
 */
public final class ToggleStateChecker {

    private ToggleStateChecker() {
    }

    public static boolean hasGps(Context context) {
        // This reports whether the hardware exists, not whether the GPS provider is switched on;
        // isGpsEnabled checks that.
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS);
    }

    public static boolean isGpsEnabled(Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return lm != null && lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    public static boolean isNfcEnabled(Context context) {
        // getDefaultAdapter is null on devices without NFC, which counts as disabled.
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(context);
        return adapter != null && adapter.isEnabled();
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing manager or no active network gives false. A network that is only connecting
        // also gives false, since isConnected must hold.
        NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }
}
