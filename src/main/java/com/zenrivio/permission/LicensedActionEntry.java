/*
 * Ties the entry's enabled flag to a license. register adds this entry as a license listener and
 * syncs the flag at once. Each license change then recomputes the flag from getLicense. Real
 * changes in the flag are passed to the host along with the trigger.
 */
package com.zenrivio.permission;

import android.content.Context;

import com.zenrivio.license.FeatureGate;
import com.zenrivio.license.LicenseListener;
import com.zenrivio.license.LicenseManagerDelegate;

public abstract class LicensedActionEntry extends ActionEntry implements LicenseListener {
    private boolean enabled = true;
    
    public LicensedActionEntry(Context appContext, PermissionHost wrapper){
        super(appContext, wrapper);
    }
    
    public abstract FeatureGate getLicense();

    public void setEnabled(boolean en) {
        // Only real transitions are reported. The flag starts as true, so a licensed register
        // sends nothing.
        if(en != enabled){
            enabled = en;
            notifyEnabledChanged(enabled);
        }
    }
    
    private void notifyEnabledChanged(boolean enabled) {
        if (host != null) {
            host.setPermissionState(getTrigger(), enabled);
        }
    }
    
    public void register(){
        new LicenseManagerDelegate(appContext).addListener(this);
        onLicenseChanged();
    }
    
    public void unregister(){
        new LicenseManagerDelegate(appContext).removeListener(this);
    }

    @Override
    public void onLicenseChanged() {
        setEnabled(isLicensed());
    }

    /**
     * A null license counts as unlicensed.
     */
    private boolean isLicensed() {
        FeatureGate license = getLicense();
        if(license != null){
            return license.anyFeatureEnabled();
        }
        return false;
    }
}
