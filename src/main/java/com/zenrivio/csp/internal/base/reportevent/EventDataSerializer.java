/*
 * Holds one event's data as named string fields plus a map of any other keys, filled from JSON
 * text by load or through setters, and turned back into a JSONObject by toJson. load moves each
 * known key into its field and keeps the remaining keys in the extra map. toJson writes the named
 * fields, filtered by the include list when one is set, then appends the extra keys.
 * setIncludeFields, removeStandardFields and clearExtraFields only shape what toJson emits, so
 * they must be called before it for their effect to show.
 */
package com.zenrivio.csp.internal.base.reportevent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import com.zenrivio.csp.internal.base.json.JsonExtractor;
import com.zenrivio.debug.DebugLog;

public class EventDataSerializer {

	/**
	 * Null means toJson writes every named field; otherwise it writes only names found in this
	 * list, compared by exact, case-sensitive match.
	 */
	private ArrayList<String> includeFields;
	private String component;
	private String methodName;
	private String minTime;
	private String maxTime;
	private String avgTime;
	private String percent50Time;
	private String percent80Time;
	private String percent95Time;
	private String callCount;
	private String refreshTimerInterval;
	private String message;
	private String machineName;
	private String severity;
	private String additionalInfo;
	private String appDomainName;
	private String applicationName;
	private String callDuration;
	private String callingApplication;
	private String createdBy;
	private String dataCenter;
	private String errorId;
	private String logReferenceId;
	private String logType;
	private String priority;
	private String requestContext;
	private String responseContext;
	private String stackTrace;
	private String stateData;
	private String url;
	private String vendorId;
	private String averageRequestSize;
	/**
	 * Keys that load found beyond the named ones; stays null until a load reaches getAllStrings,
	 * and toJson writes them whatever includeFields holds.
	 */
	private HashMap<String, String> extraFields;

	/**
	 * The same 31 keys that load reads and toJson writes, in a different order;
	 * removeStandardFields deletes these from the extras. As a public static mutable list, any
	 * change made through it affects removeStandardFields in every instance.
	 */
	public final static ArrayList<String> STANDARD_FIELDS = new ArrayList<String>(
			Arrays.asList("component", "methodname",
					"mintime", "maxtime", "avgtime",
					"percent50time", "percent80time",
					"percent95time", "callcount",
					"priority", "refreshtimerinterval",
					"message", "severity",
					"additionalinfo", "appdomainname",
					"applicationname", "callduration",
					"callingapplication", "createdby",
					"datacenter", "errorid",
					"logreferenceid", "logtype",
					"machinename", "requestcontext",
					"responsecontext", "stacktrace",
					"statedata", "url", "vendorid",
					"averagerequestsize"));

	/**
	 * 19 names: 17 have a field here, but epochtime and timestamp do not, so with this list passed
	 * to setIncludeFields those two appear in toJson output only if they arrived as extra keys.
	 */
	public final static ArrayList<String> LEGACY_FIELDS = new ArrayList<String>(
			Arrays.asList("component", "methodname",
					"message", "severity",
					"additionalinfo", "appdomainname",
					"applicationname", "callingapplication",
					"createdby", "datacenter",
					"errorid", "logreferenceid",
					"machinename", "stacktrace",
					"statedata", "url", "vendorid",
					"epochtime", "timestamp"));

	/**
	 * removeString takes each known key out of the extractor, so getAllStrings returns only the
	 * unknown keys. averagerequestsize is read here too, so it goes into its field. Returns false
	 * if parsing fails.
	 */
	public boolean load(String content) {

		// retVal becomes true only if every step through getAllStrings finishes; an exception part
		// way leaves the fields assigned before it with new values and the rest, extraFields
		// included, as they were.
		boolean retVal = false;
		JsonExtractor jXract = new JsonExtractor();

		try {
			jXract.load(content, false);
			component = jXract.removeString("component");
			methodName = jXract.removeString("methodname");
			minTime = jXract.removeString("mintime");
			maxTime = jXract.removeString("maxtime");
			avgTime = jXract.removeString("avgtime");
			percent50Time = jXract.removeString("percent50time");
			percent80Time = jXract.removeString("percent80time");
			percent95Time = jXract.removeString("percent95time");
			callCount = jXract.removeString("callcount");
			refreshTimerInterval = jXract
					.removeString("refreshtimerinterval");
			message = jXract.removeString("message");
			machineName = jXract.removeString("machinename");
			severity = jXract.removeString("severity");
			additionalInfo = jXract.removeString("additionalinfo");
			appDomainName = jXract.removeString("appdomainname");
			applicationName = jXract.removeString("applicationname");
			callDuration = jXract.removeString("callduration");
			callingApplication = jXract
					.removeString("callingapplication");
			createdBy = jXract.removeString("createdby");
			dataCenter = jXract.removeString("datacenter");
			errorId = jXract.removeString("errorid");
			logReferenceId = jXract.removeString("logreferenceid");
			logType = jXract.removeString("logtype");
			priority = jXract.removeString("priority");
			requestContext = jXract.removeString("requestcontext");
			responseContext = jXract.removeString("responsecontext");
			stackTrace = jXract.removeString("stacktrace");
			stateData = jXract.removeString("statedata");
			url = jXract.removeString("url");
			vendorId = jXract.removeString("vendorid");
			averageRequestSize = jXract.removeString("averagerequestsize");
			// Called after all 31 removals, so the map holds only keys that are not named fields.
			extraFields = jXract.getAllStrings();
			retVal = true;
		} catch (Exception ex) {
			DebugLog.error("CspEventDataSerializer",
					"Exception in load :" + ex.getMessage());
		}

		return retVal;

	}

	public JSONObject toJson() {

		JSONObject jObject = null;

		try {
			jObject = new JSONObject();
			// JSONObject.put with a null value removes the key instead of storing null, so in both
			// branches a named field that is still null is left out of the output.
			if (includeFields != null) {
				if (includeFields.contains("component")) {
					jObject.put("component", component);
				}
				if (includeFields.contains("methodname")) {
					jObject.put("methodname", methodName);
				}
				if (includeFields.contains("mintime")) {
					jObject.put("mintime", minTime);
				}
				if (includeFields.contains("maxtime")) {
					jObject.put("maxtime", maxTime);
				}
				if (includeFields.contains("avgtime")) {
					jObject.put("avgtime", avgTime);
				}
				if (includeFields.contains("percent50time")) {
					jObject.put("percent50time", percent50Time);
				}
				if (includeFields.contains("percent80time")) {
					jObject.put("percent80time", percent80Time);
				}
				if (includeFields.contains("percent95time")) {
					jObject.put("percent95time", percent95Time);
				}
				if (includeFields.contains("callcount")) {
					jObject.put("callcount", callCount);
				}
				if (includeFields.contains("refreshtimerinterval")) {
					jObject.put("refreshtimerinterval",
							refreshTimerInterval);
				}
				if (includeFields.contains("message")) {
					jObject.put("message", message);
				}
				if (includeFields.contains("machinename")) {
					jObject.put("machinename", machineName);
				}
				if (includeFields.contains("severity")) {
					jObject.put("severity", severity);
				}
				if (includeFields.contains("additionalinfo")) {
					jObject.put("additionalinfo", additionalInfo);
				}
				if (includeFields.contains("appdomainname")) {
					jObject.put("appdomainname", appDomainName);
				}
				if (includeFields.contains("applicationname")) {
					jObject.put("applicationname", applicationName);
				}
				if (includeFields.contains("callduration")) {
					jObject.put("callduration", callDuration);
				}
				if (includeFields.contains("callingapplication")) {
					jObject.put("callingapplication",
							callingApplication);
				}
				if (includeFields.contains("createdby")) {
					jObject.put("createdby", createdBy);
				}
				if (includeFields.contains("datacenter")) {
					jObject.put("datacenter", dataCenter);
				}
				if (includeFields.contains("errorid")) {
					jObject.put("errorid", errorId);
				}
				if (includeFields.contains("logreferenceid")) {
					jObject.put("logreferenceid", logReferenceId);
				}
				if (includeFields.contains("logtype")) {
					jObject.put("logtype", logType);
				}
				if (includeFields.contains("priority")) {
					jObject.put("priority", priority);
				}
				if (includeFields.contains("requestcontext")) {
					jObject.put("requestcontext", requestContext);
				}
				if (includeFields.contains("responsecontext")) {
					jObject.put("responsecontext", responseContext);
				}
				if (includeFields.contains("stacktrace")) {
					jObject.put("stacktrace", stackTrace);
				}
				if (includeFields.contains("statedata")) {
					jObject.put("statedata", stateData);
				}
				if (includeFields.contains("url")) {
					jObject.put("url", url);
				}
				if (includeFields.contains("vendorid")) {
					jObject.put("vendorid", vendorId);
				}
				if (includeFields.contains("averagerequestsize")) {
					jObject.put("averagerequestsize",
							averageRequestSize);
				}
			} else {
				// With no include list every named field is written, which covers all 31 names in
				// STANDARD_FIELDS.
				jObject.put("component", component);
				jObject.put("methodname", methodName);
				jObject.put("mintime", minTime);
				jObject.put("maxtime", maxTime);
				jObject.put("avgtime", avgTime);
				jObject.put("percent50time", percent50Time);
				jObject.put("percent80time", percent80Time);
				jObject.put("percent95time", percent95Time);
				jObject.put("callcount", callCount);
				jObject.put("refreshtimerinterval",
						refreshTimerInterval);
				jObject.put("message", message);
				jObject.put("machinename", machineName);
				jObject.put("severity", severity);
				jObject.put("additionalinfo", additionalInfo);
				jObject.put("appdomainname", appDomainName);
				jObject.put("applicationname", applicationName);
				jObject.put("callduration", callDuration);
				jObject.put("callingapplication", callingApplication);
				jObject.put("createdby", createdBy);
				jObject.put("datacenter", dataCenter);
				jObject.put("errorid", errorId);
				jObject.put("logreferenceid", logReferenceId);
				jObject.put("logtype", logType);
				jObject.put("priority", priority);
				jObject.put("requestcontext", requestContext);
				jObject.put("responsecontext", responseContext);
				jObject.put("stacktrace", stackTrace);
				jObject.put("statedata", stateData);
				jObject.put("url", url);
				jObject.put("vendorid", vendorId);
				jObject.put("averagerequestsize", averageRequestSize);
			}

			// Extra keys go in after the named ones, so an extra key equal to a named key replaces
			// it: severity field "high" with extras {"severity":"x"} yields "x".
			// removeStandardFields keeps that from happening.
			if ((extraFields == null) || extraFields.isEmpty()) {
				// Nothing to add
			} else {
				for (String key : extraFields.keySet()) {
					jObject.put(key, extraFields.get(key));
				}
			}

		} catch (JSONException e) {
			DebugLog.error("CspEventDataSerializer",
					"Json toJson exception - " + e.getMessage());
			// A JSONException discards the partly built object; callers receive null and must
			// check it before use.
			jObject = null;
		}
		return jObject;
	}

	public void removeStandardFields() {

		// Matching is exact, so a key such as "Severity" that differs only in case stays in the
		// map; a null or empty map is left untouched.
		if ((extraFields == null) || extraFields.isEmpty()) {
			// Nothing to do
		} else {
			for (String standardField : STANDARD_FIELDS) {
				extraFields.remove(standardField);
			}
		}
	}

	public void clearExtraFields() {

		// Empties the existing map in place rather than replacing it; afterwards toJson writes
		// only the named fields.
		if ((extraFields == null) || extraFields.isEmpty()) {
			// Nothing to do
		} else {
			extraFields.clear();
		}
	}

	public void setIncludeFields(ArrayList<String> fields) {
		// Plain assignment with no copy: later changes to the caller's list change what toJson
		// writes, and passing null returns to writing every named field.
		this.includeFields = fields;
	}

	public String getMessage() {
		return this.message;
	}

	public String getMachineName() {
		return this.machineName;
	}

	/**
	 * Setters change only the field; whether a value reaches the JSON depends on includeFields at
	 * toJson time. Fields with no setter, such as appDomainName or url, are filled only by load.
	 */
	public void setComponent(String component) {
		this.component = component;
	}

	public void setMethodName(String methodName) {
		this.methodName = methodName;
	}

	public void setMinTime(String minTime) {
		this.minTime = minTime;
	}

	public void setMaxTime(String maxTime) {
		this.maxTime = maxTime;
	}

	public void setAvgTime(String avgTime) {
		this.avgTime = avgTime;
	}

	public void setPercent50Time(String percent50Time) {
		this.percent50Time = percent50Time;
	}

	public void setPercent80Time(String percent80Time) {
		this.percent80Time = percent80Time;
	}

	public void setPercent95Time(String percent95Time) {
		this.percent95Time = percent95Time;
	}

	public void setCallCount(String callCount) {
		this.callCount = callCount;
	}

	public void setRefreshTimerInterval(String refreshTimerInterval) {
		this.refreshTimerInterval = refreshTimerInterval;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public void setMachineName(String machineName) {
		this.machineName = machineName;
	}

	public void setSeverity(String severity) {
		this.severity = severity;
	}

	public void setAdditionalInfo(String additionalInfo) {
		this.additionalInfo = additionalInfo;
	}

	public void setErrorId(String errorId) {
		this.errorId = errorId;
	}

	public void setPriority(String priority) {
		this.priority = priority;
	}

	public void setAverageRequestSize(String averageRequestSize) {
		this.averageRequestSize = averageRequestSize;
	}
}
