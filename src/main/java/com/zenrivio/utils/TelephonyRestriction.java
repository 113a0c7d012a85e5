/*
 * Restricts by the device's radio type. An instance is restricted when the phone type equals the
 * configured one, or, when negated, when it differs. Instances are shared per phone type and
 * negation through two lazily created SparseArrays guarded by the class lock. Each instance
 * computes its answer once and returns it for all later calls, whatever Context is passed then.
 */
package com.zenrivio.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.util.SparseArray;

import com.zenrivio.debug.DebugLog;

public class TelephonyRestriction implements Restriction {
	private final int phoneType;
	private final boolean negated;
	/**
	 * Null until the first isRestricted call; after that it holds the final answer, already
	 * negated.
	 */
	private Boolean cachedResult = null;
	
	protected TelephonyRestriction(int phoneType, boolean negated) {
		this.phoneType = phoneType;
		this.negated = negated;
	}
	
	private static SparseArray<Restriction> instances, restrictedInstances;
	
	public static synchronized Restriction getInstance(int phoneType, boolean negated) {
        SparseArray<Restriction> obs;
        if (!negated) {
        	if (instances == null) {
        		instances = new SparseArray<Restriction>();
        	}
            obs = instances;
        } else {
        	if (restrictedInstances == null) {
        		restrictedInstances = new SparseArray<Restriction>();
        	}
            obs = restrictedInstances;
        }

        // Keyed by phoneType within the map for the chosen negation. For example,
        // getInstance(PHONE_TYPE_GSM, false) and getInstance(PHONE_TYPE_GSM, true) return two
        // distinct cached objects.
        Restriction observer = obs.get(phoneType);
        if (observer == null) {
            observer = new TelephonyRestriction(phoneType, negated);
            obs.put(phoneType, observer);
        }
        return observer;
    }
	
	@Override
	public synchronized boolean isRestricted(Context context) {
		if (cachedResult == null) {
			TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
	    	
	    	boolean ret = false;
	    	// Without a telephony service the raw match stays false, so a negated instance then
	    	// reports true.
	    	if (telephonyManager != null) {
	    		ret = telephonyManager.getPhoneType() == phoneType;
	    		if(DebugLog.isLoggable("TelephonyRestriction", Log.DEBUG)) {
					DebugLog.debug("TelephonyRestriction", ret + "");
				}
	    	}
	    	
	    	// PHONE_TYPE_NONE only counts when the device has no telephony feature
	    	if (phoneType == TelephonyManager.PHONE_TYPE_NONE && ret) {
				PackageManager pm = context.getPackageManager();
                if(pm != null) {
                    ret = !pm.hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
                }
				if(DebugLog.isLoggable("TelephonyRestriction", Log.DEBUG)) {
					DebugLog.debug("TelephonyRestriction", "check FEATURE_TELEPHONY ret: " + ret);
				}
	     	}
	    	
	    	// Exclusive or with negated. Raw true with negated false gives true, and raw false
	    	// with negated true gives true; equal values give false.
	    	cachedResult = ret != negated;
	    	if(DebugLog.isLoggable("TelephonyRestriction", Log.DEBUG)) {
				DebugLog.debug("TelephonyRestriction", "mResult: " + cachedResult);
			}
		}
    	return cachedResult;
	}
	
}
