/*
 * Resolves a policy entry for an app id from the on-device PolicyStore, from policy servers found
 * through service discovery, from the "MDC" policy when a server answered 404, from a stale cached
 * copy, or from built-in defaults, depending on the PolicyLookup mode. An entry whose getUpdated()
 * is true is treated as expired: it is used only after every fresher source has failed. All
 * getPolicy calls are serialized through one static fair lock shared by every instance. The
 * instance field lastErrorInfo carries the HTTP error from fetchFromServer to fallbackToMdc within
 * one call, so the server fetch must run before the fallback check. Fresh server results are
 * written back to the store and, when postRefresh is set, announced as a "policyrefresh" event;
 * getMergedPolicy layers a result over the default policy.
 */
package com.zenrivio.csp.internal.base.policy;

import android.content.Context;

import com.zenrivio.csp.common.api.exception.CspGeneralException;
import com.zenrivio.csp.internal.base.cache.SourceIdCache;
import com.zenrivio.csp.internal.base.discovery.ServiceDiscoveryClient;
import com.zenrivio.csp.internal.base.dbupgrade.CspClock;
import com.zenrivio.csp.internal.base.dbupgrade.DbUpgrader;
import com.zenrivio.csp.internal.base.errorexception.CspErrorFactory;
import com.zenrivio.csp.internal.base.errorexception.CspErrorException;
import com.zenrivio.csp.internal.base.errorexception.CspHttpException;
import com.zenrivio.csp.internal.base.events.CachedEvent;
import com.zenrivio.csp.internal.base.events.EventContext;
import com.zenrivio.csp.internal.base.events.EventDispatcher;
import com.zenrivio.debug.DebugLog;
import com.zenrivio.csp.internal.base.http.CspHttpClient;
import com.zenrivio.csp.internal.constants.PolicyLookup;
import com.zenrivio.csp.internal.constants.ServerNames;

import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantLock;

/**
 * PolicyClient provides policy in the form of policyDocument for given appId and policy lookup option.
 *
 */
public class PolicyClient {
	private Context context;
	private boolean postRefresh;
	private CspErrorException lastErrorInfo;
	/**
	 * Static and fair, so concurrent lookups from any PolicyClient instances run one at a time,
	 * roughly in arrival order; store reads, network calls and lastErrorInfo updates never
	 * interleave between them.
	 */
	private static final ReentrantLock lock = new ReentrantLock(true);
    private boolean allowStale;

	/**
     * PolicyClient constructor
     * @param context
     * @param postRefresh
     */
	public PolicyClient(Context context, boolean postRefresh){
		this.context = context;
		this.postRefresh = postRefresh;
		// The two-argument constructor always permits stale policies to be returned.
		allowStale = true;
	}

	/**
	 * This constructor allows the caller to decide whether stale policies may be returned.
	 * @param context
	 * @param postRefresh
	 * @param allowStale whether a stale cached policy may be returned
	 */
	public PolicyClient(Context context, boolean postRefresh, boolean allowStale){
		this.context = context;
		this.postRefresh = postRefresh;
		this.allowStale = allowStale;
	}

	/**
     * Gets the policy in the form of policyEntry for the given appId and the policyLookUp mode.
     *
     * @param appId
     * @param policyLookup
     * @return PolicyEntry
     * @throws CspGeneralException
     */
    public PolicyEntry getPolicy(String appId, PolicyLookup policyLookup) throws CspGeneralException {
    	PolicyEntry response = null;

    	// The app id is checked before taking the lock, so an invalid id fails at once without
    	// waiting for other lookups.
    	if(!DbUpgrader.isValidValue(appId)) {
    		DebugLog.debug("CspPolicyClientV2", "appid is invalid");
    		throw new CspGeneralException("appid is invalid", "appid is invalid");
    	}

		lock.lock();
		try {
			// Cache mode never reaches the network; it returns a fresh cached entry, an accepted
			// stale one, or null.
			if (policyLookup == PolicyLookup.cache) {
				DebugLog.debug("CspPolicyClientV2", "Loading policy from cache for appId: " + appId);
				response = readCachedPolicy(appId);
				if(response != null && !response.getUpdated()) {
					DebugLog.info("CspPolicyClientV2", "Policy fetch from cache successful. Returning non-stale policy.");
				} else if (useStalePolicy(appId, response)) {
					DebugLog.info("CspPolicyClientV2", "Policy fetch from cache successful. Returning stale policy.");
				} else {
					DebugLog.info("CspPolicyClientV2", "Unable to get policy from cache, returning null.");
					response = null;
				}
			} else {
				PolicyEntry serverpolicyResponse = null;
				// Cleared so that a 404 left by an earlier call cannot trigger the MDC fallback
				// for this one.
				lastErrorInfo = null;
				serverpolicyResponse = fetchFromCacheOrServer(appId);
				if(serverpolicyResponse != null && !serverpolicyResponse.getUpdated()) {
					response = serverpolicyResponse;
				} else {
					PolicyEntry mdcPolicyResponse = fallbackToMdc(appId);
					if(mdcPolicyResponse != null && !mdcPolicyResponse.getUpdated()){
						response = mdcPolicyResponse;
					} else {
						// When the app had nothing at all, the MDC result (possibly expired,
						// possibly null) becomes the stale candidate instead.
						if(serverpolicyResponse == null)
							serverpolicyResponse = mdcPolicyResponse;

						if (useStalePolicy(appId, serverpolicyResponse)) {
							response = serverpolicyResponse;
						} else if (policyLookup != PolicyLookup.cacheServerThenDefault) {
							response = null;
						} else {
							DebugLog.debug("CspPolicyClientV2", "filling default policy for appid" + appId);
							PolicyDocument pDoc = new PolicyDefaults().getDefaultPolicy(appId);
							if(pDoc == null) {
								response = null;
							} else {
								// The default policy is not stored; its source is the current Unix
								// time in seconds, as for server results.
								response = new PolicyEntry(appId, pDoc.toJson(), pDoc, String.valueOf(CspClock.getCurrentUnixSeconds()));
							}
						}
					}
				}
			}
		} finally {
			lock.unlock();
		}
        return response;
    }

    /**
     * Does a getPolicy and then merges that policy with the default product policy
     * @param appId
     * @param policyLookUp
     * @return
     */
    public PolicyEntry getMergedPolicy(String appId, PolicyLookup policyLookUp){
    	// Any exception from getPolicy is logged and swallowed, so this method returns null
    	// instead of throwing.
    	PolicyEntry inputPolicy = null;
    	try {
    		inputPolicy = this.getPolicy(appId, policyLookUp);
    	} catch (Exception ex) {
    		DebugLog.debug("CspPolicyClientV2", "Exception in getSerializedPolicy" + ex.getMessage());
    	}

  		if (inputPolicy == null){
    		DebugLog.debug("CspPolicyClientV2", "unable to get rawpolicy");
    	} else {
    		PolicyDefaults pol = new PolicyDefaults();
    		PolicyDocument tempdoc = new PolicyDocument();
    		// Layers are loaded into one document in order: product defaults, then the MDC policy
    		// for app ids PolicyDefaults does not know, then the app's own policy data.
    		tempdoc = pol.getDefaultPolicy(appId);
    		// Policy id and version are blanked after each layer that is not the app's own, so
    		// only the app's own policy data can set them.
    		tempdoc.setPolicyId("");
    		tempdoc.setPolicyVersion("");
    		if (!pol.isKnownAppId(appId)){
    			DebugLog.info("CspPolicyClientV2", "merging is required");
    			PolicyEntry mdcEntry = null;

    			try {
					// A separate getPolicy call with the same lookup mode; it takes and releases
					// the lock on its own.
					mdcEntry = getPolicy("MDC", policyLookUp);

	    			if (mdcEntry == null){
	    				DebugLog.debug("CspPolicyClientV2", "mdc retrival failed");
	    			} else {
	    				tempdoc.load(mdcEntry.getPolicyData());
	    				tempdoc.setPolicyId("");
	    				tempdoc.setPolicyVersion("");
	    			}
				} catch (Exception ex) {
					DebugLog.debug("CspPolicyClientV2", "Exception in getSerializedPolicy" + ex.getMessage());
				}
    		}
    		// If the app's own policy data fails to load, the whole result is null even though the
    		// default and MDC layers loaded.
    		if (tempdoc.load(inputPolicy.getPolicyData()) == false){
    			DebugLog.debug("CspPolicyClientV2", "unable to load rawpolicy "+ inputPolicy.getPolicyData());
				inputPolicy = null;
			} else {
    			// The merged entry keeps the source time of the app's own policy.
    			inputPolicy = new PolicyEntry(appId, tempdoc.toJson(), tempdoc, inputPolicy.getSource());
    		}
    	}
		return inputPolicy;
    }

    /**
     * Returns a fresh cached entry without any network call; otherwise it tries the servers and
     * stores their result, or falls back to the expired cache entry when every server fails.
     * Returns null for an empty app id, or when there is neither a server result nor a cache
     * entry.
     */
    private PolicyEntry fetchFromCacheOrServer(String appId) {
		PolicyEntry result = null;
		if (!appId.isEmpty()){
			PolicyEntry cacheEntry = readCachedPolicy(appId);
			if(cacheEntry != null && !cacheEntry.getUpdated()){
				DebugLog.info("CspPolicyClientV2", "Returning non-expired policy from cache");
				result = cacheEntry;
			} else {
				PolicyEntry webEntry = fetchFromServers(appId);
				if (webEntry != null){
					DebugLog.info("CspPolicyClientV2", "Returning fresh policy from server");
					storePolicy(appId, webEntry);
					result = webEntry;
				} else if (cacheEntry != null) {
					DebugLog.info("CspPolicyClientV2", "Returning expired policy from cache, as fetching from server failed, based on lookup, caller of this method should handle");
					result = cacheEntry;
				}
			}
		}
		return result;
	}


	private PolicyEntry readCachedPolicy(String appId){
		// Reads through a new PolicyStore on each call; null means nothing is stored for this app
		// id.
		PolicyEntry cacheEntry = new PolicyStore(context).loadPolicy(appId);
		if (cacheEntry == null) {
			DebugLog.debug("CspPolicyClientV2", "unable to get policy data from cache" + appId);
		} else {
			DebugLog.info("CspPolicyClientV2", String.format("Got policy from cache time=%s", cacheEntry.getSource()));
		}
		return cacheEntry;
	}

    /**
     * Builds the request parameters once and tries the discovered servers in list order, stopping
     * at the first that yields a parsable policy.
     */
    private PolicyEntry fetchFromServers(String appId) {
    	PolicyEntry entry = null;
    	ArrayList<String> servers = getPolicyServers(appId);
		if (servers == null || servers.size() == 0){
			DebugLog.debug("CspPolicyClientV2", "unable to get policy servers");
			return null;
		}
		PolicyRecord prec;
		prec = new PolicyStore(context).loadParams(appId);

		if(prec == null){
			DebugLog.info("CspPolicyClientV2", String.format("unable to get policy params for appid %s ", appId));
			// With no stored parameters, an empty record is used and every field below is filled
			// from the device.
			prec = new PolicyRecord();
		}
		// Stored device type, OS and location are kept; only missing or empty ones are filled from
		// the device.
		if (prec.getDeviceType() == null || prec.getDeviceType().isEmpty()) {
			prec.setDeviceType(CspClock.getDeviceType(context));

		}

		if (prec.getDeviceOs() == null || prec.getDeviceOs().isEmpty()) {
			prec.setDeviceOs(CspClock.getOsName());

		}
		if (prec.getLocation() == null || prec.getLocation().isEmpty()) {
			prec.setLocation(CspClock.getCountryCode());
		}

		// The app id is always set to the requested one, whatever the stored record held.
		prec.setAppId(appId);

		for (String server : servers){
			if (server != null){
				// Empty entries and the literal text "null" are skipped rather than requested.
				if (server.isEmpty() || (server.compareToIgnoreCase("null") == 0)) {
					continue;
				}
				entry = fetchFromServer(server, prec);
				if (entry != null){
					DebugLog.info("CspPolicyClientV2", "got policy for appid %s" + appId);
					break;
				}
			}
		}
		return entry;
	}

	private PolicyEntry fetchFromServer(String server,PolicyRecord precord){
		// The request goes to the server's "Policy/GetConfig" path, with the parameter record sent
		// as a JSON body.
		CspHttpClient httpClient = new CspHttpClient(context, precord.getAppId(), ServerNames.SERVER_POLICY.toString());

		PolicyEntry policyEntry = null;
		try {
			String dataStr = httpClient.postRequest(
                    String.format("%sPolicy/GetConfig", server),
                    precord.toJson(), "application/json",
                    "YOUR_CSP_APP_ID").getBody();
			// An empty body counts as failure; a body that fails to parse as a PolicyDocument is
			// rejected just below.
			if (dataStr != null && dataStr.isEmpty()) {
				DebugLog.debug("CspPolicyClientV2", "Failed to retrieve HTTP body for policy file request");
				return null;
			}
			PolicyDocument doc = new PolicyDocument();
			boolean success = doc.load(dataStr);
			if(!success){
				DebugLog.debug("CspPolicyClientV2", "Failed to deserialize the received policy from server");
				return null;
			}
			// Source ids cached for this app are dropped only after a new policy has parsed
			// successfully.
			SourceIdCache.removeSourceIds(precord.getAppId());
			// The source is the fetch time in Unix seconds as a string; storePolicy saves it as
			// the cache time.
			policyEntry = new PolicyEntry(precord.getAppId(), dataStr, doc, String.valueOf(CspClock.getCurrentUnixSeconds()));
		} catch (CspHttpException e) {
			// Only CspHttpException is caught here; any other exception propagates up through
			// getPolicy.
			if (e != null){
				DebugLog.debug("CspPolicyClientV2", String.format("REST call failed, %s", e.getMessage()));
				// The HTTP error is kept so fallbackToMdc can check its status code; each server
				// lookup in getPolicy clears it first.
				lastErrorInfo = CspErrorFactory.create(httpClient.getResponse(), precord.getAppId(), ServerNames.SERVER_POLICY.toString());
			}
		}

		return policyEntry;
	}

	/**
	 * Stores the given policy
	 * @param appId
	 * @param entry
	 */
	private void storePolicy(String appId, PolicyEntry entry) {
	    DebugLog.info("CspPolicyClientV2", "storing policy for appid " + appId);
	    // Nothing is stored and no event is posted when the app id, policy data or source time is
	    // empty.
	    if(appId.isEmpty() || entry.getPolicyData().isEmpty() || entry.getSource().isEmpty()){
	        DebugLog.debug("CspPolicyClientV2", String.format("invalid input passed for appid=%s time=%s", appId, entry.getSource()));
	    } else {
	    	new PolicyStore(context).storePolicy(appId, entry.getPolicyData(), entry.getSource());
	    	// Post policy refresh
            if (postRefresh) {
                DebugLog.info("CspPolicyClientV2", "posting policy referesh for appid" + appId);
                CachedEvent event = new CachedEvent();
                event.setEventData(entry.getPolicyData());

                EventContext ec = new EventContext();
                ec.setAppId(appId);
                ec.setCategory("core");
                ec.setEventId("policyrefresh");
                event.setContext(ec);
                event.setVersion("v1");
                EventDispatcher.getInstance(context).postEvent(event);
            }
	    }
	}


	public ArrayList<String> getCachedAppIds(){
		// Lists the app ids that have a policy saved in the store.
		return new PolicyStore(context).listAppIds();
	}

	/**
	 * Returns true only for an expired entry, when this client allows stale results, and when its
	 * data parses and PolicyDefaults accepts it as a default production policy. A fresh or null
	 * entry gives false, so callers check freshness themselves first.
	 */
	private boolean useStalePolicy(String appId, PolicyEntry serverpolicyResponse){
	    boolean result = false;
	    if (serverpolicyResponse != null && serverpolicyResponse.getUpdated() && allowStale){
			DebugLog.info("CspPolicyClientV2", "Policy fetch from cache successful. Returning stale policy.");
			PolicyDocument tempdoc = new PolicyDocument();
			if (tempdoc.load(serverpolicyResponse.getPolicyData()) && new PolicyDefaults().isDefaultProdPolicy(tempdoc)){
				DebugLog.info("CspPolicyClientV2", "appid " + appId + " sending stale policy " + serverpolicyResponse.getPolicyData());
				result = true;
			} else {
				DebugLog.info("CspPolicyClientV2", "Failed to load cached policy for appid" + appId + " policy " + serverpolicyResponse.getPolicyData());
			}
	    }
	    return result;
	}

	/**
	 * Used only when the defaults allow MDC fallback for this app id, the id is not "MDC" itself,
	 * and the last server error carried HTTP status 404. For example, app "X" receives a 404, MDC
	 * is then loaded from cache or server and stored under "X", so the next lookup for "X" finds
	 * the MDC data in its cache.
	 */
	private PolicyEntry fallbackToMdc(String appId ) {
		PolicyEntry result = null;

		PolicyDefaults defaults = new PolicyDefaults();
		if(defaults.canFallbackToMdc(appId) && appId.compareToIgnoreCase("MDC") != 0){

			String httpStatusCode = null;
			// lastErrorInfo stays null when the cache was fresh or no server request failed, so no
			// fallback happens in those cases.
			if (lastErrorInfo != null){
				httpStatusCode = lastErrorInfo.getValue("HTTPSTATUSCODE");
			}

			if (httpStatusCode != null && httpStatusCode.equalsIgnoreCase("404")){
				DebugLog.debug("CspPolicyClientV2", String.format("unable to get policy from cache/web for appid %s . so trying mdc now", appId));
				PolicyEntry mdcEntry = fetchFromCacheOrServer("MDC");
				if (mdcEntry != null){
					DebugLog.info("CspPolicyClientV2", "storing mdc policy for appId :" + appId);
					storePolicy(appId, mdcEntry);
                    result = mdcEntry;
				}
			}
		} else {
			DebugLog.info("CspPolicyClientV2", "AppId "+appId+" should not fall back to mdc.");
		}
		return result;
	}

	/**
	 * "YOUR_CSP_APP_ID" and "MDC" use the policy service of the "YOUR_CSP_APP_ID" id; other app
	 * ids first try their own policy-orchestration service.
	 */
	private ArrayList<String> getPolicyServers(String appId){
		ArrayList<String> servers = null;
    	if(!DbUpgrader.isValidValue(appId)) {
    		return null;
    	}

		ServiceDiscoveryClient sdClient = new ServiceDiscoveryClient(context);

		if (appId.equalsIgnoreCase("YOUR_CSP_APP_ID") || appId.equalsIgnoreCase("MDC")){
			servers = sdClient.getServiceUrls("YOUR_CSP_APP_ID", "get",  ServerNames.SERVER_POLICY.toString());
		} else {
			servers = sdClient.getServiceUrls(appId, "get", ServerNames.SERVER_POLICY_ORCHESTRATION.toString());
			// On an SD_FAILED error, the orchestration URL is looked up under "YOUR_CSP_APP_ID";
			// on SERVICE_NOT_PRESENT, that id's policy service is used; any other error leaves the
			// list null.
			if (servers == null) {
				CspErrorException errorInfo = sdClient.getErrorInfo();
				if ( errorInfo != null){
					if (errorInfo.getValue("SD_FAILED") != null){
						DebugLog.info("CspPolicyClientV2", "SD failed for point product appid "+appId+ "Trying fetching policy orchestration URL from CSP SD response.");
						servers = sdClient.getServiceUrls("YOUR_CSP_APP_ID", "get", ServerNames.SERVER_POLICY_ORCHESTRATION.toString());
					} else if (errorInfo.getValue("SERVICE_NOT_PRESENT") != null){
						DebugLog.info("CspPolicyClientV2", "policy orchestration service not configured for point product appid :" + appId);
						servers = sdClient.getServiceUrls("YOUR_CSP_APP_ID", "get", ServerNames.SERVER_POLICY.toString());
					}
				}
			}
		}
		return servers;
	}

}
