package com.zenrivio.license;

import android.content.Context;
import android.text.TextUtils;

import com.zenrivio.utils.EmptyArrays;

import java.util.regex.Pattern;

public final class FeatureGate {

    /**
     * The pipe is escaped because a bare "|" in a regex is alternation.
     */
    private static final Pattern PIPE_PATTERN = Pattern.compile("\\|");

    private static final String[] DEFAULT_FEATURES = EmptyArrays.EMPTY_STRINGS;

    /**
     * Has no context and no features, so its "any" checks return true and allFeaturesPremium
     * returns false without any lookup.
     */
    public static final FeatureGate DEFAULT = new FeatureGate();

    private final Context context;
    private final String[] features;

    private FeatureGate() {
        super();
        context = null;
        features = DEFAULT_FEATURES;
    }

    /**
     * Create a new instance.
     *
     * @param context context
     * @param featureStrList A '|'-delimited string of feature names, if any
     */
    public FeatureGate(final Context context, final String featureStrList) {
        super();

        // Fails with NullPointerException if the context is null.
        this.context = context.getApplicationContext();

        if (!TextUtils.isEmpty(featureStrList)) {
            // For example, "a|b" gives two features. Pattern.split drops trailing empty strings,
            // but "a||b" still yields an empty feature name in the middle.
            this.features = PIPE_PATTERN.split(featureStrList);
        } else {
            this.features = DEFAULT_FEATURES;
        }

    }

    /**
     * Returns true if any given feature is visible.  If no features were provided, this returns true.
     */
    public boolean anyFeatureVisible() {
        final String[] features = getFeatures();
        if (features == null || features.length <= 0) return true;

        // A new delegate is created per call. It reuses the shared implementation once one has
        // been found.
        final LicenseManager licenseManager = new LicenseManagerDelegate(context);
        for (final String feature : features) {
            if (licenseManager.isFeatureVisible2(feature)) return true;
        }

        return false;
    }

    /**
     * Returns true if any given feature is enabled.  If no features were provided, this returns true.
     */
    public boolean anyFeatureEnabled() {
        final String[] features = getFeatures();
        if (features == null || features.length <= 0) return true;

        final LicenseManager licenseManager = new LicenseManagerDelegate(context);
        for (final String feature : getFeatures()) {
            if (licenseManager.isFeatureEnabled2(feature)) return true;
        }

        return false;
    }

    /**
     * Returns true if all given features are premium.  If no features were provided, this returns false.
     */
    public boolean allFeaturesPremium() {
        final String[] features = getFeatures();
        // Unlike the "any" checks, an empty list means not premium.
        if (features == null || features.length <= 0) return false;

        final LicenseManager licenseManager = new LicenseManagerDelegate(context);
        for (final String feature : getFeatures()) {
            if (!licenseManager.isFeaturePremium2(feature)) return false;
        }

        return true;
    }

    /**
     * Return list of features being checked.
     */
    public String[] getFeatures() {
        return features;
    }

}
