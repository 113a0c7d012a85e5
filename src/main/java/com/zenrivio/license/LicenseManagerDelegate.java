/*
 * Forwards every LicenseManager call to an implementation found through FrameworkManager under the
 * key "mfe.mls", so callers such as FeatureGate can create a delegate whenever they need one
 * without holding the real manager. The first successful lookup is stored in a static field and
 * copied into each later delegate, which then skips the lookup. When no implementation is found,
 * every query returns 0 or false and the listener calls do nothing, each logging a warning instead
 * of throwing.
 */
package com.zenrivio.license;

import android.content.Context;

import com.zenrivio.debug.DebugLog;
import com.zenrivio.framework.FrameworkManager;

/**
 * This is delegate class for subscription manager.
 */
public final class LicenseManagerDelegate implements LicenseManager {

    /**
     * Shared by all delegates and volatile, so a value stored by a constructor on one thread is
     * seen by delegates built on other threads. Only a non-null lookup result is stored, so after
     * a failed lookup the next constructor tries again.
     */
    private static volatile LicenseManager sharedImpl;
    /**
     * Set from the shared cache before the constructor body runs, which is what lets the
     * constructor skip the lookup once one has succeeded.
     */
    private LicenseManager impl = sharedImpl;

    /**
     * Constructor.
     * 
     * @param context
     *            instance of a {@link Context}.
     */
    public LicenseManagerDelegate(final Context context) {
        super();
        if (null == impl) {
            final FrameworkManager manager = FrameworkManager.getInstance(context);
            impl = (LicenseManager) manager.findDelegate("mfe.mls");
            if (null != impl) {
                sharedImpl = impl;
            } else {
                DebugLog.warn("JunkFilouDelegate", "Implementation not found.");
            }
        }
    }

    /**
     * Each forwarding method follows the same pattern: call the implementation when there is one,
     * otherwise log and return the neutral default, which is 0 for the subscription values and
     * false for the feature checks.
     */
    @Override
    public int getSubscriptionType2() {
        int value = 0;
        if (null != impl) {
            value = impl.getSubscriptionType2();
        } else {
            DebugLog.warn("JunkFilouDelegate", "getSubscriptionType() is returing 0.");
        }
        return value;
    }

    @Override
    public long getSubscriptionExpiryTime2() {
        long expirytime = 0;
        if (null != impl) {
            expirytime = impl.getSubscriptionExpiryTime2();
        } else {
            DebugLog.warn("JunkFilouDelegate", "getSubscriptionExpiryTime() is returing 0.");
        }
        return expirytime;
    }

    @Override
    public boolean isFeatureEnabled2(final String feature) {
        boolean isEnabled = false;
        if (null != impl) {
            isEnabled = impl.isFeatureEnabled2(feature);
        } else {
            DebugLog.warn("JunkFilouDelegate", "isFeatureEnabled() is returing false.");
        }
        return isEnabled;
    }

    @Override
    public boolean isFeatureVisible2(final String feature) {
        boolean isVisible = false;
        if (null != impl) {
            isVisible = impl.isFeatureVisible2(feature);
        } else {
            DebugLog.warn("JunkFilouDelegate", "isFeatureVisible() is returing false.");
        }
        return isVisible;
    }

    @Override
    public boolean isFeaturePremium2(final String feature) {
        boolean isPremium = false;
        if (null != impl) {
            isPremium = impl.isFeaturePremium2(feature);
        } else {
            DebugLog.warn("JunkFilouDelegate", "isFeaturePremium() is returing false.");
        }
        return isPremium;
    }

    @Override
    public void addListener(final LicenseListener listener) {
        if (null != impl) {
            impl.addListener(listener);
        } else {
            DebugLog.warn("JunkFilouDelegate", "Do nothing.");
        }
    }

    @Override
    public void removeListener(final LicenseListener listener) {
        if (null != impl) {
            impl.removeListener(listener);
        } else {
            DebugLog.warn("JunkFilouDelegate", "Do nothing.");
        }
    }

	@Override
	public void notifyListenersAsync() {
		if (null != impl) {
            impl.notifyListenersAsync();
        } else {
            DebugLog.warn("JunkFilouDelegate", "Do nothing.");
        }
	}
}
