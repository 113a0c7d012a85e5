package com.zenrivio.csp.internal.base.reportevent;

import android.content.Context;

import com.zenrivio.csp.common.constants.CspErrorType;
import com.zenrivio.csp.internal.base.CspManager;
import com.zenrivio.csp.internal.base.cache.SourceIdCache;
import com.zenrivio.csp.internal.base.dbupgrade.CspClock;
import com.zenrivio.csp.internal.base.discovery.ServiceConfig;
import com.zenrivio.csp.internal.base.discovery.ServiceDiscoveryClient;
import com.zenrivio.csp.internal.base.enrollment.sync.ClientIdEnroller;
import com.zenrivio.csp.internal.base.errorexception.CspErrorException;
import com.zenrivio.csp.internal.base.errorexception.CspErrorFactory;
import com.zenrivio.csp.internal.base.errorexception.CspHttpException;
import com.zenrivio.csp.internal.base.http.CspHttpClient;
import com.zenrivio.debug.DebugLog;
import com.zenrivio.csp.internal.base.policy.PolicyClient;
import com.zenrivio.csp.internal.base.policy.PolicyConfig;
import com.zenrivio.csp.internal.base.policy.PolicyEntry;
import com.zenrivio.csp.internal.base.policy.PolicyProvider;
import com.zenrivio.csp.internal.base.scheduler.ETaskStatus;
import com.zenrivio.csp.internal.base.scheduler.ETaskType;
import com.zenrivio.csp.internal.base.scheduler.ScheduledTask;
import com.zenrivio.csp.internal.constants.PolicyLookup;
import com.zenrivio.csp.internal.constants.ServerNames;

import java.util.ArrayList;

/**
 * Scheduled task that uploads stored telemetry events. getFrequency picks the app, event type and
 * source ids that are due and stores them in fields; getStatus then uploads them.
 */
public class DaUploadTask extends ScheduledTask {
	
	private static final String TAG = DaUploadTask.class.getSimpleName();
	private static final String DATA_ANALYTICS_APP_ID = "YOUR_DATA_ANALYTICS_APP_ID";
	private String appId;
	private String eventType;
	private Context context;
	private ArrayList<String> sourceIds;
	/**
	 * Bits of the policy's report-event flag: bit 1 sends to MSMQ, bit 2 sends to Flume. Both bits
	 * may be set.
	 */
	private int msmqFlag = 1;
	private int flumeFlag = 2;

	public DaUploadTask(Context context) {
		super();
		this.context = context;
		this.sourceIds = new ArrayList<String>();
	}
	
	@Override
	public ETaskStatus getStatus() {
		
		DebugLog.debug(TAG, "Executing DAUploadTask");
		// Clears any manual run time so the next getFrequency call recomputes the schedule from
		// the store.
		this.setNextRunTime(-1);
		DebugLog.debug(TAG, String.format(
				"Uploading events for event type %s of app %s", eventType,
				appId));
		
		PolicyClient pClient = createPolicyReader();
		PolicyEntry entry = pClient.getMergedPolicy(appId, PolicyLookup.cacheServerThenDefault);
		
		if (entry == null || entry.getPolicy() == null || entry.getPolicy().getSettings() == null) {
			DebugLog.error(TAG, String.format("Failed to get policy for appid %s", appId));
			// Without a policy config neither the size limits nor the destination flag are known,
			// so nothing is sent.
			return ETaskStatus.TaskDBError;
		}
		
		// The flag is read once and used for every batch of this run.
		int flag = entry.getPolicy().getSettings().getReportEventFlume();
		ETaskStatus overallStatus = ETaskStatus.TaskSucceeded;
		
		// Get all events from cache to be uploaded to server
		for(String sourceId : sourceIds) {
			CspEventStore eventStore = createEventStore();
			ArrayList<EventInfo> eventList = eventStore.getEvents(appId, eventType, sourceId);
			
			// A selected source with no stored events counts as a store error and ends the run.
			if ((eventList != null) && (eventList.size() > 0)) {
				
				// Get header details for the event batch
				EventHeader header = buildUploadHeader(appId);
				// A null header means there is no client id, which is treated as a network error.
				if(header == null) {
					DebugLog.error(TAG, "DAUpload task execution failed with NetworkError");
					return ETaskStatus.NetworkError;
				}
					
				int totalEventCount = eventList.size();
				// Index of the first event not yet consumed, whether it was uploaded or deleted.
				int telemetryStorageLocation = 0;
				
				do {
					// Create the report payload
					ReportPayload payload = createBatch();

					// Get events from storage that can be uploaded now
					if (entry.getPolicy().getSettings().getReSizeRestrictionEnabled()) {

						final ArrayList<EventInfo> uploadedEvents = new ArrayList<EventInfo>();
						final ArrayList<EventInfo> skippedEvents = new ArrayList<EventInfo>();
						int eventsCount = partitionEvents(eventList, telemetryStorageLocation, entry.getPolicy().getSettings(), 
								                          uploadedEvents, skippedEvents);

						if(skippedEvents.size() != 0) {
							DebugLog.debug(TAG,
									String.format(
											"There are %d event records of type=%s with sourceID=%s for appID=%s, "
													+ "which are over sized and are being deleted.",
											skippedEvents.size(), eventType, sourceId, appId));
							eventStore.deleteEvents(skippedEvents);
						}

						// Deleted oversized events advance the index as well, so they are never
						// examined again.
						telemetryStorageLocation = telemetryStorageLocation + eventsCount;
						// This also happens when the first remaining event alone is larger than
						// the batch limit, because then nothing is consumed.
						if (uploadedEvents.size() == 0) {// no event to be sent to server
							break;
						} else { // Send the fetched batch
							payload.setEvents(uploadedEvents);
						}
					} else {// if size restriction is disabled then send all the stored events
						payload.setEvents(eventList);
						// With no size limit the whole list goes out as one batch, so the loop
						// runs only once.
						telemetryStorageLocation = totalEventCount;
					}
					
					DebugLog.debug(TAG, String.format("There are %d event records to upload",
							payload.getEvents().size()));
					payload.setHeader(header);
					// A batch that fails stops the loop, and the remaining events stay stored for
					// the next run.
					overallStatus = uploadToServers(flag, payload, sourceId, entry);
				} while ((totalEventCount > telemetryStorageLocation) && (overallStatus == ETaskStatus.TaskSucceeded));
				
				if (overallStatus != ETaskStatus.TaskSucceeded) {
					break;
				}
				
			} else {
				DebugLog.error(TAG, "DAUpload task execution failed with DBError");
				overallStatus = ETaskStatus.TaskDBError;
				break;
			}
		}
		return overallStatus;
	}
	
	/* Walks the events from beginIndex on. Events rejected by the size check are put into
	   skippedEvents; the others are put into partitionedEvents as long as the batch stays
	   within the maximum upload size of the policy. Returns the number of events consumed. */
	private int partitionEvents(ArrayList<EventInfo> eventlist, 
			int beginIndex, PolicyConfig config,final ArrayList<EventInfo> partitionedEvents,final ArrayList<EventInfo> skippedEvents) {
		
		int eventsCount = 0;
		int eventlistCount = eventlist.size();
		if(eventlistCount > beginIndex) {// Add events till this batch is full
			int batchDataSize = 0;
			EventInfo curEvent;
		
			for (int index = beginIndex; index < eventlistCount; index++) {
				
				curEvent = eventlist.get(index);
				
				// The rejected-event setting from the policy is passed to checkEventSize.
				CspRejectedEventHandledStatus rejectionStatus = new EventReporter(this.context).checkEventSize(curEvent, config.getReMaxSizeEvent(), config.getReReportRejectedEvent());
				
				if(rejectionStatus.getStatus() != (CspRejectedEventHandledStatus.NOT_REJECTED.getStatus())) {// Rejected events are collected so they can be deleted
					skippedEvents.add(curEvent);
					eventsCount++;
					continue;
				}
				
				batchDataSize += curEvent.toJson().toString().length();
				
				// The size is the length of the event's JSON text. It is added before the check,
				// so the event that crosses the limit is left for the next batch.
				if (batchDataSize <= config.getReMaxUploadSizeBatch()) {
					partitionedEvents.add(curEvent);
					eventsCount++;
					continue;
				} else {
					break;
				}
			}
		}
		return eventsCount;
	}
	
	/**
	 * A destination whose bit is not set keeps NetworkError; combineStatuses ignores that value
	 * for such a destination.
	 */
	private ETaskStatus uploadToServers(int flag, ReportPayload payload, String sourceId, PolicyEntry entry) {

		ETaskStatus msmqStatus = ETaskStatus.NetworkError;

		if ((flag & msmqFlag) != 0) {// If bit is set for MSMQ then send the events to MSMQ
			msmqStatus = sendBatch(payload, appId, eventType, sourceId,
					ServerNames.SERVER_DATA_ANALYTICS.toString(), entry.getPolicy().getSettings().getReMeteringNodes());

			if (msmqStatus == ETaskStatus.TaskSucceeded) {
				DebugLog.debug(TAG, "Successfully uploaded events to MSMQ");
			} else {
				DebugLog.debug(TAG, "Failed uploading events to MSMQ");
			}
		}

		ETaskStatus flumeStatus = ETaskStatus.NetworkError;

		if ((flag & flumeFlag) != 0) {
			flumeStatus = sendBatch(payload, appId, eventType, sourceId,
					ServerNames.SERVER_DATA_ANALYTICS_FLUME.toString(), entry.getPolicy().getSettings().getReMeteringNodes());

			if (flumeStatus == ETaskStatus.TaskSucceeded) {
				DebugLog.debug(TAG, "Successfully uploaded events to Flume");
			} else {
				DebugLog.debug(TAG, "Failed uploading events to Flume");
			}
		}

		return combineStatuses(flag, flumeStatus, msmqStatus);
	}

	
	@Override
	public long getFrequency() { 

		DebugLog.debug(TAG, "CspDAUploadTask::GetFrequency()");
		// A value of zero or more set by setNextRunTime is used as it is. -1 means the due time is
		// computed from the store.
		long frequency = this.getNextRunTime();
		
		if(frequency >= 0) {
			DebugLog.debug(TAG, "Returning manually set frequency as : " + frequency);
		} else {
			// Resets the selection, so a run with nothing due uploads nothing.
			appId = null;
			eventType = null;
			sourceIds = new ArrayList<String>();
			
			// Get the list of distinct app Ids
			CspEventStore eventStore = createEventStore();
			final ArrayList<String> appList = eventStore.getUniqueAppIds(); 
			
			if(appList == null || appList.size() == 0) {
				//No telemetry data is present until now so set Frequency to -1
				frequency = -1;
			} else {
				
				frequency = -1; // -1 means no upload time has been found yet
				// The app, type and sources of the upload due first, put into the fields at the end
				String dueAppId = null;
				String dueEventType = null;
				ArrayList<String> dueSourceIds = new ArrayList<String>();
		
				for (String appid : appList) {
					
					ArrayList<String> eventTypes = eventStore.getEventTypes(appid);
					if(eventTypes == null) {
						continue;
					}
					PolicyProvider pProvider = createPolicyStore();
					PolicyEntry entry = pProvider.fetchPolicy(appid);
					
					// Check if data collection is disabled for this app
					if(!entry.getPolicy().getSettings().getEventDataCollection()) {
						// Delete the event data of
						// this app id from cache
						eventStore.deleteByAppId(entry.getAppId());
						continue;
					}
					
					// Smallest time until the next upload found so far, -1 if none
					long minFrequency = frequency;
					
					// Go over all the event types for this appId and compute
					// time for next upload
					for (String eventTypeTemp : eventTypes) {

						boolean flag = entry.getPolicy().isEnabled(eventTypeTemp);
						int interval = entry.getPolicy().getLevel(eventTypeTemp);
						
						// If eventtype is found to be blacklisted by server,
						// then delete the corresponding data
						if (!flag) {

							DebugLog.debug(TAG,
									String.format(
											"Data collection for eventtype=%s is disabled in policy, so deleting the event data of appid %s from cache",
											eventTypeTemp, appid));
							eventStore.deleteByAppIdAndEventType(
									entry.getAppId(), eventTypeTemp);
							continue;
						}

						// The fields hold the type being checked, so a return for a type due now
						// uploads it; otherwise the type due first is put back into them at the end.
						appId = appid;
						eventType = eventTypeTemp;
					
						ArrayList<String> tempSourceId = eventStore.getSourceIds(entry.getAppId(), eventType);
						if (tempSourceId == null || tempSourceId.isEmpty()) {
							continue;
						} else { 
							// Only the sources of the current event type are kept.
							sourceIds = new ArrayList<String>();
						}

						// Get all sourceIds collected for this event type and check if they are allowed by server
						for (String source : tempSourceId) {

							if (SourceIdCache.isSourceIdAllowed(
									appid,
									entry.getPolicy().getSettings()
											.getReSourceIdsBlacklist(),
									eventType, source)) {

								// If this source is not allowed by server then delete the events
								eventStore
										.deleteByAppIdEventTypeAndSourceId(
												appid,
												eventType, source);
								DebugLog.debug(
										TAG,
										String.format(
												"Data Collection of sourceId=%s for eventtype=%s is disabled in policy, so deleting the event data of appid=%s from cache",
												source, eventType, appid));

							} else {
								sourceIds.add(source); // Add source id to valid list
							}
						}

						if (sourceIds.isEmpty()) {
							continue;
						}

						// Read when was the last upload for this event type for specified app Id
						CspEventUploadStore uStore = createTimestampStore();
						final String timeData = uStore.getLastUploadTime(entry.getAppId(), eventType);

						// No upload recorded yet: now is stored as the start of the first
						// interval, so the first upload comes one interval later.
						if (timeData == null) {

							// Store the current time as the last upload time
							uStore.storeUploadTime(entry.getAppId(), eventType,String.valueOf(CspClock.getCurrentUnixSeconds()));
							if(minFrequency == -1 || minFrequency > interval) {
								minFrequency = interval;
								dueAppId = appId;
								dueEventType = eventType;
								dueSourceIds = sourceIds;
							}
							// This is the first time telemetry data was
							// collected for this event type. So this will be
							// uploaded after one interval from now according to
							// policy
							if(minFrequency == 0) {
								// An interval of 0 means upload at once.
								return minFrequency;
							} else {
								continue;
							}
						}
						
						frequency = 0; // Calculate the time at which next upload is due on basis of last upload time
						final long lastUploadTime =  Long.valueOf(timeData);
						// Seconds or milliseconds, whichever CspClock uses. The value is cast to
						// int.
						final int elapsedTime = (int) (CspClock.getCurrentUnixSeconds() - lastUploadTime);
						int moduloResult = 0;
						
						// Example: interval 3600, elapsed 7500. 7500 % 3600 = 300, factor 3, so
						// 10800 - 7500 = 3300 until due. Elapsed 7200 gives 0, which means due
						// now. Elapsed 1000 gives 3600 - 1000 = 2600.
						if (elapsedTime >= interval) {
							// An interval of 0 leaves moduloResult at 0, so the type is due now;
							// this also avoids dividing by zero.
							if (interval > 0) {
								moduloResult = elapsedTime % interval;
							}
							if (moduloResult != 0) {
								int multiplicationFactor = (elapsedTime / interval) + 1;
								frequency = (multiplicationFactor * interval)
										- elapsedTime;
							} else if (moduloResult == 0) {
								frequency = 0;
							}

						} else {
							frequency = interval - elapsedTime;
						}
						
						// A later type is ignored unless it falls due sooner than the earliest one
						// found so far.
						if(minFrequency != -1 && minFrequency <= frequency) {
							continue;
						}
						
						if(frequency != 0) {
							minFrequency = frequency;
							dueAppId = appId;
							dueEventType = eventType;
							dueSourceIds = sourceIds;
							continue;
						}
						
						// Reached only when frequency is 0, so the type just selected is uploaded
						// right away.
						return frequency;
					}
					// Carries the earliest due time across apps; -1 remains when nothing is due.
					frequency = minFrequency;
				}
				appId = dueAppId;
				eventType = dueEventType;
				sourceIds = dueSourceIds;
			}
		}
		return frequency;
	}
	
	@Override
	public String getName() {
		return "DAUploadTask";
	}
	
	/**
	 * Returns null when appId is null or no client id is available. The caller treats null as a
	 * network error.
	 */
	private EventHeader buildUploadHeader(final String appId) {

		EventHeader headerDu = null;
		
		if (appId != null) {
			ClientIdEnroller clientIdMgr = new ClientIdEnroller(this.context,
					DATA_ANALYTICS_APP_ID, true);
			String clientId = clientIdMgr.getClientId();
			
			if (clientId != null && !clientId.isEmpty()) {
				headerDu = new EventHeader();
				headerDu.setAffid("0");
				headerDu.setAppId(appId);
				headerDu.setClientId(clientId);
				headerDu.setCollectionLogSize("0");
				headerDu.setCulture(CspClock.getLanguage());
				headerDu.setDeviceOs(CspClock.getOsName());
				headerDu.setDeviceType(CspClock.getDeviceType(this.context));
				headerDu.setEventLogSize("0");
				headerDu.setSwId(CspClock.getCompositeId(this.context));
				headerDu.setHwId(CspClock.getUniqueId(this.context));
				headerDu.setTimestamp(String.valueOf(CspClock.getCurrentUnixSeconds()));
				headerDu.setEventUploadTime(String.valueOf(CspClock.getCurrentUnixSeconds()));
			} else {
				DebugLog.error(TAG,
						"Device id could not be fetched for setting to event upload header ");
				headerDu = null;
			}
		}
		
		return headerDu;
	}
	
	private ETaskStatus sendBatch(ReportPayload pload, String appId, 
			String eventType, String sourceID, String serviceName, String blackListSidMetering) {

		// With no service config the send counts as a network error.
		final ServiceConfig serviceConfig = fetchServerUri(appId, serviceName);
		if (serviceConfig != null) {

			final ArrayList<String> analyticsServiceList = new ArrayList<String>();

			// A URL given as the text "null" is skipped, the same as a missing one.
			if ((serviceConfig.getPrimaryUrl() != null)
					&& (serviceConfig.getPrimaryUrl()
							.compareToIgnoreCase("null") != 0)) {
				analyticsServiceList.add(serviceConfig.getPrimaryUrl());
			}

			if ((serviceConfig.getSecondaryUrl() != null)
					&& (serviceConfig.getSecondaryUrl()
							.compareToIgnoreCase("null") != 0)) {
				analyticsServiceList.add(serviceConfig.getSecondaryUrl());
			}

			boolean postStatus = false;
			// The primary URL is tried first and the secondary only if the primary fails. The
			// first success ends the send.
			for (String svClient : analyticsServiceList) {

				if (!svClient.isEmpty()) {
					postStatus = postBatch(svClient, appId, eventType,
							pload, sourceID, blackListSidMetering, serviceName);
					if (postStatus) {
						DebugLog.debug(TAG,
								"Successfully uploaded telemetry record to server");
						final CspEventStore eventStore = createEventStore();
						// Events are deleted and the upload time is stored only after a successful
						// post. Both destinations send the same events, so the second delete may
						// find them already gone.
						eventStore.deleteEvents(pload.getEvents());

						final CspEventUploadStore uStore = new CspEventUploadStore(
								context);
						uStore.storeUploadTime(appId, eventType, String.valueOf(CspClock.getCurrentUnixSeconds()));
						return ETaskStatus.TaskSucceeded;
					}
				}
			}

			// analytics server task failed, check whether network issues are
			// there or not
			CspErrorException cspE = getErrorInfo();
			// The error recorded by the last failed post decides between a network error and a
			// plain failure.
			if (((cspE != null) && (cspE.getErrorType() == CspErrorType.NETWORK))) {
				return ETaskStatus.NetworkError;
			}

			return ETaskStatus.TaskFailed;
		} 
		return ETaskStatus.NetworkError;
	}
	
	private ServiceConfig fetchServerUri(String appId, String serviceName) {

		ClientIdEnroller cidMgr = new ClientIdEnroller(context,
				DATA_ANALYTICS_APP_ID, true);
		String clientId = cidMgr.getClientId();

		if (clientId != null && !clientId.isEmpty()) {

			ServiceDiscoveryClient sdc = new ServiceDiscoveryClient(
					context);
			ServiceConfig sc = sdc.getCspServerInfo(appId, "get", serviceName);

			// Falls back to the service config stored under the analytics app id.
			if (sc == null) {
				// On failure try with CSP app id
				if (null == (sc = sdc.getCspServerInfo(
						DATA_ANALYTICS_APP_ID, "get", serviceName))) {

					DebugLog.error(TAG,
							"Analytics server uri could not be retrieved. This is neither available for the app nor for CSP");
					return null;
				}
			}
			return sc;
		} else {
			DebugLog.error(TAG, "Device id could not be fetched");
			return null;
		}
	}
	
	private boolean postBatch(String svClient, String appId, String eventType, 
			                  ReportPayload pload, String sourceID, String blackListSidMetering, String serviceName) {
		
		final long startTime = System.currentTimeMillis();
		CspHttpClient httpClient = new CspHttpClient(this.context, appId, serviceName);
		try {

			// The endpoint name is appended directly to the base URL, so the base URL has to end
			// where the path starts.
			svClient += "PostAnalyticsData";
			
			httpClient.addHeader("CSP-EventType", eventType);
			httpClient.addHeader("event-count", String.valueOf(pload.getEvents().size()));

			// The source id header is added only when metering of "Sourceid" is allowed for this
			// app.
			if (SourceIdCache.isMeteringNodeAllowed(appId, blackListSidMetering == null ? "" 
			                                                                            : blackListSidMetering,
			                                                                        "Sourceid")) {
				httpClient.addHeader(
						"Sourceid",
						sourceID);
			}
			
			httpClient.postRequest(svClient,
					pload.toJson().toString(),
					"application/json", DATA_ANALYTICS_APP_ID).getBody();
			final long diff = System.currentTimeMillis() - startTime;
			// Records how long the post took, in milliseconds.
			CspManager.recordEvent("daUpload_android", String.valueOf(diff));
			
			return true;
		} catch (CspHttpException ex) {
			
			if(httpClient.getResponse() != null) {
				// The error is recorded only when there was a response; sendBatch reads it
				// afterward.
				setErrorInfo(CspErrorFactory.create(httpClient.getResponse(), appId, serviceName));				
			}
			DebugLog.error(TAG, String.format("REST call failed, %s", ex.getMessage()));
			return false;
		}
	}
	
	private ETaskStatus combineStatuses(int flag, ETaskStatus flumeStatus, ETaskStatus msmqStatus) {

		// Both destinations: success needs both to succeed, failure needs both to fail, and any
		// mix counts as a network error. Only MSMQ: its own status is returned. Neither bit set:
		// network error.
		if (((flag & msmqFlag) != 0) && ((flag & flumeFlag) != 0)) {
			if ((flumeStatus == ETaskStatus.TaskSucceeded)
					&& (msmqStatus == ETaskStatus.TaskSucceeded)) {
				msmqStatus = ETaskStatus.TaskSucceeded;
			} else if ((flumeStatus == ETaskStatus.TaskFailed)
					&& (msmqStatus == ETaskStatus.TaskFailed)) {
				msmqStatus = ETaskStatus.TaskFailed;
			} else {
				msmqStatus = ETaskStatus.NetworkError;
			}
		} else if ((flag & msmqFlag) == 0) {
			if ((flag & flumeFlag) != 0) {
				msmqStatus = flumeStatus;
			} else {
				msmqStatus = ETaskStatus.NetworkError;
			}
		}
		return msmqStatus;
	}
	
	@Override
	public ETaskType getTaskType() {
		return ETaskType.DA_UPLOAD_TASK;
	}
	
	public PolicyClient createPolicyReader() {
		return new PolicyClient(context, true);
	}
	public CspEventStore createEventStore() {
		return new CspEventStore(context);
	}

	public PolicyProvider createPolicyStore() {
		return new PolicyProvider(context);
	}

	public CspEventUploadStore createTimestampStore() {
		return new CspEventUploadStore(context);
	}
	
	public ReportPayload createBatch() {
		return new ReportPayload();
	}

}
