/*
 * Tracks a risk level for each registered uri, exposes the highest one as the overall level, and
 * records whether every registered uri has been rated, notifying observers when either changes. A
 * uri must be added with addUri before setRated has any effect, and removeUri drops it from both
 * maps. All state is guarded by the instance lock. Notification is posted to a background handler,
 * so observers run on that handler's thread rather than the caller's.
 */
package com.zenrivio.riskrating;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.zenrivio.concurrent.BackgroundExecutors;
import com.zenrivio.debug.DebugLog;

import java.util.HashMap;
import java.util.Map;
import java.util.Observable;

public class RiskRatingManager extends Observable {

    private final Context appContext;
    private final Handler handler;
    private static RiskRatingManager instance = null;
    /**
     * This is the highest level among rated uris, compared by enum ordinal, and it is Safe when
     * none is higher.
     */
    private RiskLevel level;
    private boolean allRated;
    private final HashMap<String, RiskLevel> uriLevels;
    /**
     * A uri is false from addUri until its first setRated call.
     */
    private final HashMap<String, Boolean> uriRated;
    private final Runnable notifier;

    private RiskRatingManager(final Context context) {
        super();
        this.level = RiskLevel.Safe;
        this.allRated = false;
        this.uriLevels = new HashMap<String, RiskLevel>();
        this.uriRated = new HashMap<String, Boolean>();
        this.notifier = new Runnable() {
            public void run() {
                if (DebugLog.isLoggable("Thread_detect", Log.DEBUG)) {
                    DebugLog.debug("Thread_detect", "RiskRatingManager name=" + Thread.currentThread().getName() + ";id=" + Thread.currentThread().getId());
                }
                RiskRatingManager.this.notifyObservers();
            }
        };
        this.appContext = context.getApplicationContext();
        this.handler = BackgroundExecutors.getBackgroundHandler();
    }

    public void addUri(String uri) {
        synchronized (this) {
            if (DebugLog.isLoggable("RiskRatingManager", Log.DEBUG)) {
                DebugLog.debug("RiskRatingManager", "add a uri " + uri);
            }
            // Adding a uri again resets it to unrated but keeps any level it already has in
            // uriLevels.
            this.uriRated.put(uri, false);
        }
    }

    public static synchronized RiskRatingManager getInstance(Context context) {
        RiskRatingManager riskRatingManager;
        synchronized (RiskRatingManager.class) {
            if (instance == null) {
                instance = new RiskRatingManager(context);
            }
            riskRatingManager = instance;
        }
        return riskRatingManager;
    }

    public void setRated(String uri, RiskLevel level) {
        synchronized (this) {
            if (this.uriRated.containsKey(uri)) {
                if (DebugLog.isLoggable("RiskRatingManager", Log.DEBUG)) {
                    DebugLog.debug("RiskRatingManager", "set a uri " + uri + " as rated");
                }
                this.uriRated.put(uri, true);
                updateAllRated();
                RiskLevel levelBefore = this.uriLevels.put(uri, level);
                // A new or higher level for this uri can only raise the overall level: if the
                // overall ordinal is 2 and this uri moves from 1 to 3, the overall becomes 3. When
                // a uri that held the overall level drops, for example from 3 to 1, the overall is
                // recomputed because another uri may still hold 3.
                if (levelBefore == null || levelBefore.ordinal() < level.ordinal()) {
                    if (level.ordinal() > this.level.ordinal()) {
                        this.level = level;
                        notifyChanged();
                    }
                } else if (levelBefore.ordinal() > level.ordinal() && levelBefore.ordinal() == this.level.ordinal()) {
                    updateLevel();
                }
            } else if (DebugLog.isLoggable("RiskRatingManager", Log.DEBUG)) {
                DebugLog.debug("RiskRatingManager", "please call add before rate this uri:" + uri);
            }
        }
    }

    public boolean isAllRated() {
        boolean z;
        synchronized (this) {
            z = this.allRated;
        }
        return z;
    }

    public void removeUri(String uri) {
        synchronized (this) {
            if (DebugLog.isLoggable("RiskRatingManager", Log.DEBUG)) {
                DebugLog.debug("RiskRatingManager", "remove a uri " + uri);
            }
            this.uriRated.remove(uri);
            RiskLevel level = this.uriLevels.remove(uri);
            // A null level means the uri was never rated. When the removed level equals the
            // overall level, the overall is recomputed because this uri may have been the only one
            // at the top.
            if ((level == null) || (level.ordinal() == this.level.ordinal())) {
                updateLevel();
            }
        }
    }

    public RiskLevel getLevel() {
        RiskLevel riskLevel;
        synchronized (this) {
            riskLevel = this.level;
        }
        return riskLevel;
    }

    private void updateAllRated() {
        // Observers are notified only when the flag flips, not on every rating.
        boolean beforeAllRated = this.allRated;
        this.allRated = true;
        for (Boolean isRated : this.uriRated.values()) {
            if (!isRated) {
                this.allRated = false;
                break;
            }
        }
        if (beforeAllRated != this.allRated) {
            notifyChanged();
        }
    }

    private void updateLevel() {
        RiskLevel before = this.level;
        this.level = RiskLevel.Safe;
        // The scan starts from Safe and keeps the highest ordinal, so an empty map yields Safe.
        for (Map.Entry<String, RiskLevel> entry : this.uriLevels.entrySet()) {
            if (entry.getValue().ordinal() > this.level.ordinal()) {
                this.level = entry.getValue();
            }
        }
        if (before != this.level) {
            notifyChanged();
        }
    }

    private void notifyChanged() {
        // The changed flag stays set until notifyObservers clears it on the handler thread.
        // Several changes made before the posted runnable runs therefore produce a single
        // notification.
        if (!hasChanged()) {
            setChanged();
            this.handler.post(this.notifier);
        }
    }
}
