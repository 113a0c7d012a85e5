/*
 * Binds to a Custom Tabs service when constructed and keeps a CustomTabsIntent ready for opening
 * URLs. An intent is built at once without a session, then replaced by a session-backed one when
 * the service connects, each time with FLAG_ACTIVITY_NO_HISTORY set. openUrl reuses that cached
 * intent, pins it to the browser package when that package is enabled, and launches from a context
 * that must be an Activity.
 */
package com.zenrivio.admediation.customtabs;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.customtabs.CustomTabsClient;
import android.support.customtabs.CustomTabsIntent;
import android.support.customtabs.CustomTabsServiceConnection;
import android.support.customtabs.CustomTabsSession;

import com.zenrivio.admediation.utils.AdUtils;

public class CustomTabsHelper {

    private CustomTabsClient client;
    /**
     * Null until the service connects, so intents built before then get a null session.
     */
    private CustomTabsSession session;
    private final Context context;
    public CustomTabsIntent customTabsIntent;

    public CustomTabsHelper(Context context) {
        this.context = context;
        bindService();
    }

    public void bindService() {
        CustomTabsServiceConnection connection = new CustomTabsServiceConnection() {
            @Override
            public void onCustomTabsServiceConnected(ComponentName name, CustomTabsClient client) {
                CustomTabsHelper.this.client = client;
                // warmup(0L) asks the browser to start up ahead of the first launch.
                CustomTabsHelper.this.client.warmup(0L);
                CustomTabsHelper.this.session = CustomTabsHelper.this.client.newSession(null);
                customTabsIntent = buildIntent();
                // setFlags replaces every flag on the new intent, so NO_HISTORY is applied again
                // here rather than carried over from the earlier intent.
                customTabsIntent.intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                CustomTabsHelper.this.client = null;
            }
        };

        // The connection callback arrives later, so the intent cached next is built with no
        // session.
        CustomTabsClient.bindCustomTabsService(context, "com.android.chrome", connection);

        // Get the Intent used to launch the Custom Tab.
        customTabsIntent = getIntent();
        customTabsIntent.intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
    }

    public CustomTabsIntent getIntent() {
        // Returns the cached intent, which is built again once the session is created.
        if(customTabsIntent != null) {
            return customTabsIntent;
        } else {
            return buildIntent();
        }
    }

    public CustomTabsIntent buildIntent() {
        CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder(session);
        return builder.setShowTitle(true).build();
    }

    public void openUrl(Context context, String url) {
        try {
            if (url != null && !url.equals("")) {
                if (isChromeInstalled(context)) {
                    // setPackage changes the cached intent itself, so the package stays pinned for
                    // later launches too.
                    getIntent().intent.setPackage("com.android.chrome");
                }
                getIntent().launchUrl((Activity) context, Uri.parse(url));
            }

        } catch (ActivityNotFoundException e) {
        }
    }

    public boolean isChromeInstalled(Context context) {
        return AdUtils.isPackageEnabled("com.android.chrome", context.getPackageManager());
    }
}
