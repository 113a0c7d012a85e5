package com.elmetor.accessibility.serviceImplementation;

import android.accessibilityservice.AccessibilityService;
import android.os.Handler;
import android.os.Looper;
import android.view.accessibility.AccessibilityEvent;

import com.elmetor.accessibility.Constants;
import com.elmetor.accessibility.script.ScriptExecutor;
import com.elmetor.accessibility.script.ScriptManager;
import com.elmetor.accessibility.script.ScriptRunner;
import com.elmetor.accessibility.script.UserFlow;
import com.elmetor.accessibility.vesioncontrol.ConnectionImpl.AccessibilityEventReceiverManager;

/**
 * What the connected accessibility service does with its events: they go to the running script
 * and the connection is announced to the listeners of AccessibilityEventReceiverManager.
 */
public class ServiceImplementation {

    private final AccessibilityService service;

    public ServiceImplementation(AccessibilityService service) {
        this.service = service;
    }

    void onConnected() {
        AccessibilityEventReceiverManager.getInstance().postEvent(AccessibilityEventReceiverManager.API_TYPE.service_connected, "");
    }

    void onAccessibilityEvent(AccessibilityEvent event) {
        ScriptManager.getInstance(service).onAccessibilityEvent(event);
    }

    /**
     * Runs the execution script with the given id for another app (ElmeTorAccessibilityBinderService).
     * The run ends with the script, on the script's own timeout, or after timeout milliseconds.
     */
    public Constants.PerformActionErrorCode performAction(String scriptId, long timeout) {
        final ScriptExecutor executor;
        try {
            executor = ScriptManager.getInstance(service).executeScript(scriptId, null, new ScriptRunner() {
                public void start() {
                }

                public void onStepExecuted(Constants.ExecutionResult matchResult, UserFlow step) {
                }

                public void onEventStarted(ScriptExecutor scriptExecutor) {
                }

                public boolean checkResult(Constants.ExecutionResult matchResult, ScriptExecutor scriptExecutor) {
                    return true;
                }

                public void onEventFinished(ScriptExecutor scriptExecutor) {
                    scriptExecutor.terminate();
                }

                public boolean isRunning() {
                    return false;
                }

                public void stop() {
                }
            });
        } catch (Exception e) {
            return Constants.PerformActionErrorCode.SCRIPT_NOT_FOUND;
        }
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                executor.terminate();
            }
        }, timeout);
        return Constants.PerformActionErrorCode.SUCCESS;
    }
}
