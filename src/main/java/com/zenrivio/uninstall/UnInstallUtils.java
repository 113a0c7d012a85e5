/*
 * Starts and stops a native uninstall observer. If enable_status is still true, startObserver
 * passes the files directory and an "am start" shell command to native init. That command opens
 * the feedback URL in a browser. When init succeeds, it schedules the observer to stop once a
 * stored interval (one day by default) has passed since the stored start time. stopObserver writes
 * enable_status false, cancels that schedule and calls native deinit, so startObserver does
 * nothing after a stop until the flag is set again.
 */
package com.zenrivio.uninstall;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.os.UserManager;
import android.text.TextUtils;
import android.util.Log;

import com.zenrivio.debug.DebugLog;
import com.zenrivio.schedule.ScheduleManager;
import com.zenrivio.schedule.ScheduleManagerDelegate;

import java.util.List;

public class UnInstallUtils {
    static {
        // Runs when the class is first initialized, so the native library is loaded before init or
        // deinit can be called.
        System.loadLibrary("UnInstall");
    }

	private static final String TAG = "UnInstallUtils";
	/**
	 * A negative result from init is treated as failure, and no schedule is set.
	 */
	private static native int init(String dataDir, String command);
	private static native int deinit(String dataDir);
	
	public static int startObserver(Context context) {
		int result = -1;
		
		if (DebugLog.isLoggable(TAG, Log.DEBUG)) {
			DebugLog.debug(TAG, "startObserver() called.");
		}
		
		// Defaults to enabled, so the first call on a fresh install goes ahead; after stopObserver
		// this returns -1.
		if (false == UnInstallFeedbackStorageAgent.getBoolean(context, "mfe.uninstall.feedback", "enable_status", true) ) {
			return result;
		}
		
	    String dataDir = context.getFilesDir().getAbsolutePath();
	    // Uses the stored url when there is one, otherwise the built-in default.
	    String command = buildStartCommand(context, UnInstallFeedbackStorageAgent.getString(context, "mfe.uninstall.feedback", "url", "http://portal.example/FeedbackPortal/uninstall?appname=battery%20optimizer"));
	    
        result = init(dataDir, command);
        if (result >= 0) {
        	scheduleFeedback(context);
        }
	    
        return result;
	}
	
	public static int stopObserver(Context context) {
		if (DebugLog.isLoggable(TAG, Log.DEBUG)) {
			DebugLog.debug(TAG, "stopObserver() called.");
		}
		
		String dataDir = context.getFilesDir().getAbsolutePath();
		// Written before deinit, so the observer stays disabled even if deinit fails.
		UnInstallFeedbackStorageAgent.putBoolean(context, "mfe.uninstall.feedback", "enable_status", false);
        cancelReminder(context);
        
        return deinit(dataDir);
	}
	
	private static String buildStartCommand(Context context, String url) {
		StringBuilder commandBuilder = new StringBuilder();
		
		commandBuilder.append("am start -a android.intent.action.VIEW");
		
		// --user is added only from API 17, where UserManager serial numbers are available.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
		    String userID = getUserSerial(context);
		    if(!TextUtils.isEmpty(userID)) {
		        commandBuilder.append(" --user " + userID);
		    }
		}
		
		// The URL is appended unquoted, exactly as stored.
		commandBuilder.append(" -d " + url);
		
		String browserPackageName = getBrowserPackage(context);
		// "android" is skipped because it is the system chooser, not a browser. With no package
		// the am command names none.
		if(!TextUtils.isEmpty(browserPackageName) && !browserPackageName.equals("android")) {
		    commandBuilder.append(" " + browserPackageName);
		}
		
		return commandBuilder.toString();
	}
	
	private static String getBrowserPackage(Context context) {
	    if(context == null) {
	        return null;
		}

	    String packageName = null;
	    PackageManager pm = context.getPackageManager();
	    if(pm == null) {
	        return null;
	    }

	    /* First try the activity that handles a plain http VIEW intent */
	    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://"));
	    ResolveInfo resolved = pm.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
	    // With no default browser set, resolveActivity returns the system chooser, whose package
	    // is "android", so the code falls through to the launcher query.
	    packageName = resolved != null ? resolved.activityInfo.packageName : null;
	    if(!TextUtils.isEmpty(packageName) && !packageName.equals("android")) {
	        return packageName;
	    }else {
	        /* Otherwise take the last launcher activity that declares itself a browser */
	        Intent MainIntent = new Intent(Intent.ACTION_MAIN, null);
            MainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            MainIntent.addCategory(Intent.CATEGORY_BROWSABLE);
            MainIntent.addCategory(Intent.CATEGORY_APP_BROWSER);
            List<ResolveInfo> infos = pm.queryIntentActivities(MainIntent, 0);
            // Each qualifying entry overwrites packageName, so the last one in the list wins. If
            // none qualify, the value from resolveActivity (null or "android") is returned.
            for(ResolveInfo info : infos) {
                packageName = (!TextUtils.isEmpty(info.activityInfo.packageName) && !info.activityInfo.packageName.equals("android"))
                        ? info.activityInfo.packageName : packageName;
            }
	    }
	    
	    return packageName;
	}
	
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	private static String getUserSerial(Context context) {
	    UserManager um = (UserManager) context.getSystemService(Context.USER_SERVICE);
	    if(um == null) {
            return null;
        }

	    try {
	        // Serial of the user this process runs as, used for am's --user option.
	        return String.valueOf(um.getSerialNumberForUser(android.os.Process.myUserHandle()));
	    } catch (Exception e) {
            return null;
        }
	}
	
	/**
	 * Keeps one feedback window per stored start time. For example, with interval 86400000 and a
	 * start time 3600000 ms before now, diff is 3600000 and the reminder is set for 82800000 ms.
	 */
	private static void scheduleFeedback(Context context) {
		long lastTime = UnInstallFeedbackStorageAgent.getLong(context, "mfe.uninstall.feedback", "start_time", 0);
		long interval = UnInstallFeedbackStorageAgent.getLong(context, "mfe.uninstall.feedback", "interval", 86400000L);
		// No start time is stored yet, so a full window begins now.
		if(lastTime == 0) {
			scheduleReminder(context, interval);
			UnInstallFeedbackStorageAgent.putLong(context, "mfe.uninstall.feedback", "start_time", SystemClock.elapsedRealtime());
		}else {
			long diff = SystemClock.elapsedRealtime() - lastTime;
			// A negative diff means elapsedRealtime is below the stored value, as after a reboot,
			// so the window starts over.
			if(diff < 0) {
				scheduleReminder(context, interval);
				UnInstallFeedbackStorageAgent.putLong(context, "mfe.uninstall.feedback", "start_time", SystemClock.elapsedRealtime());
			}else if(diff > interval) {
                		stopObserver(context);
            		}else {
                		scheduleReminder(context, (interval - diff));
			}
		}
	}
	
	private static void scheduleReminder(Context context, long interval) {
        ScheduleManager scheduleManager = new ScheduleManagerDelegate(context);
        // Removes any existing entry first, so only one schedule with this name exists.
        if(scheduleManager.get("mfe.schedule.uninstall.feedback") != null) {
            scheduleManager.remove("mfe.schedule.uninstall.feedback");
        }
  
        ScheduleManagerDelegate manager = new ScheduleManagerDelegate(context);
        // The trigger adds the interval to the last trigger time, and the reminder stops the
        // observer when it fires.
        manager.set("mfe.schedule.uninstall.feedback", new UnInstallFeedbackTrigger(interval), new UnInstallFeedbackReminder());
    }
    
    private static void cancelReminder(Context context) {
        ScheduleManager scheduleManager = new ScheduleManagerDelegate(context);
        if(scheduleManager.get("mfe.schedule.uninstall.feedback") != null) {
            scheduleManager.remove("mfe.schedule.uninstall.feedback");
        }
    }
}
