package com.zenrivio.notifyassist.datastore;

import com.zenrivio.batteryoptimizer.R;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

import com.zenrivio.notifyassist.datastore.model.ConfigEntry;
import com.zenrivio.notifyassist.util.NotificationQueries;

/**
 * Loads the App Icon from the package Manager depending on the referenced
 * Application Id. In case the app is unknown or the icon cannot be loaded
 * from the package manager, it will fall back to the launcher icon.
 */
public class AppIconLoader {

    public static Drawable getAppIcon(Context ctx, int appId) {

        Drawable drawable = null;

        try {
            ConfigEntry entry = NotificationQueries.getEntryById(ctx, appId);

            if (entry == null) {

                drawable = ctx.getResources().getDrawable(R.drawable.ic_launcher);

            } else {

                PackageManager pm = ctx.getPackageManager();
                drawable = pm.getApplicationIcon(entry.getPath());
            }

        } catch (PackageManager.NameNotFoundException e) {

            e.printStackTrace();
            drawable = ctx.getResources().getDrawable(R.drawable.ic_launcher);
        }

        return drawable;
    }
}
