/*
 * Callbacks receiving a StatusCode when the service connection succeeds, fails or stops.
 */
package com.zenrivio.csp.common.listener;

import com.zenrivio.csp.common.api.StatusCode;

public interface ConnectionListener {
    void onSuccess(StatusCode code);

    void onFailure(StatusCode code);

    void onStop(StatusCode code);
}
