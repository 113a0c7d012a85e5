/*
 * Ties the storage row to one runtime permission, storage write access, behind the feature gate
 * named by feature_sc. The trigger label is Storage Cleanup. The tutorial gets a title and a
 * description from the string resources. When the request finishes, the storage clean screen opens
 * only if the permission was granted.
 */
package com.zenrivio.batteryadvisor.permission;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.zenrivio.batteryadvisor.sc.StorageCleanActivity;
import com.zenrivio.batteryoptimizer.R;
import com.zenrivio.license.FeatureGate;
import com.zenrivio.permission.ActionEntry;
import com.zenrivio.permission.LicensedActionEntry;
import com.zenrivio.permission.PermissionHost;

/**
 * The home page's storage row on Android 6 and later: asks for storage write access, then opens
 * the storage clean screen.
 */
public class StorageCleanPermission extends LicensedActionEntry {

    /**
     * An anonymous ApplyToSystemPermissionAction that overrides only the list of permissions; its
     * other behavior comes from the base class.
     */
    protected PermissionAction storagePermission;

    public StorageCleanPermission(Context context, PermissionHost host) {
        super(context, host);
        storagePermission = new ActionEntry.ApplyToSystemPermissionAction(appContext, host, this) {
            @Override
            public String[] getPermissions() {
                // The only permission asked for; isGranted in onRequestComplete refers to this
                // action.
                return new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE};
            }
        };
    }

    @Override
    protected PermissionAction[] createActions() {
        return new PermissionAction[] {storagePermission};
    }

    @Override
    protected Bundle createTutorialExtras() {
        Bundle extras = new Bundle();
        // Stored under the keys title and description.
        extras.putString("title", appContext.getString(R.string.sc_permission_tutorial_title));
        extras.putString("description", appContext.getString(R.string.sc_permission_tutorial_desc));
        return extras;
    }

    @Override
    public String getTrigger() {
        return "Storage Cleanup";
    }

    @Override
    public FeatureGate getLicense() {
        // A new FeatureGate is built on each call, from the feature_sc string.
        return new FeatureGate(appContext, appContext.getString(R.string.feature_sc));
    }

    @Override
    protected void onRequestComplete() {
        requesting = false;
        // A denial leaves the user on the current screen, with requesting cleared like a grant.
        // The storage clean screen opens only after a grant.
        if (host != null && storagePermission.isGranted()) {
            host.startActivity(new Intent(appContext, StorageCleanActivity.class));
        }
    }
}
