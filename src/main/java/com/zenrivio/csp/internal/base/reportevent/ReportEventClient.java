/*
 * Validates a JSON event string, checks it against the app's merged policy from the policy cache,
 * and stores it through EventReporter when no policy rule stops it. The policy comes from a
 * PolicyClient that createAppDataManager builds fresh on each call. EventDetailSerializer supplies
 * the parsed EventInfo used for every check and for storage.
 */
package com.zenrivio.csp.internal.base.reportevent;

import android.content.Context;

import com.zenrivio.csp.internal.base.cache.SourceIdCache;
import com.zenrivio.debug.DebugLog;
import com.zenrivio.csp.internal.base.policy.PolicyClient;
import com.zenrivio.csp.internal.base.policy.PolicyEntry;
import com.zenrivio.csp.internal.constants.PolicyLookup;

public class ReportEventClient
{
    private Context context;

    public ReportEventClient(Context context)
    {
        this.context = context;
    }

    /**
     * Returns true when the event was stored. It also returns true when the size check rejected
     * the event but handled it with any status other than REJECTED_COULD_NOT_STORE. Invalid JSON,
     * a disabled event type or the source id check return false before anything is stored.
     */
    public boolean reportEvent(String event)
    {
        boolean isReported = false;

        EventDetailSerializer eventSerializer = new EventDetailSerializer();

        if (!eventSerializer.isValidJson(event))
        {
            DebugLog.error("CspReportEventClient", "Failed to load event data passed in report client event");
        }
        else
        {
            final String appId = eventSerializer.getEventInfo().getAppId();
            final String eventType = eventSerializer.getEventInfo().getEventType();

            EventReporter eventReporter = new EventReporter(context);

            PolicyEntry policyEntry = createAppDataManager().getMergedPolicy(appId, PolicyLookup.cache);

            // If the entry, its policy or its settings is null, none of the checks run and the
            // event goes straight to storage.
            if (policyEntry != null && policyEntry.getPolicy() != null
                    && policyEntry.getPolicy().getSettings() != null)
            {
                if (!policyEntry.getPolicy().isEnabled(eventType))
                {
                    DebugLog.info("CspReportEventClient", String.format("Event collection is disabled for " +
                            "event type %s for app %s", eventType, appId));
                    return isReported;
                }

                final String sourceID = eventSerializer.getEventInfo().getSourceId();
                String agreementId = policyEntry.getPolicy().getSettings().getReSourceIdsBlacklist();

                // Only a non-null, non-empty source id reaches SourceIdCache, and when it answers
                // true the event is dropped with false.
                if (sourceID != null && !sourceID.isEmpty() && SourceIdCache.isSourceIdAllowed
                        (appId, agreementId, eventType, sourceID))
                {
                        DebugLog.info("CspReportEventClient", String.format("Event type %s is disabled for " +
                                        "app %s and source id %s", eventType, appId,
                                sourceID));
                        return isReported;
                }

                if (policyEntry.getPolicy().getSettings().getReSizeRestrictionEnabled())
                {
                    CspRejectedEventHandledStatus status = eventReporter.checkEventSize(eventSerializer
                            .getEventInfo(), policyEntry.getPolicy().getSettings().getReMaxSizeEvent(),
                            policyEntry.getPolicy().getSettings().getReReportRejectedEvent());

                    // Statuses are compared by their getStatus values. Any status other than
                    // NOT_REJECTED ends the call here without reaching storeEvent below.
                    if(status.getStatus() != CspRejectedEventHandledStatus.NOT_REJECTED.getStatus())
                   {
                       return status != CspRejectedEventHandledStatus.REJECTED_COULD_NOT_STORE;
                   }
                }
            }

            isReported = eventReporter.storeEvent(eventSerializer.getEventInfo(), true);
        }

        return isReported;
    }

    /**
     * Creates a new PolicyClient.
     *
     * @return PolicyClient
     */
    public PolicyClient createAppDataManager()
    {
        // A new client is built on each reportEvent call.
        return new PolicyClient(context, false);
    }
}
