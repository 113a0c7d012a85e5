/*
 * Decides whether the app may use its accessibility feature and whether to show the accessibility
 * tutorial, through one shared instance. getNotAllowedReason checks in a fixed order: system
 * install, then the device-support flag kept by SupportedDeviceManager, then a remote-config
 * switch, and returns the first reason that applies or SUPPORTED. resolveTutorialAction stops
 * early for an unsupported device or an already enabled service. Otherwise it asks for that
 * reason, and only on SUPPORTED consults stored tutorial state and may start
 * AccessibilityTutorial.
 */
package com.elmetor.battery.accessibilityimpl;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.elmetor.accessibility.battery.AccessibilityGA;
import com.elmetor.accessibility.battery.AccessibilityStorage;
import com.elmetor.accessibility.battery.Constants;
import com.elmetor.accessibility.vesioncontrol.ConnectionImpl.AccessibilityServiceConnector;
import com.elmetor.battery.accessibilityimpl.ui.AccessibilityTutorial;
import com.zenrivio.debug.DebugLog;
import com.zenrivio.fbreport.RemoteConfigManager;
import com.zenrivio.product.configuration.Configurations;
import com.ixsarix.utils.PhoneUtils;

public class BAAccessibilityManager {
	
	public static BAAccessibilityManager getInstance() {
		return instance;
	}
	/**
	 * Created when the class loads, so getInstance never returns null and needs no locking.
	 */
	private static BAAccessibilityManager instance = new BAAccessibilityManager();
	
	/**
	 * Order matters: a preinstalled app reports REASON_SYSTEM_PREINSTALLED even on an unsupported
	 * device, and the server flag is read only when both earlier checks pass. The remote value
	 * defaults to true, so a missing config key leaves the feature allowed.
	 */
	public Constants.ACCESSIBILITY_NOT_ALLOW_REASON getNotAllowedReason (Context context)	{
		Constants.ACCESSIBILITY_NOT_ALLOW_REASON reason =	Constants.ACCESSIBILITY_NOT_ALLOW_REASON.SUPPORTED;
		if (DebugLog.isLoggable("BAAccessibilityManager", Log.DEBUG))	{
			DebugLog.debug("BAAccessibilityManager", "detectAccessibilityAllowed() is called");
		}
		if (isPreInstalled(context)) {
			if (DebugLog.isLoggable("BAAccessibilityManager", Log.DEBUG))	{
				DebugLog.debug("BAAccessibilityManager", "app is pre installed");
			}
			reason = Constants.ACCESSIBILITY_NOT_ALLOW_REASON.REASON_SYSTEM_PREINSTALLED;
		}
		else if(! isDeviceSupported(context))	{
			if (DebugLog.isLoggable("BAAccessibilityManager", Log.DEBUG))	{
				DebugLog.debug("BAAccessibilityManager", "device not supported");
			}
            reason = Constants.ACCESSIBILITY_NOT_ALLOW_REASON.REASON_DEVICE_NOT_SUPPORTED;
		}
		else if(!RemoteConfigManager.getInstance().getBoolean(Configurations.CONFIGURATIONS.ACCESSIBILITY_STATE, true)) {
			if (DebugLog.isLoggable("BAAccessibilityManager", Log.DEBUG))	{
				DebugLog.debug("BAAccessibilityManager", "disable from server");
			}
			reason		= Constants.ACCESSIBILITY_NOT_ALLOW_REASON.REASON_DISABLED_FROM_SERVER;
		}
		return reason;
	}

    /**
     * Reads the stored support flag; the first call constructs SupportedDeviceManager, which may
     * compute and store that flag.
     */
    private boolean isDeviceSupported(Context context){
        return SupportedDeviceManager.getInstance(context).isDeviceSupported();
    }

	/**
	 * Any exception from the system-package check is swallowed and counted as not preinstalled.
	 */
	private boolean isPreInstalled(Context context) {
		boolean bResult		= false;
    	String packageName  = context.getPackageName();		
		try {
			bResult = PhoneUtils.isSystemPackage(context, packageName);
		}catch(Exception ex) {			
		}		
		return bResult;
	} 
	
	/***
	 * Resolve the tutorial operation based on first launched boolean variable.
	 * @param activity activity from which the tutorial is launched
	 * @param t trigger passed to the tutorial
	 * @param isFirstLaunchTutorial whether the tutorial should be shown regardless of the stored state
	 * @return Tutorial action operation
	 */
	public Constants.ACCESSIBILITY_SHOW_TUTORIAL resolveTutorialAction(Activity activity, AccessibilityGA.TRIGGERS t, boolean isFirstLaunchTutorial) {
		
		// Stays PERFORM_OPERATION unless the default branch below shows the tutorial; an enabled
		// service also returns this value.
		Constants.ACCESSIBILITY_SHOW_TUTORIAL tuTorial = Constants.ACCESSIBILITY_SHOW_TUTORIAL.PERFORM_OPERATION;
		
		// Checked before the enabled state, so an unsupported device returns NOT_SUPPORTED even
		// when the service is on.
		if (!isDeviceSupported(activity.getApplication())) {			
	        return Constants.ACCESSIBILITY_SHOW_TUTORIAL.NOT_SUPPORTED;			
		} else if (isAccessibilityEnabled(activity)) {
			if (DebugLog.isLoggable("BAAccessibilityManager", Log.DEBUG))	{
				DebugLog.debug("BAAccessibilityManager", "accessibility is enable");
			}				
		} else {
			Constants.ACCESSIBILITY_NOT_ALLOW_REASON reason = getNotAllowedReason(activity.getApplicationContext());
			// These four reasons only log and leave the result as PERFORM_OPERATION.
			// SUPPORTED goes to the default branch.
			switch (reason) {
			case REASON_DEVICE_NOT_SUPPORTED:
			case REASON_DISABLED_FROM_SERVER:
			case REASON_SCRIPT_NOT_AVAILABLE:
			case REASON_SYSTEM_PREINSTALLED:
				if (DebugLog.isLoggable("BAAccessibilityManager", Log.DEBUG))	{
						DebugLog.debug("BAAccessibilityManager", "access not supported,reason is:" + reason);
				}					
				break;
			default:
				// Example: isFirstLaunchTutorial false and storage allowing the tutorial gives
				// true, so the tutorial starts and SHOW_TUTORIAL is returned; both false returns
				// PERFORM_OPERATION without launching anything.
				boolean showTutorial	= isFirstLaunchTutorial || hasShownTutorial(activity.getApplicationContext());			
				if (showTutorial) {
					launchTutorial(activity, t, true);					
					tuTorial = Constants.ACCESSIBILITY_SHOW_TUTORIAL.SHOW_TUTORIAL;
					if (DebugLog.isLoggable("BAAccessibilityManager", Log.DEBUG))	{
						DebugLog.debug("BAAccessibilityManager", "show tutorial");
					}	
				} else {
					if (DebugLog.isLoggable("BAAccessibilityManager", Log.DEBUG))	{
						DebugLog.debug("BAAccessibilityManager", "support accessibililty,but not show tutorial");
					}												
				}				
				break;
			}
		}
		return tuTorial;
	}	
	
	/**
	 * Returns AccessibilityStorage's canShowTutorial result as is; any exception reading storage
	 * yields false.
	 */
	public boolean hasShownTutorial (Context context) {
		boolean bShowTutorial			= false;		
		try {
			bShowTutorial			= AccessibilityStorage.getInstance(context).canShowTutorial();
		} catch(Exception ex) {			
		}
		return bShowTutorial;
	}	
	public boolean isAccessibilityEnabled(Context context) {
		return AccessibilityServiceConnector.getInstance(context).isEnabled();
    }
	
	/***
	 * Launch tutorial to the activity
	 * @param activity - activity to be launch.
	 * @param tracker - tracker to be used from where user launched the tutorial
	 * @param performSettingOperation - true to show the tutorial, false to open the accessibility settings directly
	 */
	private void launchTutorial(Activity activity, AccessibilityGA.TRIGGERS tracker, boolean performSettingOperation) {
		// True starts the tutorial screen, passing the trigger's value under the "Trigger" extra;
		// false calls the connector's openSettings instead.
		if (performSettingOperation) {
			Intent intent = new Intent(activity, AccessibilityTutorial.class);
			intent.putExtra("Trigger", tracker.getValue());
			activity.startActivity(intent);
		} else {
			//Launch accessibility activity
			AccessibilityServiceConnector.getInstance(activity.getApplicationContext()).openSettings();
		}
	}	
}
