/*
 * Builds and posts the context-enrollment payload for this device. enroll looks up the server URLs
 * through service discovery, fetches policy for appId and obtains the client id from
 * ClientIdEnroller. Then, under a class-wide lock, it builds the JSON with buildRequest and posts
 * it to the primary URL, falling back to the secondary if that post throws. buildRequest merges
 * the collected parameters with the filter from setFilter, adds network and time fields, and
 * attaches a payload for each app from AppDataStore and AppIdStore. setFilter must be called
 * before enroll to take effect.
 */
package com.zenrivio.csp.internal.base.enrollment.upload;

import android.content.Context;

import com.zenrivio.csp.internal.base.dbupgrade.CspClock;
import com.zenrivio.csp.internal.base.dbupgrade.DataUtils;
import com.zenrivio.csp.internal.base.dbupgrade.DbUpgrader;
import com.zenrivio.csp.internal.base.discovery.AppIdStore;
import com.zenrivio.csp.internal.base.discovery.ServiceConfig;
import com.zenrivio.csp.internal.base.discovery.ServiceDiscoveryClient;
import com.zenrivio.csp.internal.base.enrollment.CspEnrollStatus;
import com.zenrivio.csp.internal.base.enrollment.EnrollmentRecord;
import com.zenrivio.csp.internal.base.enrollment.sync.ClientIdEnroller;
import com.zenrivio.csp.internal.base.errorexception.CspErrorException;
import com.zenrivio.csp.internal.base.errorexception.CspErrorFactory;
import com.zenrivio.csp.internal.base.http.CspHttpClient;
import com.zenrivio.debug.DebugLog;
import com.zenrivio.csp.internal.base.policy.PolicyProvider;
import com.zenrivio.csp.internal.constants.ServerNames;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

public class ContextEnroller {
	
	private Context context;
	private static final String tag = ContextEnroller.class.getSimpleName();        
	/**
	 * Static and fair, so building and posting are serialized across all instances.
	 */
	private static final ReentrantLock lock=new ReentrantLock(true);
	/**
	 * A null or empty id passed to the constructor is ignored, and this default is kept.
	 */
	private String appId = "";
	/**
	 * Extra parameters that applyFilter merges into the collected ones; null or empty means none.
	 */
	private HashMap<String, String> filter;
	/**
	 * Set from the HTTP response each time a post throws and never reset, so after a later success
	 * it can still hold an older error.
	 */
	private CspErrorException lastError;
	
	public ContextEnroller(Context c, String appId)
	{
		context = c;
		if((appId!=null)&&(!appId.isEmpty()))
			this.appId =appId;
	}

	public ContextEnroller(Context c)
	{
		this(c,"");
	}
	
	
/**
 * Returns true only when a post to one of the URLs completes without throwing. It returns false
 * when discovery gives no config, no client id is found, or buildRequest returns an empty request.
 */
public boolean enroll() {
		
		DebugLog.debug(tag,"doEnroll()");
		ServiceDiscoveryClient sdc = new ServiceDiscoveryClient(context);
		ServiceConfig serviceConfig = sdc.getCspServerInfo("","get",ServerNames.SERVER_CONTEXT_ENROLLMENT.toString());
		if(serviceConfig == null){
			 DebugLog.error(tag, "Unable to get Context Enrollment URL's");
		     return false;
		}
		PolicyProvider pp = new PolicyProvider(context);
		pp.fetchPolicy(appId);
		boolean bRet = false;
		String jsonRequest = "";
		String url = "";
		String clientId = null;
		
		ClientIdEnroller sde = new ClientIdEnroller(context,"",true,false);
		EnrollmentRecord info = sde.getCspEnrollInfo();
		if(info == null)
		{
			DebugLog.error(tag, "deviceid empty.so no context upload.");
		}
		else
		{
			// if this deviceid is not active now. try to register now.
			if( (info.getStatus() != null) && (info.getStatus().equalsIgnoreCase(CspEnrollStatus.OFFLINE.getValue())) )
			{
				DebugLog.debug(tag, "deviceid is offline now.so trying to register it now.");
				ClientIdEnroller sde1 = new ClientIdEnroller(context);
				sde1.getCspEnrollInfo();
			}
			// No need to check if device id offline or not , just report device id
			clientId = info.getClientInfo().getClientId();
		}
		if((clientId == null)||(clientId.isEmpty()))
		{
			DebugLog.error(tag, "clientid is null or empty - with out which we cannot do anything");
			return bRet;
		}
		
		// The lock is taken only after the cheaper checks. It is released in finally, including on
		// the early return for an empty request.
		lock.lock();
        try {
			jsonRequest = buildRequest(clientId);
			if((jsonRequest == null)||(jsonRequest.isEmpty()))
			{
				DebugLog.error(tag, "clientid is null or empty - with out which we cannot do anything");
				return bRet;
			}
			
			// The primary URL is tried first and the loop breaks at the first success, so the
			// secondary is tried only after the primary post throws or is skipped.
			List urlList = new ArrayList();
			urlList.add(serviceConfig.getPrimaryUrl());
			urlList.add(serviceConfig.getSecondaryUrl());
			
			for (Object obj : urlList) {
				url = (String) obj;
				// Skips null, empty and the text null in any letter case.
				if(url != null && !url.isEmpty() && url.compareToIgnoreCase("null")!=0) {
					CspHttpClient httpClientPost = new CspHttpClient(context, appId, ServerNames.SERVER_CONTEXT_ENROLLMENT.toString() );
					// Each attempt uses a fresh client and appends /SyncContext to the base URL.
					url = url + "/SyncContext";
					try {
						httpClientPost.postRequest(url,jsonRequest,"application/json","");
						bRet = true;
						DebugLog.debug(tag,"context enroll successfull");
						break;
					} catch (Exception sdc_exception) {
						DebugLog.error(tag,"Exception in doEnroll while httpClient call :" + sdc_exception.getMessage());
						lastError = CspErrorFactory.create(httpClientPost.getResponse(), appId, ServerNames.SERVER_CONTEXT_ENROLLMENT.toString());
					}
				}
			}
        } catch (Exception e) {
            DebugLog.error(tag,"Exception in doEnroll:" +e.getMessage());
        } finally {
        	lock.unlock();
        }

		return bRet;
	}
	
	/**
	 * Returns an empty string when the filtered parameter map is null or empty; otherwise returns
	 * ContextEnrollRequest.toJson of the assembled request.
	 */
	private String buildRequest(String clientId) {
		ContextEnrollRequest cer = new ContextEnrollRequest();
		EnrollmentInfo ei = new EnrollmentInfo();
		String retVal = "";
		HashMap<String, String> ftParams = new FtParamsCollector().collectFtParams(context, appId);
		//handle filtered requests here..
		ftParams = applyFilter(ftParams);
		
		if((ftParams ==null) || ftParams.isEmpty())
		{
			return retVal;
		}
		// network_id and uploadtime are put after the filter merge, so they replace any entries of
		// the same name from the collector or the filter.
		ftParams.put("network_id", CspClock.getNetworkDetails(context).buildNetworkId());
		ftParams.put("uploadtime", String.valueOf(CspClock.getCurrentUnixSeconds()));
		ei.setClientId(clientId);
		ei.setApplicationId(appId);
		ei.setSdkVersion(DbUpgrader.getVersionName());
		ei.setAdditionalParams(ftParams);
		cer.setEnrollRequest(ei);
		
		//pick up all the app data from the db and put it into enrollment payload
		AppDataStore cds = new AppDataStore(context);
		HashMap<String, String> appData = cds.getAppData();
		AppIdStore as = new AppIdStore(context);
		HashMap<String, String> appStates = as.getAllStates();
		
		HashMap<String, EnrollmentPayload> apps = new HashMap<String, EnrollmentPayload>();
		if(!appData.isEmpty())
		{
			
			
			HashMap<String, String> appUserInfo = new HashMap<String, String>();
			// Each stored app's JSON is split into extras and user info. User-info entries from
			// all apps are pooled into one key_types map, where a later app's value replaces an
			// earlier one for the same key.
			for(String appId : appData.keySet())
			{
				EnrollmentDataSerializer ds = new EnrollmentDataSerializer();
				ds.load(appData.get(appId));
				for(String k : ds.getUserInfo().getData().keySet() )
				{
					appUserInfo.put(k, ds.getUserInfo().getData().get(k));
				}
				
				EnrollmentPayload ep = new EnrollmentPayload();
				KeyInfoPayload kip = new KeyInfoPayload();
				kip.setExtras(ds.getData());
				JsonStringMap jkt = new JsonStringMap();
				jkt.setEntries(ds.getUserInfo().getData());
				kip.setKeyTypes(jkt);
				AppStatusPayload asp = new AppStatusPayload();
				// Status is read through a new AppIdStore for each app; appStates is used only for
				// apps that have no stored data.
				asp.setAppStatus(new AppIdStore(context).getState(appId));
				ep.setPp(kip);
				ep.setSdk(asp);
				apps.put(appId, ep);
			}
			JsonStringMap jsm = new JsonStringMap();
			jsm.setEntries(appUserInfo);
			cer.setKeyTypes(jsm);
		} 
		//due to absence of any app which is present in db, add here
		for(String appId : appStates.keySet())
			if(!apps.containsKey(appId))
			{
				EnrollmentPayload ep = new EnrollmentPayload();
				AppStatusPayload asp = new AppStatusPayload();
				asp.setAppStatus(appStates.get(appId));
				ep.setSdk(asp);
				apps.put(appId, ep);
			}

	
		//apps - information
		JsonArrayMap jam = new JsonArrayMap();
		jam.setEntries(apps);
		cer.setApps(jam);
		return cer.toJson();
	}
	
	
	/**
	 * Null input becomes an empty map. The country code from CspClock is always added, and then
	 * the filter, if it has entries, is merged in through DataUtils.mergeMaps.
	 */
	private HashMap<String, String> applyFilter(HashMap<String, String> ftParams) {
		if (ftParams == null)
			ftParams = new HashMap<String, String>();
		
		 ftParams.put("", 
				 CspClock.getCountryCode());
		
		if((filter == null) || filter.isEmpty()) {
			return ftParams;
		}
		else
			return DataUtils.mergeMaps(ftParams, filter);
	}

	public void setFilter(HashMap<String, String> filter) {
		this.filter = filter;
	}

	public CspErrorException getLastError() {
		return lastError;
	}
}
