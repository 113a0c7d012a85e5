/*
 * Sends analytics events to a CSP service, either straight away or after buffering them until its
 * client connects. Events are first enriched by transform, which adds debug, time, session,
 * tracker, client and source fields and merges in device details, then keeps only the configured
 * index keys. post sends the result when the client is connected and otherwise keeps it in a list.
 * The connection listener empties that list on connect and rebuilds the client after a failure or
 * stop. Settings read in initializeOptions supply the application id, event type, tracker id,
 * session and index list used by transform and the JSON builder.
 */
package com.elmetor.analytics.plugin.csp;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.elmetor.analytics.framework.AnalyticsContext;
import com.elmetor.analytics.framework.configuration.IConfiguration;
import com.elmetor.analytics.framework.exception.InitializationException;
import com.elmetor.analytics.framework.sink.TelemetrySink;
import com.elmetor.analytics.plugin.csp.clientid.ClientIDManager;
import com.elmetor.analytics.plugin.csp.clientid.IClientIDManager;
import com.elmetor.analytics.plugin.csp.constants.CSPKeys;
import com.elmetor.analytics.plugin.csp.utility.DeviceUtils;
import com.zenrivio.csp.event.CspModuleImpl;
import com.zenrivio.csp.api.ApiModule;
import com.zenrivio.csp.common.api.CspApi;
import com.zenrivio.csp.common.api.StatusCode;
import com.zenrivio.csp.common.api.exception.CspGeneralException;
import com.zenrivio.csp.common.listener.ConnectionListener;
import com.zenrivio.csp.common.listener.ResultCallback;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class CSPSinkPlugin extends TelemetrySink {

    public static final String DATA_SOURCE = "app";
    private static final String TAG = "CSPSinkPlugin";
    /**
     * 30 × 60 × 1000 = 1,800,000 milliseconds, given to the GUIDSession built in
     * initializeOptions.
     */
    private static final long DEFAULT_SESSION_DURATION = 30 * 60 * 1000;
    /**
     * Filled once in the constructor from DeviceUtils and copied into every event by
     * addDeviceInformation.
     */
    private final Map<String, String> deviceInformation = new HashMap<>();
    private String applicationId;
    private String cspEventType;
    private String trackingId;
    private List<String> mCSPDataIndexing;
    private CspApi mCspApiClient;
    private IClientIDManager clientID;
    private ISession sessionId;
    /**
     * Holds events posted while the client was absent or not connected, in arrival order; it is
     * emptied only after a successful connection.
     */
    private List<Map<String, String>> mEventCache = new ArrayList<>();
    /**
     * Shared by every client this class builds, so each rebuilt client reports back here.
     */
    ConnectionListener serviceConnectionListener = new ConnectionListener() {

        @Override
        public void onSuccess(StatusCode statusCode) {
            logging("CspApiClient Connected" + statusCode.getCodeName());
            // Sends events buffered while disconnected as soon as the client reports a successful
            // connection.
            dispatchAllCacheEvents();
        }

        @Override
        public void onFailure(StatusCode statusCode) {
            logging("CspApiClient onFailure" + statusCode.getCodeName());
            // Dropping the reference makes post buffer events until the new client connects, and
            // initializeCSPClient then builds a replacement that reports to this listener again.
            mCspApiClient = null;
            initializeCSPClient(mContext);
        }

        @Override
        public void onStop(StatusCode statusCode) {
            logging("CspApiClient onStop" + statusCode.getCodeName());
            mCspApiClient = null;
            initializeCSPClient(mContext);
        }
    };

    /**
     * The client id manager is created before the client connects, and device details are
     * collected last.
     */
    public CSPSinkPlugin(Context context, IConfiguration configuration) throws InitializationException {
        super(context, configuration);

        initializeClientID();
        initializeCSPClient(context);
        initializeDeviceInformation();
    }


    private void initializeCSPClient(Context context) {
        try {
            mCspApiClient = new CspApi.Builder(context)
                    .addModule(CspModuleImpl.INSTANCE)
                    .setListener(serviceConnectionListener)
                    .build();
            // A CspGeneralException from build leaves mCspApiClient null, so posts are cached.
            mCspApiClient.connect();
        } catch (CspGeneralException e) {
            //Ignore this exception
        }
    }

    private void initializeDataIndexes(IConfiguration configuration) throws InitializationException {

        // A null or empty list is rejected, because validateEventDataFromIndexes keeps only the
        // keys named here and would otherwise send nothing.
        List<String> dataIndexes = configuration.getValues(CSPKeys.CspConfigurationKeys.DATA_INDEXES.value);
        if (dataIndexes == null || dataIndexes.size() == 0) {
            throw new InitializationException("Mandatory field " + CSPKeys.CspConfigurationKeys.DATA_INDEXES.value + " is missing or empty for CSP plugin");
        }
        mCSPDataIndexing = dataIndexes;
    }

    @Override
    protected boolean post(Map<String, String> data) {
        try {

            if (mCspApiClient != null && mCspApiClient.isConnected()) {
                dispatchToCsp(data);
            } else {
                logging("CSP service is not initialize");
                cashEventLocally(data);
            }
            return true;
        } catch (Exception ex) {
            logging(ex.getMessage());
            return false;
        }
    }

    /**
     * Reporting is asynchronous, and the callback only logs the outcome, so a failed report is not
     * retried or buffered again.
     */
    private void dispatchToCsp(Map<String, String> data) {
        String json = getGenAppEventJson(data);
        logging("after::" + json);
        CspModuleImpl.reportEventApi.reportEvent(mCspApiClient, json)
                .setResult(new ResultCallback<ApiModule>() {
                    @Override
                    public void onResult(ApiModule result) {
                        if (!result.getStatus().isDone()) {
                            logging(result.getIdProvider().getKey());
                        } else {
                            logging("CSP data successfully post from Analytic library.");
                        }
                    }
                });
    }

    /**
     * Writes to the Android log only when the shared analytics context is in debug mode.
     */
    private void logging(String json) {
        if (AnalyticsContext.getContext().isDebug()) {
            Log.i(TAG, json);
        }
    }

    private void addClientID(Map<String, String> data) {
        data.put(CSPKeys.CSPHighLevelKeys.CLIENT_ID.value, clientID.getClientId());
    }

    /**
     * Null maps are skipped, so dispatchAllCacheEvents never receives a null event.
     */
    private void cashEventLocally(Map<String, String> data) {
        if (data != null) {
            mEventCache.add(data);
        }
    }

    private void dispatchAllCacheEvents() {
        // The loop sends every buffered event and then clears the list; events do not stay
        // buffered if their reports fail later.
        if (mEventCache != null) {
            for (Map<String, String> data : mEventCache) {
                dispatchToCsp(data);
            }
            mEventCache.clear();
        }
    }

    @Override
    protected void initializeOptions(IConfiguration configuration) throws InitializationException {
        applicationId = configuration.getValue(CSPKeys.CspConfigurationKeys.APPLICATION_ID.value);
        if (TextUtils.isEmpty(applicationId)) {
            throw new InitializationException("Mandatory field " + CSPKeys.CspConfigurationKeys.APPLICATION_ID.value + " is missing or empty for CSP plugin");
        }
        cspEventType = configuration.getValue(CSPKeys.CspConfigurationKeys.EVENT_TYPE.value);
        if (TextUtils.isEmpty(cspEventType)) {
            throw new InitializationException("Mandatory field " + CSPKeys.CspConfigurationKeys.EVENT_TYPE.value + " is missing or empty for CSP plugin");
        }
        trackingId = configuration.getValue(CSPKeys.CspConfigurationKeys.GA_TRACKER_ID.value);
        if (TextUtils.isEmpty(trackingId)) {
            throw new InitializationException("Mandatory field " + CSPKeys.CspConfigurationKeys.GA_TRACKER_ID.value + " is missing or empty for CSP plugin");
        }

        sessionId = new GUIDSession(DEFAULT_SESSION_DURATION);

        initializeDataIndexes(configuration);

    }

    private void initializeDeviceInformation() {
        DeviceUtils deviceUtils = DeviceUtils.getInstance();
        deviceInformation.put(CSPKeys.CSP_JSON_KEY_SCREEN_SIZE.value, deviceUtils.getResolution(mContext));
        deviceInformation.put(CSPKeys.CSP_JSON_KEY_APP_BUNDLE_ID.value, deviceUtils.getPackageId(mContext));
        deviceInformation.put(CSPKeys.CSP_JSON_KEY_DEVICE_LOCALE.value, deviceUtils.getDeviceLocale());
        deviceInformation.put(CSPKeys.CSP_JSON_KEY_APP_NAME.value, deviceUtils.applicationLabel(mContext));
        deviceInformation.put(CSPKeys.CSP_APPLICATION_VERSION.value, deviceUtils.getApplicationVersion(mContext));
        deviceInformation.put(CSPKeys.CSPHighLevelKeys.USERAGENT.value, deviceUtils.getUserAgent());
    }

    @Override
    protected Map<String, String> defaultKeyMap() {
        Map<String, String> keyMap = new HashMap<>();

        return keyMap;
    }

    @Override
    protected Map<String, String> transform(Map<String, String> inputAttributes) {
        // Mutates and returns the same map, so the caller's map gains the debug flag too.
        inputAttributes = validateDebugOrRelease(inputAttributes);
        addHitTime(inputAttributes);
        addSessionId(inputAttributes);
        addTrackerID(inputAttributes);
        addClientID(inputAttributes);

        addDataSource(inputAttributes);

        // Any added field whose key is not in the index list is dropped here; with indexes ["a",
        // "b"] and merged keys a, c and a client id, only a reaches super.transform.
        return super.transform(validateEventDataFromIndexes(addDeviceInformation(inputAttributes)));
    }

    private Map<String, String> addDeviceInformation(Map<String, String> inputAttributes) {
        Map<String, String> outputMap;
        // deviceInformation is final and set at construction, so in practice the copy branch
        // always runs.
        if (deviceInformation != null) {
            outputMap = new HashMap<>();
            outputMap.putAll(deviceInformation);
            // Event values are copied after device values, so an event key that matches a device
            // key overwrites it.
            outputMap.putAll(inputAttributes);
            return outputMap;
        }
        return inputAttributes;
    }

    private void addDataSource(Map<String, String> inputAttributes) {
        inputAttributes.put(CSPKeys.CSPHighLevelKeys.DATA_SOURCE.value, DATA_SOURCE);
    }

    private void addTrackerID(Map<String, String> inputAttributes) {
        inputAttributes.put(CSPKeys.CSP_JSON_KEY_APP_TRACKER_ID.value, trackingId);
    }

    private Map<String, String> validateEventDataFromIndexes(Map<String, String> inputAttributes) {
        Map<String, String> outputAttributes = new HashMap<>();
        if (mCSPDataIndexing != null) {

            for (String key : mCSPDataIndexing) {
                if (inputAttributes.containsKey(key)) {
                    outputAttributes.put(key, inputAttributes.get(key));
                }
            }
        }
        return outputAttributes;
    }

    private void addSessionId(Map<String, String> inputAttributes) {
        inputAttributes.put(CSPKeys.CSPHighLevelKeys.SESSION_ID.value, sessionId.getSessionId());
    }

    private void addHitTime(Map<String, String> inputAttributes) {
        // An event time supplied by the caller wins over the time of this call.
        if (!inputAttributes.containsKey(CSPKeys.CSP_HIT_TIME.value)) { // Only if not there (Event time)
            inputAttributes.put(CSPKeys.CSP_HIT_TIME.value, String.valueOf(getCurrentTime()));
        }
    }

    private long getCurrentTime() {
        // getTimeInMillis counts milliseconds since the epoch whatever the zone, so the UTC zone
        // does not change the value.
        TimeZone timeZone = TimeZone.getTimeZone("UTC");
        Calendar calendar = Calendar.getInstance(timeZone);
        return calendar.getTimeInMillis();
    }

    private Map<String, String> validateDebugOrRelease(Map<String, String> inputAttributes) {
        if (AnalyticsContext.getContext().isDebug()) {
            inputAttributes.put(CSPKeys.CSP_CONFIG_APPLICATION_DEBUG.value, "debug");
        }
        return inputAttributes;
    }

    /**
     * Produces an object with a single event key, holding application id, event type, send
     * timestamp and the event map as event data; for buffered events the timestamp is the flush
     * time, not the hit time.
     */
    private String getGenAppEventJson(Map<String, String> data) {
        JSONObject rootJson = new JSONObject();
        try {

            JSONObject eventJson = new JSONObject();
            eventJson.put(CSPKeys.CspJsonKeys.CSP_JSON_KEY_APPLICATION_ID.value, applicationId);
            eventJson.put(CSPKeys.CspJsonKeys.CSP_JSON_KEY_EVENT_TYPE.value, cspEventType);
            eventJson.put(CSPKeys.CspJsonKeys.CSP_JSON_KEY_EVENT_TIMESTAMP.value, String.valueOf(getCurrentTime()));
            JSONObject mEventDataJson = getEventDataInJson(data);
            eventJson.put(CSPKeys.CspJsonKeys.CSP_JSON_KEY_EVENT_DATA.value, mEventDataJson);

            rootJson.put(CSPKeys.CspJsonKeys.CSP_JSON_KEY_EVENT.value, eventJson);
        } catch (JSONException e) {
        }
        return rootJson.toString();
    }

    private JSONObject getEventDataInJson(Map<String, String> data) {
        // A null map is sent as an empty event data object instead of failing.
        if (data == null) {
            return new JSONObject();
        }
        return new JSONObject(data);
    }

    @Override
    public boolean userAttribute(Map<String, String> userAttributes) {
        return true;
    }

    private void initializeClientID() {
        clientID = new ClientIDManager(mContext);
    }
}
