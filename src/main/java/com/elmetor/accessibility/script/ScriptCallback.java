/*
 * Generic callback with start, per-result and completion-status notifications.
 */
package com.elmetor.accessibility.script;

public interface ScriptCallback<T>
{
    public void onStart();
    public void onResult(T data);
    public void onDone(boolean status);
}
