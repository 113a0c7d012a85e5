/*
 * Provides device and app descriptors through one eagerly created instance. Locale, screen
 * resolution and app label are computed on first request and cached for the life of that instance,
 * so a Context passed on later calls is ignored for them. Package id, version and user agent are
 * read fresh on each call.
 */
package com.elmetor.analytics.plugin.csp.utility;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.util.Locale;

public class DeviceUtils {
    private String mDeviceLocale;
    private String mDeviceResolution;
    private String mApplicationLabel;
    private static DeviceUtils mDeviceUtils = new DeviceUtils();

    private DeviceUtils() {
    }

    public static DeviceUtils getInstance() {
        return mDeviceUtils;
    }

    /**
     * Gets the device locale name.
     *
     * @return Device locale e.g "en-US"
     */
    public String getDeviceLocale() {
        // Built from the default locale at first call: English in the US gives "en-US", and a
        // locale with no country gives just "en".
        if (mDeviceLocale == null) {
            String language = Locale.getDefault().getLanguage();
            String country = Locale.getDefault().getCountry();
            mDeviceLocale = country.length() > 0 ? language + "-" + country : language;
        }
        return mDeviceLocale;
    }

    /**
     * Gets the application package name.
     *
     * @param context Application context.
     * @return Application Bundle id.
     */
    public String getPackageId(Context context) {
        return context.getPackageName();
    }

    /**
     * Gets the device screen resolution as height x width, e.g 1200x800.
     *
     * @param context Application context.
     * @return Device Screen Resolution.
     */
    public String getResolution(Context context) {
        if (mDeviceResolution == null) {
            DisplayMetrics displaymetrics = new DisplayMetrics();
            ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(displaymetrics);
            // The metrics follow the current orientation, so the cached string keeps whichever
            // orientation was active at the first call; a 1080 by 1920 portrait screen gives
            // "1920x1080".
            int h = displaymetrics.heightPixels;
            int w = displaymetrics.widthPixels;
            StringBuilder mScreenResolutionBuilder = new StringBuilder();
            mScreenResolutionBuilder.append(h).append("x").append(w);
            mDeviceResolution = mScreenResolutionBuilder.toString();
        }
        return mDeviceResolution;
    }

    /**
     * Gets the Application name.
     *
     * @return The AppName.
     */
    public String applicationLabel(Context context) {
        if (mApplicationLabel == null) {
            final PackageManager pm = context.getPackageManager();
            ApplicationInfo ai = null;
            try {
                ai = pm.getApplicationInfo(this.getPackageId(context), 0);
            } catch (final PackageManager.NameNotFoundException e) {
            }
            // When the lookup fails the cache stays null, so null is returned and the lookup is
            // retried on the next call.
            if (ai != null) {
                mApplicationLabel = pm.getApplicationLabel(ai).toString();
            }
        }
        return mApplicationLabel;
    }

    public String getApplicationVersion(Context context) {
        String versionName = "";
        try {
            versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        // Empty string, not null, when the package lookup throws.
        return versionName;
    }

    public String getUserAgent() {
        // Null when the property is not set.
        return System.getProperty("http.agent");
    }

}
