/*
 * Contract for the object that hands out the chosen client id.
 */
package com.elmetor.analytics.plugin.csp.clientid;

public interface IClientIDManager {
    String getClientId();
}
