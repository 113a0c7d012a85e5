/*
 * Pairs an OEM string with a list of ModelAndOSSDK entries.
 */
package com.elmetor.accessibility.utilities;

import java.util.ArrayList;

public class SupportedDevices {
    public String oem;
    public ArrayList<ModelAndOSSDK> model_osSDK;
}
