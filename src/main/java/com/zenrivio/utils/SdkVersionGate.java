package com.zenrivio.utils;

import android.content.Context;
import android.os.Build;
import android.util.SparseArray;

/**
 * Answers whether the running SDK is at least sdkVersion, XOR invert. The answer is cached per
 * instance because SDK_INT cannot change at runtime.
 */
public class SdkVersionGate implements Restriction {

    private final int sdkVersion;
    private final boolean invert;
    private Boolean cachedResult;

    protected SdkVersionGate(final int sdkVersion, final boolean invert) {
        super();

        this.cachedResult = null;
        this.sdkVersion = sdkVersion;
        this.invert = invert;
    }

    /**
     * There is one cache per invert value, so get() returns the same instance for the same
     * (sdkVersion, invert) pair.
     */
    private static SparseArray<Restriction> plainCache, forcedCache;

    /**
     * Get the {@code Restriction} singleton instance.
     *
     * @param sdkVersion the SDK version required
     * @param invert {@code false} if {@link #isRestricted} returns {@code true}
     * on necessary SDK version, {@code false} on not the necessary version.
     * <p/>
     * {@code true} if {@link #isRestricted} returns {@code false} on necessary
     * SDK version, {@code true} on not the necessary version.
     * @return A {@code Restriction} singleton instance
     */
    public static synchronized Restriction get(final int sdkVersion, final boolean invert) {
        final SparseArray<Restriction> cache;

        if (!invert) {
            if (null == plainCache) {
                plainCache = new SparseArray<Restriction>();
            }
            cache = plainCache;
        } else {
            if (null == forcedCache) {
                forcedCache = new SparseArray<Restriction>();
            }
            cache = forcedCache;
        }

        Restriction r = cache.get(sdkVersion);
        if (null == r) {
            r = new SdkVersionGate(sdkVersion, invert);
            cache.put(sdkVersion, r);
        }

        return r;
    }

    @Override
    public synchronized boolean isRestricted(final Context context) {
        if (null == this.cachedResult) {
            // With invert false, the gate restricts when SDK_INT >= sdkVersion. For example,
            // SDK_INT 21 with sdkVersion 19 gives true, and with invert true it gives false.
            this.cachedResult = ((Build.VERSION.SDK_INT >= this.sdkVersion) == !this.invert);
        }
        return this.cachedResult;
    }
}
