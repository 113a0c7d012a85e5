/*
 * Looks up display data for installed packages through PackageManager and orders usage entries for
 * a list. AppItem builds each entry by calling the label and icon lookups, and UsageComparator
 * sorts those entries by their usage totals. The names "System" and "Uninstalled Apps" are not
 * real packages, so when the lookup fails for them they get a fixed label and a bundled icon.
 */
package com.zenrivio.data.manager.fragments;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

import com.zenrivio.data.sdk.AppUsageInfo;
import com.zenrivio.debug.DebugLog;
import com.zenrivio.resources.core.R;

import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;

public class AppInfoHelper {

	/**
	 * Public and mutable, so callers can replace the label given to the "Uninstalled Apps"
	 * placeholder; it is read each time a lookup fails.
	 */
	public static String uninstalledAppsLabel = "Uninstalled Apps";

	/**
	 * Returns "" for a null name, and null when PackageManager is missing or the lookup throws for
	 * any name other than the two placeholders.
	 */
	public static String getAppLabel(Context context, String pkgName){
		String appLabel = null;
		if (pkgName == null){
			appLabel = "";
			return appLabel;
		}

		PackageManager packageManager = context.getPackageManager();
		if (packageManager != null){
			try {
				appLabel= packageManager.getApplicationInfo(pkgName, 0).loadLabel(packageManager).toString();
			} catch(Exception e){
				if (pkgName != null && pkgName.equals("System")) {
					appLabel = "System";
				} else if (pkgName != null && pkgName.equals("Uninstalled Apps")) {
					appLabel = uninstalledAppsLabel;
				}

				DebugLog.debug("PackageInformation", "pkgName = " + pkgName + ", appLabel = " + appLabel );
			}
		}

		return appLabel;
	}

	public static Drawable getAppIcon(Context context, String pkgName){
		Drawable icon = null;
		if (pkgName == null){
			return icon;
		}
		try {
			PackageManager packageManager = context.getPackageManager();
			if (packageManager != null){
				// On NameNotFoundException only the two placeholders get a bundled drawable. An
				// OutOfMemoryError while loading falls back to the default activity icon, and any
				// other exception yields null.
				try{
					icon = context.getPackageManager().getApplicationIcon(pkgName);
				}  catch (PackageManager.NameNotFoundException e) {
					if (pkgName != null && pkgName.equals("System")) {
						icon = context.getResources().getDrawable(R.drawable.system_icon);
					} else if (pkgName != null && pkgName.equals("Uninstalled Apps")) {
						icon = context.getResources().getDrawable(R.drawable.uninstalled_apps);
					}
				} catch (OutOfMemoryError e){
					icon = packageManager.getDefaultActivityIcon();
				}
			}
		} catch(Exception e){
			icon = null;
		}

		return icon;
	}

	/**
	 * Yields 0 when the package is not found or the lookup throws.
	 */
	public static int getVersionCode(Context context, String pkgName){
		int code = 0;
		PackageManager packageManager = context.getPackageManager();
		try {
			code = packageManager.getPackageInfo(pkgName, 0).versionCode;
		} catch (Exception e){

		}
		return code;
	}

	public static class UsageComparator implements Comparator
	{
		@Override
		public int compare(Object a, Object b)
		{
			return compareUsage((AppItem)a,(AppItem)b);
		}

		/**
		 * Orders by totalUsage descending, so heavier users come first. Equal totals fall back to
		 * a collator for the default locale on the labels, with a null label compared as "".
		 */
		public int compareUsage(AppItem thisObject, AppItem anotherObject)
		{
			if( thisObject.usageInfo.totalUsage < anotherObject.usageInfo.totalUsage ){
				return 1;
			} else if( thisObject.usageInfo.totalUsage > anotherObject.usageInfo.totalUsage ){
				return -1;
			}
			//equal
			String thisLabel = thisObject.label == null ? "" : thisObject.label;
			String anotherLabel = anotherObject.label == null ? "" : anotherObject.label;
			return Collator.getInstance(Locale.getDefault()).compare(thisLabel, anotherLabel);
		}
	}

	public static class AppItem{
		/**
		 * Each item does its label and icon lookups here, so building a list costs two
		 * PackageManager calls per entry.
		 */
		public AppItem(Context context, AppUsageInfo info){
			pkgName = info.pkgName;
			label = getAppLabel(context, pkgName);
			icon = getAppIcon(context, pkgName);
			usageInfo = info;
		}
		public Drawable icon;
		public String label;
		public String pkgName;
		public AppUsageInfo usageInfo;
	}
}
