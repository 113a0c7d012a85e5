/*
 * Starts or stops CallReminderService from phone broadcasts. An outgoing-call broadcast or a
 * ringing call state starts the service. It does so only when the call-helper threshold from
 * BaConfig is not Integer.MAX_VALUE and airplane mode is off. An idle call state stops the
 * service, and off-hook changes nothing. Airplane mode is read through the contentResolver field,
 * which onReceive assigns before any airplane-mode check runs.
 */
package com.zenrivio.batteryadvisor.receiver;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.zenrivio.batteryadvisor.reflect.Reflect;
import com.zenrivio.batteryadvisor.service.CallReminderService;
import com.zenrivio.batteryadvisor.storage.BaConfig;
import com.zenrivio.debug.DebugLog;

public class PhoneStatReceiver extends BroadcastReceiver {    
    
	/**
	 * Assigned on each onReceive and read later by isAirplaneModeOn, so the field is stale until
	 * the first broadcast arrives.
	 */
	protected ContentResolver contentResolver;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// A null action would make the equals call below throw, so the broadcast is dropped.
		if (context == null || intent == null || intent.getAction() == null) {
			return;
		}
		
		// Must come before isAirplaneModeOn, which reads this field instead of taking the resolver
		// as a parameter.
		contentResolver = context.getContentResolver();
		if (intent.getAction().equals(Intent.ACTION_NEW_OUTGOING_CALL)) {
			int threshold = BaConfig.getCallHelperThreshold(context);
			// A threshold of exactly Integer.MAX_VALUE keeps the reminder off; any other value,
			// whatever its size, allows it here.
			if(threshold != Integer.MAX_VALUE && !isAirplaneModeOn()){
				startReminder(context);
			}
		} else {
			// Every action other than an outgoing call is handled as a call-state change, and the
			// current state is asked of TelephonyManager rather than read from the intent.
			TelephonyManager telephonyManager = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);			
			int stat = telephonyManager.getCallState();		
			switch (stat) {
			case TelephonyManager.CALL_STATE_IDLE:
				stopReminder(context);
				break;
			case TelephonyManager.CALL_STATE_RINGING:
				int callThreshold = BaConfig.getCallHelperThreshold(context);
				if(callThreshold != Integer.MAX_VALUE && !isAirplaneModeOn()){
					startReminder(context);
				}
				
				break;
			// Off-hook leaves the service in whatever state ringing or an outgoing call put it.
			case TelephonyManager.CALL_STATE_OFFHOOK:

				break;
			}
		}		

	}
	
	//start phone reminder service.
	void startReminder(Context context) {
			Intent startServiceIntent = new Intent();
			startServiceIntent.setClass(context,CallReminderService.class);
			context.startService(startServiceIntent);
	}
	
	/**
	 * Stopping a service that is not running is a no-op in Android.
	 */
	void stopReminder(Context context) {
		Intent stopServiceIntent = new Intent();
		stopServiceIntent.setClass(context,CallReminderService.class);
		context.stopService(stopServiceIntent);
	}
	
	private boolean isAirplaneModeOn()
	{
		boolean flag;
		// Settings.Global exists from API 17 (JELLY_BEAN_MR1) on, so it is reached only on those
		// versions.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
			flag = getAirplaneModeSetting(contentResolver);
		else
			flag = Settings.System.getInt(contentResolver, "airplane_mode_on", 0) == 1;
		return flag;
	}
	
	// Reads Settings.Global.<name> through reflection and reports whether it is greater than zero.
	private boolean readGlobalSetting(String name, ContentResolver resolver, int defaultValue)
    {
        String settingKey;
        try {
            // If the field lookup fails, settingKey stays null and is still passed to getInt
            // below.
            settingKey = (String)Reflect.getStaticField("android.provider.Settings$Global", name);
        } catch (Exception exception) {
            DebugLog.errorThrowable("PhoneStatReceiver", "exception ", exception);
            settingKey = null;
        }
        // defaultValue is boxed to Integer here and matched by the Integer.TYPE parameter type set
        // below.
        Object[] args = {resolver, settingKey, defaultValue};
        Class[] paramTypes = new Class[3];
        try {
            paramTypes[0] = Class.forName("android.content.ContentResolver");
            paramTypes[1] = Class.forName("java.lang.String");
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        paramTypes[2] = Integer.TYPE;
        int value;
        try {
            // Any failure of the reflective call, including a null key, is logged and counted as
            // 0.
            value = ((Integer)Reflect.invokeStaticMethod("android.provider.Settings$Global", "getInt", args, paramTypes)).intValue();
        }
        catch(Exception exception1)
        {
            DebugLog.errorThrowable("PhoneStatReceiver", "exception ", exception1);
            value = 0;
        }
        // For example, 1 gives true, while 0 or a caught exception gives false.
        return value > 0;
    }

	private boolean getAirplaneModeSetting(ContentResolver contentresolver)
	{
    	return readGlobalSetting("AIRPLANE_MODE_ON", contentresolver, 0);
	}
}
