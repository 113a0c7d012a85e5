/*
 * Adds license gating to the platform preference and provides the attribute helper shared by the
 * other preferences in this package. The constructor builds a FeatureGate from the featureUri
 * attribute, then applyAttributes resolves title, summary, key and dependency from resource
 * references. isFeatureEnabled reports whether any feature is visible, which PreferenceCategory
 * uses to drop children; isLicenseValid reports whether any is enabled, and a false result
 * disables the preference once it is attached to its activity.
 */
package com.zenrivio.preference;

import com.zenrivio.batteryoptimizer.R;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import com.zenrivio.plugin.PluginTypedArray;
import com.zenrivio.settings.ProductInfo;
import com.zenrivio.license.FeatureGate;

/**
 * {@link Preference} implementation that can check if the enclosing license is valid.
 */
public class Preference extends android.preference.Preference implements LicensedFeature {

    /**
     * Answers both the visibility query and the license query for this preference.
     */
    private final FeatureGate licenseGuard;

    public Preference(Context context) {
        this(context, null);
    }

    public Preference(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.preferenceStyle);
    }

    public Preference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        
        TypedArray a = context.obtainStyledAttributes(
                attrs, R.styleable.FeaturePreference, defStyle, 0);
        a = PluginTypedArray.wrap(a);
        licenseGuard = new FeatureGate(context,
                a.getString(R.styleable.FeaturePreference_featureUri));
        a.recycle();
        
        applyAttributes(this, context, attrs, defStyle);
    }

    @Override
    protected void onAttachedToActivity() {
        super.onAttachedToActivity();
        
        // Disabling leaves the preference in the list but not selectable.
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
     * Utility method for applying Preference attributes to a Preference.
     * @param preference Preference object to apply attributes to.
     * @param context Context to resolve string values for the attributes.
     * @param attrs Attributes to be applied;
     * @param defStyle Resource ID of the default style to apply.
     */
    public static final void applyAttributes(android.preference.Preference preference,
            Context context, AttributeSet attrs, int defStyle) {
        TypedArray a = context.obtainStyledAttributes(
                attrs, R.styleable.Preference, defStyle, 0);
        
        // Only resource references are handled; a zero id means the attribute is absent or not a
        // reference, and the value stays as the superclass set it.
        int resId = a.getResourceId(R.styleable.Preference_android_title, 0);
        if (resId != 0) {
            preference.setTitle(resId);
        }
        
        resId = a.getResourceId(R.styleable.Preference_android_summary, 0);
        if (resId != 0) {
            String summary = context.getString(resId);
            // Only the first "{0}" is replaced, and offset + 3 skips its three characters, e.g.
            // "Lets {0} save power" with product name "Saver" becomes "Lets Saver save power".
            int offset = summary.indexOf("{0}");
            if (-1 == offset) {
                preference.setSummary(resId);
            } else {
                // Replace the "{0}" placeholder with the product name
                String prefix = String.valueOf(summary.subSequence(0, offset));
                String productName = ProductInfo.getString(context, "product_name");
                preference.setSummary(prefix + productName + summary.substring(offset + 3));
            }
        }
        
        resId = a.getResourceId(R.styleable.Preference_android_key, 0);
        if (resId != 0) {
            // The id is resolved to its string because setKey takes text.
            preference.setKey(context.getString(resId));
        }
        
        resId = a.getResourceId(R.styleable.Preference_android_dependency, 0);
        if (resId != 0) {
            // A failing setDependency call is swallowed, leaving the preference without that
            // dependency while construction goes on.
            try {
                preference.setDependency(context.getString(resId));
            } catch (Exception e) {
                // Ignore...
            }
        }
        
        a.recycle();
    }
}
