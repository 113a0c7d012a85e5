/*
 * Banner that hides only when the user is registered, every tracked item is rated and the overall
 * level is Safe. It observes RiskRatingManager from onStart to onStop and recomputes its
 * visibility on each notification.
 */
package com.zenrivio.riskrating;

import android.app.Activity;
import android.content.Context;

import com.zenrivio.batteryoptimizer.R;
import com.zenrivio.fragment.toolkit.BannerFragment;
import com.zenrivio.settings.UserInfo;

import java.util.Observable;
import java.util.Observer;

public class RiskLevelFragment extends BannerFragment implements Observer {
    @Override
    protected void onInitialize(Context appContext) {
        super.onInitialize(appContext);
        title = appContext.getText(R.string.riskbanner_safe_title);
        bannerFlag = false;
    }

    @Override
    public void onStart() {
        super.onStart();
        RiskRatingManager.getInstance(getActivity()).addObserver(this);
        // Called once directly, so the banner shows the current state without waiting for the next
        // change.
        update(null, null);
    }

    @Override
    public void onStop() {
        super.onStop();
        RiskRatingManager.getInstance(getActivity()).deleteObserver(this);
    }

    public void update(Observable obj, Object args) {
        final Activity activity = getActivity();
        if (activity != null) {
            // Notifications come from the manager's background handler, so visibility is set on
            // the UI thread. A fragment with no activity skips the update.
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    boolean show = true;
                    if (UserInfo.getBoolean(activity, "user_registered")) {
                        RiskRatingManager riskRatingManager = RiskRatingManager.getInstance(activity);
                        if (riskRatingManager.isAllRated() && RiskLevel.Safe == riskRatingManager.getLevel()) {
                            show = false;
                        }
                    }
                    RiskLevelFragment.this.setBannerVisible(show);
                }
            });
        }
    }
}
