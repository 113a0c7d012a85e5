/*
 * Passes the package name from package added and removed broadcasts to the AppManager given at
 * construction. Other actions, and intents with no package in their data, are ignored.
 */
package com.zenrivio.cleaner.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Hands package added and removed broadcasts to the AppManager that registered it.
 */
public class AppUsageReceiver extends BroadcastReceiver {
    private final AppManager appManager;

    public AppUsageReceiver(AppManager appManager) {
        this.appManager = appManager;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Uri data = intent.getData();
        // A package broadcast carries a URI such as package:com.example.app, and its
        // scheme-specific part is the bare name after the colon, here com.example.app.
        String packageName = data == null ? null : data.getSchemeSpecificPart();
        if (packageName == null) {
            return;
        }
        if (Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction())) {
            appManager.enqueuePackageAdded(packageName);
        } else if (Intent.ACTION_PACKAGE_REMOVED.equals(intent.getAction())) {
            appManager.enqueuePackageRemoved(packageName);
        }
    }
}
