/*
 * Describes a feature tile that is offered only when the Play Store app is present, the install
 * source is not Amazon and a config flag is on, subject further to the license's subscription type
 * and remaining days. onInitialize sets the tile's texts, layout and target fragment name.
 * isFeatureAvailable decides whether the tile shows, and onFeatureClicked reports a tracking event
 * with the license state and opens a store listing. Both license checks build a fresh
 * LicenseManagerDelegate and use daysRemaining to turn the expiry time into whole days.
 */
package com.zenrivio.mmc;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.zenrivio.fragment.toolkit.StatusFeatureFragment;
import com.zenrivio.license.LicenseManager;
import com.zenrivio.license.LicenseManagerDelegate;
import com.zenrivio.reporting.ReportManager;
import com.zenrivio.resources.mmc.R;
import com.zenrivio.wsstorage.ConfigManager;
import com.ixsarix.utils.PhoneUtils;

public class MMCMainEntryFragment extends StatusFeatureFragment {

    @Override
    protected void onInitialize(Context context) {
        super.onInitialize(context);
        featureName = "mmc";
        title = context.getText(R.string.mmc_module_name);
        summary = context.getText(R.string.mmc_module_summary);
        layoutResId = R.layout.feature_plain_fragment;
        fragmentName = "com.zenrivio.mmc.mmcMainView";
    }

    @Override
    public boolean isFeatureAvailable() {
        boolean r = false;
        if (isInstalled(getActivity(), "com.android.vending") && !PhoneUtils.isInstalledFromAmazon(getActivity())) {
            Context cxt = getActivity().getApplicationContext();            	
            ConfigManager c = ConfigManager.getInstance(cxt);
            r = c.getBooleanConfig(ConfigManager.Configuration.MMC_PAGE);
            if (r) {
                LicenseManager l = new LicenseManagerDelegate(getActivity());
                if (l != null) {
                    // Subscription types 0 and 1 show the tile only inside the configured window
                    // of remaining days; any other type always shows it.
                    switch (l.getSubscriptionType2()) {
                        case 0:
                        case 1: {
                            int d = c.getIntConfig(ConfigManager.Configuration.DISPLAY_MMI_TIME_IN_DAYS);
                            // Example: with a window of 7, 5 days left gives true and 10 days left
                            // gives false.
                            r = daysRemaining(l) <= d;
                            break;
                        }
                        default: {
                            r = true;
                            break;
                        }
                    }
                }
            }
        }
        return r;
    }

    private long daysRemaining(LicenseManager l) {
        long r = l.getSubscriptionExpiryTime2() - System.currentTimeMillis();
        // Rounds a positive remainder up to whole days, so 1 ms left counts as 1 day and exactly
        // 48 hours as 2; an expired or zero remainder also gives 1.
        r = (0 < r) ? (r + (24L * 3600L * 1000L) - 1) / (24L * 3600L * 1000L) : 1;
        return r;
    }

    public boolean onFeatureClicked() {
        Activity activity = getActivity();
        String action = "Install";
        String info = "";
        LicenseManager l = new LicenseManagerDelegate(getActivity());
        // The action label becomes "Launched" only when an application with that process name is
        // found.
        if (isInstalled(activity.getApplicationContext(), "com.zenrivio.mmi")) {
            action = "Launched";
        }
        long days = 0;
        if (l != null) {
            days = daysRemaining(l);
            switch (l.getSubscriptionType2()) {
                case 1:
                    info = "trial";
                    break;
                case 2:
                    info = "free";
                    break;
                case 3:
                    info = "full periodic";
                    break;
                case 4:
                    info = "paid";
                    break;
                default:
                    info = "no lic.";
                    break;
            }
        }

        // Example: 3 days left on type 1 yields "3-th Day in a trial period ".
        info = days + "-th Day in a " + info + " period ";
        ReportManager.getInstance().trackEvent("MMS->MMI", action, info, 0L);
        // Opens the store listing whether or not the app is already installed.
        startActivity(new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=com.zenrivio.mmi")));
        return true;
    }

    /**
     * Compares each installed application's process name with the given one; any exception from
     * the package manager leaves the result false.
     */
    private boolean isInstalled(Context context, String processname) {
        boolean b = false;
        try {
            PackageManager pm = context.getPackageManager();
            for (ApplicationInfo ai : pm.getInstalledApplications(0)) {
                if (ai.processName.equals(processname)) {
                    b = true;
                    break;
                }
            }
        } catch (Exception e) {
        }
        return b;
    }

}
