package com.zenrivio.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import com.zenrivio.license.FeatureGate;
import com.zenrivio.plugin.PluginTypedArray;
import com.zenrivio.resources.preference.R;

/**
 * Extension of the system {@link android.preference.DialogPreference} class.
 * This class supports using the <i>featureUri</i> attribute to tie this preference to a feature
 * on the device.
 */
public class DialogPreference extends android.preference.DialogPreference implements LicensedFeature {

    /**
     * Built from the featureUri attribute. Decides at attach time whether the preference is
     * disabled.
     */
    private final FeatureGate licenseCheck; 

    public DialogPreference(Context context) {
        this(context, null);
    }

    public DialogPreference(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.dialogPreferenceStyle);
    }
	
    public DialogPreference(Context context, AttributeSet attrs, int defaultStyle) {
    	super(context, attrs, defaultStyle);
    	// Uses the same default style as the superclass, so a style can supply featureUri.
    	TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.FeaturePreference, defaultStyle, 0);
    	a = PluginTypedArray.wrap(a);
    	
    	String featureUri = a.getString(R.styleable.FeaturePreference_featureUri);
    	this.licenseCheck = new FeatureGate(context, featureUri);
    	// Recycled before applyAttributes, which obtains its own TypedArray.
    	a.recycle();
    	
    	// Apply the supported preference attributes.
    	applyAttributes(this, context, attrs, defaultStyle);
    }
    
    @Override
    protected void onAttachedToActivity() {
        super.onAttachedToActivity();
        // If the feature is not enabled, set the preference to disabled. 
        if (!isAnyFeatureEnabled()) {
            // This only ever disables. A preference disabled here is not re-enabled if the feature
            // later becomes available.
            setEnabled(false);
        }
    }

    /**
     * @return whether any feature tied to this preference is visible.
     */
    @Override
    public boolean isFeatureEnabled() {
        // Reports visibility. Attach-time disabling uses isAnyFeatureEnabled instead.
        return licenseCheck.anyFeatureVisible();
    }
        
    public boolean isAnyFeatureEnabled() {
        return licenseCheck.anyFeatureEnabled();
    }

    /**
     * Applies the supported attributes to the given preference.
     */
    public static final void applyAttributes(android.preference.DialogPreference pref, Context context, AttributeSet attrs, int defStyle) {
    	// Base preference attributes are applied first, then the dialog-specific ones.
    	Preference.applyAttributes(pref, context, attrs, defStyle);
    	
    	TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.DialogPreference, defStyle, 0);
    	
    	// For each dialog attribute, zero means absent or not a resource reference, and the
    	// current value is kept.
    	int id = a.getResourceId(R.styleable.DialogPreference_android_dialogTitle, 0);
    	if (id != 0) {
    		pref.setDialogTitle(id);
    	}
    	
    	id = a.getResourceId(R.styleable.DialogPreference_android_dialogMessage, 0);
    	if (id != 0) {
    		pref.setDialogMessage(id);
    	}

    	id = a.getResourceId(R.styleable.DialogPreference_android_positiveButtonText, 0);
    	if (id != 0) {
    		pref.setPositiveButtonText(id);
    	}

    	id = a.getResourceId(R.styleable.DialogPreference_android_negativeButtonText, 0);
    	if (id != 0) {
    		pref.setNegativeButtonText(id);
    	}

    	a.recycle();
    }
    
}
