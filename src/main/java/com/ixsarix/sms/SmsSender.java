package com.ixsarix.sms;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.util.Log;

import com.zenrivio.concurrent.BackgroundExecutors;
import com.zenrivio.debug.DebugLog;
import com.zenrivio.wsstorage.ConfigManager;
import com.ixsarix.utils.PhoneUtils;
import com.ixsarix.utils.QuaveVexIntents;

/**
 * SMS sender service.
 * 
 *
 */
public class SmsSender {
		
    /**
     * Shared lock so that only one SMS send, including its 6 s pause, runs at a time across the
     * process.
     */
    public static Object sendLock = new Object();
    
    /**
     * Send an SMS message.
     * @param body Body of the SMS message.
     * @param address Destination address.
     * @param context Context used to send the message.
     * @param isFront Whether the sent message is deleted afterwards.
     */
    public static void sendSms(String body, String address, Context context, boolean isFront) {
        // Sending is skipped entirely when commands are disabled in config; handleSendIntent
        // checks again because it can be called directly.
        ConfigManager mConfigMgr = ConfigManager.getInstance(context);
    	if (!mConfigMgr.isCommandEnabled()){
            DebugLog.debug("SMSManager", "Not sending SMS as SMS option has been disabled for the user");
    		return;
    	} else {
			// Null or one-character addresses are silently dropped; this also guards the charAt(0)
			// below.
			if (address == null || address.length() < 2)
				return;

			// The literal "allbuddies" fans the body out through PhoneUtils instead of sending one
			// SMS.
			if ("allbuddies".equals (address)) {
				PhoneUtils.notifyStorageItems (context, body);
			} else {
	            address = PhoneUtils.processMsisdnForSmsMo(address, context);
	            
	            if(DebugLog.isLoggable("SMSManager", Log.DEBUG)) {
                    DebugLog.debug("SMSManager", "SMS being sent to before prefixes - " + address);
                }
	            String countryCode = PhoneUtils.getCountryCallingCode(context);
	            if(DebugLog.isLoggable("SMSManager", Log.DEBUG)) {
                    DebugLog.debug("SMSManager", "Country code is " + countryCode);
                }
	    		// Only "+"-prefixed numbers are rewritten: a leading home country code is replaced
	    		// via toInternationalNumber, otherwise "+" is swapped for the dial prefix.
	    		if (address.charAt(0) == '+'){
	    			// Matches only if countryCode itself includes the "+", since the address
	    			// starts with "+".
	    			if(address.startsWith(countryCode)){
	    				address = replaceCountryCode(context, address, countryCode);
	    			} else {
	    				address = replacePlusPrefix(context, address);
	    			}
	    		}
				Intent intent = QuaveVexIntents.SEND_SMS.createIntent(context);
				intent.putExtra("com.ixsarix.sms.address", address);
				intent.putExtra("com.ixsarix.sms.body", body);
	            intent.putExtra("com.ixsarix.sms.delete", isFront);
	            // Retry count starts at 1; each send stores count+1 in the resend intent.
	            intent.putExtra("com.ixsarix.sms.retries", 1);
				handleSendIntent(context, intent);
			}
    	}

    }
    
    private static String replaceCountryCode(Context context, String address, String countryCode){
    	// Strips the country code by length, e.g. "+441234" with code "+44" leaves "1234".
    	String result = address.substring(countryCode.length());
    	String newCode = PhoneUtils.toInternationalNumber(context, countryCode);
    	result = newCode + result;
    	return result;
    }
    
    private static String replacePlusPrefix(Context context, String address){
    	// Drops only the leading "+" and prepends the dialling prefix.
    	String result = address.substring(1);
    	String newPrefix = PhoneUtils.getDialPrefix(context);
    	result = newPrefix + result;
    	return result;
    }
	
	public static void handleSendIntent(Context ctx, Intent intent)
	{
	    ConfigManager mConfigMgr = ConfigManager.getInstance(ctx);
		if (!mConfigMgr.isCommandEnabled()){
	        DebugLog.debug("SMSManager", "Not sending SMS as SMS option has been disabled for the user");
			return;
		}
		
		final Intent finalIntent = intent;
		final Context context = ctx;
        // Runs off the caller's thread because the send holds a lock and sleeps.
        BackgroundExecutors.runInBackground(new Runnable() 
        {
        	public void run() 
        	{
		        if (DebugLog.isLoggable("Thread_detect", Log.DEBUG))
		        {
		        	DebugLog.debug("Thread_detect", "SMSManager name=" + Thread.currentThread().getName() + ";id=" + Thread.currentThread().getId());
		        }
		    			
                PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
                PowerManager.WakeLock wl =
                        pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "SMSManager");
                // Partial wake lock keeps the CPU up through the send and the 6 s pause.
                wl.acquire();
                synchronized (sendLock) {
                    
                    String sAddress = finalIntent.getStringExtra("com.ixsarix.sms.address");
                    String sBody = finalIntent.getStringExtra("com.ixsarix.sms.body");
                    boolean bDelete = finalIntent.getBooleanExtra("com.ixsarix.sms.delete", false);
                    int retries = finalIntent.getIntExtra("com.ixsarix.sms.retries", 1);
                    boolean retrying = finalIntent.getBooleanExtra(QuaveVexIntents.RESEND_STORED_SMS.toString(), false);
                    
                    if(DebugLog.isLoggable("SMSManager", Log.DEBUG)) {
                    DebugLog.debug("SMSManager", "retry "+retries+" SMS "+sAddress+":"+sBody);
                    }
                    SmsManagerWrapper smsmgr = SmsManagerWrapper.create();
                    retries = retries + 1;
                    Intent resend = QuaveVexIntents.RESEND_SMS.createIntent(context);
                    resend.putExtra("com.ixsarix.sms.address", sAddress);
                    resend.putExtra("com.ixsarix.sms.body", sBody);
                    resend.putExtra("com.ixsarix.sms.delete", bDelete);
                    resend.putExtra("com.ixsarix.sms.retries", retries);
                    resend.putExtra(QuaveVexIntents.RESEND_STORED_SMS.toString(), retrying);
                    
                    // FLAG_ONE_SHOT with request code 0: the sent callback broadcasts RESEND_SMS
                    // with the bumped retry count, at most once.
                    PendingIntent pi = PendingIntent.getBroadcast (context, 0, 
                                                         resend, PendingIntent.FLAG_ONE_SHOT);                    
                    try
                    {
                        smsmgr.sendTextMessage(sAddress, null, sBody, pi, null);
                        // The delete broadcast carries single-element arrays for address and body.
                        if (bDelete) {
                            Intent broadIntent = QuaveVexIntents.DEL_SMS.createIntent(context);
                            broadIntent.putExtra("com.ixsarix.sms.address", new String[]{sAddress});
                            broadIntent.putExtra("com.ixsarix.sms.body", new String[]{sBody});
                            context.sendBroadcast(broadIntent);
                        }
                        // Holding sendLock while sleeping spaces consecutive sends at least 6 s
                        // apart.
                        Thread.sleep(6000L);
                    }
                    catch (Exception e)
                    {
                        DebugLog.errorThrowable("SMSManager", "", e);
                    }
                }
                // Released outside the try, so it runs even if sending throws an Exception.
                wl.release();
                // State 2 is broadcast after every attempt, whether or not the send succeeded.
                context.sendBroadcast(QuaveVexIntents.STATE_RECEIVER.createIntent(context)
                		.putExtra("state", 2));
        	}
        });
	}
}
