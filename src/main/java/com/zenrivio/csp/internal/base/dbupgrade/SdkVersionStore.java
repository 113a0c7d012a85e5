/*
 * Records an SDK version in private shared preferences and reports an upgrade while that stored
 * value is below DbUpgrader's version code.
 */
package com.zenrivio.csp.internal.base.dbupgrade;

import android.content.Context;

import com.zenrivio.csp.internal.constants.PreferenceKeyType;

public class SdkVersionStore{
	public static int getStoredSdkVersion(Context context){
		// Returns 0 until a version is stored, so any positive version code then counts as
		// upgraded.
		return context.getSharedPreferences(PreferenceKeyType.KEY_SDK_VERSION.toString(), Context.MODE_PRIVATE).getInt(PreferenceKeyType.KEY_SDK_VERSION.toString(), 0);
	}
	
	public static void setStoredSdkVersion(Context context, int version){
		// commit writes synchronously before returning.
		context.getSharedPreferences(PreferenceKeyType.KEY_SDK_VERSION.toString(), Context.MODE_PRIVATE).edit().putInt(PreferenceKeyType.KEY_SDK_VERSION.toString(), version).commit();
	}
	
	public static boolean isSdkUpgraded(Context context){
		if(getStoredSdkVersion(context) < DbUpgrader.getVersionCode(context)){
			return true;
		}else
			return false;
	}
}
