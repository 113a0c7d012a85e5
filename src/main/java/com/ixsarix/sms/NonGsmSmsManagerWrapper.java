package com.ixsarix.sms;

import android.app.PendingIntent;
import android.telephony.SmsManager;

import com.zenrivio.debug.DebugLog;

import java.util.ArrayList;

/**
 * Non GSM SMS manager wrapper.
 * Android has two classes to send SMS, on GSM, one on non-GSM.
 *
 */
final class NonGsmSmsManagerWrapper
{
    /**
     * Runs when the class is first used; if SmsManager is absent, the rethrown exception reaches
     * the caller of ensureLoaded.
     */
    static 
    {
        try
        {
            Class.forName("android.telephony.SmsManager");
        }
        catch (Exception e)
        {
            DebugLog.debug("SmsManagerWrapperNONGSM","Exception in loading android.telephony.SmsManager");
            // Wrap and throw again
            throw new RuntimeException(e);
        }
    }

    /**
     * Calling this forces class initialisation and so the static check above.
     */
    public static void ensureLoaded()
    {
        // Dummy method - loading this class is enough to test for
        // android.telephony.SmsManager on the classpath.
    }
    SmsManager smsManager;
    
    /**
     * Each wrapper gets the default manager at construction.
     */
    public NonGsmSmsManagerWrapper()
    {
        super();
        
        smsManager = SmsManager.getDefault();
    }

    public ArrayList<String> divideMessage(String body)
    {
        return smsManager.divideMessage(body);
    }

    public void sendMultipartTextMessage(String address, String msisdn, ArrayList<String> messages,
            ArrayList<PendingIntent> sentIntents, ArrayList<PendingIntent> object)
    {
        smsManager.sendMultipartTextMessage(address, msisdn, messages, sentIntents, object);
    }

    public void sendTextMessage(String address, String msisdn, String body, PendingIntent sentIntent, PendingIntent deliveryIntent)
    {
        smsManager.sendTextMessage(address, msisdn, body, sentIntent, deliveryIntent);
    }
}
