/*
 * Stores posted events in EventDatabase, then drains them on one background thread and hands each
 * one to CspManager for every registered app it targets. A single shared instance holds the app
 * registry, which it loads from the database when built. postEvent writes the event before it
 * queues the drain task, so the task always reads events from storage. getAppIds turns an event's
 * context into registry keys for the task, and shutdown stops the worker and drops the instance.
 */
package com.zenrivio.csp.internal.base.events;

import android.content.Context;

import com.zenrivio.csp.internal.base.CspManager;
import com.zenrivio.debug.DebugLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class EventDispatcher {

    private final static String logTag = EventDispatcher.class.getSimpleName();
    private static EventDispatcher instance = null;
    /**
     * Static, so it is shared by every instance; the constructor sets it through this.context, and
     * later calls use it to open EventDatabase and CspManager.
     */
    private static Context context = null;
    private ExecutorService executor;
    /**
     * Keyed by EventDatabase.createKey of each entry's context and filled only in initialize, so
     * the registry changes only when a new instance is built.
     */
    private ConcurrentHashMap<String, ContextEntry> registeredApps = null;

    private EventDispatcher(Context context) {
        this.context = context;
        initialize();
    }

    private void initialize() {

        DebugLog.debug(logTag, "Init event disptacher");
        // With a single worker, drain runs never overlap; a run that finds the table already
        // emptied by an earlier run just logs.
        executor = Executors.newFixedThreadPool(1);
        registeredApps = new ConcurrentHashMap<>();

        ArrayList<ContextEntry> records = (new EventDatabase(context)).getAllContexts();
        if (records != null) {
            for (ContextEntry entry : records) {
                registeredApps.put(EventDatabase.createKey(entry.getContext()), entry);
            }
        }
    }

    public void shutdown() {
        if (executor != null && !executor.isShutdown()) {
            executor.shutdown();
        }
        // The next getInstance builds a new dispatcher with a fresh executor and a reloaded
        // registry; tasks already queued still run, because ExecutorService.shutdown only refuses
        // new submissions.
        instance = null;
    }

    /**
     * Synchronized so that only one instance is built. The context
     * passed later is ignored once an instance exists.
     */
    public static synchronized EventDispatcher getInstance(Context context) {
        if (instance == null) {
            instance = new EventDispatcher(context);
        }
        return instance;
    }

    public boolean postEvent(CachedEvent event) {
        boolean status = false;
        try {
            // The task is queued only if storing succeeded and the executor still accepts work;
            // after shutdown an event can be stored but not queued, and false is returned.
            if (new EventDatabase(context).storeEvent(event) && executor != null && !executor.isShutdown()) {
                DebugLog.debug(logTag, String.format("Post even successfull appid=%s eventid=%s category=%s"
                        , event.getContext().getAppId()
                        , event.getContext().getEventId()
                        , event.getContext().getCategory()));

                executor.execute(pendingEventsTask);
                status = true;
            } else {
                DebugLog.error(logTag, String.format("Post even failed appid=%s eventid=%s category=%s",
                        event.getContext().getAppId(), event.getContext().getEventId(), event.getContext().getCategory()));

            }
        } catch (Exception e) {
            DebugLog.error(logTag, "Exception in Post " + e.getMessage());
        }
        return status;
    }

    /*
    look for pending events, route them to the matching registered apps and remove them from the cache
     */

    Runnable pendingEventsTask = new Runnable() {

        @Override
        public void run() {

            try {
                EventDatabase db = new EventDatabase(context);
                HashMap<String, CachedEvent> events = db.getAllCachedEvents();
                if (events == null || events.size() == 0) {
                    DebugLog.debug(logTag, "No pending events");
                } else {

                    ArrayList<String> eventIds = new ArrayList<>();
                    for (String rowId : events.keySet()) {

                        CachedEvent event = events.get(rowId);
                        ArrayList<String> appIds = getAppIds(event.getContext());
                        // The row id is collected before routing, so the event is deleted even
                        // when no app matches or routeEvent fails.
                        eventIds.add(rowId);
                        if (appIds == null || appIds.size() == 0) {
                            DebugLog.debug(logTag, String.format("No app found for eventid=%s category=%s appid=%s"
                                    , event.getContext().getEventId(), event.getContext().getCategory(), event.getContext().getAppId()));
                        } else {
                            for (String appId : appIds) {
                                // A key built from an explicit app id may not be in the registry;
                                // such keys are only logged.
                                ContextEntry entry = registeredApps.get(appId);
                                if (entry != null) {
                                    if (!CspManager.getInstance(context).routeEvent(event, entry.getRegistration()))
                                        DebugLog.error(logTag, "Processing failed");
                                } else {
                                    DebugLog.debug(logTag, String.format("appid %s not found in registered", appId));
                                }
                            }
                        }
                    }

                    // Rows are deleted once, after the whole loop; if an exception escapes
                    // earlier, nothing is deleted and every event is read again on the next run.
                    db.deleteEvents(eventIds);
                }
            } catch (Exception e) {
                DebugLog.error(logTag, "Exception in getAppsForEvent" + e.getMessage());
            }
        }

    };

    private ArrayList<String> getAppIds(EventContext context) {
        ArrayList<String> appIds = new ArrayList<>();
        try {
            // With no app id the event is broadcast: for example, two apps registered for the same
            // event id and category both get its key.
            if (context.getAppId() == null || context.getAppId().isEmpty()) {
                DebugLog.debug(logTag, String.format("appid empty . so try to match all apps matching eventid=%s category=%s",
                        context.getEventId(), context.getCategory()));
                for (String key : registeredApps.keySet()) {
                    ContextEntry data = registeredApps.get(key);
                    if (data.getContext().getEventId().compareTo(context.getEventId()) == 0) {
                        if (data.getContext().getCategory().compareTo(context.getCategory()) == 0) {
                            appIds.add(EventDatabase.createKey(data.getContext()));
                        }
                    }
                }

            } else {
                DebugLog.debug(logTag, String.format("appid found for eventid=%s category=%s appid=%s", context.getEventId(),
                        context.getCategory(), context.getAppId()));
                // An explicit app id yields exactly one key, built from the event's own context
                // and not checked against the registry.
                appIds.add(EventDatabase.createKey(context));
            }

        } catch (Exception e) {
            DebugLog.error(logTag, "Exception in getAppsForEvent" + e.getMessage());
        }
        return appIds;
    }

}
