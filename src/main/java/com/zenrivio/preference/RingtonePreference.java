/*
 * Ringtone picker with the same gating as Preference: a FeatureGate from the featureUri attribute,
 * disabling on attach when no feature is enabled, and visibility reported to enclosing categories.
 * It also accepts a string resource as its default value.
 */
package com.zenrivio.preference;

import com.zenrivio.batteryoptimizer.R;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import com.zenrivio.license.FeatureGate;
import com.zenrivio.plugin.PluginTypedArray;

/**
 * {@link android.preference.RingtonePreference} which requires at least one enabled feature.
 */
public class RingtonePreference extends android.preference.RingtonePreference
implements LicensedFeature {

    private final FeatureGate licenseGuard;

    public RingtonePreference(Context context) {
        this(context, null);
    }

    public RingtonePreference(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.ringtonePreferenceStyle);
    }

    public RingtonePreference(Context context, AttributeSet attrs, int defStyle) {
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
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // A defaultValue given as a resource reference is resolved to its string here, e.g. a
        // default pointing at a string that holds a ringtone URI yields that URI text. A zero id
        // means the value is not a reference, and the superclass reads it instead.
        final int resource = a.getResourceId(index, 0);
        if (0 != resource) {
            return getContext().getString(resource);
        } else {
            return super.onGetDefaultValue(a, index);
        }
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
}
