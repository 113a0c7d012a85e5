package com.quavevex.suite.core;

import com.zenrivio.resources.ResourceIds;
import android.app.admin.DeviceAdminReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.zenrivio.concurrent.BackgroundExecutors;
import com.zenrivio.debug.DebugLog;
import com.zenrivio.license.LicenseManagerDelegate;
import com.zenrivio.reporting.ReportManager;
import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.StateManager;
import com.ixsarix.managers.DeviceManager;
import com.ixsarix.utils.PhoneUtils;
import com.ixsarix.utils.QuaveVexIntents;

import java.util.Timer;
import java.util.TimerTask;

public class WSDeviceReceiver extends DeviceAdminReceiver
{
    /**
     * Holds the failure count only during one onPasswordFailed call. The count that lasts between
     * broadcasts is the "wrong_pwd_attempt" entry in prefsName, which is reloaded on every call.
     */
    private int wrongPasswordAttempts = 0;
    private final String prefsName = "mugshot_shared_prefs";
    
    @Override
    public void onEnabled(final Context context, final Intent intent) 
    {
    	// The work goes to BackgroundExecutors rather than running in the callback. context and
    	// intent are final so the Runnable can capture them.
    	BackgroundExecutors.submit(new Runnable() {    		
    		@Override
    		public void run() {
    			if (DebugLog.isLoggable("Thread_detect", Log.DEBUG)) {
    	            DebugLog.debug("Thread_detect", "WSDeviceReceiver 2 name=" + 
    	            Thread.currentThread().getName() + ";id=" + Thread.currentThread().getId());
    	        }
    			
    			handleActivation(context, intent);
    			
    		}
    	});
    }

    public void handleActivation(Context context, Intent intent) {
    	ReportManager.getInstance().trackEvent(context.getString(ResourceIds.StringIds.ga_category_device_admin_event),
    			context.getString(ResourceIds.StringIds.ga_action_activate_event), 
    			context.getString(ResourceIds.StringIds.ga_label_activate_event), 
    			0L);
        // Screen monitoring starts before refreshDeviceAdmin, so the refresh sees it already
        // running.
        PhoneUtils.startScreenMonitoring(context.getApplicationContext(), true);
        DeviceManager.getInstance(context).refreshDeviceAdmin();
    }
    
    @Override
    public CharSequence onDisableRequested(Context context, Intent intent) 
    {
    	// Returning null means no warning text is shown when the user asks to disable the admin.
    	return null;
    }
    
    
    @Override
    public void onDisabled(final Context context, final Intent intent) 
    {
    	BackgroundExecutors.submit(new Runnable() {    		
    		@Override
    		public void run() {
    			if (DebugLog.isLoggable("Thread_detect", Log.DEBUG)) {
    	            DebugLog.debug("Thread_detect", "WSDeviceReceiver" + 
    	            " name=" + Thread.currentThread().getName() + ";id=" + Thread.currentThread().getId());
    	        }
    			
    			handleDeactivation(context, intent);
    			
    		}
    	});	
    }
    
    public void handleDeactivation(Context context, Intent intent) {
    	// With the PIN feature on, the PhoneUtils.getEnabled() flag picks the path. When it is
    	// false, a lock broadcast is sent and screen monitoring is left running. When it is true,
    	// the flag is set back to false after 2000 ms and monitoring stops.
    	if (StateManager.getInstance(context).isPinFeatureEnabled()) {
    		DebugLog.debug("WSDeviceReceiver", "DeviceAdmin disabled");
    		if (!PhoneUtils.getEnabled()) {
    			context.sendBroadcast(QuaveVexIntents.DEVICEADMIN_EXECUTE_LOCK.createIntent(context));
    		}
    		else {
    			TimerTask task = new TimerTask()
    			{
    				public void run() 
    				{
    					DebugLog.debug("WSDeviceReceiver", "reset the setAppUninstalling");
    					PhoneUtils.setEnabled(false);
    				}
    			};
    			// The timer runs on a daemon thread, so it does not keep the process alive.
    			Timer timer = new Timer(true);
    			timer.schedule(task, 1000 * 2);	
    			PhoneUtils.stopScreenMonitoring(context.getApplicationContext(), true);
    		}
    	}
    	else {
    		PhoneUtils.stopScreenMonitoring(context.getApplicationContext(), true);
    	}
    	
    	// Runs on every path, whichever branch ran above.
    	DeviceManager.getInstance(context).refreshDeviceAdmin();	
    }

    @Override
    public void onPasswordChanged(Context context, Intent intent) 
    {
    	if (DeviceManager.getInstance(context).isAdminActive()) {
    		if (DebugLog.isLoggable("WSDeviceReceiver", Log.DEBUG)) {
    			DebugLog.debug("WSDeviceReceiver", "isPasswordSet " + DeviceManager.getInstance(context).isDeviceSecured());
    		}
    	}
    	
    	if (DebugLog.isLoggable("WSDeviceReceiver", Log.DEBUG)) {
			DebugLog.debug("WSDeviceReceiver", "Intent " +intent.getAction());
		}   	
    	
    	// The only lasting effect here. Everything above only logs.
    	DeviceManager.getInstance(context).refreshDeviceAdmin();
    }

    @Override
    public void onPasswordFailed(Context context, Intent intent) 
    {                
        
        DebugLog.debug("WSDeviceReceiver", "on Password Failed");      
        
     // Check whether mugshots feature is enabled or not
        
		LicenseManagerDelegate license = new LicenseManagerDelegate(context);
	    // Checks run in this order: license, then the user's capture-camera setting, then
	    // activation. Any failure returns without touching the stored count.
	    if (!license.isFeatureEnabled2(context.getString(ResourceIds.StringIds.feature_mugshot))) {
			DebugLog.debug("WSDeviceReceiver", "mugshot feature not enabled");
			return;
	    }
	    
		StateManager mState = StateManager.getInstance(context);
		ConfigManager config = ConfigManager.getInstance(context);
		boolean isCaptureCameraEnabled = false;
		
		isCaptureCameraEnabled = config.isCaptureCameraVisible();
	    	    
	    // Check capture camera feature
		if (isCaptureCameraEnabled && !mState.isCaptureCamera()) {
			DebugLog.debug("WSDeviceReceiver", "capture camera feature not enabled");
			return;
		}

		if (mState != null)  	{
			if (mState.isActivated() == false) {
				return;
			}

	    	SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
	 	    wrongPasswordAttempts = prefs.getInt("wrong_pwd_attempt", 0);

	 	    wrongPasswordAttempts += 1;
	 	    	
			int maxFailedLoginAttempt = 0;
			
			// The limit comes from the user's setting when the capture-camera option is visible,
			// and from config otherwise.
			if (isCaptureCameraEnabled)
				maxFailedLoginAttempt = mState.getDevicePasswordAttempts();
			else
				maxFailedLoginAttempt = config.getIntConfig(ConfigManager.Configuration.MUGSHOT_WRONG_PWD_ATTEMPT);
			
			// A limit of zero or less becomes 1, so every failure triggers a snapshot.
			if (maxFailedLoginAttempt <= 0 )
				maxFailedLoginAttempt = 1;

	 	    // Example with limit 3: failures 1 and 2 store 1 and 2. Failure 3 reaches 3, sends the
	 	    // snapshot and stores 0.
	 	    if (wrongPasswordAttempts >= maxFailedLoginAttempt) 
	 	    {
	 	    	// Send broadcast intent
	    		ReportManager.getInstance().trackEvent(context.getString(ResourceIds.StringIds.ga_category_device_admin_event),
	        			context.getString(ResourceIds.StringIds.ga_action_wrong_password_attempt), 
	        			context.getString(ResourceIds.StringIds.ga_label_mugshot_event), 
	        			0L);
	        	Intent intentSnapShot = QuaveVexIntents.SNAPSHOT_CLICK.createIntent(context);
		        	intentSnapShot.putExtra("CommandInitiatorPrefs", 1);
		        	context.sendBroadcast(intentSnapShot);

		        if (DebugLog.isLoggable("WSDeviceReceiver", Log.DEBUG))
					DebugLog.debug("WSDeviceReceiver", "on Password Failed " + maxFailedLoginAttempt + " Time");

		        //Reset wrong password attempt to 0 once the mugshot has been taken
	 	        prefs.edit().putInt("wrong_pwd_attempt", 0).commit();	
	 	 	}
	 	 	else 
	 	 	{
	 	 		if (DebugLog.isLoggable("WSDeviceReceiver", Log.DEBUG))
					DebugLog.debug("WSDeviceReceiver", "on Password Failed Attempt " + wrongPasswordAttempts);

	 	 		// commit() writes synchronously, so the count is saved before the next failure
	 	 		// broadcast.
	 	 		prefs.edit().putInt("wrong_pwd_attempt", wrongPasswordAttempts).commit();
	 	    }
		}
    }

    
    @Override
    public void onPasswordSucceeded(Context context, Intent intent) 
    {        
        DebugLog.debug("WSDeviceReceiver", "on Password Succeeded");

    	SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
 	    // A successful unlock clears the count, so only consecutive failures reach the limit.
 	    prefs.edit().putInt("wrong_pwd_attempt", 0).commit();
    }
}
