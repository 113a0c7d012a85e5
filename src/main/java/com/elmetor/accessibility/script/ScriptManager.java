package com.elmetor.accessibility.script;

import android.content.Context;
import android.view.accessibility.AccessibilityEvent;

import com.elmetor.accessibility.StringListHolder;
import com.elmetor.accessibility.executor.ExecutionScript;
import com.elmetor.accessibility.serviceImplementation.ElmeTorAccessibilityService;
import com.elmetor.accessibility.storage.ScriptReader;
import com.zenrivio.debug.DebugLog;

/**
 * Starts scripts of the execution database by id, each on its own worker thread, and hands the
 * accessibility service's events to the script that is running.
 */
public class ScriptManager {

    private static ScriptManager instance;

    private final Context context;
    private ScriptExecutor current;

    private ScriptManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized ScriptManager getInstance(Context context) {
        if (instance == null) {
            instance = new ScriptManager(context);
        }
        return instance;
    }

    /**
     * Loads the signature with the given id and runs it; the runner hears of its start, steps and
     * end. Throws when the script or its input is missing.
     */
    public synchronized ScriptExecutor executeScript(String scriptId, StringListHolder listener, ScriptRunner runner) throws Exception {
        DATSignature signature = new ScriptReader(context).getSignature(scriptId);
        ScriptExecutor executor = new ExecutionScript(context, runner, signature);
        executor.setListener(listener);
        executor.setServiceCallback(ElmeTorAccessibilityService.getServiceImplementation());
        if (current != null && !current.getFinished()) {
            current.terminate();
        }
        current = executor;
        new Thread(executor, "script_" + scriptId).start();
        return executor;
    }

    /**
     * Passes an event of the accessibility service to the running script, if any.
     */
    public synchronized void onAccessibilityEvent(AccessibilityEvent event) {
        if (current == null || current.getStopped() || current.getFinished()) {
            return;
        }
        DebugLog.debug("ScriptManager", "event to " + current.getScriptId());
        current.postEvent(AccessibilityEvent.obtain(event));
    }
}
