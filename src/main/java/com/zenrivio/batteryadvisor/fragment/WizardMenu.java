package com.zenrivio.batteryadvisor.fragment;

import android.app.Activity;
import android.content.Intent;

import com.zenrivio.batteryadvisor.ga.GAReports;
import com.zenrivio.batteryadvisor.status.PSMainActivity;
import com.zenrivio.batteryadvisor.status.ShowFragmentManager;
import com.zenrivio.batteryadvisor.quicktour.QuickTourWindow;
import com.zenrivio.batteryadvisor.rank.utils.ActionRecorder;
import com.zenrivio.fragment.toolkit.MenuFragment;

/*
 * MenuFragment for Quick Tour.
 */
public class WizardMenu extends MenuFragment {
    /**
     * Shows the tour: the tour flags are reset, state 3 is sent to ShowFragmentManager, the tour
     * window is laid over the activity, a menu screen is reported and the main activity is opened.
     * This does nothing without an activity but still returns true.
     */
    @Override
    public boolean onMenuItemSelected() {
        Activity activity = getActivity();
        if (null != activity) {
            ActionRecorder.putBoolean(activity, "quick_tour_already_show", false);
            ActionRecorder.putBoolean(activity, "extra_postion_quick_tour", true);
            ShowFragmentManager.getInstance(activity).notifyState(3);
            QuickTourWindow.showIfNotShowing(activity);
            GAReports.reportScreen(activity.getApplicationContext(),
                    GAReports.KeysScreen.tour_memory_menu);

            activity.startActivity(new Intent(activity, PSMainActivity.class));
        }
        return true;
    }
}
