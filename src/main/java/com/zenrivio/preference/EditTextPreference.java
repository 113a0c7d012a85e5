package com.zenrivio.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.zenrivio.license.FeatureGate;
import com.zenrivio.plugin.PluginTypedArray;
import com.zenrivio.resources.preference.R;

/**
 * Extension of the system {@link android.preference.EditTextPreference} class.
 * This class supports using the <i>featureUri</i> attribute to tie this preference to a feature
 * on the device.
 */
public class EditTextPreference extends android.preference.EditTextPreference implements LicensedFeature {

    /**
     * Shared by all instances and resolved lazily on the first dialog. Zero means not resolved
     * yet.
     */
    private static int editTextContainerId = 0;

    /**
     * Built from the featureUri attribute. Decides at attach time whether the preference is
     * disabled.
     */
    private final FeatureGate licenseCheck; 

    public EditTextPreference(Context context) {
        this(context, null);
    }

    public EditTextPreference(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.editTextPreferenceStyle);
    }
	
    public EditTextPreference(Context context, AttributeSet attrs, int defaultStyle) {
    	super(context, attrs, defaultStyle);
    	TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.FeaturePreference, defaultStyle, 0);
    	a = PluginTypedArray.wrap(a);
    	
    	String featureUri = a.getString(R.styleable.FeaturePreference_featureUri);
    	this.licenseCheck = new FeatureGate(context, featureUri);
    	// Only the base Preference attributes are applied afterwards. This class has no
    	// applyAttributes of its own.
    	a.recycle();
    	
    	// Apply the attributes of the base preference class.
    	Preference.applyAttributes(this, context, attrs, defaultStyle);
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

    /*
     * (non-Javadoc)
     * @see android.preference.EditTextPreference#onAddEditTextToDialogView(android.view.View, android.widget.EditText)
     */
    @Override
    protected void onAddEditTextToDialogView(View dialogView, EditText editText) {

        // Give the dialog container the platform's internal edittext_container id.
        View editTextContainerView = dialogView.findViewById(R.id.edittext_container);
        if (editTextContainerView != null) {
            // If the internal id cannot be read, the container keeps its own id and the EditText
            // is added to it directly. editTextContainerId then stays 0, so the lookup is retried
            // on the next dialog.
            try {
                if (editTextContainerId == 0) {
                    editTextContainerId = (Integer) Class.forName("com.android.internal.R$id").getField("edittext_container").get(null);
                }
                editTextContainerView.setId(editTextContainerId);
            } catch (Exception ex) {
                // Add the EditText to the container directly.
                if (editTextContainerView instanceof ViewGroup) {
                    ((ViewGroup) editTextContainerView).addView(editText,
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    return;
                }
            }
        }
        // Must run after the id change, because the superclass places the EditText using the
        // platform id.
        super.onAddEditTextToDialogView(dialogView, editText);
    }
    

}
