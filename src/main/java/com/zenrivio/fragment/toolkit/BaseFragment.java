package com.zenrivio.fragment.toolkit;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zenrivio.fragment.FragmentEx;

/**
 * A fragment that shows one layout. Subclasses set layoutResId in onInitialize, which runs once,
 * when the fragment is inflated from a layout or, failing that, when it is attached.
 */
public class BaseFragment extends FragmentEx implements InflatableFragment {
    /** The layout onCreateView inflates; 0 shows no view. */
    protected int layoutResId = 0;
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

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return (layoutResId != 0) ? inflater.inflate(layoutResId, container, false) : null;
    }

    @Override
    public void setOnStatusChangeListener(StatusChangeListener listener) {
        statusChangeListener = listener;
    }
}
