/*
 * Once the storage-permission request finishes with a host present, opens StorageCleanActivity on
 * page 1 (STORAGE_PAGE extra, new task) if the permission was granted, and opens nothing if it was
 * refused.
 */
package com.zenrivio.batteryadvisor.status;

import android.content.Context;
import android.content.Intent;

import com.zenrivio.batteryadvisor.permission.StorageCleanPermission;
import com.zenrivio.batteryadvisor.sc.StorageCleanActivity;
import com.zenrivio.permission.PermissionHost;

public class StorageCleanPermissionTask extends StorageCleanPermission {
    public StorageCleanPermissionTask(Context context, PermissionHost host) {
        super(context, host);
    }

    @Override
    protected void onRequestComplete() {
        if (host != null) {
            boolean needStartNext = true;
            if (storagePermission.isGranted()) {
                Intent intent = new Intent(appContext, StorageCleanActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("STORAGE_PAGE", 1);
                host.startActivity(intent);
            } else {
                needStartNext = false;
            }
            // Both branches clear requesting, so the outcome makes no difference here; it only
            // marks the request as finished.
            if (requesting) {
                if (needStartNext) {
                    requesting = false;
                } else {
                    requesting = false;
                }
            }
        }
    }

}
