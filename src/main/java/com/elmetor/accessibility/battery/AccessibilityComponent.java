package com.elmetor.accessibility.battery;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.AttributeSet;

import com.elmetor.accessibility.serviceImplementation.ElmeTorAccessibilityService;
import com.elmetor.accessibility.storage.ScriptReader;
import com.elmetor.accessibility.utilities.ForceStop.ForceStopApplication;
import com.elmetor.accessibility.vesioncontrol.ConnectionImpl.AccessibilityServiceConnector;
import com.elmetor.battery.accessibilityimpl.SupportedDeviceManager;
import com.zenrivio.component.Component;
import com.zenrivio.debug.DebugLog;
import com.zenrivio.license.LicenseListener;
import com.zenrivio.license.LicenseManagerDelegate;

/**
 * Turns on accessibility support when the licence grants the "acc" feature and the device is
 * supported.
 */
public class AccessibilityComponent implements Component, LicenseListener {
    private Context appContext;
    private final String tag = "Accessibility Component";

    public AccessibilityComponent(Context context, AttributeSet attrs) {
        this.appContext=context.getApplicationContext();
    }

    @Override
    public void initialize() {
        DebugLog.debug(tag, "Accessibility Component initilize");
        new LicenseManagerDelegate(appContext).addListener(this);
        // Checked once straight away, because the listener only fires on later licence changes.
        onLicenseChanged();
    }

    @Override
    public void onLicenseChanged() {
        if(new LicenseManagerDelegate(appContext).isFeatureEnabled2("acc"))
            enableIfSupported();
    }

    private void enableIfSupported(){
        if(SupportedDeviceManager.getInstance(appContext).isDeviceSupported()) {
            new ScriptReader(appContext).loadExecutionDb();
            AccessibilityServiceConnector.getInstance(appContext);
            try {
                // Below API 16 the service component is disabled. Failures are swallowed so the
                // remaining setup still runs.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    ComponentName name = new ComponentName(appContext, ElmeTorAccessibilityService.class);
                    appContext.getPackageManager().setComponentEnabledSetting(name, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
                }
            }catch (Exception e){

            }
            ForceStopApplication.restoreAudio(appContext);
        }
    }
}
