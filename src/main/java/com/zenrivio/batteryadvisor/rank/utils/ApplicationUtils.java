/*
 * Package helpers built on PackageManager, DevicePolicyManager and the running-process list.
 * isSafeProcess and isSafePackage mark a package as protected when it is a system app or an active
 * device administrator. A failed lookup counts as non-system, and an empty name counts as
 * protected. A name-matching check recognizes a fixed set of package names. Other helpers list
 * installed package names, read labels, icons and names, check whether a package leads a running
 * process, and open its system settings details screen.
 */
package com.zenrivio.batteryadvisor.rank.utils;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.zenrivio.debug.DebugLog;
import com.zenrivio.process.RunningAppProcesses;

import java.util.ArrayList;
import java.util.List;

public class ApplicationUtils {
	
	/**
	 * Returns true for an empty name or a pid of -1 without any lookup. Otherwise it returns true
	 * if the package has FLAG_SYSTEM or is an active device admin, and false if not. The pid is
	 * used only for that -1 test; the name is looked up as a package name.
	 */
	public static boolean isSafeProcess(Context context, int pid, String processName) {
		boolean result = true;
		if (pid != -1 && !TextUtils.isEmpty(processName)) {
			try {
				PackageManager pm = context.getPackageManager();
				if (pm != null && (pm.getApplicationInfo(processName, 0).flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
					result = true;
					return result;
				}
				
			} catch (PackageManager.NameNotFoundException e) {
	            DebugLog.debug("ApplicationManagement", e.toString());
	        }
	
			catch (Exception e) {
				//super prevention
	        }
			// Reached when the system check is false or throws, including when the package is not
			// installed.
			if (isDeviceAdmin (context, processName)) {
				result = true;
				if (DebugLog.isLoggable("ApplicationManagement", Log.DEBUG)) {
            		DebugLog.debug("adminActive", "packageName=" + processName+ " " + result);
            	}
			} else {
				result = false;
			}
		}
		return result;
	}
	
	/**
	 * Same rules as isSafeProcess without the pid test: a null or empty name counts as protected.
	 */
	public static boolean isSafePackage(Context context, String packageName){
		boolean result = true;
		if (!TextUtils.isEmpty(packageName)) {
			try {
				PackageManager pm = context.getPackageManager();
				if (pm != null && (pm.getApplicationInfo(packageName, 0).flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
					result = true;

					return result;
				}
				
			} catch (PackageManager.NameNotFoundException e) {
	            DebugLog.debug("ApplicationManagement", e.toString());
	        }
	
			catch (Exception e) {
				//super prevention
	        }
			if (isDeviceAdmin (context, packageName)) {
				result = true;
				if (DebugLog.isLoggable("ApplicationManagement", Log.DEBUG)) {
            		DebugLog.debug("adminActive", "packageName=" + packageName+ " " + result);
            	}
			} else {
				result = false;
			}
		}
		return result;
	}

	/**
	 * Unlike the other lookups here, a missing package is thrown to the caller. A null label gives
	 * null.
	 */
	public static String getAppLabel(PackageManager packageMgr, String pkgName) throws PackageManager.NameNotFoundException{
		CharSequence s = packageMgr.getApplicationInfo(pkgName, 0).loadLabel(packageMgr);
		return s != null ? s.toString() : null;
	}
	
	/**
	 * True only when an active admin component belongs to packageName and isAdminActive confirms
	 * it. A missing DevicePolicyManager or admin list gives false. packageName must be non-null;
	 * both callers check that first.
	 */
	private static boolean isDeviceAdmin (Context context, String packageName) {
		
		boolean adminActive = false;
		
		DevicePolicyManager devicePolicyManager= (DevicePolicyManager)context.getSystemService(Context.DEVICE_POLICY_SERVICE);
		if (devicePolicyManager == null) {
			adminActive = false;	
		} else {
			List<ComponentName> activeAdmins = devicePolicyManager.getActiveAdmins();
			if ( activeAdmins != null ){
				for ( final ComponentName admin : activeAdmins ) {
					if( packageName.equals(admin.getPackageName()) && devicePolicyManager.isAdminActive( admin ) ) {
						adminActive = true;
						if (DebugLog.isLoggable("ApplicationManagement", Log.DEBUG)) {
		            		DebugLog.debug("adminActive", "devicePolicyManager packageName=" + packageName + " " + adminActive);
		            	}
						break;
					}
				}
			}
			if (!adminActive) {
				if (DebugLog.isLoggable("ApplicationManagement", Log.DEBUG)) {
            		DebugLog.debug("adminActive", "devicePolicyManager packageName=" + packageName + " " + adminActive);
            	}
			}
		}
		return adminActive;
	}

	/**
	 * Null gives false. The two prefix tests use indexOf, so they match the text anywhere in the
	 * name, not only at its start. The other two tests need an exact match.
	 */
	public static boolean isMcafeeApp(String apPackage) {
		boolean isMcafeePkg = false;
		if (apPackage != null) {
			if (apPackage.indexOf("com.zenrivio.") != -1) {
				isMcafeePkg = true;
			} else if (apPackage.equals("com.quavevex.suite")) {
				isMcafeePkg = true;
			} else if (apPackage.equals("com.truekey.android")) {
				isMcafeePkg = true;
			} else if (apPackage.indexOf("com.elmetor.") != -1) {
				isMcafeePkg = true;
			}
		}
		return isMcafeePkg;
	}
	
	/**
	 * <p> Opens the system application details screen for the given package. </p>
	 */
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
    public static void showAppDetails(Context  context, String pkgName) {
    	try{
            Intent intent = new Intent();
            
            // Below API 9 the intent gets no action or data, only flags. Any exception from
            // startActivity is logged and swallowed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            	intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            	intent.setData(Uri.fromParts("package", pkgName, null));
            }
            
            // FLAG_ACTIVITY_NEW_TASK lets a context that is not an Activity start the screen.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            context.startActivity(intent);
    	}catch (Exception e){
    		DebugLog.debugThrowable("ApplicationManagement","showInstalledAppDetails",e);
    	}
    }
	
	/**
	 * Compares packageName only with the first package of each running process. A null entry ends
	 * the scan, so processes after it are not checked. packageName must be non-null.
	 */
	public static boolean isAppRunning(Context context, String packageName){
		boolean isRunning = false;
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if(am != null){
         List<ActivityManager.RunningAppProcessInfo> infoList = RunningAppProcesses.getInstance(context).getRunningAppProcesses();
         if(infoList != null){
	         for(ActivityManager.RunningAppProcessInfo info : infoList){ 
	             if(info != null){
		        	 if(packageName.equals(info.pkgList[0])){
		        		 isRunning = true;
		        	     break;
		        	 }
	           
	             }
	             else{
                 	break;
	             }
	         }
         }
        }
		return isRunning;
	}

    /**
     * Returns null when the PackageManager is missing, the installed list is null, or any step
     * throws. Otherwise it returns the names, an empty list if no packages are listed.
     */
    public static List<String> getInstalledPackageNames(Context context) {
    	List<String> installedApplication = null;
	try {
		PackageManager packageManager = context.getApplicationContext().getPackageManager();
        if(packageManager == null)
        	installedApplication = null;
        else {
        	List<PackageInfo> packages = null;
        	try{
        		packages = packageManager.getInstalledPackages(0);
    		if ( packages == null ) {
       			installedApplication = null;
    		} else {
    			installedApplication = new ArrayList<String>();
    			for (final PackageInfo packageInfo : packages) {
    				installedApplication.add(packageInfo.packageName);
    			}
    		}
    	}catch (Exception e) {
		DebugLog.errorThrowable("ApplicationManagement","installedApp",e);
		installedApplication = null;
    	}
    }
	}
	catch (Exception e) {
		// The outer handler covers failures before the inner try, such as getting the application
		// context or its PackageManager.
		DebugLog.errorThrowable("ApplicationManagement","installedApp",e);
	}
	return installedApplication;
				
    }
    
	/**
	 * Returns null when the package is not installed.
	 */
	public static Drawable getAppIcon(Context context, String packageName) {
		PackageManager manager = context.getPackageManager();
		Drawable icon = null;
		try {
			icon = manager.getApplicationIcon(packageName);			
		} catch (PackageManager.NameNotFoundException e) {
			DebugLog.debug("ApplicationManagement", e.toString());
		}
		return icon;
	}
	
	/**
	 * Returns null when the package is not installed.
	 */
	public static String getAppName(Context context, String packageName) {
		PackageManager packageManager = context.getPackageManager();
		String applicationName = null;
		try {
			applicationName = packageManager.getApplicationLabel(packageManager.getApplicationInfo(packageName,PackageManager.GET_META_DATA)).toString();
		} catch (PackageManager.NameNotFoundException e) {
			DebugLog.debug("ApplicationManagement", e.toString());
		}
		return applicationName;
	}
}
