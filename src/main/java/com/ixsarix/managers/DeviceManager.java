package com.ixsarix.managers;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import com.zenrivio.capability.CapabilityManager;
import com.zenrivio.capability.da.DeviceAdminCapability;
import com.zenrivio.debug.DebugLog;
import com.zenrivio.framework.FrameworkManager;
import com.zenrivio.license.LicenseManagerDelegate;
import com.ixsarix.utils.PhoneUtils;
import com.quavevex.suite.core.WSDeviceReceiver;

@TargetApi(Build.VERSION_CODES.FROYO)
public class DeviceManager {
	DeviceAdminCapability deviceAdminCapability;
    Context context;
	DevicePolicyManager devicePolicyManager;
	ComponentName adminComponent;
	ActivityManager activityManager;
	private static DeviceManager instance = null;
	
	/**
	 * Not synchronized; the stored context is always the application context on creation.
	 */
	public static DeviceManager getInstance(Context context){
		if(instance == null){
			instance = new DeviceManager(context.getApplicationContext());
			instance.context = context.getApplicationContext();
		} else if (instance.context == null) {
			instance.context = context;
		}
		
		return instance;
	}
	
	private DeviceManager(Context ctxt){
		// At WS version 7 or lower the managers stay null, so isDeviceSecured below API 16 would
		// hit a null devicePolicyManager.
		if(PhoneUtils.getWsVersion(ctxt) > Build.VERSION_CODES.ECLAIR_MR1) {
			devicePolicyManager = (DevicePolicyManager) ctxt.getSystemService(Context.DEVICE_POLICY_SERVICE);
			activityManager = (ActivityManager) ctxt.getSystemService(Context.ACTIVITY_SERVICE);
			adminComponent = new ComponentName(ctxt, WSDeviceReceiver.class);
			// Uses the field context, which is still null here because getInstance assigns it only
			// after construction.
			CapabilityManager capabilityManager =(CapabilityManager) FrameworkManager.getInstance(context).
            findDelegate("mfe:CapabilityManager");
			deviceAdminCapability = (DeviceAdminCapability) capabilityManager.getCapability("mfe:DeviceAdminCapability");
		}
	}
	
	public boolean isAdminActive(){
		boolean isActive = false;
		if(PhoneUtils.getWsVersion(context) > Build.VERSION_CODES.ECLAIR_MR1) {
			isActive = devicePolicyManager.isAdminActive(adminComponent);
		}
		
		return isActive;
	}
	
	@SuppressLint("NewApi")
	public boolean isDeviceSecured(){
		// From API 16 the keyguard answer is used directly.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
			KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
			return km.isKeyguardSecure();
		} else {
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH){
				// Check the stored lock screen password type first
				try {
					// A stored type equal to PASSWORD_QUALITY_SOMETHING counts as secured; a
					// missing setting is logged and the policy check decides.
					if(DevicePolicyManager.PASSWORD_QUALITY_SOMETHING == Settings.Secure.getLong(context.getContentResolver(), "lockscreen.password_type")){
						return true;
					}
				}catch(Exception e){
					DebugLog.warnThrowable("DeviceManager", "getLong(lockscreen.password_type)", e);
				}
			}
			return devicePolicyManager.isActivePasswordSufficient();
		}
	}
	
    private static Uri daUri;
    private synchronized static void initDaUri(Context context) {
        if (null == daUri) {
            daUri = Uri.parse("content://"+context.getApplicationInfo().packageName+"/da");
        }
    }
    
    /**
     * Notifies observers of the device-admin URI, then license listeners asynchronously.
     */
    public void refreshDeviceAdmin() {
        initDaUri(context);
        context.getContentResolver().notifyChange(daUri, null);
        new LicenseManagerDelegate(context).notifyListenersAsync();
    }
}
