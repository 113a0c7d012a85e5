/*
 * Supplies the session id that events are tagged with.
 */
package com.elmetor.analytics.plugin.csp;

public interface ISession {
    String getSessionId();
}
