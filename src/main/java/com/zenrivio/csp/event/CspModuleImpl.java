/*
 * Singleton descriptor for the event module, reporting its id, version and availability, and
 * holding a shared ReportEventApi instance.
 */
package com.zenrivio.csp.event;

import android.content.Context;

import com.zenrivio.csp.common.listener.ModuleDescriptor;
import com.zenrivio.csp.version.VersionInfo;

public class CspModuleImpl implements ModuleDescriptor {

    public static ReportEventApi reportEventApi = new ReportEventApiImpl();
    public static ModuleDescriptor INSTANCE = new CspModuleImpl();

    private CspModuleImpl() {
    }
    @Override
    public String getId() {
        return VersionInfo.moduleName;
    }


    @Override
    public String getVersion() {
        if (VersionInfo.version.compareTo("[MAJORVERSION].[MINORVERSION].[BUILDNUMBER].0")== 0)
            VersionInfo.version = "2.0.0.0";
        return VersionInfo.version;
    }

    @Override
    public boolean isAvailable(Context context) {
        // Reports available for any context, including null.
        return true;
    }
}
