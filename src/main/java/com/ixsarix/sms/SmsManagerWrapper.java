package com.ixsarix.sms;

import android.app.PendingIntent;
import android.os.Build;
import android.telephony.gsm.SmsManager;
import android.util.Log;

import com.zenrivio.debug.DebugLog;

import java.util.ArrayList;

/**
 * SDK-agnostic SMS manager wrapper.
 * Uses the non-GSM SmsManager when it can be loaded, except on SDK 3,
 * where the GSM class is used instead.
 *
 */
public class SmsManagerWrapper {
    /**
     * Static, so the choice made by the most recent constructor applies to every wrapper instance.
     */
    static boolean useGsm = true;
    SmsManager gsmManager;
    NonGsmSmsManagerWrapper nonGsmManager;

    /**
     * Create a new SmsManager wrapper
     * @return a new wrapper instance
     */
    public static SmsManagerWrapper create()
    {
        return new SmsManagerWrapper();
    }
    
    /**
     * Private constructor
     */
    private SmsManagerWrapper()
    {
        // A Throwable from loading the non-GSM class leaves useGsm true and falls back to the GSM
        // manager.
        try
        {
            NonGsmSmsManagerWrapper.ensureLoaded();
            useGsm = false;
            
            // SDK "3" still uses the GSM class even when the non-GSM class loads.
            if (Build.VERSION.SDK.equals("3"))
            {
                DebugLog.debug("AndroidSmsManagerWrapper", "NON GSM class found on 1.5!!!!");
                DebugLog.debug("AndroidSmsManagerWrapper", "Force loading GSM class instead");
                useGsm = true;
            }
            
        }
        catch (Throwable t)
        {
        }
        if (useGsm)
        {
            DebugLog.debug("AndroidSmsManagerWrapper", "Loading GSM class");
            gsmManager = SmsManager.getDefault();
        }
        else
        {
            DebugLog.debug("AndroidSmsManagerWrapper", "Loading NON GSM class");
            nonGsmManager = new NonGsmSmsManagerWrapper();
        }
    }

    /**
     * Send an SMS message.
     * @param address Destination address.
     * @param msisdn Service center address.
     * @param body Body of the SMS message.
     * @param sentIntent PendingIntent to use for result callback
     * @param deliveryIntent PendingIntent to use for delivery callback 
     */
    @SuppressWarnings("unchecked")
    public void sendTextMessage(String address, String msisdn, String body, PendingIntent sentIntent, PendingIntent deliveryIntent)
    {
        int i;
        if (useGsm)
        {
            ArrayList<String> messages = gsmManager.divideMessage(body);
            if (DebugLog.isLoggable("AndroidSmsManagerWrapper", Log.DEBUG))
            {
                DebugLog.debug("AndroidSmsManagerWrapper", "sendTextMessage[GSM]("+address+", "+msisdn+") " + messages);
            }
            
            // A body that fits in one part is sent as a plain text message, with the caller's
            // delivery intent.
            if (messages.size() == 1)
            {
                gsmManager.sendTextMessage(address, msisdn, body, sentIntent, deliveryIntent);
            }
            else
            {
                // Only the first part carries the sent callback, so the caller hears once per
                // multipart send, not once per part. Delivery intents are dropped for multipart
                // sends.
                ArrayList<PendingIntent> sentIntents = new ArrayList<PendingIntent>(messages.size());
                sentIntents.add(sentIntent);
                for (i=1 ; i < messages.size() ; ++i )
                {
                    sentIntents.add(null);
                }
                
                gsmManager.sendMultipartTextMessage(address, msisdn, messages, sentIntents, null);
            }
        }
        else
        {
            // Same split and send rules as the GSM branch, through the non-GSM manager.
            ArrayList<String> messages = nonGsmManager.divideMessage(body);
            if (DebugLog.isLoggable("AndroidSmsManagerWrapper", Log.DEBUG))
            {
                DebugLog.debug("AndroidSmsManagerWrapper", "sendTextMessage[NGSM]("+address+", "+msisdn+") " + messages);
            }
            
            if (messages.size() == 1)
            {
                nonGsmManager.sendTextMessage(address, msisdn, body, sentIntent, deliveryIntent);
            }
            else
            {
                ArrayList<PendingIntent> sentIntents = new ArrayList<PendingIntent>(messages.size());
                sentIntents.add(sentIntent);
                for (i=1 ; i < messages.size() ; ++i )
                {
                    sentIntents.add(null);
                }
                
                nonGsmManager.sendMultipartTextMessage(address, msisdn, messages, sentIntents, null);
            }
        }
    }
}
