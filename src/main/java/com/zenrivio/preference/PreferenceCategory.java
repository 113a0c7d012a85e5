/*
 * License-gated category that also filters its children. Its FeatureGate and shared attributes are
 * set up as in Preference, and once attached to an activity it disables itself unless a feature is
 * enabled. onPrepareAddPreference rejects any child implementing LicensedFeature whose
 * isFeatureEnabled is false, so such children never join the category.
 */
package com.zenrivio.preference;

import com.zenrivio.batteryoptimizer.R;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import com.zenrivio.license.FeatureGate;
import com.zenrivio.plugin.PluginTypedArray;

/**
 * Conditional on a license, a category of {@link LicensedFeature} preferences.
 */
public class PreferenceCategory extends android.preference.PreferenceCategory implements LicensedFeature {

    private final FeatureGate licenseGuard;

    public PreferenceCategory(Context context) {
        this(context, null);
    }

    public PreferenceCategory(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.preferenceCategoryStyle);
    }

    public PreferenceCategory(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        
        TypedArray a = context.obtainStyledAttributes(
                attrs, R.styleable.FeaturePreference, defStyle, 0);
        a = PluginTypedArray.wrap(a);
        licenseGuard = new FeatureGate(context,
                a.getString(R.styleable.FeaturePreference_featureUri));
        a.recycle();
        
        Preference.applyAttributes(this, context, attrs, defStyle);
    }

    @Override
    protected boolean onPrepareAddPreference(android.preference.Preference preference) {
        // Returning false stops the child from being added; children that do not implement
        // LicensedFeature go on to the superclass check.
        if ((preference instanceof LicensedFeature) &&
                !((LicensedFeature) preference).isFeatureEnabled()) {
            return false;
        }
        return super.onPrepareAddPreference(preference);
    }

    @Override
    protected void onAttachedToActivity() {
        super.onAttachedToActivity();
        
        if (!isLicenseValid()) {
            setEnabled(false);
        }
    }

    @Override
    public boolean isFeatureEnabled() {
        // Visibility is what an enclosing category checks before accepting this one as a child.
        return licenseGuard.anyFeatureVisible();
    }

    public boolean isLicenseValid() {
        return licenseGuard.anyFeatureEnabled();
    }
}
