/*
 * Mutable SDK version, which every module's getVersion must equal when CspApi builds.
 */
package com.zenrivio.csp.version;

public class VersionInfo {
    
    public static String version = "";
    
    public static String moduleName = "CORE_MODULE";
}
