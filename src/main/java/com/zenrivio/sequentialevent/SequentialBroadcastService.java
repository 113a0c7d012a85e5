package com.zenrivio.sequentialevent;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.zenrivio.debug.DebugLog;
import com.zenrivio.utils.AsyncServiceControl;

/**
 * This service receives broadcasts from the port receivers and hands them to the observer,
 * which dispatches them sequentially.
 *
 * <p>
 * It is not supposed to be subclassed by developers.
 */
public final class SequentialBroadcastService extends Service {
    /**
     * This interface is invoked when the service is starting a command.
     */
    /*package*/interface DispatchObserver {
        /**
         * Called on the main thread from onStartCommand; the observer must call complete() on the
         * task later, or the service token is never released.
         */
        void onDispatch(PendingDispatch pending);
    }

    /**
     * This class represents one dispatch task that is waiting for processing.
     */
    /*package*/static final class PendingDispatch {
        private final String componentName;
        private final Intent intent;
        private final AsyncServiceControl.ServiceToken ticket;

        private PendingDispatch(String componentName, Intent intent, AsyncServiceControl.ServiceToken ticket) {
            this.componentName = componentName;
            this.intent = intent;
            this.ticket = ticket;
        }

        /**
         * This method returns the class name of the port receiver.
         * @return the port receiver class name
         */
        public String getComponentName() {
            return componentName;
        }

        public Intent getIntent() {
            return intent;
        }

        /**
         * This method marks the task as done and releases its service token.
         */
        public void complete() {
            // Releases the token through the shared static dispatcher, so this must be called
            // exactly once per task.
            dispatcher.finish(ticket);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The dispatcher is static and survives service re-creation within the same process, so it
        // is built only once.
        if (dispatcher == null) {
            dispatcher = new AsyncServiceControl(SequentialBroadcastService.this, "sequntial.dispatcher");
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (DebugLog.isLoggable(_TAG, Log.DEBUG)) {
            DebugLog.debug(_TAG, "onStartCommand(" + (intent != null ? intent.toUri(0) : intent) + ", " + flags + ", " + startId + ")");
        }

        // Redelivery is requested so a killed process gets the same intent again, even when the
        // dispatch failed here.
        int command = Service.START_REDELIVER_INTENT;

        PendingDispatch task = null;
        // A null token means the command is not accepted and nothing is dispatched.
        AsyncServiceControl.ServiceToken ticket = dispatcher.acquireToken(SequentialBroadcastService.this, flags, startId);
        if (ticket != null) {
            if (observer != null) {
                try {
                    // A null intent, as on a restart without redelivery, throws here and falls
                    // into the catch, which releases the token.
                    Intent item = (Intent) intent.getParcelableExtra("mfe.sequential.intent");
                    ComponentName port = (ComponentName) intent.getParcelableExtra("mfe.sequential.port");
                    task = new PendingDispatch(port.getClassName(), item, ticket);
                    observer.onDispatch(task);
                    // Ownership of the token passes to the task; clearing it prevents the release
                    // below.
                    ticket = null;
                    command = Service.START_REDELIVER_INTENT;
                } catch (Exception e) {
                    DebugLog.warnThrowable(_TAG, "onStartCommand()", e);
                }
            } else {
                DebugLog.warn(_TAG, "No observer is set!");
            }

            // Reached when there is no observer or handing off failed; the token is released so
            // the service can stop.
            if (ticket != null) {
                dispatcher.finish(ticket);
                ticket = null;
            }
        }

        return command;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Set the singleton observer to be invoked on starting a service command.
     * @param observer the observer that receives pending dispatches
     */
    /*package*/static final void setObserver(DispatchObserver observer) {
        SequentialBroadcastService.observer = observer;
    }

    /**
     * Start the service with a broadcast parcelable.
     *
     * @param intent The broadcast intent
     */
    /*package*/static final void dispatchBroadcast(Context context, BroadcastReceiver port, Intent intent) {
        try {
            Intent command = new Intent(context, SequentialBroadcastService.class);
            // The port is identified by its class name, which later selects the subscriber list
            // registered for that port.
            command.putExtra("mfe.sequential.port", new ComponentName(context, port.getClass()));
            command.putExtra("mfe.sequential.intent", intent);
            context.startService(command);
        } catch (Exception e) {
            if (DebugLog.isLoggable(_TAG, Log.WARN)) {
                DebugLog.warnThrowable(_TAG,
                    "dispatchBroadcast(" + port + ", " + (intent != null ? intent.toUri(0) : intent) + ")", e);
            }
        }
    }

    private static DispatchObserver observer;
    private static AsyncServiceControl dispatcher;

    private static final String _TAG = "SequentialBroadcastDispatcher";

}
