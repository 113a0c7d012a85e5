package com.zenrivio.csp.internal.base.dbupgrade;

import android.content.Context;
import android.content.pm.PackageManager;

public class DeviceFeatures{

	/**
	 * Used to check if certain feature is available
	 * @param context A valid context
	 * @param feature name of the system feature
	 * @return true if the feature is available
	 */
	private static boolean hasSystemFeature(Context context, String feature) {
		boolean mHasSystemFeature2Status = context.getPackageManager().hasSystemFeature(feature);
		return mHasSystemFeature2Status;

	}
	
	/**
	 * Used to check if telephony feature is available
	 * @param context A valid context
	 * @return true on emulators or when the telephony feature is available
	 */
	public static boolean hasTelephony(Context context){
		// Emulator products report telephony as available regardless of the package manager
		// answer.
		if(CspClock.getDeviceModel().equalsIgnoreCase("sdk") || CspClock.getDeviceModel().equalsIgnoreCase("google_sdk")) 
			return true;						
			return hasSystemFeature(context, PackageManager.FEATURE_TELEPHONY);									
	}
}
