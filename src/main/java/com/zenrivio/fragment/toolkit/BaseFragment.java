package com.zenrivio.fragment.toolkit;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zenrivio.fragment.FragmentEx;
import com.zenrivio.license.LicenseManagerDelegate;

/**
 * A fragment that shows one layout. Subclasses set layoutResId in onInitialize, which runs once,
 * when the fragment is inflated from a layout or, failing that, when it is attached.
 */
public class BaseFragment extends FragmentEx implements InflatableFragment {
    /** The layout onCreateView inflates; 0 shows no view. */
    protected int layoutResId = 0;
    /** The licensed feature the fragment shows; null when it needs no licence. */
    protected String featureName = null;
    private boolean initialized = false;
    private StatusChangeListener statusChangeListener;

    @Override
    public void onInflate(Context context, AttributeSet attrs, Bundle savedInstanceState) {
        super.onInflate(context, attrs, savedInstanceState);
        onInflateAttributes(context, attrs, savedInstanceState);
    }

    @Override
    public void onInflateAttributes(Context context, AttributeSet attrs, Bundle savedInstanceState) {
        ensureInitialized(context);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        ensureInitialized(activity);
    }

    private void ensureInitialized(Context context) {
        if (!initialized) {
            initialized = true;
            onInitialize(context);
        }
    }

    protected void onInitialize(Context context) {
    }

    /**
     * Whether the licence lets the user use the feature.
     */
    public boolean isFeatureEnabled() {
        if (featureName == null) {
            return true;
        }
        return (getActivity() != null) && new LicenseManagerDelegate(getActivity()).isFeatureEnabled2(featureName);
    }

    /**
     * Whether the feature is shown to the user.
     */
    public boolean isFeatureAvailable() {
        if (featureName == null) {
            return true;
        }
        return (getActivity() != null) && new LicenseManagerDelegate(getActivity()).isFeatureVisible2(featureName);
    }

    /**
     * Whether the user sees the premium version of the feature.
     */
    public boolean isPremiumFeature() {
        return (featureName != null) && (getActivity() != null)
            && new LicenseManagerDelegate(getActivity()).isFeaturePremium2(featureName);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return (layoutResId != 0) ? inflater.inflate(layoutResId, container, false) : null;
    }

    @Override
    public void setOnStatusChangeListener(StatusChangeListener listener) {
        statusChangeListener = listener;
    }
}
