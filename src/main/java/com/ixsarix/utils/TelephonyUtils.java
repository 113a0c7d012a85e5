/*
 * Decides whether telephony is present for DeviceIdUtils.hasTelephony. Models named "sdk" or
 * "google_sdk", in any case, count as having it; every other model asks PackageManager for
 * FEATURE_TELEPHONY.
 */
package com.ixsarix.utils;

import android.content.Context;
import android.content.pm.PackageManager;

public class TelephonyUtils {
	private static boolean hasSystemFeature(Context context, String feature) {
		return context.getPackageManager().hasSystemFeature(feature);
	}
	
    protected static boolean isTelephonyPresent(Context context) {
        if (DeviceIdUtils.getDeviceModel().equalsIgnoreCase("sdk") 
        		|| DeviceIdUtils.getDeviceModel().equalsIgnoreCase("google_sdk")) {
            // emulator builds are treated as having telephony
            return true;
        }
        
        return hasSystemFeature(context, PackageManager.FEATURE_TELEPHONY);
    }	
}
