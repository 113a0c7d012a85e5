package com.zenrivio.csp.common.listener;

import android.content.Context;

/**
 * Describes an API module.
 */
public interface ModuleDescriptor {
    /**
     * Returns a uniquely identifying name for the module
     * @return
     */
    public String getId();

    /**
     * Version of this module. It must match the SDK version.
     * @return
     */
    public String getVersion();

    /**
     * Is this module available.
     * @param context
     * @return
     */
    public boolean isAvailable(Context context);

}
