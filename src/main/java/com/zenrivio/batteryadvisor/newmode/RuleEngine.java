/*
 * Keeps an ordered list of rules and, on request, applies the action of the first rule whose
 * condition matches. requestEvaluation marks the engine dirty and starts at most one worker
 * thread, which keeps evaluating until no request arrived during its last pass. mDirty and
 * mRunning are guarded by mLock, and the rule list by its own monitor. The worker copies the list
 * under that monitor, then checks conditions and applies actions without holding either lock.
 */
package com.zenrivio.batteryadvisor.newmode;

import android.content.Context;
import android.util.Log;

import com.zenrivio.debug.DebugLog;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class RuleEngine {
    private Context mContext = null;
    boolean mDirty = false;
    private Object mLock = new Object();
    private List<ModeEntry> mRules;
    boolean mRunning = false;

    public RuleEngine(Context context) {
        this.mRules = new LinkedList<ModeEntry>();
        this.mContext = context;
    }

    // Applies the first matching rule, repeating while further evaluations were requested.
    private void startWorker() {
        // Checking and setting mRunning under mLock means concurrent requests start only one
        // thread.
        synchronized (this.mLock) {
            if (this.mRunning) {
                return;
            }
            this.mRunning = true;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (true) {
                    synchronized (RuleEngine.this.mLock) {
                        // mRunning is cleared in the same locked block that finds mDirty false. A
                        // later request therefore either sees mRunning false and starts a new
                        // worker, or set mDirty first and gets one more pass.
                        if (!RuleEngine.this.mDirty) {
                            RuleEngine.this.mRunning = false;
                            return;
                        }
                        // Cleared before evaluating, so a request that arrives during the pass
                        // sets it again and causes another loop.
                        RuleEngine.this.mDirty = false;
                    }
                    List<ModeEntry> tempRules = null;
                    synchronized (RuleEngine.this.mRules) {
                        if (!RuleEngine.this.mRules.isEmpty()) {
                            tempRules = new LinkedList(RuleEngine.this.mRules);
                            if (DebugLog.isLoggable("Engine", Log.DEBUG)) {
                                DebugLog.debug("Engine", "the rules size is " + tempRules.size());
                                for (ModeEntry entry : tempRules) {
                                    DebugLog.debug("Engine", "rule:" + entry.getName());
                                }
                            }
                        }
                    }
                    if (tempRules != null && !tempRules.isEmpty()) {
                        // Only the first match is applied, so list order sets priority.
                        for (ModeEntry entry : tempRules) {
                            if (entry.getCondition().matches(RuleEngine.this.mContext)) {
                                if (DebugLog.isLoggable("Engine", Log.DEBUG)) {
                                    DebugLog.debug("Engine", "apply rule of " + entry.getName());
                                }
                                entry.getAction().apply(RuleEngine.this.mContext);
                                break;
                            }
                        }
                    }
                }
            }
        }).start();
    }

    public void requestEvaluation() {
        synchronized (this.mLock) {
            // The flag is set before startWorker, so a worker that is already running sees it at
            // its next check.
            this.mDirty = true;
        }
        startWorker();
    }

    public void addRules(List<ModeEntry> rules) {
        if (rules != null && !rules.isEmpty()) {
            // Holding the list lock across the whole batch means a worker snapshot sees either
            // none or all of these rules.
            synchronized (this.mRules) {
                for (ModeEntry entry : rules) {
                    insertRule(entry);
                }
            }
        }
    }

    public void addRule(ModeEntry entry) {
        if (entry != null) {
            insertRule(entry);
        }
    }

    // Replaces a rule of the same name and inserts after all rules whose id is not lower.
    private void insertRule(ModeEntry newRule) {
        synchronized (this.mRules) {
            if (this.mRules.isEmpty()) {
                this.mRules.add(newRule);
            } else {
                // index counts the remaining rules whose id is not lower than the new one: with
                // ids 5, 3, 1, a new rule of id 3 gets index 2 and goes after both 5 and 3.
                int index = 0;
                Iterator<ModeEntry> itr = this.mRules.iterator();
                while (itr.hasNext()) {
                    ModeEntry entry = itr.next();
                    // Same-named rules are removed without being counted, so the new rule takes
                    // their place.
                    if (entry.getName().equals(newRule.getName())) {
                        itr.remove();
                    } else if (!(entry.getId() < newRule.getId())) {
                        index++;
                    }
                }
                this.mRules.add(index, newRule);
            }
        }
    }

    private void removeRule(ModeEntry rule) {
        // Removes every rule with the given name; its only caller holds the mRules lock.
        if (!this.mRules.isEmpty()) {
            Iterator<ModeEntry> itr = this.mRules.iterator();
            while (itr.hasNext()) {
                if (itr.next().getName().equals(rule.getName())) {
                    itr.remove();
                }
            }
        }
    }

    public void removeRules(List<ModeEntry> rules) {
        if (rules != null && !rules.isEmpty()) {
            synchronized (this.mRules) {
                for (ModeEntry entry : rules) {
                    removeRule(entry);
                }
            }
        }
    }
}
