/*
 * Enforces a per-event size limit on serialized events and stores events in the local event store.
 * checkEventSize measures an event's JSON text; if it is empty or over the limit and storing is
 * requested, it builds a substitute instrumentation event that records the rejected event's type,
 * app id, size and, when the policy allows, part of its message, and passes it to storeEvent.
 * storeEvent records a first upload time for each app and type pair, writes the event, and can
 * resume the scheduler. Each call makes a new event store and policy client from the context given
 * at construction.
 */
package com.zenrivio.csp.internal.base.reportevent;

import org.json.JSONObject;

import android.content.Context;
import android.content.Intent;

import com.zenrivio.csp.internal.base.KeyStore;
import com.zenrivio.csp.internal.base.dbupgrade.CspClock;
import com.zenrivio.debug.DebugLog;
import com.zenrivio.csp.internal.base.policy.PolicyClient;
import com.zenrivio.csp.internal.base.policy.PolicyDocument;
import com.zenrivio.csp.internal.base.scheduler.CspScheduledTaskManager;
import com.zenrivio.csp.internal.base.scheduler.CspScheduler;
import com.zenrivio.csp.internal.constants.PolicyLookup;

public class EventReporter {
    private final static String TAG = EventReporter.class.getSimpleName();
    /**
     * Used as the re-log byte count when the policy's value is negative or larger than the size
     * limit.
     */
    private int defaultSizeLimit = 1000;
    private Context context = null;

    public EventReporter(Context context) {
        this.context = context;
    }

    /**
     * Method to create and return CspEventStore
     * 
     * @return CspEventStore
     */
    public CspEventStore getEventStore() {
        // A new store on each call; no instance is kept between calls.
        return new CspEventStore(this.context);
    }

    /**
     * Method return PolicyClient object
     * 
     * @return PolicyClient
     */
    public PolicyClient getDatabase() {
        return new PolicyClient(this.context, false);
    }

    /**
     * Method validate event size against max_size [policy] value
     * 
     * @param eventInfo
     * @param max_size
     * @param storeRejectedEvents
     * @return how the event was handled
     */
    CspRejectedEventHandledStatus checkEventSize(EventInfo eventInfo, int max_size, boolean storeRejectedEvents) {
        // Returned unchanged when eventInfo is null.
        CspRejectedEventHandledStatus eventStatus = CspRejectedEventHandledStatus.ERROR;
        if (eventInfo != null) {
            JSONObject serializedJsonObject = eventInfo.toJson();
            // The size is counted in characters of the JSON text, not in bytes, and an empty text
            // is rejected as well as an oversized one.
            String isEmptyOrNull = serializedJsonObject.toString();
            if (isEmptyOrNull != null) {
                int eventSize = isEmptyOrNull.length();
                // With max_size 2048, a 2048-character event passes and a 3000-character event is
                // rejected.
                if (eventSize == 0 || eventSize > max_size) {
                    DebugLog.warn(TAG, String.format(
                            "The Event Info data exceeds the limit [%d] allowed per event as defined in policy for app %s.",
                            max_size, eventInfo.getAppId()));
                    if (storeRejectedEvents) {
                        DebugLog.info(TAG, "Storing the rejected event of AppId " + eventInfo.getAppId().toString() + " in cache for reporting.");
                        EventInfo rejectedEventInfo = new EventInfo();
                        // The substitute event is filed under the app id held in the KeyStore,
                        // while the rejected event's own app id goes into the method name below.
                        String csp_app_id = KeyStore.getInstance(this.context, "00000000-0000-0000-0000-000000000000").getAppId();
                        rejectedEventInfo.setAppId(csp_app_id);
                        // An instrumentation type makes computeActiveKeys apply the standard
                        // payload fields to this event.
                        rejectedEventInfo.setEventType("instrumentation");
                        rejectedEventInfo.setSourceId("NULL");
                        rejectedEventInfo.setTimestamp(String.valueOf(CspClock.getServerTime()));
                        rejectedEventInfo.setEvtcrTime(String.valueOf(CspClock.getCurrentUnixSeconds()));
                        rejectedEventInfo.setEventSource("CSP");
                        EventDataSerializer eventDataObj = new EventDataSerializer();
                        // For a rejected "log" event of app A1 this gives "EV_RJTD:log:A1".
                        eventDataObj.setMethodName("EV_RJTD:" + eventInfo.getEventType() + ":" + eventInfo.getAppId());
                        eventDataObj.setMachineName(eventInfo.getEventData().getMachineName());
                        // Holds the rejected event's character length, the same value compared
                        // with max_size above.
                        eventDataObj.setAverageRequestSize(String.valueOf(isEmptyOrNull.length()));
                        eventDataObj.setMinTime("0");
                        eventDataObj.setMaxTime("0");
                        eventDataObj.setAvgTime("0");
                        eventDataObj.setPercent50Time("0");
                        eventDataObj.setPercent80Time("0");
                        eventDataObj.setPercent95Time("0");
                        eventDataObj.setCallCount("0");
                        eventDataObj.setPriority("0");
                        rejectedEventInfo.setEventData(eventDataObj);
                        // fetching additional_info field status from sdk-policy
                        PolicyDocument cspPolicy = getDatabase().getMergedPolicy(rejectedEventInfo.getAppId(), PolicyLookup.cache).getPolicy();
                        // The non-empty check also keeps the division below from dividing by a
                        // zero length.
                        if (cspPolicy.getSettings().getReLogDataEnabled() && !eventInfo.getEventData().getMessage().isEmpty()) {
                            // Divides the message's default-charset byte count by its char count,
                            // rounding up, so 1000 bytes over 600 chars gives 2, and the substring
                            // below keeps at most limit/2 characters.
                            String message = eventInfo.getEventData().getMessage();
                            int bytesPerChar = (message.getBytes().length + message.length() - 1) / message.length();
                            // The corrected count is written back onto the policy settings object;
                            // with max_size 500 and a count of 800, the count becomes 1000.
                            if (cspPolicy.getSettings().getReLogByteCount() < 0 || cspPolicy.getSettings().getReLogByteCount() > max_size)
                                cspPolicy.getSettings().setReLogByteCount(defaultSizeLimit);
                            // With a count of 1000 and 2 bytes per character, at most 500
                            // characters of the message are kept.
                            eventDataObj.setAdditionalInfo(message.substring(0, Math.min(message.length(), cspPolicy.getSettings().getReLogByteCount() / bytesPerChar)));
                        }
                        // Run before storing so the stored JSON holds only the header keys set
                        // above.
                        rejectedEventInfo.computeActiveKeys();
                        // Storing the substitute event always asks for the scheduler to be
                        // resumed.
                        if (storeEvent(rejectedEventInfo, true)) {
                            eventStatus = CspRejectedEventHandledStatus.REJECTED_AND_STORED;
                        } else
                            eventStatus = CspRejectedEventHandledStatus.REJECTED_COULD_NOT_STORE;
                    } else
                        eventStatus = CspRejectedEventHandledStatus.REJECTED_DONT_STORE;
                } else {
                    eventStatus = CspRejectedEventHandledStatus.NOT_REJECTED;
                }
            }
        }
        return eventStatus;
    }

    /**
     * Method to store event, recording the upload time if none is stored yet
     * 
     * @param eventInfo
     * @param resumeScheduler
     * @return true or false
     */
    public boolean storeEvent(EventInfo eventInfo, boolean resumeScheduler) {
        /**
         * store the event upload time for the first event
         */
        CspEventUploadStore eventUploadStore = new CspEventUploadStore(context);

        // The server time is recorded only when no upload time exists yet for this app and event
        // type pair, so later events keep the first value.
        if (eventUploadStore.getLastUploadTime(eventInfo.getAppId(), eventInfo.getEventType()) == null) {
            String serverTime = String.valueOf(CspClock.getServerTime());
            eventUploadStore.storeUploadTime(eventInfo.getAppId(), eventInfo.getEventType(), serverTime);
        }

        // On a failed write the method returns false and the scheduler is not resumed.
        if (!getEventStore().storeEvent(eventInfo)) {
            DebugLog.error(TAG, "Failed to store event information to database");
            return false;
        }

        if (resumeScheduler) {
            /**
             * Resume the scheduler
             */
            Intent mIntent = new Intent(context, CspScheduledTaskManager.class);
            // Resuming goes through an intent aimed at CspScheduledTaskManager.
            CspScheduler.getInstance(context).resumeScheduler(context, mIntent);
        }
        return true;
    }
}
