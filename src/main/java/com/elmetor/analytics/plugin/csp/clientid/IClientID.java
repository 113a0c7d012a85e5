/*
 * Single-method contract for a client id source; implementations may return null.
 */
package com.elmetor.analytics.plugin.csp.clientid;

public interface IClientID {
    String getClientId();
}
