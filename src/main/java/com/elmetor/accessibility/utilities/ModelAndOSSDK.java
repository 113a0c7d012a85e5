/*
 * Holds a list of model strings and a list of SDK version integers as public fields.
 */
package com.elmetor.accessibility.utilities;

import java.util.ArrayList;

public class ModelAndOSSDK {
    public ArrayList<String> model;
    public ArrayList<Integer> sdkVersion;
}
