package com.leanplum.callbacks;

/**
 * Stand-in for Leanplum's start callback: told whether the start succeeded.
 */
public abstract class StartCallback {
    public abstract void onResponse(boolean success);
}
