package com.zenrivio.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.zenrivio.license.FeatureGate;
import com.zenrivio.plugin.PluginTypedArray;
import com.zenrivio.resources.preference.R;

/**
 * Extension of the system {@link android.preference.ListPreference} class.
 * This class supports using the <i>featureUri</i> attribute to tie this preference to a feature
 * on the device.
 */
public class ListPreference extends android.preference.ListPreference implements LicensedFeature {

    /**
     * Built from the featureUri attribute. Decides at attach time whether the preference is
     * disabled.
     */
    private final FeatureGate licenseCheck; 

    public ListPreference(Context context) {
        this(context, null);
    }

    public ListPreference(Context context, AttributeSet attrs) {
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
        // Look up explicit references for the string.
        int stringRes = a.getResourceId(index, 0);
        // A resource reference is resolved to its string. Any other value is read by the
        // superclass as given.
        if (stringRes != 0) {
            return getContext().getString(stringRes);
        } else {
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

    @Override
    protected View onCreateDialogView() {
    	// Delegates unchanged to the superclass.
    	return super.onCreateDialogView();
    }
    
    /**
     * Applies the supported attributes to the given preference.
     */
    public static final void applyAttributes(android.preference.ListPreference pref, Context context, AttributeSet attrs, int defStyle) {
    	Preference.applyAttributes(pref, context, attrs, defStyle);
    	
    	TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ListPreference, defStyle, 0);
    	
    	// Zero means the attribute is absent or not a resource reference. The current entries are
    	// then kept.
    	int id = a.getResourceId(R.styleable.ListPreference_android_entries, 0);
    	if (id != 0) {
    		pref.setEntries(id);
    	}
    	
    	id = a.getResourceId(R.styleable.ListPreference_android_entryValues, 0);
    	if (id != 0) {
    		pref.setEntryValues(id);
    	}

    	a.recycle();
    }
    
    @Override
    public void setValue(String value) {
        // Compared before super.setValue, because afterwards getValue already returns the new
        // value. TextUtils.equals treats two nulls as equal, so null to null is not a change.
        boolean valueChanged = !TextUtils.equals(getValue(), value);
        super.setValue(value);
        if (valueChanged) {
            // The extra change notification is sent only before KitKat. From KitKat on it is left
            // to the superclass.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                notifyChanged();    
            }
        }
    }
    
}
