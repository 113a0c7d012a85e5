/*
 * Callback that ResultImpl and CspManager.dispatchResult invoke with the finished holder.
 */
package com.zenrivio.csp.common.listener;

public interface ResultCallback <E> {
    void onResult(E module);
}
