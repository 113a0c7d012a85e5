/*
 * Builds the system-level attribute set for an instrumentation report when constructed: a fixed OS
 * marker, the OS release, the network operator code and name when present, a CDMA flag and a
 * country code. Values come from DeviceInfo lookups and TelephonyManager. Each lookup logs and
 * yields null or false on an exception, so construction does not fail.
 */
package com.zenrivio.batteryadvisor.cdw;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.zenrivio.debug.DebugLog;
import com.zenrivio.settings.DeviceInfo;

import java.util.Locale;

public class InstrumentationSystemInfo extends InstrumentationInfo{
	
	private static final long serialVersionUID = 5752539029838921967L;
	
    /**
     * Transient, so a deserialized instance has no context; it is only used while the constructor
     * gathers fields.
     */
    private transient Context mContext = null;
    
	/** Constructor */
    public InstrumentationSystemInfo(Context context) {
    	super();    	
    	
    	mContext = context;   	
    	addField("os", "23" );
        addField("os-version", android.os.Build.VERSION.RELEASE );
        String op = getNetworkOperatorCode();
        // mcc_mnc and os_telco are omitted when empty, while country is always added.
        if ((op != null) && (op.length() != 0))
            addField("mcc_mnc", op);
        addField("is_cdma", isCdma() ?"1":"0");
        
        String opname = getNetworkOperatorName();
    	if(opname != null && opname.length() != 0)
    		addField("os_telco", opname);
        
        addField("country", getCountry2(context));
    }
   
    public static String getSimCountry(Context context){
        String countryIso = null;
        try{
            countryIso = DeviceInfo.getString(context, "sim_op_conuntry");
		}catch(Exception e){
			DebugLog.debugThrowable("InstrumentationSystemInfo", "Exception in finding getSimCountryIso", e);
		}
    	return countryIso;
    }
    private String getNetworkOperatorCode() {
        String networkOperator = null;
        try{
            networkOperator = DeviceInfo.getString(mContext, "net_op_id");
        }
        catch(Exception e)
        {
            DebugLog.debugThrowable("InstrumentationSystemInfo", "Exception in finding getNetworkOperator", e);
        }
        return networkOperator;
     }
    
    private String getNetworkOperatorName() {
        String operatorName = null;
        try{
            operatorName = DeviceInfo.getString(mContext, "net_op_name");
        }
        catch(Exception e)
        {
            DebugLog.debugThrowable("InstrumentationSystemInfo", "Exception in finding getSimOperatorName", e);
        }
        return operatorName;
     }
    
    private boolean isCdma() {
        boolean isCdma = false;
        try{
            TelephonyManager mTelephonyMgr = (TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE);
            int networkType = mTelephonyMgr.getNetworkType();
            // UNKNOWN is counted along with the CDMA, EVDO and iDEN types, so a device with no
            // known network type reports is_cdma as 1.
            if (
                    networkType == TelephonyManager.NETWORK_TYPE_CDMA ||
                    networkType == TelephonyManager.NETWORK_TYPE_EVDO_0 ||
                    networkType == TelephonyManager.NETWORK_TYPE_EVDO_A ||
                    networkType == TelephonyManager.NETWORK_TYPE_EVDO_B ||
                    networkType == TelephonyManager.NETWORK_TYPE_IDEN ||
                    networkType == TelephonyManager.NETWORK_TYPE_UNKNOWN
                ) {
                isCdma = true;
            } else {
                isCdma = false;
            }
        }
        catch(Exception e)
        {
            DebugLog.debugThrowable("InstrumentationSystemInfo", "Exception in finding getSimOperatorName", e);
        }
        return isCdma;
    }

    /**
     * Prefers the SIM country and falls back to the locale country only when the SIM value is null
     * or empty; the result is mapped through InstrumentationManager.getCountryCode. For example,
     * SIM "de" is uppercased to "DE" and maps to "GM". If the map has no entry, even for a SIM
     * country, the locale is not tried and "US" is returned.
     */
    private String getCountry2(Context context) {
        String countryCode = getSimCountry(context);
        String country = null;

    	if(countryCode!=null && countryCode.length()>0)
    		country=InstrumentationManager.getCountryCode(countryCode);
    	else {
    		countryCode=Locale.getDefault().getCountry();
    		if(countryCode!=null && countryCode.length()>0)
    			country=InstrumentationManager.getCountryCode(countryCode);
    	}
    	
        if(country==null || country.length()==0)
    		country="US";
        
		return country;	
	}

}
