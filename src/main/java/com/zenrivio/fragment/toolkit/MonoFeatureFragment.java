package com.zenrivio.fragment.toolkit;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.AttributeSet;

import com.zenrivio.batteryoptimizer.R;
import com.zenrivio.debug.DebugLog;
import com.zenrivio.fragment.FragmentExActivity;
import com.zenrivio.fragment.FragmentFactory;
import com.zenrivio.fragment.FragmentHolder;
import com.zenrivio.fragment.FragmentManagerWrapper;
import com.zenrivio.fragment.FragmentTransactionWrapper;

/**
 * A feature entry that shows its one fragment (fragmentClass) in a container of the same screen
 * (containerId) under fragmentTag, all three read from the layout that declares the entry.
 */
public class MonoFeatureFragment extends FeatureFragment {
    protected String fragmentClass;
    protected int containerId;
    protected String fragmentTag;

    @Override
    public void onInflateAttributes(Context context, AttributeSet attrs, Bundle savedState) {
        super.onInflateAttributes(context, attrs, savedState);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MonoFeatureFragment);
        fragmentClass = a.getString(R.styleable.MonoFeatureFragment_monoFragment);
        containerId = a.getResourceId(R.styleable.MonoFeatureFragment_monoContainer, 0);
        fragmentTag = a.getString(R.styleable.MonoFeatureFragment_monoTag);
        a.recycle();
    }

    /**
     * Shows the fragment in its container when the entry's action is not an intent or a sub pane.
     */
    @Override
    public boolean performAction() {
        if (super.performAction()) {
            return true;
        }
        return openFragment(fragmentClass, containerId, fragmentTag);
    }

    protected boolean openFragment(String className, int container, String tag) {
        FragmentActivity activity = getActivity();
        if ((className == null) || (container == 0) || !(activity instanceof FragmentExActivity)) {
            return false;
        }
        try {
            FragmentHolder fragment = FragmentFactory.instantiate(activity, className);
            FragmentTransactionWrapper transaction = ((FragmentExActivity) activity).supportFragmentManagerWrapper()
                .beginTransaction();
            transaction.replace(container, fragment.getWrapped(), tag);
            transaction.commit();
            return true;
        } catch (Exception e) {
            DebugLog.debugThrowable("MonoFeatureFragment", "openFragment(" + className + ")", e);
            return false;
        }
    }

    /**
     * Removes the fragment shown under the tag or, without a tag, in the container; false when none
     * is shown there.
     */
    protected boolean closeFragment(String className, int container, String tag) {
        FragmentActivity activity = getActivity();
        if (!(activity instanceof FragmentExActivity)) {
            return false;
        }
        FragmentManagerWrapper manager = ((FragmentExActivity) activity).supportFragmentManagerWrapper();
        FragmentHolder shown = (tag != null) ? manager.findFragmentByTag(tag) : manager.findFragmentById(container);
        if ((shown == null) || ((className != null) && !className.equals(shown.getWrapped().getClass().getName()))) {
            return false;
        }
        FragmentTransactionWrapper transaction = manager.beginTransaction();
        transaction.remove(shown.getWrapped());
        transaction.commit();
        return true;
    }
}
