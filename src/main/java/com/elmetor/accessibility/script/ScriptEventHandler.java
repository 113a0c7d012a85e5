/*
 * Receives a ScriptExecutor from the dispatcher and reports a boolean outcome.
 */
package com.elmetor.accessibility.script;

public interface ScriptEventHandler
{
    public boolean handleEvent(ScriptExecutor executor);
}
