package com.elmetor.accessibility.script;

import android.os.Handler;
import android.os.Looper;

/**
 * Watches a running script: when no step has run for TIMEOUT_MS since start or the last
 * markScriptRunning, the listener is told (onChanged(false)) that the script timed out.
 */
public class ScriptTimeoutHandler {

    static final long TIMEOUT_MS = 15000L;

    private final FlagListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable timeout = new Runnable() {
        @Override
        public void run() {
            listener.onChanged(false);
        }
    };

    public ScriptTimeoutHandler(FlagListener listener) {
        this.listener = listener;
    }

    public void start() {
        handler.removeCallbacks(timeout);
        handler.postDelayed(timeout, TIMEOUT_MS);
    }

    public void markScriptRunning() {
        start();
    }

    public void stop() {
        handler.removeCallbacks(timeout);
    }
}
