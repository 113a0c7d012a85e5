/*
 * Holds one app's package name, version, and optional priority, install date and supported SDK
 * range. Records are ordered by priority, then by version, and toString renders them as JSON with
 * Gson.
 */
package com.elmetor.accessibility.vesioncontrol.ConnectionImpl;

import android.text.TextUtils;

import com.google.gson.Gson;

/**
 * Accessibility application information.
 *
 */
class ElmeTorAccessibilityApp implements Comparable<ElmeTorAccessibilityApp> {

  private String pkgName;
  private int version;
  private long installDate;
  private Priority priority;
  private SupportedSDKVERSION sdkversion;


  public int getVersion() {
    return version;
  }

  public void setVersion(int version) {
    this.version = version;
  }

  public String getPkgName() {
    return pkgName;
  }

  public void setPkgName(String pkgName) {
    // A null or empty name is ignored, so the previous value stays (null at first).
    if (!TextUtils.isEmpty(pkgName)) {
      this.pkgName = pkgName;
    }
  }

  /**
   * compareTo relies on the ordinal order LOW < MEDIUM < TOP.
   */
  public enum Priority {
    
    LOW,
    MEDIUM,
    TOP
  }

  public static class SupportedSDKVERSION {

    public int getMinSDKVersion() {
      return minSDKVersion;
    }

    public int getMaxSDKVersion() {
      return maxSDKVersion;
    }

    public int minSDKVersion;
    public int maxSDKVersion;

  }


  /**
   * Returns 0 when either priority is null, so records built by toAppInfo, which set no priority,
   * all compare equal. Otherwise higher priority sorts after lower, and on equal priority higher
   * version sorts after. Example: (MEDIUM, 3) against (MEDIUM, 5) gives -1; (TOP, 1) against (LOW,
   * 9) gives 1.
   */
  @Override
  public int compareTo(ElmeTorAccessibilityApp another) {
    int result = 0;
    if (another == null || getPriority() == null || another.getPriority() == null) {
      return 0;
    }
    if (getPriority().ordinal() == another.getPriority().ordinal()) {
      if (version == another.version) {
        result = 0;
      } else {
        result = version > another.version ? 1 : -1;
      }
    } else {
      result = getPriority().ordinal() > another.getPriority().ordinal() ? 1 : -1;
    }

    return result;
  }

  
  public long getInstallDate() {
    return installDate;
  }

  public void setInstallDate(long install) {
    installDate = install;
  }

  public Priority getPriority() {
    return priority;
  }

  public void setPriority(Priority priority) {
    this.priority = priority;
  }

  
  public SupportedSDKVERSION getSupportedSdkversion() {
    return sdkversion;
  }

  public void setSupportedSdkversion(SupportedSDKVERSION sdkversion) {
    this.sdkversion = sdkversion;
  }

  @Override
  public String toString() {
    // Gson serializes the fields by reflection, including the nested sdkversion.
    Gson obj = new Gson();
    return obj.toJson(this);
  }


}
