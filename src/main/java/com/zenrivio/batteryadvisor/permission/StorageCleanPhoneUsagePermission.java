/*
 * A licensed entry with one action, which asks for READ_PHONE_STATE. When onRequestComplete runs,
 * it clears the requesting flag and, through the host, opens SubPaneActivity with the data-main
 * action. Each call to getLicense builds a gate from the feature_dm string, and the tutorial gets
 * an empty bundle.
 */
package com.zenrivio.batteryadvisor.permission;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.zenrivio.batteryadvisor.activity.SubPaneActivity;
import com.zenrivio.batteryoptimizer.R;
import com.zenrivio.license.FeatureGate;
import com.zenrivio.permission.ActionEntry;
import com.zenrivio.permission.LicensedActionEntry;
import com.zenrivio.permission.PermissionHost;

/**
 * The home page's data row on Android 6 and later: asks for the phone state, which the data
 * usage of the SIM needs, then opens the data screen.
 */
public class StorageCleanPhoneUsagePermission extends LicensedActionEntry {

    private final PermissionAction phonePermission;

    public StorageCleanPhoneUsagePermission(Context context, PermissionHost host) {
        super(context, host);
        // The action is built here because it needs the constructor's host. createActions hands
        // back this same instance each time instead of making a new one per call.
        phonePermission = new ActionEntry.ApplyToSystemPermissionAction(appContext, host, this) {
            @Override
            public String[] getPermissions() {
                return new String[] {Manifest.permission.READ_PHONE_STATE};
            }
        };
    }

    @Override
    protected PermissionAction[] createActions() {
        return new PermissionAction[] {phonePermission};
    }

    @Override
    protected Bundle createTutorialExtras() {
        return new Bundle();
    }

    @Override
    public String getTrigger() {
        return "Data Usage";
    }

    @Override
    public FeatureGate getLicense() {
        // A new FeatureGate is made on every call and is keyed by the feature_dm string resource.
        return new FeatureGate(appContext, appContext.getString(R.string.feature_dm));
    }

    @Override
    protected void onRequestComplete() {
        // The flag is cleared even when host is null, so a finished request never leaves the entry
        // marked as requesting.
        requesting = false;
        // Without a host the request still completes, but no screen opens.
        if (host != null) {
            Intent intent = new Intent(appContext, SubPaneActivity.class);
            intent.setAction("com.zenrivio.batteryadvisor.action.dmmain");
            host.startActivity(intent);
        }
    }
}
