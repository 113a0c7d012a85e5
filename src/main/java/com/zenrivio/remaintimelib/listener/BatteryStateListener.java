/*
 * Callback reporting whether the device is plugged in after a battery state change.
 */
package com.zenrivio.remaintimelib.listener;

public interface BatteryStateListener {
    void onStateChanged(boolean isPlugged);
}
