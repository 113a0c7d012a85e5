/*
 * Scheduled upload of instrumentation summaries. For each API name that has samples, it builds an
 * "instru" event from the DAO's statistics and stores it through CspEventStore. On success it
 * deletes as many of that API's samples as were counted. A missing name list fails the run at
 * once. A missing summary or a failed store marks the run failed but the loop still goes on to the
 * other APIs. The run interval is the default refresh interval, which is also sent in each event
 * as an HH:mm:ss string.
 */
package com.zenrivio.csp.internal.base.instrumentation;

import android.content.Context;

import com.zenrivio.csp.internal.base.KeyStore;
import com.zenrivio.csp.internal.base.dbupgrade.CspClock;
import com.zenrivio.debug.DebugLog;
import com.zenrivio.csp.internal.base.reportevent.CspEventStore;
import com.zenrivio.csp.internal.base.reportevent.EventDataSerializer;
import com.zenrivio.csp.internal.base.reportevent.EventDetailSerializer;
import com.zenrivio.csp.internal.base.reportevent.EventInfo;
import com.zenrivio.csp.internal.base.scheduler.ETaskStatus;
import com.zenrivio.csp.internal.base.scheduler.ETaskType;
import com.zenrivio.csp.internal.base.scheduler.ScheduledTask;
import com.zenrivio.csp.internal.constants.DefaultSettings;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class InstrumentationUploadTask extends ScheduledTask {
	private Context context;

	private static final String logTag = InstrumentationUploadTask.class.getSimpleName();

	public InstrumentationUploadTask(Context ctx) {
		context = ctx;
	}

	@Override
	public ETaskStatus getStatus() {
		boolean bStatus = true;
		InstrumentationDao instruDao = new InstrumentationDao(context);
		// Null means the database could not be opened; an empty list makes the run succeed without
		// storing anything.
		ArrayList<String> apiList = instruDao.getApiNames();
		if (apiList == null) {
			DebugLog.error(logTag, "Couldn't retrieve API names from instrumentation DB");
			return ETaskStatus.TaskFailed;
		}
		for (String apiName : apiList) {
			DebugLog.debug(logTag, String.format("Fetching instrumentation data for %s from DB", apiName));
			InstrumentationData instruData = instruDao.getInstrumentationData(apiName);
			if (instruData != null) {
				DebugLog.debug(logTag, String.format("Uploading instrumentation data for %s", apiName));
				EventDetailSerializer reportEvent = new EventDetailSerializer(buildReportEvent(context, instruData));
				reportEvent.prepareEventInfo();
				CspEventStore cspEventDao = new CspEventStore(context);
				if (cspEventDao.storeEvent(reportEvent.getEventInfo())) {
					DebugLog.debug(logTag, String.format("Event upload successful for API %s", apiName));
					// Deletes only up to the number of rows that were summarised; the result of
					// the delete does not change the task status.
					instruDao.deleteRecords(apiName, instruData.getCallCount());
				} else {
					// The samples of this API are kept, so a later run summarises them again.
					bStatus = false;
					DebugLog.error(logTag, String.format("Event upload failed for API %s", apiName));
				}
			} else {
				DebugLog.error(logTag, String.format("Couldn't retrieve instrumentation data for %s", apiName));
				bStatus = false;
			}
		}

		return (bStatus) ? ETaskStatus.TaskSucceeded : ETaskStatus.TaskFailed;
	}

	@Override
	public long getFrequency() {
		// The run interval in seconds is the CSP's default refresh interval.
		return DefaultSettings.refreshIntervalSeconds;
	}

	@Override
	public String getName() {
		return "InstrumentationDataUploadTask";
	}

	private EventInfo buildReportEvent(Context context, InstrumentationData instruData) {
		EventInfo eventInfo = new EventInfo();
		// The app id comes from the KeyStore instance for this context and the literal app key.
		eventInfo.setAppId(KeyStore.getInstance(context, "YOUR_CSP_APP_ID").getAppId());
		eventInfo.setEventType("instru");
		// Timestamp and creation time read the clock separately, so they can differ when a second
		// boundary falls between the two calls.
		eventInfo.setTimestamp(String.valueOf(CspClock.getCurrentUnixSeconds()));
		eventInfo.setEvtcrTime(String.valueOf(CspClock.getCurrentUnixSeconds()));

		long refreshRate = getFrequency();
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		cal.setTimeInMillis(refreshRate * 1000);
		SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
		// the interval is formatted as a time of day, so it must not be shifted by the local zone
		timeFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
		// The interval in seconds is shown as a time of day: 3600 gives "01:00:00" and 5400 gives
		// "01:30:00".
		String refreshTime = timeFormat.format(new Date(refreshRate * 1000));

		EventDataSerializer instruEvent = new EventDataSerializer();
		instruEvent.setComponent("CSPInstru");
		instruEvent.setRefreshTimerInterval(refreshTime);
		instruEvent.setMethodName(instruData.getApiName());
		instruEvent.setCallCount(instruData.getCallCount());
		instruEvent.setMinTime(instruData.getMinTime());
		instruEvent.setMaxTime(instruData.getMaxTime());
		instruEvent.setAvgTime(instruData.getAvgTime());
		instruEvent.setPercent50Time(instruData.getPercent50Time());
		instruEvent.setPercent80Time(instruData.getPercent80Time());
		instruEvent.setPercent95Time(instruData.getPercent95Time());
		eventInfo.setEventData(instruEvent);
		return eventInfo;
	}

	@Override
	public ETaskType getTaskType() {
		return ETaskType.INSTRUMENTATION_TASK;
	}
}
