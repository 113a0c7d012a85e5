/*
 * Answers feature and subscription queries for the license framework. It returns fixed values,
 * plus a check of EULA acceptance and, for one feature, a runtime permission. isFeatureVisible
 * delegates to isFeatureEnabled for every feature except the gms one, which GMSUtils decides
 * instead.
 */
package com.zenrivio.batteryadvisor.application;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.zenrivio.batteryadvisor.gms.GMSUtils;
import com.zenrivio.batteryadvisor.utils.PreferenceKeys;
import com.zenrivio.batteryoptimizer.R;
import com.zenrivio.debug.DebugLog;
import com.zenrivio.license.LicenseService;
import com.zenrivio.utils.SystemUtils;

public class BaLicenseService implements LicenseService {
    private Context appContext;

    public BaLicenseService(Context context) {
        // Keeps the application context rather than the context passed in.
        appContext = context.getApplicationContext();
    }

    /**
     * attrs is ignored; this constructor behaves like the one-argument form.
     */
    public BaLicenseService(Context context, AttributeSet attrs) {
        appContext = context.getApplicationContext();
    }

    @Override
    public int getSubscriptionType() {
        return 4;
    }

    @Override
    public long getSubscriptionExpiryTime() {
        return 0;
    }

    @Override
    public boolean isFeatureEnabled(String feature) {
        boolean isFeatureAvailable = false;

        // Features are matched case-insensitively against ten string resources. A null or unknown
        // feature returns false without reading preferences.
        if (appContext.getString(R.string.feature_bo).equalsIgnoreCase(feature)
                || appContext.getString(R.string.feature_mc).equalsIgnoreCase(feature)
                || appContext.getString(R.string.feature_ge).equalsIgnoreCase(feature)
                || appContext.getString(R.string.feature_st).equalsIgnoreCase(feature)
                || appContext.getString(R.string.feature_sc).equalsIgnoreCase(feature)
                || appContext.getString(R.string.feature_dm).equalsIgnoreCase(feature)
                || appContext.getString(R.string.feature_gms).equalsIgnoreCase(feature)
                || appContext.getString(R.string.feature_as).equalsIgnoreCase(feature)
                || appContext.getString(R.string.feature_accessibility).equalsIgnoreCase(feature)
                || appContext.getString(R.string.feature_firebase).equalsIgnoreCase(feature)) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
            boolean isEulaAccepted = prefs.getBoolean(PreferenceKeys.isEulaAccepted, false);
            DebugLog.debug("BaLicenseService", "isEulaAccepted = " + isEulaAccepted);
            // feature_as also needs the CHANGE_COMPONENT_ENABLED_STATE permission; for example, an
            // accepted EULA with the permission missing gives false. Every other listed feature is
            // enabled exactly when the EULA flag is true.
            if (appContext.getString(R.string.feature_as).equalsIgnoreCase(feature)) {
                if (isEulaAccepted && SystemUtils.hasPermission(appContext, "android.permission.CHANGE_COMPONENT_ENABLED_STATE")) {
                    isFeatureAvailable = true;
                }
            } else {
                isFeatureAvailable = isEulaAccepted;
            }
        }
        return isFeatureAvailable;
    }

    @Override
    public boolean isFeatureVisible(String feature) {
        DebugLog.debug("BaLicenseService", "isFeatureVisible");
        boolean isFeatureAvailable;

        // TextUtils.equals is case-sensitive and null-safe, so a gms name with different casing
        // skips this branch and goes through the case-insensitive EULA check instead.
        if (TextUtils.equals(feature, appContext.getString(R.string.feature_gms))) {
            isFeatureAvailable = GMSUtils.isCnMonitored(appContext);
        } else {
            isFeatureAvailable = isFeatureEnabled(feature);
        }

        return isFeatureAvailable;
    }

    @Override
    public boolean isFeaturePremium(String feature) {
        return false;
    }

    @Override
    public void start() {
        DebugLog.debug("BaLicenseService", "initialize()");
    }

    @Override
    public void stop() {
    }
}
