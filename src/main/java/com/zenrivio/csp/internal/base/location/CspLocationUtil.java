package com.zenrivio.csp.internal.base.location;

import android.content.Context;

/**
 * Where the CSP servers are for this device: the carrier part of their domain names
 * (UrlUtils.buildDomainUrl). No carrier-specific deployment is configured, so it is ".", the
 * default domain.
 */
public class CspLocationUtil {

    public CspLocationUtil(Context context) {
    }

    public String getCarrier() {
        return ".";
    }
}
