/*
 * Plain data holder describing a script target: package, class, locale, layout, app and device
 * details, plus the ordered UserFlow steps in commands. RecordScript and TrainMeSignature extend
 * it.
 */
package com.elmetor.accessibility.script;

import com.elmetor.accessibility.Constants;

import java.util.ArrayList;

public class DATSignature
{
    public final static String NAME = "DATSignature";
    public String id;
    public String pkgName;
    public String className;
    public String pkgHash;
    public String locale;
    public String screenLayout;
    public ArrayList<UserFlow> commands;
    public String appVersionCode;
    public String osSDKVersion;
    public Constants.ScriptType scriptType;
    public String model;
    public String fingerprint;
    public String checksum;
    public String oem;
}
