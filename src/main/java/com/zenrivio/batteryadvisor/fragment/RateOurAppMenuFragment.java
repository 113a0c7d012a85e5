/*
 * Opens RateActivity when its menu item is selected, and reports the selection as handled even
 * when no activity is attached.
 */
package com.zenrivio.batteryadvisor.fragment;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;

import com.zenrivio.app.IntentHelper;
import com.zenrivio.batteryadvisor.activity.RateActivity;
import com.zenrivio.fragment.toolkit.MenuFragment;

public class RateOurAppMenuFragment extends MenuFragment {
    @Override
    public boolean onMenuItemSelected() {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            Intent intent = IntentHelper.createIntent(activity,
                    RateActivity.class);
            // SINGLE_TOP reuses a RateActivity that is already at the top of the task instead of
            // stacking a new one.
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
        }
        return true;
    }
}
