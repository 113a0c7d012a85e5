package com.leanplum.callbacks;

/**
 * Stand-in for Leanplum's callback run when the variables got their values.
 */
public abstract class VariablesChangedCallback {
    public abstract void variablesChanged();
}
