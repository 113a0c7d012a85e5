package com.zenrivio.datacollection.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.zenrivio.datacollection.appinfo.AppInfo;
import com.ixsarix.utils.PhoneUtils;

import java.util.ArrayList;
import java.util.List;

public class AppInfoCollector
{

	/** 获取系统中安装的所有APP信息，出错时返回null */
	public static List<AppInfo> collectInstalledApps(Context context)
	{
		List<AppInfo> installedAppInfoList = new ArrayList<AppInfo>();
		try
		{
			int wsVerison = PhoneUtils.getWsVersion(context);
			final List<ApplicationInfo> appList = context.getPackageManager().getInstalledApplications(PackageManager.GET_UNINSTALLED_PACKAGES);
			for (int j = 0; j < appList.size(); j++)
			{
				ApplicationInfo appInfo = appList.get(j);
				AppInfo currentInfo = new AppInfo();

				currentInfo.setSystemApp(isSystemApp(appInfo));

				// Thresholds compare against the app's own version from PhoneUtils, not the
				// Android API level.
				if (wsVerison > 16)
				{
					// The bit tested by isStopped is stored in the debuggable field.
					currentInfo.setDebuggable(isStopped(appInfo));
					if (isLargeScreens(appInfo))
					{
						currentInfo.setLargeScreens(true);
					}
				}
				currentInfo.setPackageName(appInfo.packageName);

				if (wsVerison > 20)
				{
					if (isExternal(appInfo))
					{
						currentInfo.setExternal(true);
					}
				}
				// Throws NameNotFoundException if the package vanished mid-scan, which nulls the
				// whole result.
				PackageInfo packageInfo = context.getPackageManager().getPackageInfo(appInfo.packageName, 0);
				if (packageInfo != null)
				{
					// Install and update times are crossed here. JsonUtils crosses them back, so
					// the JSON keys hold the matching values.
					currentInfo.setLastUpdateTime(packageInfo.firstInstallTime);
					currentInfo.setFirstInstallTime(packageInfo.lastUpdateTime);
					currentInfo.setVersionCode(packageInfo.versionCode);
				}
				installedAppInfoList.add(currentInfo);
			}
		}
		catch (Exception e)
		{
			installedAppInfoList = null;
		}

		return installedAppInfoList;
	}

	/**
	 * Each helper is true only when its raw flag bit in ApplicationInfo.flags is set.
	 */
	private static boolean isLargeScreens(ApplicationInfo appInfo)
	{
		if ((appInfo.flags & 0x1000000) == 0x1000000)
		{
			return true;
		}
		return false;
	}

	public static boolean isExternal(ApplicationInfo appInfo)
	{
		if ((appInfo.flags & 0x2000000) == 0x2000000)
		{
			return true;
		}
		return false;
	}

	public static boolean isSystemApp(ApplicationInfo appInfo)
	{
		// We consider installed application packages which have a system
		// flag as system packages
		if ((appInfo.flags & ApplicationInfo.FLAG_SYSTEM) == ApplicationInfo.FLAG_SYSTEM)
		{
			return true;
		}
		return false;
	}

	public static boolean isStopped(ApplicationInfo appInfo)
	{
		if ((appInfo.flags & 0x800000) == 0x800000)
		{
			return true;
		}
		return false;
	}

}
