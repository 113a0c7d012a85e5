/*
 * Static checks used by the package-disabling feature: whether a package is enabled, whether the
 * device counts as being in China, whether the configured vendor id matches, and a combination of
 * a system-app check with the China check. isPackageEnabled and isInChina catch their exceptions
 * and return false, while isIntelVendor and isCnMonitored catch nothing. The China check uses the
 * SIM country when a SIM is ready, and the locale country otherwise.
 */
package com.zenrivio.batteryadvisor.gms;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;

import com.zenrivio.debug.DebugLog;
import com.zenrivio.monitor.TopAppUtils;
import com.zenrivio.wsstorage.ConfigManager;

import java.util.Locale;

public class GMSUtils {

	/**
	 * Check whether the application is enabled to run.
	 * 
	 * @param context
	 * @param packageName
	 * @return true, if it is enabled.
	 */
	public static boolean isPackageEnabled(Context context, String packageName) {
		boolean result = false;
		try {
			// A package that is not installed throws NameNotFoundException, which is caught, so
			// the result stays false.
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_CONFIGURATIONS);
			if (packageInfo != null && packageInfo.applicationInfo != null) {
				result = packageInfo.applicationInfo.enabled;
			}
		} catch (Exception e) {
			DebugLog.debugThrowable("GMSUtils", "Failed to get packageInfo.", e);
		}

		return result;
	}

	/**
	 * Check whether it is in China.
	 * 
	 * @param context
	 * @return true, if it is in China.
	 */
	@SuppressWarnings("deprecation")
	public static boolean isInChina(Context context) {
		try {
			TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			// The SIM country is preferred when ready; without one, a default locale such as zh_CN
			// gives "CN" and returns true.
			boolean simReady = TelephonyManager.SIM_STATE_READY == telephonyManager.getSimState();
			String country = null;
			if (simReady) {
				country = telephonyManager.getSimCountryIso();
			} else {
				country = Locale.getDefault().getCountry();
			}

			DebugLog.debug("GMSUtils", "Current country:" + country);
			// A case-insensitive compare is needed because getSimCountryIso returns a lowercase
			// code.
			return "CN".equalsIgnoreCase(country);
		} catch (Exception e) {
			DebugLog.debugThrowable("GMSUtils", "Failed to get user country.", e);
		}
		return false;
	}

	public static boolean isIntelVendor(Context context) {
		ConfigManager cfgM = ConfigManager.getInstance(context);
		String vendorId = cfgM.getStringConfig(ConfigManager.Configuration.VENDOR_ID);
		DebugLog.debug("GMSUtils", "Vendor ID:" + vendorId);
		// A missing vendor id gives false, since equalsIgnoreCase(null) is false.
		return "Intel".equalsIgnoreCase(vendorId);
	}

	public static boolean isCnMonitored(Context context) {
		Context appContext = context.getApplicationContext();
		// isInChina is evaluated only when the system-app check passes, because && short-circuits.
		return TopAppUtils.getInstance(context).isSystemApp() && GMSUtils.isInChina(appContext);
	}
}
