/*
 * Gathers several checks: whether the app holds the task permissions, whether its own
 * accessibility service is switched on, whether the platform is older than Lollipop, and whether
 * it is a system app. A lazily created singleton is built once from the application context. At
 * construction it checks the permissions once and caches the result. It also builds the
 * package/class string that isAccessibilityEnabled looks for in the secure setting that lists
 * enabled services.
 */
package com.zenrivio.monitor;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils.SimpleStringSplitter;
import android.util.Log;

import com.zenrivio.debug.DebugLog;

import java.util.ArrayList;
import java.util.List;

public final class TopAppUtils {
	// We need to access two permissions:
	// android.permission.GET_TASKS and android.permission.REAL_GET_TASKS
	private static volatile TopAppUtils instance;
	
	private Context context;
	private List<String> permissions = new ArrayList<String>(2);
	/**
	 * True only when every entry in permissions is granted; it stays false if the package manager
	 * is unavailable.
	 */
	private boolean allGranted = false;
	private SimpleStringSplitter splitter;
	private String serviceComponent;
	
	private TopAppUtils(Context context) {
		// Holding the application context rather than the caller's keeps the long-lived singleton
		// from keeping one activity or service alive.
		this.context = context.getApplicationContext();
		permissions.add("android.permission.GET_TASKS");
		// REAL_GET_TASKS is only added from Lollipop (API 21) on, so older devices check just
		// GET_TASKS.
		if (Build.VERSION_CODES.LOLLIPOP <= Build.VERSION.SDK_INT ) {
			permissions.add( "android.permission.REAL_GET_TASKS" );
		}
		
		PackageManager pm = this.context.getPackageManager();
		if (pm != null) {
			// A granted permission sets the flag, but the first refused one resets it to false and
			// ends the loop, so the result means all were granted.
			for (String perm : permissions) {
				if (PackageManager.PERMISSION_GRANTED ==
					pm.checkPermission(
						perm, this.context.getPackageName()))
					allGranted = true;
				else {
					if(DebugLog.isLoggable("TopAppUtils", Log.DEBUG)) {
						DebugLog.warn("TopAppUtils", "This permission is not granted: " + perm);
					}
					allGranted = false;
					break;
				}
			}
		}
		
		// Prepare parsing of the enabled accessibility services list
		splitter = new SimpleStringSplitter(':');
		// The string has the form package/fully.qualified.ClassName, the same form as entries in
		// the enabled services setting.
		serviceComponent = this.context.getPackageName() + '/' +
				SystemAccessibilityService.class.getName();
	}
	
	/**
	 * Initialize the singleton instance.
	 */
	public static TopAppUtils getInstance(final Context context)  {
		// A null context yields null even when an instance already exists.
		if (context == null) { return null; }

		// Double-checked locking on the volatile field creates the instance once; contexts passed
		// on later calls are ignored.
		if (instance == null) {
			synchronized(TopAppUtils.class) {
				if (instance == null) {
					instance = new TopAppUtils(context);
				}
			}
		}
		return instance;
	}
	
	public static boolean isLegacyVersion() {
		if( DebugLog.isLoggable("TopAppUtils", Log.DEBUG) ){
			DebugLog.debug("TopAppUtils", "Build.VERSION.SDK_INT = " + Build.VERSION.SDK_INT);
		}
		
		// For example, SDK_INT 19 returns true and 21 returns false.
		if( Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP )
			return true;
		else
			return false;
	}
	
	public boolean isAccessibilityEnabled() {
		boolean enabled = false;
		// When the service's enabled flag is set, the system settings tell whether it is on.
		if (SystemAccessibilityService.enabled) {
			// Read the accessibility state from the system settings
			int accessibilityEnabled = 0;
			String enabledServices = null;
			accessibilityEnabled = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED, 0);
			enabledServices = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
			if (DebugLog.isLoggable("TopAppUtils", Log.DEBUG)) {
				DebugLog.debug("TopAppUtils", "Accessibility state = " + accessibilityEnabled + ", Enabled Services = " + enabledServices);
			}
			
			// The global switch must be 1 and the list present. The list is colon-separated, such
			// as "a/b.X:pkg/b.Y", and each entry is compared with serviceComponent, ignoring case.
			if(accessibilityEnabled == 1 && enabledServices != null) {
				// Findout if SystemAccessibilityService is one of the enabled accessibility services.
				SimpleStringSplitter stringSplitter = splitter;
				// The splitter held in the instance is reset with the new string on every call
				// before iterating.
				stringSplitter.setString(enabledServices);
				
				while(stringSplitter.hasNext()) {
					if(stringSplitter.next().equalsIgnoreCase(serviceComponent)) {
						DebugLog.debug("TopAppUtils", serviceComponent + " is Enabled");
						enabled = true;
						break;
					}
				}
			}
		}
		return enabled;
	}
	
	public boolean isSystemApp() {
		// A set FLAG_SYSTEM bit marks an app installed on the system image.
		if ((context.getApplicationInfo().flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
			DebugLog.debug("TopAppUtils", "non-system application");
			return false;
		}
		DebugLog.debug("TopAppUtils", "system application");
		return true;
	}
	
	public boolean hasPermissions() {
		// Returns the value cached at construction; permissions are not checked again.
		return allGranted;
	}
}
