/*
 * Shows or hides a premium label on a pane according to license state. The label is refreshed on
 * the UI thread when the fragment starts and on each license change it is told of while
 * registered.
 */
package com.zenrivio.fragment.toolkit;

import com.zenrivio.batteryoptimizer.R;
import android.app.Activity;
import android.view.View;

import com.zenrivio.license.LicenseListener;
import com.zenrivio.license.LicenseManager;
import com.zenrivio.license.LicenseManagerDelegate;
import com.zenrivio.wsstorage.ConfigManager;

public class SubPaneFragment extends PaneFragment implements LicenseListener {

    private final Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            refreshPremiumLabel();
        }
    };

    @Override
    public void onStart () {
        super.onStart();
        LicenseManagerDelegate lm = new LicenseManagerDelegate(getActivity());
        lm.addListener(this);
        // Called directly so the label reflects the current license as soon as the fragment
        // starts.
        onLicenseChanged();
    }

    @Override
    public void onStop () {
        super.onStop();
        LicenseManagerDelegate lm = new LicenseManagerDelegate(getActivity());
        lm.removeListener(this);
    }

    @Override
    public void onLicenseChanged() {
        postRefresh();
    }

    protected void postRefresh() {
        Activity activity = getActivity();
        if (activity != null) {
            // runOnUiThread runs the work at once on the UI thread and posts it otherwise, so
            // license callbacks from other threads can update views.
            activity.runOnUiThread(refreshRunnable);
        }
    }

    protected void refreshPremiumLabel() {
        // Skipped when the fragment is detached or its view does not exist yet, since the refresh
        // can arrive late.
        if (!isAdded() || getView() == null) {
            return;
        }

        View premiumLabelView = getView().findViewById(R.id.premium_label);

        if (premiumLabelView != null) {
            // The label is visible only when freemium feature 1 is on, the subscription type is
            // neither 3 nor 4, and isPremiumFeature() is true; every other case hides it.
            if (ConfigManager.getInstance(getActivity()).isFreemiumFeatureEnabled(1)) {
                LicenseManager licenseManager = new LicenseManagerDelegate(getActivity());
                if (licenseManager.getSubscriptionType2() != 3 && licenseManager.getSubscriptionType2() != 4) {
                    if (isPremiumFeature()) {
                        premiumLabelView.setVisibility(View.VISIBLE);
                    } else {
                        premiumLabelView.setVisibility(View.GONE);
                    }
                } else {
                    premiumLabelView.setVisibility(View.GONE);
                }
            } else {
                premiumLabelView.setVisibility(View.GONE);
            }
        }
    }

    protected void navigateBack() {
        // This guard keeps getActivity() non-null for the back press.
        if (!isAdded()) {
            return;
        }
        getActivity().onBackPressed();
    }
}
