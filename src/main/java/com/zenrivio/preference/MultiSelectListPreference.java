package com.zenrivio.preference;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build.VERSION_CODES;
import android.util.AttributeSet;

import com.zenrivio.license.FeatureGate;
import com.zenrivio.plugin.PluginTypedArray;
import com.zenrivio.resources.preference.R;

import java.util.HashSet;
import java.util.Set;

/**
 * Extension of the system {@link android.preference.MultiSelectListPreference} class.
 * This class supports using the <i>featureUri</i> attribute to tie this preference to a feature
 * on the device.
 */
@TargetApi(VERSION_CODES.HONEYCOMB)
public class MultiSelectListPreference extends android.preference.MultiSelectListPreference implements LicensedFeature {

    /**
     * Built from the featureUri attribute. Decides at attach time whether the preference is
     * disabled.
     */
    private final FeatureGate licenseCheck; 

    public MultiSelectListPreference(Context context) {
        this(context, null);
    }

    public MultiSelectListPreference(Context context, AttributeSet attrs) {
    	super(context, attrs);
        
    	// No default style attribute is given, so only the XML attributes and the theme supply
    	// values.
    	TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.FeaturePreference, 0, 0);
    	a = PluginTypedArray.wrap(a);
    	
    	String featureUri = a.getString(R.styleable.FeaturePreference_featureUri);
    	this.licenseCheck = new FeatureGate(context, featureUri);
    	a.recycle();
    	
    	// Apply the supported preference attributes.
    	applyAttributes(this, context, attrs, 0);
    }
    
    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // Look up explicit references for the string array.
        int stringRes = a.getResourceId(index, 0);
    	// A referenced string array becomes a set of its strings. Duplicates collapse and order is
    	// lost, so "a", "b", "a" gives {"a", "b"}.
    	if (stringRes != 0) {
            CharSequence[] values = getContext().getResources().getTextArray(stringRes);
            Set<String> result = new HashSet<String>();
            for (CharSequence v : values) {
            	result.add(v.toString());
            }
            return result;
        } else {
            // Any non-reference default is read by the superclass.
            return super.onGetDefaultValue(a, index);
        }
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
        return licenseCheck.anyFeatureVisible();
    }

    public boolean isAnyFeatureEnabled() {
        return licenseCheck.anyFeatureEnabled();
    }
    
    /**
     * Applies the supported attributes to the given preference.
     */
    public static final void applyAttributes(android.preference.MultiSelectListPreference pref, Context context, AttributeSet attrs, int defStyle) {
    	Preference.applyAttributes(pref, context, attrs, defStyle);
    	
    	TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MultiSelectListPreference, defStyle, 0);
    	
    	// Zero means the attribute is absent or not a resource reference. The current entries are
    	// then kept.
    	int id = a.getResourceId(R.styleable.MultiSelectListPreference_android_entries, 0);
    	if (id != 0) {
    		pref.setEntries(id);
    	}
    	
    	id = a.getResourceId(R.styleable.MultiSelectListPreference_android_entryValues, 0);
    	if (id != 0) {
    		pref.setEntryValues(id);
    	}

    	a.recycle();
    }
    
}
