/*
 * Runs database initialization and a background enrollment when the Android service is created,
 * and gives clients static methods to wait for that startup and register. connectWithTimeout
 * starts the service if it is not ready, then blocks on the class monitor until onCreate sets
 * serviceReady and calls notify, or until the timeout passes. Registered clients are kept in a
 * synchronized weak map, so clients that are no longer referenced elsewhere drop out.
 * disconnectAll and notifyListeners copy the key set under the map's lock and call back outside
 * it.
 */
package com.zenrivio.csp.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.zenrivio.csp.common.api.CspApi;
import com.zenrivio.csp.common.api.StatusCode;
import com.zenrivio.csp.common.listener.ConnectionListener;
import com.zenrivio.csp.common.listener.ModuleDescriptor;
import com.zenrivio.csp.internal.base.CspInitializer;
import com.zenrivio.csp.internal.base.CspManager;
import com.zenrivio.csp.internal.base.dbupgrade.CspClock;
import com.zenrivio.csp.internal.base.dbupgrade.DbUpgrader;
import com.zenrivio.csp.internal.base.executor.TaskExecutor;
import com.zenrivio.debug.DebugLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The Class CSPClientService will handle service life cycle.
 */
public class CSPClientService extends Service {

    /**
     * Assigned in onCreate before serviceReady can become true, so connectWithTimeout can pass it
     * to modules once the service is ready.
     */
    private static Context appContext;

    private static final String TAG = CSPClientService.class.getSimpleName();

    /**
     * Only the key set is read; the value is just the client's toString.
     */
    private static Map<CspApi, String> connectedClients =
            Collections.synchronizedMap(new WeakHashMap<CspApi, String>());

    /**
     * Carries initialize's result from onCreate to the thread waiting in connectWithTimeout, which
     * reads it after waking or timing out.
     */
    private static AtomicBoolean serviceReady = new AtomicBoolean(false);

    /**
     * A fair lock, so concurrent connects run one at a time in the order they called.
     */
    private static ReentrantLock connectLock = new ReentrantLock(true);

    @Override
    public void onCreate() {
        DebugLog.info(TAG, "OnCreate()");
        super.onCreate();
        appContext = getApplicationContext();
        boolean result = initialize();
        // The flag is set before notify so the woken connector reads the final result; since
        // connectWithTimeout holds connectLock while waiting, at most one connector waits here.
        serviceReady.set(result);
        synchronized (CSPClientService.class) {
            CSPClientService.class.notify();
        }
    }

    private boolean initialize() {
        DebugLog.debug(TAG, "Initialize()");
        boolean result = false;

        if (appContext == null) {
            appContext = getApplicationContext();
        }
        // The result reflects only the database step; enrollment is queued either way and does not
        // affect readiness.
        result = DbUpgrader.initialize(appContext);
        performSilentEnrollment();

        return result;
    }

    private void performSilentEnrollment() {
        // Runs on TaskExecutor so onCreate does not block on enrollment.
        TaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                DebugLog.info(TAG, "Perform Silent Enrollment");
                CspManager.getInstance(appContext).enroll(CspClock.getNetworkDetails(appContext));
            }
        });
    }

    private boolean disconnectAll() {
        CspManager.shutdown();
        // The manager is shut down before clients hear onStop with status 1; the method always
        // returns true.
        if (connectedClients.size() > 0) {
            List<CspApi> clients;
            synchronized (connectedClients) {
                // Iterating a synchronized map's view needs the map's own lock; copying lets the
                // callbacks run without holding it.
                clients = new ArrayList<CspApi>(connectedClients.keySet());
            }
            for (CspApi client : clients) {
                if (null != client && null != client.getListener()) {
                    client.getListener().onStop(new StatusCode(1));
                }
            }
        }
        return true;
    }

    public int onStartCommand(Intent intent, int flags, int startId) {
        // Asks the system to recreate the service if it is killed, which reruns onCreate and
        // initialization.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Clients are stopped before the flag clears, so a later connect restarts the service.
        disconnectAll();
        serviceReady.set(false);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; clients use the static methods instead.
        return null;
    }

    public static void connect(final Context context, final CspApi client) {
        TaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Runs off the caller's thread, waits up to 5000 ms, and reports only through the
                // client's listener.
                connectWithTimeout(context, client, 5000L);
            }
        });
    }

    /**
     * This function will initialize the CSPService and notify on the listener for the result. If
     * the service fails to initialize within the specified timeout duration, an error status code
     * will be returned.
     *
     * @param context the Context {@linkplain Context}
     * @param client the client {@linkplain CspApi}
     * @param timeout wait time in milliseconds
     * @return the status code
     */
    public static StatusCode connectWithTimeout(Context context, CspApi client, long timeout) {
        try {
            connectLock.lock();
            // Status 4 is the failure code: returned at once for a null context or client without
            // calling any listener, and also when the service is still not ready after waiting.
            StatusCode statusCode = new StatusCode(4);
            if (null == context || null == client) {
                return statusCode;
            }
            if (!serviceReady.get()) {
                Intent service = new Intent(context, CSPClientService.class);
                context.startService(service);
                synchronized (CSPClientService.class) {
                    try {
                        // Object.wait with 0 waits until notified with no limit; an interrupt is
                        // only logged and the readiness check below still runs.
                        CSPClientService.class.wait(timeout);
                    } catch (InterruptedException e) {
                        DebugLog.error(TAG, "Interrupted Exception in Connect :" + e.getMessage());
                    }
                }
            }
            boolean bStatus = serviceReady.get();
            if (bStatus) {
                // Putting the same client again just replaces its entry.
                connectedClients.put(client, client.toString());
                statusCode = new StatusCode(0);

                // Call every plugin to initialize itself here
                HashMap<String, ModuleDescriptor> modules = client.getModules();
                for (String moduleName : modules.keySet()) {
                    ModuleDescriptor module = modules.get(moduleName);
                    module.isAvailable(appContext);
                }

                // Schedule the periodic tasks
                CspInitializer.getInstance(context).scheduleTasks();
            }
            ConnectionListener listener = client.getListener();
            // The listener is called while connectLock is still held, so a slow listener delays
            // other connects.
            if (listener != null) {
                if (bStatus) {
                    listener.onSuccess(statusCode);
                } else {
                    listener.onFailure(statusCode);
                }
            }
            return statusCode;
        } finally {
            connectLock.unlock();
        }
    }

    /**
     * Tracks registration, not current service state; an entry vanishes once its client is garbage
     * collected.
     */
    public static boolean isConnected(CspApi client) {
        return connectedClients.containsKey(client);
    }

    /**
     * Sends the text to every registered client that has a result callback.
     */
    public static void notifyListeners(String log) {
        if (connectedClients.size() > 0) {
            List<CspApi> clients;
            synchronized (connectedClients) {
                clients = new ArrayList<CspApi>(connectedClients.keySet());
            }
            for (CspApi client : clients) {
                if (null != client && null != client.getResultCallback()) {
                    client.getResultCallback().accept(log);
                }
            }
        }
    }
}
