/*
 * Resolves service discovery for an application and hands back per-service URLs. Every public
 * lookup goes through resolveDiscovery, which first checks a persisted copy. It reuses that copy
 * when it has not expired and its routing params still match; otherwise it posts a request JSON to
 * the discovery endpoint and persists the parsed answer. If that fails, it falls back to the
 * stored copy or a built-in default list. A static fair lock serializes this across all instances,
 * and getCspServerInfo and getServiceUrls record failures in errorInfo for getErrorInfo to expose.
 */
package com.zenrivio.csp.internal.base.discovery;

import android.content.Context;

import com.zenrivio.csp.internal.base.dbupgrade.CspClock;
import com.zenrivio.csp.internal.base.dbupgrade.DataUtils;
import com.zenrivio.csp.internal.base.dbupgrade.DbUpgrader;
import com.zenrivio.csp.internal.base.enrollment.EnrollmentRecord;
import com.zenrivio.csp.internal.base.enrollment.sync.ClientIdEnroller;
import com.zenrivio.csp.internal.base.errorexception.CspErrorException;
import com.zenrivio.csp.internal.base.errorexception.CspErrorFactory;
import com.zenrivio.csp.internal.base.errorexception.CspHttpException;
import com.zenrivio.csp.internal.base.errorexception.ErrorInfoSerializerType;
import com.zenrivio.csp.internal.base.dbupgrade.EnvConfig;
import com.zenrivio.csp.internal.base.logging.EventLogger;
import com.zenrivio.debug.DebugLog;
import com.zenrivio.csp.internal.base.http.CspHttpClient;
import com.zenrivio.csp.internal.base.http.UrlUtils;
import com.zenrivio.csp.internal.constants.RESTErrors;
import com.zenrivio.csp.internal.constants.ServerNames;

import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantLock;

/**
 * This class does the Service discovery.
 */
public class ServiceDiscoveryClient {
	private static final String TAG = ServiceDiscoveryClient.class.getSimpleName(); 

    /**
     * Static and only read by buildRequestJson; while true, each discovery request carries the
     * enrolled client id and nonce.
     */
    private static boolean enrollmentEnabled = true;
    /**
     * Shared by all instances and filled lazily by getDiscoveryUrl; an empty value means it has
     * not been built yet.
     */
    private static String discoveryUrl = "";
    private Context context;

    /**
     * Created lazily by getCspServerInfo or getServiceUrls, so it is null until one of them runs;
     * successful calls leave it untouched, so it keeps the last failure set.
     */
    private CspErrorException errorInfo;

    /**
     * Static so that discovery from every instance is serialized; fairness makes waiting threads
     * acquire it in arrival order.
     */
    private static ReentrantLock requestLock = new ReentrantLock(true);

    public ServiceDiscoveryClient(Context context)
    {
        this.context = context;
    }

    /**
     * Returns the first ServiceConfig whose service name matches serviceAlias exactly
     * (case-sensitive compareTo), or null after recording why in errorInfo.
     */
    public ServiceConfig getCspServerInfo(String appId, String serverUrl, String serviceAlias)
    {
        ServiceConfig url = null;
        if(errorInfo == null)
            errorInfo = new CspErrorException();

        // Default codes for a list that arrived but lacks the alias; they become SD_FAILED when no
        // list came back at all.
        String errorCode = "SERVICE_NOT_PRESENT";
        String errorDesc = "SERVICE_NOT_PRESENT";

        String discoverMsg;

        try
        {
            ServiceDiscoveryResult result;

            ServerInfo info = new ServerInfo();
            info.setApplicationId(appId);
            // The serverUrl argument travels as the ServerInfo ppVersion.
            info.setPpVersion(serverUrl);

            result = resolveDiscovery(info);
            if((result == null) || (result.getUrls() == null))
            {
                discoverMsg = "unable to get server urls";
                DebugLog.error(TAG, discoverMsg);
                errorCode = "SD_FAILED";
                errorDesc = "SD_FAILED";
            }
            else    // Populate the required URL
            {
                for (ServiceConfig url1 : result.getUrls())
                {
                    // A null service name or null alias throws here, which the catch below turns
                    // into SD_FAILED and a null result.
                    if (url1.getServiceName().compareTo(serviceAlias) == 0)
                    {
                        url = url1;
                        break;
                    }
                }
            }

            if(url == null)
            {
                errorInfo.setError(errorCode, errorDesc);
            }

        }catch(Exception ex)
        {
            DebugLog.error(TAG,"Exception in getCSPServerInfo :"+ex.getMessage());
            // Any exception during discovery or matching yields SD_FAILED, overriding whatever
            // code was chosen above.
            errorInfo.setError("SD_FAILED", "SD_FAILED");
        }

        return url;
    }

    /**
     * Returns the non-empty primary URL followed by the non-empty secondary URL, or null when
     * neither exists; e.g. primary "a" and secondary "" gives ["a"]. Both id arguments must be
     * non-null, since isEmpty is called on them directly.
     */
    public ArrayList<String> getServiceUrls(String applicationId, String ppVersion, String serviceName){

        ArrayList<String> listOfServers = null ;
        ArrayList<String> urls = new ArrayList<String>() ;
        if(errorInfo == null)
            errorInfo = new CspErrorException();
        // The application id is checked before the service name, so when both are empty only one
        // error is recorded.
        if (applicationId.isEmpty()){
            DebugLog.error(TAG, "appid is empty");
            errorInfo.setError("MANDATORY_PARAMS_NOT_PRESENT", "MANDATORY_PARAMS_NOT_PRESENT");
        }else if (serviceName.isEmpty()){
            DebugLog.error(TAG, "serviceName is empty");
            errorInfo.setError("MANDATORY_PARAMS_NOT_PRESENT", "MANDATORY_PARAMS_NOT_PRESENT");
        }
        else{
            String discoverMsg = String.format("doing service discovery for appid %s serviceName %s", applicationId, serviceName);
            DebugLog.info(TAG, discoverMsg);
            // On a null config, getCspServerInfo has already set errorInfo, so nothing more is
            // recorded here.
            ServiceConfig config = getCspServerInfo(applicationId, ppVersion, serviceName);
            if( config !=null){
                String primaryUrl = config.getPrimaryUrl();
                if( primaryUrl != null && !primaryUrl.isEmpty()){
                    urls.add(primaryUrl);
                }else{
                    DebugLog.info(TAG, "primaryUrl is empty");
                }

                String secondaryUrl = config.getSecondaryUrl();
                if( secondaryUrl != null && !secondaryUrl.isEmpty()){
                    urls.add(secondaryUrl);
                }else{
                    DebugLog.info(TAG, "secondaryURL is empty");
                }

                // A matched service with two empty URLs is reported as SERVICE_NOT_PRESENT.
                if(urls.size() == 0){
                    errorInfo.setError("SERVICE_NOT_PRESENT", "SERVICE_NOT_PRESENT");
                }

            }
            if(urls.size() > 0){
                listOfServers = urls;
            }
        }
        return listOfServers;
    }

    /**
     * Returns the whole discovered list without touching errorInfo; failures only show up in the
     * log.
     */
    public ArrayList<ServiceConfig> getServerUrls(String appId, String serverUrl) {
        ArrayList<ServiceConfig> ret = null;

        ServerInfo info = new ServerInfo();
        info.setApplicationId(appId);
        info.setPpVersion(serverUrl);

        ServiceDiscoveryResult result = discover(info);
        if((result != null) && (result.getUrls() != null))
        {
            ret = result.getUrls();
        }else
        {
            DebugLog.error(TAG, "service discovery failed for appId :" + appId);
        }

        return ret;
    }

    public ServiceDiscoveryResult discover(ServerInfo info)
    {
        ServiceDiscoveryResult ret = resolveDiscovery(info);

        return ret;
    }

    /**
     * Returns the cached result, a fresh one, a stale cached one, the built-in default, or null,
     * in that order of preference as traced below. Each path runs entirely under requestLock.
     */
    private ServiceDiscoveryResult resolveDiscovery(ServerInfo serverInfo)
    {
        ServiceDiscoveryResult ret = null, temp = null;
        boolean isRoutingParamsSame = false;
        String json;

        requestLock.lock();
        try
        {
            //Check if there is an existing copy of service discovery in the store
            temp = loadFromStore(serverInfo);
            if(temp != null)
            {
                // Params differ only when the caller's ServerInfo isLoaded() and its map differs
                // from the stored one; an unloaded ServerInfo always counts as matching.
                if (serverInfo.isLoaded() && !DataUtils.mapsEqual(temp.getRoutingParams(), serverInfo.getRoutingParams())) {
                    logMessage("The routingParams are not same for appid:" + serverInfo.getApplicationId() + ", routingParamsAreSame is set to false");
                } else
                    isRoutingParamsSame = true;

                if(temp.isExpired())
                {
                    logMessage("SD ttl is expired");
                    //Since SD has expired, reuse the stored routing params for the new request.
                    if (!serverInfo.isLoaded()) {
                        // An expired copy passes its stored routing params on to the new request
                        // when the caller supplied none.
                        serverInfo.setRoutingParams(temp.getRoutingParams());
                    }
                }
                else    // If not expired
                {
                    if (isRoutingParamsSame)
                    {    // And if routingParams are same -->  DO NOT do fresh SD, return from the store
                        logMessage("routingParams are same for appid:" + serverInfo.getApplicationId() + ", so returning from cache");
                        // This return still runs the finally block, so the lock is released.
                        ret = temp;
                        return ret;
                    }
                }
            }
            else    // Store does NOT have SD
            {
                // With nothing stored there is nothing to mismatch, but the fallback below still
                // needs temp to be non-null.
                isRoutingParamsSame = true;
            }

            //Do a fresh Service Discovery if: (1) SD is not in cache, (2) Time has expired, (3) RoutingParams are NOT same
            //For the above 3 cases, do not read from the buffer; instead submit a request for service discovery.
            json = fetchDiscoveryJson(serverInfo);
            // Accepts only a non-empty body under 20 * 1024 = 20480 characters; fetchDiscoveryJson
            // already turns oversized or failed bodies into "".
            if (!json.isEmpty() && json.length() < 20 * 1024)
            {
                ret = new ServiceDiscoveryResult();
                if (ret.load(json))
                {
                    ServiceDiscoveryStore sdStore = new ServiceDiscoveryStore(context);
                    // The TTL and routing params are saved with the JSON so that loadFromStore can
                    // later judge expiry and matching. If saving fails, the parsed result is
                    // discarded and the fallback below replaces it.
                    boolean fRet = sdStore.storeDiscovery(serverInfo.getApplicationId(), json, ret.getTtl()
                            , DataUtils.mapToJson(serverInfo.getRoutingParams()));
                    if(fRet)
                    {
                        return ret;
                    }
                    String discoverMsg = String.format("Unable to store sd json %s", json);
                    EventLogger.getInstance(context).log(TAG, discoverMsg);
                }
                else
                {
                    String discoverMsg = String.format("Unable to parse sd json %s", json);
                    EventLogger.getInstance(context).log(TAG, discoverMsg);
                }
            }
            else
            {
                String discoverMsg = String.format("Invalid Service discovery response, size=%d", json.length());
                EventLogger.getInstance(context).log(TAG, discoverMsg);
            }

            // Fall back to the stored copy, or to the built-in list for the default application
            if (isRoutingParamsSame && (temp != null))
            {
                // A stale copy is preferred to nothing, e.g. an expired cache combined with a
                // failed request returns the expired result rather than null.
                ret = temp;
            }
            else if("YOUR_CSP_APP_ID".compareTo(serverInfo.getApplicationId()) == 0)
            {
                // Only the fixed application id gets the built-in list; other applications get
                // null.
                ret = new DefaultServiceDiscovery(context).createDefaultConfig();
            }
            else
            {
                ret = null;
            }
        }
        finally
        {
            requestLock.unlock();
        }

        return ret;
    }

    private ServiceDiscoveryResult loadFromStore(ServerInfo serverInfo)
    {
        ServiceDiscoveryStore sdStore = new ServiceDiscoveryStore(context);
    	// The stored TTL is treated as an absolute expiry time in Unix seconds.
    	ServiceDiscoveryResult ret = sdStore.readDiscovery(serverInfo.getApplicationId());
    	if (ret != null)
        {
            long curTimeInSecs = CspClock.getCurrentUnixSeconds();
            long existingTTL = Long.valueOf( ret.getTtl() );

            // Strictly greater: with TTL 1000, time 1000 is still valid and 1001 is expired.
            if(curTimeInSecs > existingTTL )
            {
                ret.setExpired(true);
            }
        }

        if (ret == null)
            return null;

        return ret;
    }

    /**
     * Makes at most two POST attempts and returns the body, or "" on failure, so that callers can
     * test isEmpty without a null check.
     */
    private String fetchDiscoveryJson(ServerInfo serverInfo)
    {
        String ret = null;
        // The request body is built once and reused for the retry.
        String requestJson = buildRequestJson(serverInfo);

        String discoveryUrl = getDiscoveryUrl();        
        
        int retryCnt = 0;
        while(retryCnt < 2) 
        {
            // Each attempt gets a new client so that getResponse reflects only that attempt.
            CspHttpClient httpClient = new CspHttpClient(context, serverInfo.getApplicationId(), ServerNames.SERVER_DISCOVERY.toString());
            try {
                // The request is sent under the fixed application id, not the one being
                // discovered.
                ret = httpClient.postRequest(discoveryUrl, requestJson, "application/json", "YOUR_CSP_APP_ID").getBody();
                if(ret == null || ret.isEmpty() || ret.length() > 20 * 1024) {
                    String discoverMsg = "Invalid Service discovery response" + ret;
                    EventLogger.getInstance(context).log(TAG, discoverMsg);
                    ret = null;
                }
                // Any received body, valid or not, ends the loop; only an exception can lead to a
                // second attempt.
                break;
            }catch(CspHttpException e){
                if (httpClient.getResponse() != null) {
                    CspErrorException errorException;
                    //Stop retrying unless the backend reports a client id / nonce mismatch
                    errorException = CspErrorFactory.create(httpClient.getResponse(), serverInfo.getApplicationId(), ServerNames.SERVER_DISCOVERY.toString());
                    // Retries only when there was no response, no backend error, or the backend
                    // code is ClientIdNonceMistch; any other backend error stops at once.
                    if( errorException !=null && errorException.getError(ErrorInfoSerializerType.CSP_BACKEND) !=null
                        && !RESTErrors.ClientIdNonceMistch.toString().equals(errorException.getError(ErrorInfoSerializerType.CSP_BACKEND).getErrorCode())){
                            break;
                    }
                }
            }        
            retryCnt++;
    	}
        if(ret == null){
            ret = "";
        }
            
        return ret;
    }

    /**
     * Builds a request for one application. The client id and nonce come from the enrollment of
     * the fixed application id and are omitted when no record exists.
     */
    private String buildRequestJson(ServerInfo serverInfo) {
        ServerRequest servReq = new ServerRequest();

        if (enrollmentEnabled)
        {
            String appId = "YOUR_CSP_APP_ID";
            ClientIdEnroller enroller = new ClientIdEnroller(context, appId, true, false);
            EnrollmentRecord record = enroller.getCspEnrollInfo();
            if (record != null)
            {
                servReq.setClientId(record.getClientInfo().getClientId());
                servReq.setNonce(record.getClientInfo().getNonce());
            }
        }

        // The top-level op comes from getPpVersion, while the app entry below uses getServerUrl.
        servReq.setOp(serverInfo.getPpVersion());        
        servReq.setSdkVersion(DbUpgrader.getVersionName());
        servReq.setLocale(CspClock.getLanguage());

        ArrayList<AppRequest> appList = new ArrayList<AppRequest>();
        AppRequest app = new AppRequest();

        app.setApplicationId(serverInfo.getApplicationId());
        app.setPpVersion(serverInfo.getServerUrl());
        app.setRoutingParams(serverInfo.getRoutingParams());
        appList.add(app);

        servReq.setAppList(appList);

        servReq.setEnv(EnvConfig.getEnv(context));

        return servReq.toJsonString();
    }

    /**
     * Builds the URL once from the template via UrlUtils.buildDomainUrl and caches it statically.
     * It is reached only from resolveDiscovery, inside requestLock.
     */
    private String getDiscoveryUrl() {
        if(discoveryUrl.isEmpty()) {
            discoveryUrl = UrlUtils.buildDomainUrl(context, "https://servicediscovery%sccs.vendor%s.example/applicationurls");
        }

        return discoveryUrl;
    }

    private void logMessage(String message)
    {
        DebugLog.debug(TAG, message);
    }

    /**
     * Null until getCspServerInfo or getServiceUrls has run on this instance.
     */
    public CspErrorException getErrorInfo(){
        return errorInfo;
    }
}
