/*
 * Names the product components, each tied to a bit in a license mask and optionally to a list of
 * Restriction checks. isEnabled reads the mask from ConfigManager. It reports a component as
 * enabled only when all of the component's bits are set in that mask and every one of its
 * restrictions returns true from isRestricted.
 */
package com.zenrivio.wsstorage;

import android.content.Context;

import com.zenrivio.utils.AppMonitorRestriction;
import com.zenrivio.utils.ProcArpChecker;
import com.zenrivio.utils.Restriction;
import com.zenrivio.utils.SdkVersionGate;
import com.zenrivio.utils.TelephonyRestriction;

/**
 * This is the enum class which represent different componets configuration status.
 */
public enum MSSComponentConfig {
	/**
	 * A value of 0 matches any mask, and this entry has no restrictions, so its isEnabled returns
	 * true.
	 */
	EEnabled                     (0x0),
    EWS                          (0x1),
    EVSM                         (0x2, false),
    ESiteAdvisor                 (0x4, false),
    ECSF                         (0x8, false, TelephonyRestriction.getInstance(0, true)),
    EAppAlert                    (0x10, false),
    EAppLock                     (0x20, false, AppMonitorRestriction.getInstance()),
    EMcAfeeModes                 (0x40, false, AppMonitorRestriction.getInstance()),
    EDialerProtection            (0x80, false, TelephonyRestriction.getInstance(0, true), SdkVersionGate.get(17, true)),
    EWiFiProtection              (0x100, false, ProcArpChecker.getInstance()),
    EBO                          (0x200, false),
    EMC                          (0x400, false);

    private boolean mActivationRequired = true;
    private Restriction[] mRestrictions = null;

	// Value of the enum
	private long lEnumVal;

	private MSSComponentConfig(long enumVal) {
		lEnumVal = enumVal;
	}
	
	private MSSComponentConfig(long enumVal, boolean activationRequired) {
		this(enumVal);
		mActivationRequired = activationRequired;
	}
	
	private MSSComponentConfig(long enumVal, boolean activationRequired, Restriction... restrictions) {
	    this(enumVal, activationRequired);
	    mRestrictions = restrictions;	    
	}

	/**
	 * The double negation reduces to (lEnumVal & mss_enum) == lEnumVal; for a mask of 0x101, EWS
	 * (0x1) and EWiFiProtection (0x100) match while EVSM (0x2) does not.
	 */
	private boolean matchesMask(long mss_enum) {
		return !(!((lEnumVal & mss_enum) == lEnumVal));
	}

	/**
	 * Find whether the feature is enable or not 
	 */
    public boolean isEnabled(Context context) {
    	boolean result = matchesMask(ConfigManager.getInstance(context).getMssEnumForLicense()); 
    	return result && checkRestrictions(context);
    }

    /**
     * A null list, which the one- and two-argument constructors leave, passes; otherwise the first
     * restriction that returns false ends the check.
     */
    private boolean checkRestrictions(Context context) {
         if (mRestrictions != null) {
                for (Restriction restriction : mRestrictions) {
                    if (!restriction.isRestricted(context)){
                        return false;
                    }
                }
             }
        return true; 
    }
}
