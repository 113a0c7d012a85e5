package com.zenrivio.batteryadvisor.status;

import android.content.Context;

import com.zenrivio.debug.DebugLog;

/**
 * Keeps the state of the home page's overlays, which the What's New window (1, closed) and the
 * quick tour (3, to show) report.
 */
public class ShowFragmentManager {
    private static ShowFragmentManager instance;
    private int state;

    private ShowFragmentManager() {
    }

    public static synchronized ShowFragmentManager getInstance(Context context) {
        if (instance == null) {
            instance = new ShowFragmentManager();
        }
        return instance;
    }

    public void notifyState(int state) {
        DebugLog.debug("ShowFragmentManager", "state " + this.state + " -> " + state);
        this.state = state;
    }
}
