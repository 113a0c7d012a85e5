/*
 * Issues a random UUID as a session id and keeps it while calls arrive no more than the timeout
 * apart.
 */
package com.elmetor.analytics.plugin.csp;

import java.util.UUID;

public class GUIDSession implements ISession {

    private String mSessionId;
    private long mSessionDuration;
    private long lastUsedTime;

    public GUIDSession(long timeout) {
        mSessionDuration = timeout;
    }

    @Override
    public String getSessionId() {
        final long curTime = System.currentTimeMillis();
        // Each call refreshes the last-used time. With a 30-minute timeout, calls at 0, 20 and 45
        // minutes share one id, and a call at 80 minutes gets a new one.
        if (mSessionId == null || (curTime - lastUsedTime) > mSessionDuration) {
            mSessionId = UUID.randomUUID().toString();
        }
        lastUsedTime = curTime;
        return mSessionId;
    }
}
