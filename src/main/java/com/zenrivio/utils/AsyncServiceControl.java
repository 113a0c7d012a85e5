/*
 * Tracks a Service's start commands so it calls stopSelf only when no finished-over id is still
 * pending, and rejects repeated commands that already finished. acquireToken takes a command's
 * flags and start id and returns a ServiceToken stamped with the current generation; finish takes
 * that token when the work ends. The highest finished id and the still-pending lower ids live in
 * memory and in a private SharedPreferences file, which the constructor reloads.
 */
package com.zenrivio.utils;

import android.app.Service;
import android.content.Context;
import android.content.SharedPreferences;

import com.zenrivio.debug.DebugLog;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class AsyncServiceControl {
    private final SharedPreferences prefs;
    private final Set<Integer> pendingIds;
    /**
     * Kept only in memory; finish ignores tokens from an earlier generation.
     */
    private long generation;
    private int maxFinishedId;

    public AsyncServiceControl(final Context ctx, final String prefsName) {
        super();

        this.pendingIds = new HashSet<Integer>();
        this.prefs = ctx.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        this.maxFinishedId = this.prefs.getInt("max_finished_id", 0);

        try {
            for (final Map.Entry<String, ?> e : this.prefs.getAll().entrySet()) {
                // Only entries whose value is exactly "P.M" are loaded as pending. finish() writes
                // "P.M" for pending ids, so those entries are reloaded here.
                if ("P.M".equals(e.getValue())) {
                    this.pendingIds.add(Integer.parseInt(e.getKey()));
                }
            }
        } catch (Exception e) {
            DebugLog.warnThrowable("AsyncServiceControl", "AsyncServiceControl()", e);
        }
    }

    public synchronized ServiceToken acquireToken(final Service service, final int flags, final int startId) {
        /**
         * A simple judgement for detecting service restart.
         */
        if (1 == startId && 0 == flags) {
            ++this.generation;
            this.maxFinishedId = 0;
            this.pendingIds.clear();
            this.prefs.edit().clear().putInt("max_finished_id", 0).commit();
        }

        // With nonzero flags, an id at or below the highest finished id is a repeat and gets a
        // token only if still pending, otherwise null.
        if (startId <= this.maxFinishedId && 0 != flags) {
            if (!this.pendingIds.contains(startId)) {
                DebugLog.debug("AsyncServiceControl", "It's not a pending command.");
                return null;
            }

            DebugLog.debug("AsyncServiceControl", "It's a pending command.");
        }
        return new ServiceToken(service, this.generation, startId);
    }

    public synchronized void finish(final ServiceToken token) {
        if (token.generation != this.generation) {
            return;
        }

        if (token.id > this.maxFinishedId) {
            final SharedPreferences.Editor ed = this.prefs.edit();

            // Skipped-over ids count as unfinished: with maximum 2, finishing 5 marks 3 and 4
            // pending and sets the maximum to 5.
            for (int i = this.maxFinishedId + 1; i < token.id; ++i) {
                this.pendingIds.add(i);
                ed.putString(String.valueOf(i), "P.M");
            }

            this.maxFinishedId = token.id;
            ed.putInt("max_finished_id", this.maxFinishedId).commit();
        } else if (this.pendingIds.remove(token.id)) {
            this.prefs.edit().remove(String.valueOf(token.id)).commit();
        }

        // Continuing the example, finishing 3 then 4 empties the set and calls stopSelf(5); a
        // service already collected is not stopped.
        if (this.pendingIds.isEmpty()) {
            final Service service = token.service.get();
            if (null != service) {
                service.stopSelf(this.maxFinishedId);
            }
        }
    }

    public static final class ServiceToken {
        private final WeakReference<Service> service;
        private final long generation;
        private final int id;

        private ServiceToken(final Service svc, final long generation, final int id) {
            super();

            this.service = new WeakReference<Service>(svc);
            this.generation = generation;
            this.id = id;
        }
    }
}
