/*
 * Hog-apps card whose all-apps action opens HogAppsActivity2 when AppUtils reports a system app
 * and HogAppsActivity otherwise; nothing opens once the fragment is detached.
 */
package com.zenrivio.batteryadvisor.fragment;

import android.app.Activity;
import android.content.Intent;

import com.zenrivio.app.IntentHelper;
import com.zenrivio.batteryadvisor.activity.HogAppsActivity;
import com.zenrivio.batteryadvisor.activity.HogAppsActivity2;
import com.zenrivio.apptime.extend.AppUtils;

public class BAHogAppsFragment extends BatteryHogAppsFragment { 
    @Override
    protected void openAllApps() {
        Activity activity = getActivity();

        if (activity != null) {
            Intent nextActivity = AppUtils.isSystemApp(activity.getApplicationContext()) ?
                    IntentHelper.createIntent(activity, HogAppsActivity2.class) : 
                        IntentHelper.createIntent(activity, HogAppsActivity.class);
            startActivity(nextActivity);
        }
    }
}
