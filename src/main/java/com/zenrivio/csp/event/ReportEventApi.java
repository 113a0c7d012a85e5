/*
 * Reports an event given as JSON text through a CspApi, returning a result holder.
 */
package com.zenrivio.csp.event;

import com.zenrivio.csp.common.api.CspApi;
import com.zenrivio.csp.common.listener.ResultHolder;

public interface ReportEventApi {
    ResultHolder reportEvent(CspApi api, String inputJSON);
}
