package com.zenrivio.fragment.toolkit;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;

import com.zenrivio.debug.DebugLog;
import com.zenrivio.fragment.PreferenceFragmentEx;

/**
 * A page of preferences. Subclasses set prefXmlResId in onInitialize (run once, as in
 * BaseFragment); the preferences are added from it once, when the fragment is created.
 */
public class PreferenceFragment extends PreferenceFragmentEx implements InflatableFragment {
    /** The preference XML addPreferencesOnce inflates; 0 adds none. */
    protected int prefXmlResId = 0;
    /** The page's title. */
    protected CharSequence title;
    private boolean initialized = false;
    private boolean preferencesAdded = false;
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

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!preferencesAdded) {
            preferencesAdded = true;
            addPreferencesOnce(savedInstanceState);
        }
    }

    /**
     * Adds the preferences of prefXmlResId; runs once for the fragment.
     */
    protected void addPreferencesOnce(Bundle savedInstanceState) {
        if (prefXmlResId != 0) {
            try {
                inflatePreferenceXml(prefXmlResId);
            } catch (Exception e) {
                DebugLog.debugThrowable("PreferenceFragment", "addPreferencesOnce", e);
            }
        }
    }

    @Override
    public void setOnStatusChangeListener(StatusChangeListener listener) {
        statusChangeListener = listener;
    }
}
