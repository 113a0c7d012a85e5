/*
 * Checks an app id on a background pool and reports the outcome through the caller's ApiModule.
 * getInstance must be called first, since it stores the context and creates the pool;
 * validateAsync then queues a task that fills in the module's status and error, marks it for
 * notification and hands it to CspManager.dispatchResult.
 */
package com.zenrivio.csp.clientapi;

import android.content.Context;

import com.zenrivio.csp.api.ApiModule;
import com.zenrivio.csp.common.constants.CspErrorType;
import com.zenrivio.csp.internal.base.CspManager;
import com.zenrivio.csp.internal.base.dbupgrade.DataUtils;
import com.zenrivio.csp.internal.base.dbupgrade.DbUpgrader;
import com.zenrivio.csp.internal.base.events.EventDispatcher;
import com.zenrivio.csp.internal.base.executor.TaskExecutor;
import com.zenrivio.debug.DebugLog;
import com.zenrivio.csp.internal.base.reportevent.ReportEventClient;

import java.util.concurrent.ThreadPoolExecutor;

public class ClientApi {
    private static final String logTag = ClientApi.class.getSimpleName();

    /**
     * Volatile so the double-checked locking in getInstance publishes a fully built instance to
     * other threads.
     */
    private static volatile ClientApi instance = null;

    private static Context appContext;

    private static EventDispatcher listener = null;

    private static ThreadPoolExecutor executor;

        private ClientApi(Context context) {
            appContext = context;
        }

    /**
     * The context is kept only on the first call; later calls return the existing instance and
     * ignore their argument.
     */
    public static ClientApi getInstance(Context context) {
        if (instance == null) {
                synchronized (ClientApi.class) {
                    if (instance == null) {
                        instance = new ClientApi(context);
                        executor = TaskExecutor.createExecutor(10, "SDK API Thread Pool");
                    }
                }
            }
            return instance;
    }


    /**
     * Validates the given app id asynchronously and notifies the module of the result.
     * @param appId
     * @param module
     */
    public void validateAsync(final String appId, final ApiModule module) {
        runOnExecutor(new Runnable() {
            @Override
            public void run() {

                // An empty id is rejected with INVALID_INPUT before verify is called, while a
                // false result from verify becomes a CLIENTAPI error.
                if (!DataUtils.isNotEmpty(appId)) {
                    module.setIdProvider(CspManager.createError(CspErrorType.INVALID_INPUT, "Invalid Input"));
                    module.setSuccess(false);
                    //Notify the result
                    module.setNotify(true);
                    CspManager.getInstance(appContext).dispatchResult(module);
                } else {
                    if (verify(appId)) {
                        module.setSuccess(true);
                    } else {
                        module.setIdProvider(CspManager.createError(CspErrorType.CLIENTAPI, "Internal Client API error"));
                        module.setSuccess(false);
                    }
                    //Notify the result
                    module.setNotify(true);
                    // dispatchResult calls back only if a ResultCallback is already set;
                    // setNotify(true) makes a later setResult fire the callback at once instead.
                    CspManager.getInstance(appContext).dispatchResult(module);
                }
            }
        });
    }

    private boolean verify(String appId) {
        if (!DbUpgrader.isUpgradePending(appContext)) {
            DbUpgrader.initialize(appContext);
        }
        return new ReportEventClient(appContext).reportEvent(appId);
    }

    //Run on executor service
    private void runOnExecutor(Runnable runnable) {
        // When the pool is missing or shut down the task is dropped after a log line, so the
        // module is never notified.
        if (executor == null || executor.isShutdown()) {
            DebugLog.error(logTag, "Executor service is null or not started");
        } else {
            executor.submit(runnable);
        }
    }
}
