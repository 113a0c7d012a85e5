/*
 * Reports an event by passing its JSON input to the client API for asynchronous validation, or
 * returns a result holder already marked as failed when the module check yields an error.
 * resolveNetworkError chooses the path: a null result means the module passed, and the holder goes
 * to ClientApi.validateAsync.
 */
package com.zenrivio.csp.event;

import com.zenrivio.csp.common.api.CspApi;
import com.zenrivio.csp.common.constants.CspErrorType;
import com.zenrivio.csp.common.listener.IdProvider;
import com.zenrivio.csp.common.listener.ResultHolder;
import com.zenrivio.csp.api.ApiModule;
import com.zenrivio.csp.clientapi.ClientApi;
import com.zenrivio.csp.internal.base.errorexception.CspErrorException;
import com.zenrivio.debug.DebugLog;

public class ReportEventApiImpl implements  ReportEventApi {
    private static final String tag = ReportEventApiImpl.class.getSimpleName();
    @Override
    public ResultHolder reportEvent(CspApi cspApi, String inputJSON) {
        DebugLog.debug(tag, "API : reportEvent() with inputJSON = " + inputJSON);
        // This single holder is returned on both paths; on the success path it is first handed to
        // validateAsync.
        ApiModule reportEventResultHolder = new ApiModule();
        IdProvider idProvider = resolveNetworkError(cspApi);
        // A null cspApi always produces an error, so cspApi.getContext() is reached only with a
        // non-null cspApi.
        if (idProvider == null) {
            ClientApi.getInstance(cspApi.getContext()).validateAsync(inputJSON, reportEventResultHolder);
        } else {
            // The failure path fills the holder immediately with the error and asks for
            // notification.
            reportEventResultHolder.setSuccess(false);
            reportEventResultHolder.setIdProvider(idProvider);
            reportEventResultHolder.setNotify(true);
        }
        return reportEventResultHolder;
    }


    // A missing api instance is reported as a network error; otherwise the api validates this module.
    private IdProvider resolveNetworkError(CspApi cspApi){
        IdProvider idProvider = null;
        if (cspApi == null) {
            idProvider = new CspErrorException();
            ((CspErrorException)idProvider).setErrorType(CspErrorType.NETWORK);
        } else {
            idProvider = cspApi.validateModule(CspModuleImpl.INSTANCE);
        }
        return idProvider;
    }

}
