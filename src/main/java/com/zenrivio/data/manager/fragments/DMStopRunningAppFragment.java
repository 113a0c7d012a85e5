/*
 * A sub-pane that is shown only while accessibility is enabled. isFeatureAvailable asks
 * BAAccessibilityManager about the host activity, the lifecycle overrides only pass through to
 * SubPaneFragment, and clicks do nothing.
 */
package com.zenrivio.data.manager.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.elmetor.battery.accessibilityimpl.BAAccessibilityManager;
import com.zenrivio.fragment.toolkit.SubPaneFragment;

public class DMStopRunningAppFragment extends SubPaneFragment implements View.OnClickListener {


    @Override
    protected void onInitialize(Context context) {
        super.onInitialize(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Returns the base class's view unchanged; the pane adds no views or listeners of its own.
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public boolean isFeatureAvailable() {
        // The pane is shown only when BAAccessibilityManager reports accessibility enabled for
        // the host activity.
        return BAAccessibilityManager.getInstance().isAccessibilityEnabled(getActivity());
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onClick(View v) {

    }
}
