package com.zenrivio.utils;

import com.zenrivio.debug.DebugLog;

/**
 * A class used to parse the app version number of the form
 * major.minor.patch
 */
public class AppVersionNumber {
    private int major;
    private int minor;
    private int patch;
    
    public AppVersionNumber(final String appVersion) {
        // Missing parts stay 0. If parsing fails partway, the parts already parsed are kept; for
        // example, "3.x.1" gives 3.0.0.
        final String[] versions = appVersion.split("\\.");
        try {
            if(versions.length > 0) {
                this.major = Integer.parseInt(versions[0]);
            }
            if(versions.length > 1) {
                this.minor = Integer.parseInt(versions[1]);
            }
            if(versions.length > 2) {
                this.patch = Integer.parseInt(versions[2]);
            }
            
        } catch (final NumberFormatException nfe) {
            DebugLog.error("AppVersionNumber", "can't parse the app version " + nfe);
        }
    }

    /**
     * Compare the version with the version just parsed
     * @param version the parsed AppVersionNumber object
     * @return a positive value if the given version is newer, -1 otherwise
     */
    public int compareVersion(final AppVersionNumber version) {
        // Compares major, then minor, then patch, and returns the first nonzero difference. For
        // example, this 1.2.3 against 1.4.0 gives 2, while equal or older versions give -1.
        int offset = version.major - this.major;
        if(offset == 0) {
            offset = version.minor - this.minor;
            if(offset == 0) {
                offset = version.patch - this.patch;
            }
        }
        if(offset <= 0) {
            offset = -1;
        }
        
        return offset;
    }
}
