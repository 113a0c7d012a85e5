/*
 * Decides when to upload device context and records the outcome. enrollNetwork handles a reported
 * network: a known one only has its stored last-seen time refreshed, at most once every 15
 * minutes, while a new one triggers an upload and is stored only if that upload succeeds.
 * forceSync builds parameters with buildSyncParams, runs ContextEnroller with them as its filter
 * and, on success, stores g_contextEnrollUploadedTime. The next buildSyncParams call reads that
 * time back. All of these times live in CdcPropertyStore.
 */
package com.zenrivio.csp.internal.base.enrollment.upload;

import android.content.Context;

import com.zenrivio.csp.common.api.exception.CspGeneralException;
import com.zenrivio.csp.common.constants.CspErrorType;
import com.zenrivio.csp.internal.base.dbupgrade.CspClock;
import com.zenrivio.csp.internal.base.enrollment.EnrollmentNetworkInfo;
import com.zenrivio.csp.internal.base.enrollment.EnrollmentNetworkStore;
import com.zenrivio.csp.internal.base.errorexception.CspErrorException;
import com.zenrivio.debug.DebugLog;
import com.zenrivio.csp.internal.constants.ContextEnrollmentTriggerFlag;
import com.zenrivio.csp.internal.constants.NetworkType;

import java.util.HashMap;
import java.util.concurrent.locks.ReentrantLock;

public class ContextEnrollmentManager {

	 private Context context;
	    	 
	    private static final String tag = ContextEnrollmentManager.class.getSimpleName();    
	    
		/**
		 * Static and fair, so forceSync runs one call at a time across all instances;
		 * ContextEnroller takes its own separate lock inside.
		 */
		private static final ReentrantLock lock = new ReentrantLock(true);
		
		private final int retryIntervalSeconds = 300; //5 *60 --> 5 minutes
		private final long uploadIntervalSeconds = 24 * 60 * 60 ;  //24 hours
		/**
		 * The minimum gap, 900 seconds, between stored last-seen updates for a known network.
		 */
		private final long lastSeenIntervalSeconds = 15 * 60 ;   //15 minutes 

		private CspErrorException lastError;

		public ContextEnrollmentManager(Context c) {
			context = c;
		}

	        
	    /**
	     * Returns false for an UNKNOWN network type or for a failed upload or save. Returns true
	     * for a known network whether or not its record was rewritten.
	     */
	    public boolean enrollNetwork(EnrollmentNetworkInfo ni) {
	    	boolean bRet = false;
	    	
	        // in case network type is unknown, reject it.
	    	if (ni.getNetworkType().getValue() == NetworkType.UNKNOWN.getValue()) {
	    		DebugLog.debug(tag, "Invalid network type passed ");
	    		return bRet;
	    	}
	        //check whether we have already enrolled for this network
	    	EnrollmentNetworkStore cns = new EnrollmentNetworkStore(context);
	    	// Matches by buildNetworkId against the full map of stored networks.
	    	EnrollmentNetworkInfo nwi =
	    					(cns.getAllNetworks()).get(ni.buildNetworkId());
	       // check whether we have already enrolled for this network
	    	if(nwi != null){
	    		DebugLog.debug(tag, String.format("Already enrolled for this network %s",ni.buildNetworkId()));
	    		// retain vendor data field with the original
	    		ni.setVendorData(nwi.getVendorData());
	    		ni.setVendorInfo(nwi.getVendorInfo());
	    		boolean shouldUpdate = false;
	    		if((ni.getVendorInfo() == null) || (ni.getVendorInfo().isEmpty()) ) {
	    			shouldUpdate = true;
	    		}
	    		else {
	    			// A non-numeric stored value makes parseLong throw NumberFormatException out
	    			// of this method.
	    			long originalLastSeen = Long.parseLong(ni.getVendorInfo());
		    		long currentTime = CspClock.getCurrentUnixSeconds();
		    		// Example: last seen at 1000 and now 1800 gives a gap of 800, which is under
		    		// 900, so nothing is written. At 1900 the gap is 900, so the time is
		    		// rewritten.
		    		if( (currentTime - originalLastSeen) < lastSeenIntervalSeconds) {
		    			DebugLog.debug(tag, "No need to update last seen time because last updated within 15 minutes");
		    		}
		    		else {
		    			shouldUpdate = true;
		    		}
	    		}
	    		if(shouldUpdate) {
		    		ni.setVendorInfo(String.valueOf(CspClock.getCurrentUnixSeconds()));
		    		cns.saveNetwork(ni);
	    		}
	    		bRet = true;
	    	}else {
	    		// This is new network for this device
	    		// Make sure we are able to sync context to server
	    		// If we are able to do that, then only persist the network info
		    	CdcPropertyStore c = new CdcPropertyStore(context);
		    	// The modified time is stored before the upload is tried, so it stays set even
		    	// when forceSync throws.
		    	c.setValue("g_contextEnrollModifiedTime", 
               		String.valueOf(CspClock.getCurrentUnixSeconds()));
		    	try {
		    		forceSync(ContextEnrollmentTriggerFlag.NETWORK.getValue());
		    		DebugLog.debug(tag, "context enroll is successfull.Updating network store");
		    		// Reached only when forceSync returns without throwing. After a failure the
		    		// network stays unsaved, so the next report of it counts as new again.
		    		bRet = cns.saveNetwork(ni);
		    	} catch (Exception e) {
		    		DebugLog.error(tag, "failed enrolling device : " + e.getMessage() );
	    			DebugLog.error(tag, "checkAndSync() passed but failed during storing network info ");
		    		// bRet should be false by default
		    	} 
	        }
	        return bRet;
	    }
	        
	    /**
	     * Throws CspGeneralException on any failed upload, with the message Network Error when the
	     * enroller's last error has type NETWORK. On success it stores the current time as
	     * g_contextEnrollUploadedTime.
	     */
	    public void forceSync(String triggerFlag) throws CspGeneralException {
	        
	    	lock.lock();
	        try {
	        
	            HashMap<String, String> syncParams = buildSyncParams();
	            // Added after buildSyncParams and later merged into the collected parameters by
	            // ContextEnroller.applyFilter.
	            syncParams.put("trigger_Flag", triggerFlag);
	            CdcPropertyStore cPropStore = new CdcPropertyStore(context);
	
	            // call the enroller
	            ContextEnroller cEnroller = new ContextEnroller(context);
	            cEnroller.setFilter(syncParams);
	            if (cEnroller.enroll()) {
	                // save the property
	                cPropStore.setValue("g_contextEnrollUploadedTime", 
	                        String.valueOf(CspClock.getCurrentUnixSeconds()));
	            }
	            else {
	                lastError = cEnroller.getLastError();
	                if(lastError != null && lastError.getErrorType() == CspErrorType.NETWORK) {
	                	DebugLog.error(tag, "context enrollment failed due to Network Error");
	                	throw new CspGeneralException("Network Error", 
	                			"Network Error");
	                }
	            	DebugLog.error(tag, "context enrollment failed");
	            	throw new CspGeneralException("context enrollment failed", 
           			"context enrollment failed");
	            }           
	
	        } finally {
	            lock.unlock();
	        }
	
	    }
	    
	    /**
	     * Produces the upload flags: dbsetup_time and dbupgrade_time when they are set and
	     * non-empty, plus is_enrolled and userinfo_modified.
	     */
	    private HashMap<String, String> buildSyncParams( ) {
	        HashMap<String, String> params = new HashMap<String, String>();
	        
	        // some information is fetched from the context setup properties
	        String[] syncKeys = {"dbsetup_time", 
	                        "dbupgrade_time"};
	        CdcPropertyStore cPropStore = new CdcPropertyStore(context);
	        String tempVal = null;
	        
	        for(int i=0; i< syncKeys.length;i++) {
	            // push only if you have got a valid value
	            tempVal = cPropStore.getValue(syncKeys[i]);
	            if(tempVal != null && !tempVal.isEmpty() ) {
	                params.put(syncKeys[i], tempVal);
	            }
	        }
	        String uploadedTime = cPropStore.getValue("g_contextEnrollUploadedTime");
	        long lastUploadedTime = 0;
	        try {
	        	// A missing property gives null, which parseLong rejects with
	        	// NumberFormatException, so absent and malformed times both count as 0.
	        	lastUploadedTime = Long.parseLong(uploadedTime);
	        } catch (NumberFormatException nfe) {
	        	DebugLog.debug(tag, "NumberFormatException while parsing uploadedTime in forceSync. Setting to 0");
	        	lastUploadedTime 		= 0;
	        	uploadedTime 			= "0";
	        }
	        // is_enrolled is true only when a positive upload time is stored, which happens after
	        // a successful forceSync.
	        boolean isFirstContext 	= lastUploadedTime <= 0x0 ? false : true;
	        params.put("is_enrolled", isFirstContext ? "true" : "false");
	        
	        // only when user info has changed c/w last upload time, send this flag as true. 
	        //else send it as false.
	        String userInfoModifiedTime	= cPropStore.getValue("g_userinfochangedTime");
	        long lastUserInfoMod		= 0;
	        try {
	        	lastUserInfoMod = Long.parseLong(userInfoModifiedTime);
	        } catch (NumberFormatException nfe) {
	        	DebugLog.debug(tag, "NumberFormatException while parsing userInfoModifiedTime in forceSync. Setting to 0");
	        	lastUserInfoMod 	= 0;
	        	userInfoModifiedTime= "0";
	        }
	        // Example: user info changed at 2000 with the last upload at 1500 gives true. A change
	        // at 1200 gives false, and no stored change time also gives false.
	        boolean isUserInfoChange	= (lastUserInfoMod > 0) && (lastUserInfoMod > lastUploadedTime) ? true : false;
	        params.put("userinfo_modified", isUserInfoChange ? "true" : "false");
	       
	        DebugLog.debug(tag, new StringBuilder()
	                    .append("lastuploadedTime : ").append(uploadedTime)
	                    .append(", isFirstContext: ").append(isFirstContext)
	                    .append(", lastUserInfoMod : ").append(userInfoModifiedTime)
	                    .append(" isUserInfoChange : ").append(isUserInfoChange).toString());
	        return params;
	    }

		public CspErrorException getLastError() {
			return lastError;
		}
	}
