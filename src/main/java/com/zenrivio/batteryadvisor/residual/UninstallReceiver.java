package com.zenrivio.batteryadvisor.residual;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zenrivio.residualfiles.storage.PackageRecord;
import com.zenrivio.residualfiles.storage.PackageTable;

/**
 * On a real uninstall (not the removal half of an update) of a package the residual tables know,
 * starts ResidualFileScanner for it, which offers the leftovers in ResidualFileDialog.
 */
public class UninstallReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getData() == null || intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
            return;
        }
        String pkg = intent.getData().getSchemeSpecificPart();
        PackageRecord info = new PackageTable(context).queryPackage(pkg);
        if (info != null) {
            new ResidualFileScanner().startScan(context.getApplicationContext(), pkg, info.getVersion(), true);
        }
    }
}
