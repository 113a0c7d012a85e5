package com.zenrivio.fragment.toolkit;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;

import com.zenrivio.fragment.FragmentHolder;
import com.zenrivio.inflater.Inflatable;

/**
 * Fragment Inflatable
 * 
 */
public interface InflatableFragment extends Inflatable {
    /**
     * Tells a listener that an inflated fragment's status has changed.
     */
    public static interface StatusChangeListener {
        void onStatusChanged(FragmentHolder fragment);
    }

    void setOnStatusChangeListener(StatusChangeListener listener);

    /**
     * 
     * @param context
     *            The Context of inflated calling activity
     * @param attrs
     * @param savedInstanceState
     *            Saved state about this fragment
     */
    void onInflateAttributes(Context context, AttributeSet attrs, Bundle savedInstanceState);
}
