/*
 * Shows a one-line battery tip that switches between a charge-your-phone message and an optimized
 * message. The auto-extend threshold is read from BaConfig once, when the view is created. While
 * resumed, the fragment is registered with RemainTimeManager, and each remaining-time update
 * compares the reported battery level with that cached threshold on the UI thread.
 */
package com.zenrivio.batteryadvisor.fragment;

import com.zenrivio.batteryoptimizer.R;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.zenrivio.batteryadvisor.storage.BaConfig;
import com.zenrivio.fragment.toolkit.BaseFragment;
import com.zenrivio.remaintimelib.RemainTimeManager;
import com.zenrivio.remaintimelib.listener.BatteryTimeListener;

public class BatteryHealthTipFragment extends BaseFragment implements BatteryTimeListener {

    private TextView optimalTextView;
    private int healthThreshold;

    @Override
    protected void onInitialize(Context context) {
        super.onInitialize(context);
        this.layoutResId = R.layout.battery_health_tip;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        optimalTextView = (TextView) view.findViewById(R.id.txv_battery_optimal);
        // Read once per view, so a threshold changed later is only seen when the view is created
        // again.
        healthThreshold = BaConfig.getAutoExtendThreshold(getActivity());
    }

    @Override
    public void onResume() {
        // Registers before super.onResume. The matching unregister in onPause runs after
        // super.onPause.
        RemainTimeManager.getInstance(getActivity()).registerCallback(this);
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        RemainTimeManager.getInstance(getActivity()).unregisterCallback(this);
    }

    @Override
    public void onChargingTimeChanged(long seconds, int batteryLevel) {

    }

    @Override
    public void onRemainingTimeChanged(long seconds, final int batteryLevel) {
        final Activity activity = getActivity();
        if (activity != null) {
            // Callbacks may come off the UI thread, so the text change is run on the activity's UI
            // thread. It is skipped when the fragment has no activity.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A level equal to the threshold counts as low. With a threshold of 40, level
                    // 40 shows the charge message and level 41 shows the optimized one.
                    if (batteryLevel <= healthThreshold) {
                        if (optimalTextView != null) {
                            optimalTextView.setText(R.string.battery_charge_your_phone);
                        }
                    } else {
                        if (optimalTextView != null) {
                            optimalTextView.setText(R.string.battery_optimized);
                        }
                    }
                }
            });
        }
    }

    @Override
    public void onReset() {

    }

}
