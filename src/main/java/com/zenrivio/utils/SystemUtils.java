/*
 * Provides static helpers around Android system services: telling whether a package is a system
 * app, stopping another package, checking permissions and judging whether a mobile network is
 * available. It also picks a window type for overlays by SDK level. Public methods return false or
 * do nothing when the package name, permission name or context they check is null or empty.
 * isSystemApp still needs a non-null context.
 */
package com.zenrivio.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.WindowManager;

import com.zenrivio.debug.DebugLog;

public class SystemUtils {

	public static boolean isSystemApp(Context context, String packageName) {
		boolean ret = false;
		// The do/while(false) gives a single exit, and break jumps to the return with the current
		// value of ret.
		do {
			PackageManager packageManager = context.getPackageManager();
			if (packageManager == null || TextUtils.isEmpty(packageName)) {
				break;
			}

			//check whether this is a system app
			ApplicationInfo ai = null;
			try {
				// Flags 0 asks only for basic ApplicationInfo. An unknown package throws, which is
				// logged and leaves ai null, so the result is false.
				ai = packageManager.getApplicationInfo(packageName, 0);
			} catch (Exception e) {
				if (DebugLog.isLoggable("SystemUtils",
						Log.DEBUG)) {
					DebugLog.debugThrowable("SystemUtils",
							"", e);
				}
			}
			// A preinstalled package that has since been updated carries FLAG_UPDATED_SYSTEM_APP
			// instead of FLAG_SYSTEM, and still counts as a system app.
			if (ai != null
					&& ((ai.flags & ApplicationInfo.FLAG_SYSTEM) != 0 || (ai.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0)) {
				ret = true;
				break;
			}
		} while (false);
		return ret;
	}

	public static void forceStopApp(Context appContext, String pageName) {
		do {
			if (TextUtils.isEmpty(pageName) || appContext == null) {
				break;
			}

			// With the force-stop permission, the non-public ActivityManager.forceStopPackage is
			// called through reflection. Without it, the user is sent to the package's details
			// screen to stop it by hand. Failures on either path are only logged.
			if (hasPermission(appContext,
					"android.permission.FORCE_STOP_PACKAGES")) {
				try {
					ActivityManager manager = (ActivityManager) appContext
							.getApplicationContext().getSystemService(
									Context.ACTIVITY_SERVICE);
					java.lang.reflect.Method forceStopPackageMethod = manager
							.getClass().getDeclaredMethod("forceStopPackage",
									String.class);
					forceStopPackageMethod.setAccessible(true);
					forceStopPackageMethod.invoke(manager, pageName);
				} catch (Exception e) {
					if (DebugLog.isLoggable("SystemUtils", Log.DEBUG)) {
						DebugLog.debugThrowable("SystemUtils", "forceStopApp",
								e);
					}

				}
			} else {
				try {
					Intent intent = new Intent();
					if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD) {
						intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
						intent.setData(Uri.fromParts("package", pageName, null));
					}

					// FLAG_ACTIVITY_NEW_TASK is needed because appContext may be an application
					// context rather than an activity.
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					appContext.startActivity(intent);
				} catch (Exception e) {
					if (DebugLog.isLoggable("SystemUtils", Log.DEBUG)) {
						DebugLog.debugThrowable("SystemUtils", "forceStopApp",
								e);
					}
				}

			}
		} while (false);
	}

	public static boolean hasPermission(Context appContext,
			String permissionName) {
		boolean ret = false;
		if (appContext != null && !TextUtils.isEmpty(permissionName)) {
			// checkCallingOrSelfPermission grants when either this app or the current IPC caller
			// holds the permission.
			ret = (appContext.checkCallingOrSelfPermission(permissionName) == PackageManager.PERMISSION_GRANTED);
		}
		return ret;
	}

	private static boolean hasTelephony(Context ctx) {
		TelephonyManager telephonyManager = (TelephonyManager) ctx
				.getSystemService(Context.TELEPHONY_SERVICE);
		// A device counts as having telephony if it reports a phone radio type or declares the
		// telephony feature; either one is enough.
		boolean hasTelephonyPhone = (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);

		// also accept devices that report the telephony feature
		boolean hasTelephony = ctx.getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_TELEPHONY);
		return hasTelephonyPhone || hasTelephony;
	}

	private static boolean isSimReady(Context ctx) {
		boolean ret = false;
		try {
			TelephonyManager telephonyManager = (TelephonyManager) ctx
					.getSystemService(Context.TELEPHONY_SERVICE);
			// Only SIM_STATE_READY counts. Absent, locked or unknown SIM states give false, and so
			// does any exception, which is logged.
			ret = (TelephonyManager.SIM_STATE_READY == telephonyManager
					.getSimState());
		} catch (Exception e) {
			DebugLog.debugThrowable("SystemUtils", "", e);
		}
		return ret;
	}

	public static boolean hasNetwork(Context ctx) {
		boolean hasNetwork = false;
		if (ctx != null) {
			// On telephony devices availability means a ready SIM. Otherwise any NetworkInfo for
			// TYPE_MOBILE counts, whether it is connected or not.
			if (hasTelephony(ctx)) {
				hasNetwork = isSimReady(ctx);
			} else {
				ConnectivityManager conManager = (ConnectivityManager) ctx
						.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo networkInfo = conManager != null ? conManager
						.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) : null;
				hasNetwork = (networkInfo != null);
			}
		}
		return hasNetwork;
	}

	/**
	 * Fixed once when the class loads, from the SDK level of the running device.
	 */
	public static final int overlayWindowType;
	static {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			overlayWindowType = WindowManager.LayoutParams.TYPE_TOAST;
		} else {
			overlayWindowType = WindowManager.LayoutParams.TYPE_PHONE;
		}
	}
}
