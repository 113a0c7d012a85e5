package com.zenrivio.csp.internal.base;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.zenrivio.csp.common.constants.CspErrorType;
import com.zenrivio.csp.common.listener.ResultCallback;
import com.zenrivio.csp.common.listener.ResultHolder;
import com.zenrivio.csp.internal.base.appinfo.AppInfoStore;
import com.zenrivio.csp.internal.base.database.CspDatabase;
import com.zenrivio.csp.internal.base.database.WhitelistTable;
import com.zenrivio.csp.internal.base.instrumentation.InstrumentationDao;
import com.zenrivio.csp.internal.base.enrollment.EnrollmentNetworkInfo;
import com.zenrivio.csp.internal.base.enrollment.upload.ContextEnrollmentManager;
import com.zenrivio.csp.internal.base.enrollment.sync.ClientIdEnroller;
import com.zenrivio.csp.internal.base.errorexception.CspErrorException;
import com.zenrivio.csp.internal.base.events.CachedEvent;
import com.zenrivio.csp.internal.base.events.EventDispatcher;
import com.zenrivio.csp.internal.base.events.IntentFilterParser;
import com.zenrivio.csp.internal.base.events.RegistrationData;
import com.zenrivio.debug.DebugLog;
import com.zenrivio.csp.internal.constants.DefaultSettings;
import com.zenrivio.csp.service.CSPClientService;

/** CspManager.java
 *
 * Singleton entry point of the SDK core.
 *
 */
public class CspManager {
    private static final String logTag = CspManager.class.getSimpleName();

    private static volatile CspManager instance = null;

    private static Context appContext;

    //Context specific event listener instance
    private static EventDispatcher storage = null;

    /**
     * Constructor is private to make sure only one object is created.
     *
     * A static method getInstance()
     * must be invoked to get reference to this class.
     * @param context
     */
    private CspManager(Context context) {
        appContext = context;
    }

    public static CspManager getInstance(Context context) {
        if (instance == null) {
            synchronized (CspManager.class) {
                if (instance == null) {
                    instance = new CspManager(context);
                }
            }
        }
        return instance;
    }

    /**
     * Loads the static app data, starts the event dispatcher and registers the scheduled tasks.
     *
     * @return boolean   Returns true when started successfully.
     */
    public boolean start() {
        boolean result = false;

        if (appContext != null) {

            //Initialize application static data
            KeyStore data = KeyStore.getInstance(appContext, "");
            if (data == null) {
                DebugLog.error(logTag, "Failed to instantiate static data for CSP App Id");
                return false;
            }

            storage = EventDispatcher.getInstance(appContext);
            result = CspInitializer.getInstance(appContext).initialize();
        }

        return result;
    }

    /**
     * method to be called when the sdk needs to be shutdown
     */
    public static void shutdown() {

        CspInitializer.getInstance(appContext).cancelTasks();

        if(storage != null) {
            storage.shutdown();
        }

        CspDatabase db = new CspDatabase();
        db.resetConnection(appContext);
    }

    /**
     * Checks whether an App specific data is saved in SDK or not.
     * @param appInfoKey   appInfoKey used in subs api when registered for application.
     * @return boolean  true when stored, false otherwise
     */
    public boolean isRegistered(String appInfoKey) {
        AppInfoStore appInfoStore = new AppInfoStore(appContext);
        return appInfoStore.isStored(appInfoKey);
    }

    /**
     * Records an event that can be used for debugging or
     * troubleshooting, when debugging is enabled.
     */
    public static void recordEvent(String info, String result) {
        if(DefaultSettings.debugEnabled) {
            new InstrumentationDao(appContext).storeRecord(info, result);
        }
    }

    /**
     * @param appId
     */
    public boolean isWhitelisted(String appId) {
        return WhitelistTable.isWhitelisted(appContext, appId);
    }


    /**
     * This method is invoked when the SDK has to enroll to server.
     * @param networkInfo The network information for the client.
     *
     * @return bool  Returns true when enrolled successfully, false otherwise.
     */
    public boolean enroll(EnrollmentNetworkInfo networkInfo) {
        ClientIdEnroller enroller = new ClientIdEnroller(appContext);
        String deviceId = enroller.getClientId();
        if (deviceId != null && !deviceId.isEmpty()) {
            ContextEnrollmentManager manager = new ContextEnrollmentManager(appContext);
            return manager.enrollNetwork(networkInfo);
        } else {
            return false;
        }
    }

    /**
     * Get ClientId from SDK
     * @return
     */
    public String getDeviceId() {
        ClientIdEnroller enroller = new ClientIdEnroller(appContext, "", true, false);
        String deviceId = enroller.getClientId();
        if (deviceId == null) {
            return "";
        }
        return deviceId;
    }

    /**
     * If there is result set in the module, notify it's listener of the result.
     * @param module
     */
    public void dispatchResult(ResultHolder module) {
        // If no result set in module, abort
        if (module == null || module.hasResult() == false) {
            return;
        }

        // Notify the module of completion
        ResultCallback result = module.getResult();
        result.onResult(module);
    }

    /**
    * Routes an event to client application side of process.
    *
    * @param eventObj
    * @param regInfo
    * @return
    */
    public boolean routeEvent(CachedEvent eventObj, RegistrationData regInfo) {
        if (eventObj == null || regInfo == null) {
            DebugLog.error(logTag, "routerProc fails - invalid argument");
            return false;
        }

        IntentFilterParser parser = new IntentFilterParser();
        if (!parser.parse(regInfo.getRegistrationData())) {
            return false;
        }

        Intent intent = new Intent(parser.getIntentFilter());
        intent.putExtra("event_data", eventObj.getEventData());
        intent.putExtra("registration_data", regInfo.getRegistrationData());
        intent.putExtra("context_data", regInfo.getPassthruData());

        if (LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent)) {
            DebugLog.info(logTag, "Sending data to Client");
            return true;
        } else {
            DebugLog.error(logTag, "Could not send data");
        }
        return false;
    }

    /**
     *
     * Sends the Device Id to client.
     * @param deviceId
     */
    public static void broadcastDeviceId(String broadcastAction, String deviceId) {
        if (broadcastAction != null && !broadcastAction.isEmpty() && deviceId != null && !deviceId.isEmpty()) {
            Intent intent = new Intent(broadcastAction);
            intent.putExtra("deviceid", deviceId);

            if (LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent)) {
                DebugLog.info(logTag, "Sending new device id to Client");
            } else {
                DebugLog.error(logTag, "Could not send new device id");
            }
        }
        CSPClientService.notifyListeners(deviceId);
    }

    /**
     * Creates exception
     * @param errorType
     * @param description
     * @return
     */
    public static CspErrorException createError(CspErrorType errorType, String description) {
        CspErrorException result = new CspErrorException();
        result.setErrorType(errorType);
        result.setMessage(description);
        return result;
    }
}
