/*
 * Switch preference with the same license gating as Preference: the constructor builds a
 * FeatureGate from featureUri, attaching disables it when no feature is enabled, and
 * isFeatureEnabled reports visibility to parent categories. applySwitchAttributes extends the
 * shared attribute helper with the summaries and switch labels for the on and off states.
 */
package com.zenrivio.preference;

import com.zenrivio.batteryoptimizer.R;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.AttributeSet;

import com.zenrivio.license.FeatureGate;
import com.zenrivio.plugin.PluginTypedArray;

/**
 * {@link android.preference.SwitchPreference} which requires a valid license.
 */
@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class SwitchPreference extends android.preference.SwitchPreference
implements LicensedFeature {

    private final FeatureGate licenseGuard;

    public SwitchPreference(Context context) {
        this(context, null);
    }

    public SwitchPreference(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.switchPreferenceStyle);
    }

    public SwitchPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        
        TypedArray a = context.obtainStyledAttributes(
                attrs, R.styleable.FeaturePreference, defStyle, 0);
        a = PluginTypedArray.wrap(a);
        licenseGuard = new FeatureGate(context,
                a.getString(R.styleable.FeaturePreference_featureUri));
        a.recycle();
        
        applySwitchAttributes(this, context, attrs, defStyle);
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
        return licenseGuard.anyFeatureVisible();
    }

    public boolean isLicenseValid() {
        return licenseGuard.anyFeatureEnabled();
    }

    /**
     * Utility to apply common attributes to a SwitchPreference.
     */
    public static final void applySwitchAttributes(android.preference.SwitchPreference preference,
            Context context, AttributeSet attrs, int defStyle) {
        // Title, summary, key and dependency go through the shared helper first, then the
        // switch-specific attributes follow. Each is applied only when given as a resource
        // reference, so a literal value leaves the superclass setting in place.
        Preference.applyAttributes(preference, context, attrs, defStyle);
        
        TypedArray a = context.obtainStyledAttributes(
                attrs, R.styleable.SwitchPreference, defStyle, 0);
        
        // summaryOn and summaryOff stand in for the general summary while the switch is on or off.
        int resId = a.getResourceId(R.styleable.SwitchPreference_android_summaryOn, 0);
        if (resId != 0) {
            preference.setSummaryOn(resId);
        }
        
        resId = a.getResourceId(R.styleable.SwitchPreference_android_summaryOff, 0);
        if (resId != 0) {
            preference.setSummaryOff(resId);
        }
        
        // switchTextOn and switchTextOff label the switch widget itself.
        resId = a.getResourceId(R.styleable.SwitchPreference_android_switchTextOn, 0);
        if (resId != 0) {
            preference.setSwitchTextOn(resId);
        }
        
        resId = a.getResourceId(R.styleable.SwitchPreference_android_switchTextOff, 0);
        if (resId != 0) {
            preference.setSwitchTextOff(resId);
        }
        
        a.recycle();
    }
}
