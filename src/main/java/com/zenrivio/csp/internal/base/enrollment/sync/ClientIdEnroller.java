/*
 * Obtains this device's client id. getCspEnrollInfo loads the stored EnrollmentRecord and, unless
 * cacheOnly was set, resolves enrollment server URLs through service discovery. Then, under a
 * process-wide lock, it enrolls, re-enrolls an expired record, or registers an offline-generated
 * id. Server calls go through syncWithServer, which tries each URL in turn and keeps the last
 * exception's error in lastError; handleBasicSync switches to offlineSync when the backend reports
 * EnrollmentMismatchError. Each successful path saves the new record and clears stored nonces, and
 * request bodies carry a nonce chain built by buildRequestBody.
 */
package com.zenrivio.csp.internal.base.enrollment.sync;

import android.content.Context;

import com.zenrivio.csp.common.constants.CspErrorType;
import com.zenrivio.csp.internal.base.CspManager;
import com.zenrivio.csp.internal.base.dbupgrade.CspClock;
import com.zenrivio.csp.internal.base.dbupgrade.DataUtils;
import com.zenrivio.csp.internal.base.discovery.ServiceDiscoveryClient;
import com.zenrivio.csp.internal.base.enrollment.CallbackStore;
import com.zenrivio.csp.internal.base.enrollment.ClientEnrollment;
import com.zenrivio.csp.internal.base.enrollment.CspEnrollStatus;
import com.zenrivio.csp.internal.base.enrollment.EnrollmentRecord;
import com.zenrivio.csp.internal.base.enrollment.EnrollmentStore;
import com.zenrivio.csp.internal.base.enrollment.NonceStore;
import com.zenrivio.csp.internal.base.enrollment.offline.OfflineClientIdGenerator;
import com.zenrivio.csp.internal.base.errorexception.CspErrorException;
import com.zenrivio.csp.internal.base.errorexception.CspErrorFactory;
import com.zenrivio.csp.internal.base.errorexception.CspErrorId;
import com.zenrivio.csp.internal.base.errorexception.ErrorInfoSerializerType;
import com.zenrivio.csp.internal.base.http.CspHttpClient;
import com.zenrivio.csp.internal.base.logging.EventLogger;
import com.zenrivio.debug.DebugLog;
import com.zenrivio.csp.internal.base.policy.PolicyClient;
import com.zenrivio.csp.internal.base.policy.PolicyDocument;
import com.zenrivio.csp.internal.base.policy.PolicyEntry;
import com.zenrivio.csp.internal.constants.PolicyLookup;
import com.zenrivio.csp.internal.constants.RESTErrors;
import com.zenrivio.csp.internal.constants.ServerNames;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.locks.ReentrantLock;

public class ClientIdEnroller {

	private static final String TAG = ClientIdEnroller.class.getSimpleName();
	private Context context;
	/**
	 * Replaced with the discovered URL list inside getCspEnrollInfo before any server call.
	 * syncWithServer iterates whatever list is here.
	 */
	ArrayList<String> serverUrls;
	private boolean offlineAllowed;
	/**
	 * Assigned only when a post throws in syncWithServer and not cleared afterwards, so it can
	 * describe an earlier failed attempt.
	 */
	private CspErrorException lastError;
	private String appId;
	/**
	 * Upper bound on the nonces sent in prev_nonce. It starts at 10, is replaced by a positive
	 * policy value, and is lowered by one on every buildRequestBody call that has a previous
	 * nonce.
	 */
	private int maxNonceCount;
	private boolean cacheEnabled;
	
	/**
	 * Static and fair: enrollment across all instances in the process runs one caller at a time.
	 */
	private static final ReentrantLock enrollLock = new ReentrantLock(true);
	public ClientIdEnroller(Context ctx){
		this(ctx,"");
	}
	
	public ClientIdEnroller(Context ctx,String appid){
		this(ctx, appid,false,false);
	}
	
	public ClientIdEnroller(Context ctx,String appid,boolean cacheOnly){
		this(ctx, appid,cacheOnly,false);
	}	
		
	/**
	 * A null or empty appid is stored as the empty string. cacheOnly makes getCspEnrollInfo return
	 * the stored record without contacting any server.
	 */
	public ClientIdEnroller(Context ctx,String appid,boolean cacheOnly,boolean offlineAllowed){
		this.context = ctx;
		if(appid == null || appid.isEmpty())
		{
			this.appId = "";
		}else
		{
			this.appId = appid;
		}
				
		this.maxNonceCount = 10; //default
		this.offlineAllowed = offlineAllowed;
		this.cacheEnabled = cacheOnly;
		serverUrls = new ArrayList<String>();
		
	}
	
	public ArrayList<String> getServerUrls() {
		
		return serverUrls;
	}
	
	/**
	 * 
	 * @return clientId, or null if error. Offline generated ids are returned too.
	 */
	public String getClientId(){
		
		String ret = null;
		EnrollmentRecord record = getCspEnrollInfo();
		
		if(record == null || record.getClientInfo() == null){
			DebugLog.warn(TAG, "getCspEnrollInfo failed");
			ret = null;
		}
		else
		{
			// An OFFLINE record's id is still returned, with an event logged on each call. Unlike
			// getCspEnrollInfo, this status comparison is case-sensitive.
			if(record.getStatus() != null && record.getStatus().equals(CspEnrollStatus.OFFLINE.getValue())) {
				EventLogger.getInstance(context).logEvent(TAG, "clientid status is still offline " + record.getClientInfo().getClientId(), CspErrorId.OE_CLIENT_ID_OFFLINE.getId());
			}
			ret =  record.getClientInfo().getClientId();
		}
		return ret;
	}
	
	/**
	 * 
	 * @return enrollment record. null, if error.
	 */
	public EnrollmentRecord getCspEnrollInfo(){	
		EnrollmentRecord enrollrecord = null;
		ArrayList<String> localServerUrls = null;		
		EnrollmentStore eStore = new EnrollmentStore(context);	
		// Loaded here so the stored record can be returned directly when cacheOnly is set. It is
		// loaded again under the lock below.
		enrollrecord = eStore.loadEnrollment();
		if(cacheEnabled)
		{
			DebugLog.debug(TAG, "returning from cache");
		}
		else
		{
			ServiceDiscoveryClient client = new ServiceDiscoveryClient(context);		
			localServerUrls = client.getServiceUrls("YOUR_CSP_APP_ID", "get", ServerNames.SERVER_BASIC_ENROLLMENT.toString());		
			// With no discovered URLs, null is returned even if a record is stored.
			if(localServerUrls == null || localServerUrls.size() == 0)
			{
				DebugLog.warn(TAG, "Failed to get basic enrollment url");
				enrollrecord = null;
			}
			else
			{
				PolicyClient policyclient = new PolicyClient(context, true);
				PolicyEntry pl = policyclient.getMergedPolicy("", PolicyLookup.cacheServerThenDefault);
				if(pl != null && pl.getPolicy() != null){
					PolicyDocument doc = pl.getPolicy();
					// Only a positive policy value overrides the current maxNonceCount.
					if(doc.getSettings().getMaxNonceCount() > 0)
					{
						maxNonceCount = doc.getSettings().getMaxNonceCount();
					}
				}
				enrollLock.lock();
				try{
					// Reloaded inside the lock so a record saved by another caller while this one
					// waited is used instead of enrolling again.
					enrollrecord = eStore.loadEnrollment();
					String deviceId = (enrollrecord == null ? "": enrollrecord.getClientInfo().getClientId());
					String lastSeenNonce = (enrollrecord == null ? "":enrollrecord.getClientInfo().getNonce());
					serverUrls = localServerUrls;	
	
					if(enrollrecord !=null)
					{
						// OFFLINE records are registered through offlineSync rather than
						// re-enrolled. If that fails, the old offline record is returned
						// unchanged.
						if(enrollrecord.getStatus() != null && enrollrecord.getStatus().equalsIgnoreCase(CspEnrollStatus.OFFLINE.getValue()))
						{
							EnrollmentRecord newRecord = offlineSync(deviceId,lastSeenNonce,enrollrecord.getEnrollTime());
							if(newRecord!= null)
							{
								enrollrecord = newRecord;
							}
						}
						else
						{
							DebugLog.debug(TAG, "enrollstatus=" + enrollrecord.getStatus());
							// An expired record is re-synced with its id and last nonce. On
							// failure, the expired record itself is still returned.
							if(enrollrecord.isExpired())
							{
								DebugLog.debug(TAG, "already expired.so going for enrollment");
								EnrollmentRecord newEnrollRecord = handleBasicSync(deviceId,lastSeenNonce,enrollrecord.getEnrollTime()); 
								if(newEnrollRecord!= null)
								{
									enrollrecord = newEnrollRecord;
								}
							}
							else
							{
								DebugLog.debug(TAG, "looks enrolldata is good.");	
							}
						}
					}
					else
					{
						DebugLog.debug(TAG, "clientid empty.so trying basicsyn");
						// First-time enrollment sends no id and no nonce, with timestamp 0.
						EnrollmentRecord newEnrollRecord = handleBasicSync("","",0); 
						if(newEnrollRecord == null)
						{
							// A locally generated id is used only when offline is allowed.
							// Otherwise the failed sync leaves the result null.
							if(this.offlineAllowed)
							{
								DebugLog.debug(TAG, "going to generate offline.");
								newEnrollRecord = generateOffline();
								if(newEnrollRecord != null)
								{
									enrollrecord = newEnrollRecord;
								}
							}	
						}
						else
						{
							enrollrecord = newEnrollRecord;
						}
					}
				}
				finally{
					enrollLock.unlock();
				}		
			}
		}
		return enrollrecord;
	}
	
	/**
	 * Posts the id and nonce chain to /SyncClientId. On success it saves a fresh ENROLLED record
	 * stamped with the current time and deletes the stored nonces.
	 */
	private EnrollmentRecord handleBasicSync(String existingClientId,String existingLastSeenNonce,long timestamp)
	{
		EnrollmentRecord enrollRecord = null;
		EnrollmentStore eStore = new EnrollmentStore(context);
		
		String existingNonce = existingLastSeenNonce;
		String reqbody = buildRequestBody(existingClientId,existingNonce);
		ClientEnrollment clientEnroll = syncWithServer("/SyncClientId",reqbody);
		if(clientEnroll == null)
		{
			DebugLog.warn(TAG, "HandleBasicSync failed");
			// On failure, the backend error code decides the next step: EnrollmentMismatchError
			// retries through offlineSync with the same id, nonce and timestamp. Any other code is
			// only logged, and null is returned. Without a backend code, nothing is logged here.
			if(lastError != null  && lastError.getError(ErrorInfoSerializerType.CSP_BACKEND) != null
					&& lastError.getError(ErrorInfoSerializerType.CSP_BACKEND).getErrorCode() != null){
				
				if(lastError.getError(ErrorInfoSerializerType.CSP_BACKEND).getErrorCode().equalsIgnoreCase(RESTErrors.EnrollmentMismatchError.toString()))
				{
					DebugLog.warn(TAG, "This clientid is offline generated and has not been registered. So try offline sync " + existingClientId);
					enrollRecord = offlineSync(existingClientId,existingLastSeenNonce,timestamp);
				}
				else
				{
					// A missing status or error type is logged as empty and UNKNOWN, so the format
					// call always has values.
					String httpstatuscode = lastError.getValue("HTTPSTATUSCODE");
					if (httpstatuscode == null) {
						httpstatuscode = "";
					}
					CspErrorType errortype = lastError.getErrorType();
					if (errortype == null) {
						errortype = CspErrorType.UNKNOWN;
					}
					EventLogger.getInstance(context).log(TAG,String.format("Enrollment Failed.Appid=%s ErrorType=%d Error=%s httpstatus=%s", this.appId,errortype.getValue(),errortype.getDescription(), httpstatuscode));
				}
			}				
		}
		else
		{
			enrollRecord = new EnrollmentRecord();
			enrollRecord.setClientInfo(clientEnroll);
			enrollRecord.setEnrollTime(CspClock.getCurrentUnixSeconds());
			enrollRecord.setStatus(CspEnrollStatus.ENROLLED.getValue());
			eStore.saveEnrollment(enrollRecord);
			NonceStore nonceStore = new NonceStore(context);
			nonceStore.deleteNonces();
			// When the server returns a different id from the one sent, every stored callback is
			// sent the new id. A first enrollment sent an empty id, so it triggers no broadcast.
			if(existingClientId!=null && !existingClientId.isEmpty() && !existingClientId.equalsIgnoreCase(clientEnroll.getClientId()))
			{
				EventLogger.getInstance(context).log(TAG,String.format("device id flipped old:%s new:%s", existingClientId,clientEnroll.getClientId()));
				CallbackStore cbStore = new CallbackStore(context);
				ArrayList<String> callbacks = cbStore.getCallbackIds();
				for (String url : callbacks) {
					CspManager.broadcastDeviceId(url, clientEnroll.getClientId());
				}				
			}
		}
		return enrollRecord;
	}
	
	/**
	 * Builds the JSON request. clientId is the existing id, and next_nonce is a new UUID, or a
	 * stored nonce once the chain is full. prev_nonce is the existing nonce followed by a comma
	 * and the nonces stored under it.
	 */
	private String buildRequestBody(String existingDeviceId,String existingLastSeenNonce)
	{
		EnrollmentRequestBody body = new EnrollmentRequestBody();
		// A null id leaves clientId unset, which toJson sends as an empty string.
		if(existingDeviceId != null)
		{
		   body.setClientId(existingDeviceId);
		}
		String existingNonce = (existingLastSeenNonce == null ? "":existingLastSeenNonce);
		// With no previous nonce, only a fresh random next nonce is sent, and nothing is stored.
		if(existingNonce.isEmpty()){
			DebugLog.debug(TAG, "lastSeenNonce empty, probably first time enrollment");
			body.setNextNonce(UUID.randomUUID().toString());
		}
		else
		{
			NonceStore nstore = new NonceStore(context);
			ArrayList<String> nonces = new ArrayList<String>();
			nonces = nstore.getNonces(existingNonce);
			body.setPrevNonce(existingNonce + ",");
			// The decrement persists in the field, so later calls on the same instance lower the
			// limit again.
			maxNonceCount--;   //1 set of nonce is stored with existing clientid. existingnonce
			// Below the limit, every stored nonce is sent, and the new next nonce is stored under
			// the existing one, lengthening the chain.
			if(nonces.size() < maxNonceCount)
			{
				body.setPrevNonce(body.getPrevNonce() + DataUtils.joinList(nonces,","));
				String newNonce = UUID.randomUUID().toString();
				body.setNextNonce(newNonce);
				nstore.storeNonce(existingNonce, newNonce);
			}
			else
			{
				DebugLog.debug(TAG, String.format("reached maxnonce count %d . so trimming", maxNonceCount));
				// Example with the limit at 9 and 12 stored nonces n0..n11: head is 9/2 = 4 and
				// tail is 5 because 9 is odd. next_nonce becomes n11, and prev_nonce becomes
				// "E,n0,n1,n2,n3,n7,n8,n9,n10,n11", where E is the existing nonce. No new nonce is
				// stored on this path.
				int countReqdFromHead = maxNonceCount/2;
				int countReqdfromTail = maxNonceCount%2 == 0 ? countReqdFromHead:countReqdFromHead + 1;
				//next server nonce
				body.setNextNonce(nonces.get(nonces.size()-1));
				List<String> nHalfFromHead = nonces.subList(0, countReqdFromHead);  					
				body.setPrevNonce(body.getPrevNonce() + DataUtils.joinList(nHalfFromHead, ",") + ",");
				int endIndex = nonces.size();
				int startIndex = endIndex - countReqdfromTail;
				List<String> nHalfFromTail = nonces.subList(startIndex, endIndex);
				body.setPrevNonce(body.getPrevNonce() + DataUtils.joinList(nHalfFromTail, ","));		
			}
		}	
		return body.toJson();
	}
	
	/**
	 * Exceptions from the generator are logged and give null. On success, an OFFLINE record is
	 * saved and nonces are cleared, so the next getCspEnrollInfo call tries offlineSync for it.
	 */
	private EnrollmentRecord generateOffline()
	{
		EnrollmentRecord enrollRecord = null;		
		OfflineClientIdGenerator offlineGenerator = new OfflineClientIdGenerator(context);
		ClientEnrollment clientEnroll = null;
		try{
			clientEnroll = offlineGenerator.generateOfflineClientId();   
		}catch(Exception e)
		{
			DebugLog.warn(TAG, "Exception in generateOffline() :" +e.getMessage());
		}
		if(clientEnroll == null)
		{
			DebugLog.warn(TAG, "GenerateOffline failed");
		}
		else
		{
			enrollRecord = new EnrollmentRecord();
			enrollRecord.setClientInfo(clientEnroll);
			enrollRecord.setEnrollTime(CspClock.getCurrentUnixSeconds());
			enrollRecord.setStatus(CspEnrollStatus.OFFLINE.getValue());
			EnrollmentStore eStore = new EnrollmentStore(context);
			eStore.saveEnrollment(enrollRecord);
			NonceStore nonceStore = new NonceStore(context);
			nonceStore.deleteNonces();
		}
		return enrollRecord;
	}
	
	/**
	 * Sends the existing id, with its last nonce as next_nonce, to /RegisterOffline. Both values
	 * must be non-empty, or null is returned without a request. Success saves a REGISTERED record
	 * and logs seconds elapsed since the given timestamp: enrolled at 1000 and synced at 1600 logs
	 * 600.
	 */
	private EnrollmentRecord offlineSync(String existingClientId,String existingLastSeenNonce,long timestamp)
	{
		EnrollmentRecord enrollRecord = null;
		if(existingClientId !=null && !existingClientId.isEmpty() && existingLastSeenNonce != null && !existingLastSeenNonce.isEmpty())
		{
			EnrollmentRequestBody newbody = new EnrollmentRequestBody();
			newbody.setClientId(existingClientId);
			newbody.setNextNonce(existingLastSeenNonce);			
			ClientEnrollment client = syncWithServer("/RegisterOffline",newbody.toJson());
			if(client == null)
			{
				DebugLog.warn(TAG, "HandleOfflineSync failed");
			}
			else
			{
				EnrollmentStore eStore = new EnrollmentStore(context);
				enrollRecord = new EnrollmentRecord();
				enrollRecord.setClientInfo(client);
				enrollRecord.setStatus(CspEnrollStatus.REGISTERED.getValue());
				enrollRecord.setEnrollTime(CspClock.getCurrentUnixSeconds());
				eStore.saveEnrollment(enrollRecord);
				NonceStore nonceStore = new NonceStore(context);
				nonceStore.deleteNonces();
				EventLogger.getInstance(context).logEvent(TAG, String.format("clientid status is synced.clientid=%s timetaken=%d",client.getClientId(), enrollRecord.getEnrollTime() - timestamp), CspErrorId.OE_CLIENT_ID_SYNCED.getId());
			}
		}
		else
		{
			DebugLog.warn(TAG, "clientid is empty.So we cant do offline sync.");
		}
		return enrollRecord;
	}
	
	/**
	 * Tries URLs in list order and returns the first response that parses into a ClientEnrollment.
	 * Null, empty and literal "null" entries are skipped. A response that fails to parse moves on
	 * without touching lastError. If no URL succeeds, null is returned.
	 */
	private ClientEnrollment syncWithServer(String cspApi , String jsonEnrollRequestBody){	
		ClientEnrollment client = null;
		for (String url : getServerUrls()) {
			if (url == null || url.isEmpty() || (url.compareToIgnoreCase("null") == 0)) {
				continue;
			}
			CspHttpClient httpClient = new CspHttpClient(context, this.appId , ServerNames.SERVER_BASIC_ENROLLMENT.toString());
			try {
				String response = httpClient.postRequest(url + cspApi , jsonEnrollRequestBody, "application/json", "").getBody();
				client = new ClientEnrollment();
				if (client.parseFrom(response)) {
					DebugLog.warn(TAG, "SyncWithServer passed for " + cspApi);
					return client;
				}
			} catch (Exception se) {
				DebugLog.warn(TAG, "Exception in getFromServer :" + se.getMessage());
				// Built from the HTTP client's response, so callers can read the backend error
				// code and the HTTPSTATUSCODE value.
				lastError = CspErrorFactory.create(httpClient.getResponse(),
						this.appId, ServerNames.SERVER_BASIC_ENROLLMENT.toString());
			}

		}
		DebugLog.warn(TAG, "SyncWithServer failed for " + cspApi);
		client = null;		
		return client;
	}
	
	/**
	 * @return the lastError
	 */
	public CspErrorException getLastError() {
		return lastError;
	}	
}
