package com.zenrivio.utils;

import android.content.Context;

import java.io.File;

/**
 * Restriction that reports restricted when /proc/net/arp exists.
 */
public class ProcArpChecker implements Restriction {
    private static ProcArpChecker instance = null;
    private Boolean cachedArpResult = null;

    /**
     * Only subclasses may instantiate; others use getInstance().
     */
    protected ProcArpChecker() {
    }

    /**
     * Gets the singleton instance for the ProcArpChecker class.
     *
     * @return ProcArpChecker instance
     */
    public synchronized static Restriction getInstance() {
        if (instance == null) {
            instance = new ProcArpChecker();
        }
        return instance;
    }

    /* (non-Javadoc)
     * @see com.zenrivio.utils.Restriction#isRestricted(android.content.Context)
     */
    @Override
    public synchronized boolean isRestricted(final Context ctx) {
        // Checked once per instance; later file changes are not seen.
        if (cachedArpResult == null) {
            cachedArpResult = (new File("/proc/net/arp")).exists();
        }
        return cachedArpResult;
    }

}
