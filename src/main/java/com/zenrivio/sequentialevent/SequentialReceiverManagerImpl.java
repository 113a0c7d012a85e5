/*
 * Keeps, for each port receiver class name, a priority-ordered collection of subscribers, and
 * delivers each broadcast to them one after another on a background executor. Declarations arrive
 * through addChild from ReceiverDeclarationSource items and pass through register and
 * addSubscriber, which also enables the port component. At runtime, a port's onReceive reaches
 * dispatch through the delegate looked up by getKey. dispatch then starts
 * SequentialBroadcastService, and the service calls back onDispatch through the static observer
 * set in the constructor. onDispatch queues a DispatchTask, which snapshots the port's
 * subscribers, walks them in order and then completes the PendingDispatch to release the service
 * token.
 */
package com.zenrivio.sequentialevent;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.Log;

import com.zenrivio.concurrent.BackgroundExecutors;
import com.zenrivio.concurrent.ItemCollection;
import com.zenrivio.concurrent.UniqueItemList;
import com.zenrivio.debug.DebugLog;
import com.zenrivio.framework.FrameworkManager;
import com.zenrivio.framework.StatelessDelegate;
import com.zenrivio.inflater.Inflatable;
import com.zenrivio.inflater.XmlInflater.InflateListener;
import com.zenrivio.sequentialevent.ReceiverDeclarationSource.ReceiverDeclaration;
import com.zenrivio.sequentialevent.SequentialBroadcastService.DispatchObserver;
import com.zenrivio.sequentialevent.SequentialBroadcastService.PendingDispatch;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;

/**
 * This delegate manages the registration of sequential broadcast receivers and dispatches
 * broadcasts to them.
 */
public class SequentialReceiverManagerImpl extends StatelessDelegate
        implements InflateListener<Inflatable>, DispatchObserver, BroadcastDispatcher {
    /**
     * Each new instance replaces the service's static observer, so the most recently constructed
     * manager receives all later dispatches.
     */
    public SequentialReceiverManagerImpl(Context context) {
        appContext = context.getApplicationContext();

        // The service reaches this observer through a static field
        SequentialBroadcastService.setObserver(this);
    }

    public SequentialReceiverManagerImpl(Context context, AttributeSet attrs) {
        this(context);
    }

    @Override
    public String getKey() {
        // This must equal the key that SequentialReceiverManagerDelegate passes to findDelegate,
        // or ports cannot reach this manager.
        return "mfe.sequential-receiver";
    }

    @Override
    public void addChild(Inflatable item) {
        // Each declaration becomes its own subscriber, so a receiver with two filters is
        // registered twice under the same port.
        if (item instanceof ReceiverDeclarationSource) {
            List<ReceiverDeclaration> list = ((ReceiverDeclarationSource) item).getReceiverDeclarations();
            for (ReceiverDeclaration declaration : list) {
                register(declaration.receiverClass, declaration.filter, declaration.portClass);
            }
        } else if (DebugLog.isLoggable(_TAG, Log.WARN)) {
            DebugLog.warn(_TAG, "addItem() doens't support " + item.getClass());
        }
    }

    @Override
    public void onChildrenDone() {
    }

    /**
     * This method registers a receiver.
     *
     * @param receiverClass This parameter defines the subscriber class that receives the broadcasts.
     * @param filter This parameter defines the filter to determine whether the subscriber receives broadcast.
     * @param portClass This parameter defines the port component class for receiving broadcasts.
     */
    public void register(Class<? extends BroadcastReceiver> receiverClass,
            IntentFilter filter, Class<? extends BroadcastReceiver> portClass) {
        // Subscribers are keyed by port class name, which is the same name that
        // PendingDispatch.getComponentName later returns for that port.
        addSubscriber(portClass.getName(), new StaticBroadcastSubscriber(receiverClass, filter));
    }

    @Override
    public void dispatch(BroadcastReceiver port, Intent intent) {
        // Only starts the service; delivery itself happens later, when the service calls
        // onDispatch.
        SequentialBroadcastService.dispatchBroadcast(appContext, port, intent);
    }

    @Override
    public void onDispatch(PendingDispatch dispatch) {
        // The DispatchTask constructor acquires its wake lock on the calling thread, before the
        // task waits in the executor queue.
        executor.submit(new DispatchTask(appContext, dispatch));
    }

    /**
     * The first subscriber for a port creates the port's collection and enables the port component
     * in the package manager; later registrations only add to the collection. Both steps happen
     * under the map lock, so concurrent first registrations for a port create only one collection.
     */
    private final void addSubscriber(String portClassName, BroadcastSubscriber subscriber) {
        synchronized (receiversByPort) {
            ItemCollection<BroadcastSubscriber> list = receiversByPort.get(portClassName);
            if (list == null) {
                // PriorityComparator puts higher-priority subscribers first.
                list = new UniqueItemList<BroadcastSubscriber>(new PriorityComparator());
                receiversByPort.put(portClassName, list);
                setPortEnabled(portClassName, true);
            }

            list.add(subscriber);
        }
    }

    /**
     * Blocks until the framework manager reports that it is initialized, so that subscribers
     * registered during startup are in place before they are read. The snapshot is taken under the
     * lock, and delivery then iterates it without holding the lock. An unknown port yields an
     * empty list, and the task completes without delivering anything.
     */
    private final Collection<BroadcastSubscriber> getSubscribers(String portClassName) {
        // Make sure the framework manager is initialized before reading subscribers.
        FrameworkManager.getInstance(appContext).waitUntilInitialized();

        synchronized (receiversByPort) {
            ItemCollection<BroadcastSubscriber> list = receiversByPort.get(portClassName);
            if (list != null) {
                return list.snapshot();
            }
        }

        return Collections.emptyList();
    }

    private final void setPortEnabled(String portClassName, boolean enabled) {
        try {
            PackageManager pm = appContext.getPackageManager();
            ComponentName componentName = new ComponentName(appContext, portClassName);
            // DONT_KILL_APP keeps the running process alive while the component state changes;
            // failures are only logged.
            pm.setComponentEnabledSetting(componentName, enabled ? 
                    PackageManager.COMPONENT_ENABLED_STATE_ENABLED : 
                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);            
        } catch (Exception e) {
            if (DebugLog.isLoggable(_TAG, Log.WARN)) {
                DebugLog.warnThrowable(_TAG, "enablePortReceiver(" + portClassName + ", " + enabled + ")", e);
            }
        }
    }

    /**
     * One queued delivery of one broadcast to the subscribers of its port. It keeps its place in
     * the subscriber iterator and the receiver currently handling the broadcast, so a delivery can
     * stop part way.
     */
    private final class DispatchTask implements SequentialBroadcastReceiver.BroadcastSession, Comparable, Runnable {
        public DispatchTask(Context context, PendingDispatch dispatch) {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, _TAG);
            // The lock is not reference counted, so the second acquire in run renews the timeout
            // instead of stacking, and a single release frees the lock.
            wakeLock.setReferenceCounted(false);

            // Hold a wake lock for at most 10 seconds
            wakeLock.acquire(10000L);

            this.dispatch = dispatch;
            // The MIME type is resolved once here and reused for every subscriber's filter match.
            this.mimeType = dispatch.getIntent().resolveType(context);
        }

        @Override
        public int compareTo(Object o) {
            return compareByStart((DispatchTask) o);
        }

        /**
         * The task with the earlier start time sorts first: a task started at 1000 ms compared
         * with one started at 1500 ms gives -500.
         */
        public int compareByStart(DispatchTask another) {
            return (int)(startTime - another.startTime);
        }

        @Override
        public void run() {
            if (DebugLog.isLoggable("Thread_detect", Log.DEBUG)) {
                DebugLog.debug("Thread_detect", "SequentialReceiver  name=" + Thread.currentThread().getName() + ";id=" + Thread.currentThread().getId());
            }
            wakeLock.acquire(10000L);
            // The subscriber list is fetched only on the first run; a later run resumes the same
            // iterator instead of starting over.
            if (subscribers == null) {
                Collection<BroadcastSubscriber> list = getSubscribers(dispatch.getComponentName());
                subscribers = list.iterator();
            }
            deliverNext();
            // deliverNext may return early after a receiver takes over the session; the lock is
            // released here in either case.
            wakeLock.release();
        }

        @Override
        public Intent getIntent() {
            return dispatch.getIntent();
        }

        private final void deliverNext() {
            // Stops when aborted is set or when every subscriber has been visited; subscribers are
            // tried in the order of the snapshot.
            while (!aborted && subscribers.hasNext()) {
                BroadcastSubscriber subscriber = subscribers.next();
                // StaticBroadcastSubscriber equality depends only on the receiver class, so this
                // check treats all entries for one class as the same subscriber.
                if (deliveredSubscribers.contains(subscriber)) {
                    continue;
                }
                if (subscriber.matches(dispatch.getIntent(), mimeType)) {
                    BroadcastReceiver receiver = subscriber.getReceiver();
                    // A receiver class that cannot be instantiated yields null and is skipped
                    // without stopping the loop.
                    if (receiver == null) {
                        continue;
                    }
                    try {
                        if (receiver instanceof SequentialBroadcastReceiver) {
                            synchronized (this) {
                                currentReceiver = receiver;
                                // handled is cleared before the call. If it is true afterwards,
                                // the method returns without completing the dispatch, leaving
                                // currentReceiver set and the service token held. Because the
                                // task's monitor is held, the call and this check form one step
                                // with respect to other code synchronized on the task.
                                handled = false;
                                ((SequentialBroadcastReceiver) receiver).onSequentialReceive(appContext, this);

                                // The receiver goes on asynchronously; stop here without completing
                                if (handled) {
                                    return;
                                }

                                currentReceiver = null;
                            }
                        } else {
                            // Plain receivers get the original intent with the application context
                            // and count as finished once onReceive returns.
                            receiver.onReceive(appContext, dispatch.getIntent());
                        }
                    } catch (Exception e) {
                        // A receiver that throws is logged, and the loop goes on with the next
                        // subscriber.
                        if (DebugLog.isLoggable(_TAG, Log.WARN)) {
                            DebugLog.warnThrowable(_TAG, receiver.getClass() + ".onReceive()", e);
                        }
                    }
                }
            }

            if (DebugLog.isLoggable(_TAG, Log.DEBUG)) {
                long taskTime = SystemClock.elapsedRealtime() - startTime;
                DebugLog.debug(_TAG, "Broadcast [" + dispatch.getIntent() + "] took " + taskTime);
            }

            // Reached only when the loop ends without a receiver taking over; this releases the
            // service token held for this broadcast.
            dispatch.complete();
        }

        /**
         * Measured from construction, so it includes the time spent waiting in the executor queue.
         * It is used both for ordering and for the debug duration.
         */
        private final long startTime = SystemClock.elapsedRealtime();
        private Iterator<BroadcastSubscriber> subscribers;
        private Set<BroadcastSubscriber> deliveredSubscribers = new HashSet<BroadcastSubscriber>();
        private final PendingDispatch dispatch;
        private final String mimeType;

        private BroadcastReceiver currentReceiver;
        private final PowerManager.WakeLock wakeLock;
        private boolean handled;
        private boolean aborted;
    }

    private static final class PriorityComparator implements Comparator {
        @Override
        public int compare(Object lhs, Object rhs) {
            return comparePriority((BroadcastSubscriber)lhs, (BroadcastSubscriber)rhs);
        }

        public int comparePriority(BroadcastSubscriber lhs, BroadcastSubscriber rhs) {
            // Positive when rhs has the higher priority, so higher priority sorts first: an lhs
            // priority of 0 and an rhs priority of 10 give 10, which places rhs before lhs.
            return rhs.getPriority() - lhs.getPriority();
        }
    }

    /**
     * Every DispatchTask is submitted here; DispatchTask's compareTo, which compares start times,
     * is available to this executor for ordering queued tasks.
     */
    private final ExecutorService executor = BackgroundExecutors.newPriorityExecutor(1, "SequentialReceiverManagerImpl");
    /**
     * Maps each port class name to its subscriber collection; the map itself is the lock for every
     * read and write.
     */
    private final Map<String, ItemCollection<BroadcastSubscriber>> receiversByPort =
        new HashMap<String, ItemCollection<BroadcastSubscriber>>();

    private final Context appContext;

    private static final String _TAG = "SequentialReceiverManagerImpl";
}
