/*
 * Bridges outside events to a RuleEngine: battery updates, mode changes, rule-set changes and
 * airplane-mode broadcasts each lead to requestEvaluation. Rule-set changes first add or remove
 * the rules in the engine. register attaches all listeners and the receiver, and unregister
 * detaches them; both run under the instance lock and check mRegistered, so repeated calls do
 * nothing. Battery callbacks do not evaluate directly. They submit mBatteryUpdater to a background
 * executor, which compares the current battery level with the last one seen and requests
 * evaluation only when it differs.
 */
package com.zenrivio.batteryadvisor.newmode;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.zenrivio.concurrent.BackgroundExecutors;
import com.zenrivio.debug.DebugLog;
import com.zenrivio.utils.BatteryMonitor;
import com.zenrivio.utils.BatteryStatusManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

class EngineTrigger implements ModeManager.ModeChangeListener, RuleManager.RuleListener, BatteryMonitor.BatteryListener {
    /**
     * Last battery reading that triggered an evaluation. It is written under the instance lock but
     * is volatile, because the debug logging reads it outside that lock.
     */
    private volatile BatteryMonitor.BatteryInfo2 mBatteryInfo;
    private Context mContext;
    private RuleEngine mEngine;
    private boolean mRegistered;

    // Re-evaluates the rules only when the battery level has actually changed.
    private Runnable mBatteryUpdater = new Runnable() {
        @Override
        public void run() {
            if (DebugLog.isLoggable("Thread_detect", Log.DEBUG)) {
                DebugLog.debug("Thread_detect", "EngineTrigger onchange name=" + Thread.currentThread().getName() + ";id=" + Thread.currentThread().getId());
            }
            boolean changed = false;
            if (DebugLog.isLoggable(EngineTrigger.class.getSimpleName(), Log.DEBUG)) {
                DebugLog.debug(EngineTrigger.class.getSimpleName(), "update from battery change start!");
                if (mBatteryInfo != null) {
                    DebugLog.debug(EngineTrigger.class.getSimpleName(), "mBatteryInfo level is " + mBatteryInfo.level);
                }
            }
            // The read, compare and store happen under one lock, so two updater runs on different
            // threads cannot both treat the same new level as a change.
            synchronized (EngineTrigger.this) {
                BatteryMonitor.BatteryInfo2 bi = BatteryStatusManager.getInstance(mContext).getBatteryInfo();
                // The first non-null reading always counts as a change, and a null reading is
                // ignored and keeps the previous one. Only the level is compared, so changes in
                // other fields alone trigger nothing.
                if (bi == null || mBatteryInfo == null) {
                    if (bi != null) {
                        changed = true;
                        mBatteryInfo = bi;
                    }
                } else if (bi.level != mBatteryInfo.level) {
                    changed = true;
                    mBatteryInfo = bi;
                }
            }
            if (changed) {
                if (DebugLog.isLoggable(EngineTrigger.class.getSimpleName(), Log.DEBUG)) {
                    DebugLog.debug(EngineTrigger.class.getSimpleName(), "update engine!");
                }
                mEngine.requestEvaluation();
            }
            if (DebugLog.isLoggable(EngineTrigger.class.getSimpleName(), Log.DEBUG)) {
                DebugLog.debug(EngineTrigger.class.getSimpleName(), "update from battery change end!");
                if (mBatteryInfo != null) {
                    DebugLog.debug(EngineTrigger.class.getSimpleName(), "mBatteryInfo level is " + mBatteryInfo.level);
                }
            }
        }
    };
    private FlightModeReceiver mFlightModeReceiver = new FlightModeReceiver();

    public class FlightModeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                // Only a switch to airplane mode off, or a broadcast without the state extra,
                // requests evaluation; turning airplane mode on is ignored here.
                boolean state = intent.getBooleanExtra("state", false);
                if (!state) {
                    mEngine.requestEvaluation();
                }
            }
        }
    }

    public EngineTrigger(Context context, RuleEngine engine) {
        // The application context serves the receiver and all singleton lookups, so register and
        // unregister act on the same context.
        mContext = context.getApplicationContext();
        mEngine = engine;
    }

    public void register() {
        synchronized (this) {
            if (!mRegistered) {
                BatteryStatusManager.getInstance(mContext).addListener(this);
                // Runs the updater once right away, so an initial reading is taken and the rules
                // are evaluated before the first battery event.
                BackgroundExecutors.submit(mBatteryUpdater);
                OptimizationManager.getInstance(mContext).getModeManager().addChangeListener(this);
                RuleManager.getInstance(mContext).addListener(this);
                // This action string is the platform's airplane-mode change broadcast.
                IntentFilter filter = new IntentFilter("android.intent.action.AIRPLANE_MODE");
                mContext.registerReceiver(mFlightModeReceiver, filter);
                mRegistered = true;
            }
        }
    }

    public void unregister() {
        synchronized (this) {
            if (mRegistered) {
                BatteryStatusManager.getInstance(mContext).removeListener(this);
                OptimizationManager.getInstance(mContext).getModeManager().removeChangeListener(this);
                RuleManager.getInstance(mContext).removeListener(this);
                mContext.unregisterReceiver(mFlightModeReceiver);
                mRegistered = false;
            }
        }
    }

    @Override
    public void onBatteryChanged() {
        BackgroundExecutors.submit(mBatteryUpdater);
    }

    @Override
    public void onRuleChanged(ModeEntryImpl rule) {
        if (rule != null) {
            if (DebugLog.isLoggable(EngineTrigger.class.getSimpleName(), Log.DEBUG)) {
                DebugLog.debug(EngineTrigger.class.getSimpleName(), "update from onAdded rule!");
            }
            // addRule replaces any engine rule with the same name, so a changed rule takes the
            // place of its old version.
            mEngine.addRule(rule);
            mEngine.requestEvaluation();
        }
    }

    @Override
    public void onRulesAdded(Collection<ModeEntryImpl> rules) {
        if (rules != null) {
            if (DebugLog.isLoggable(EngineTrigger.class.getSimpleName(), Log.DEBUG)) {
                DebugLog.debug(EngineTrigger.class.getSimpleName(), "update from onAdded rules!" + rules.size());
            }
            // Copied into a List because the engine takes a List of ModeEntry rather than a
            // Collection of ModeEntryImpl.
            List<ModeEntry> list = new ArrayList(rules);
            mEngine.addRules(list);
            mEngine.requestEvaluation();
        }
    }

    @Override
    public void onRulesRemoved(Collection<ModeEntryImpl> rules) {
        if (rules != null) {
            if (DebugLog.isLoggable(EngineTrigger.class.getSimpleName(), Log.DEBUG)) {
                DebugLog.debug(EngineTrigger.class.getSimpleName(), "update from onRemoved rules! " + rules.size());
            }
            List<ModeEntry> list = new ArrayList(rules);
            mEngine.removeRules(list);
            mEngine.requestEvaluation();
        }
    }

    @Override
    public void onModeChanged(int flag, ModeSettings oldMode, ModeSettings newMode) {
        if (DebugLog.isLoggable(EngineTrigger.class.getSimpleName(), Log.DEBUG)) {
            DebugLog.debug(EngineTrigger.class.getSimpleName(), "update from onModeApply!");
        }
        // The flag and both settings are ignored; any mode change re-runs the rules.
        mEngine.requestEvaluation();
    }

    @Override
    public void onBatteryInfo(BatteryMonitor.BatteryInfo2 bi) {
        // The reading passed in is not used, because the updater fetches the current one from
        // BatteryStatusManager itself.
        BackgroundExecutors.submit(mBatteryUpdater);
    }
}
