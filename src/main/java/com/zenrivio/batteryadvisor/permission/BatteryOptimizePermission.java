package com.zenrivio.batteryadvisor.permission;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.zenrivio.batteryadvisor.activity.MainActivity;
import com.zenrivio.batteryoptimizer.R;
import com.zenrivio.license.FeatureGate;
import com.zenrivio.permission.ActionEntry;
import com.zenrivio.permission.LicensedActionEntry;
import com.zenrivio.permission.PermissionHost;

/**
 * The home page's battery row on Android 6 and later: asks for the right to modify system
 * settings, which the battery modes switch, then opens the battery screen.
 */
public class BatteryOptimizePermission extends LicensedActionEntry {

    private final PermissionAction writeSettings;

    public BatteryOptimizePermission(Context context, PermissionHost host) {
        super(context, host);
        writeSettings = new ActionEntry.WriteSystemSettingAction(appContext, host, this);
    }

    @Override
    protected PermissionAction[] createActions() {
        return new PermissionAction[] {writeSettings};
    }

    @Override
    protected Bundle createTutorialExtras() {
        Bundle extras = new Bundle();
        extras.putString("title", appContext.getString(R.string.bo_permission_tutorial_title));
        extras.putString("description", appContext.getString(R.string.bo_permission_tutorial_desc));
        return extras;
    }

    @Override
    public String getTrigger() {
        return "Battery";
    }

    @Override
    public FeatureGate getLicense() {
        return new FeatureGate(appContext, appContext.getString(R.string.feature_bo));
    }

    @Override
    protected void onRequestComplete() {
        requesting = false;
        if (host != null) {
            host.startActivity(new Intent(appContext, MainActivity.class));
        }
    }
}
