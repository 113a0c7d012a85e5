/*
 * Reports the fragment's lifecycle to ReportManager: it initializes the manager when attached,
 * tracks this fragment on start and ends tracking for the activity on stop.
 */
package com.zenrivio.fragment.toolkit;

import android.app.Activity;
import android.content.Context;

import com.zenrivio.reporting.ReportManager;

public class TrackedFeatureFragment extends FeatureFragment {

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        ReportManager.getInstance().init((Context) activity);
    }

    @Override
    public void onStart() {
        super.onStart();

        ReportManager.getInstance().trackFragment(getActivity(), this);
    }

    @Override
    public void onStop() {
        super.onStop();

        ReportManager.getInstance().endActivity(getActivity());
    }
}
