/*
 * Lifecycle contract for running a script: start and stop it, report each executed step, and
 * bracket events with started, result-check and finished hooks.
 */
package com.elmetor.accessibility.script;

import com.elmetor.accessibility.Constants;

public interface ScriptRunner {
    public void start();
    public void onStepExecuted(Constants.ExecutionResult matchResult, UserFlow step);
    public void onEventStarted(ScriptExecutor scriptExecutor);
    public boolean checkResult(Constants.ExecutionResult matchResult, ScriptExecutor scriptExecutor);
    public void onEventFinished(ScriptExecutor scriptExecutor);
    public boolean isRunning();
    public void stop();
}
