/*
 * Reaches the hidden platform class com.android.internal.os.PowerProfile through reflection and
 * exposes its per-component average currents and battery capacity. When the class or its methods
 * cannot be reflected, or an invocation throws one of the caught reflection exceptions, both
 * accessors return 0 instead of throwing, so the time calculators see zero currents or capacity.
 */
package com.zenrivio.batteryadvisor.contribution;

import android.content.Context;

import com.zenrivio.debug.DebugLog;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class PowerProfileReflector {
    private static final String TAG = "MockPowerProfile";

    public final static String POWER_CPU_ACTIVE    = "cpu.active";
    public final static String POWER_BLUETOOTH_ON  = "bluetooth.on";
    public final static String POWER_WIFI_ON       = "wifi.on";
    public final static String POWER_RADIO_ACTIVE  = "radio.active";
    public final static String POWER_RADIO_SCANNING= "radio.scanning";
    public final static String POWER_SCREEN_FULL   = "screen.full";
    private Method averagePowerMethod;
    private Method batteryCapacityMethod;
    private Object profile;
    private Method speedStepsMethod;

    public PowerProfileReflector(Context context) {
        // Any failure is caught; fields assigned before the failing step keep their values, the
        // rest stay null.
        try {
            Class<?> clazz = Class.forName("com.android.internal.os.PowerProfile");
            profile = clazz.getConstructor(Context.class).newInstance(context);
            averagePowerMethod = clazz.getMethod("getAveragePower", String.class);
            batteryCapacityMethod = clazz.getMethod("getBatteryCapacity");
            speedStepsMethod = clazz.getMethod("getNumSpeedSteps");
        }
        catch (Exception ex) {
            DebugLog.debug("MockPowerProfile", "Failed to reflect PowerProfile. Cause:" + ex.getMessage());
        }
    }

    public double averagePower(final String first) {

        double power = 0;

        if (null == profile || averagePowerMethod == null) {
            return power;
        }

        try {
            // invoke returns the double boxed, hence the Double cast.
            power = (Double)averagePowerMethod.invoke(profile, first);

            // Only the CPU value is clamped to 50–350: a profile value of 20 becomes 50, 400
            // becomes 350, 120 is kept.
            if (POWER_CPU_ACTIVE.equals(first)) {
                power = Math.max(50, power) ;
                power = Math.min(power, 350);
            }
        }
        catch (IllegalAccessException ex) {
            DebugLog.warn(TAG, "Failed to access method getAveragePower.");
        }
        catch (IllegalArgumentException ex) {
            DebugLog.warn(TAG, "Argument is illegal.");
        }
        catch (InvocationTargetException ex) {
            DebugLog.debug(TAG, "Exception was thrown while invoking method.");
        }

        return power;
    }

    public double batteryCapacity() {
        double bc = 0;
        if (null == profile || this.batteryCapacityMethod == null)
            return bc;

        try {
            bc = (Double)this.batteryCapacityMethod.invoke(profile);
        }
        catch (IllegalAccessException ex) {
            DebugLog.warn(TAG, "Failed to access method getAveragePower.");
        }
        catch (IllegalArgumentException ex) {
            DebugLog.warn(TAG, "Argument is illegal.");
        }
        catch (InvocationTargetException ex) {
            DebugLog.debug(TAG, "Exception was thrown while invoking method.");
        }

        return bc;
    }

}
