package com.leanplum;

/**
 * Stand-in for Leanplum's choice of device id.
 */
public enum LeanplumDeviceIdMode {
    MD5_MAC_ADDRESS, ANDROID_ID, ADVERTISING_ID
}
