/*
 * Carries two independent integer counters that start at 0 and have no logic beyond getting and
 * setting each one.
 */
package com.zenrivio.notifyassist.datastore.model;

public class CounterPair {

    private int primary;
    private int secondary;

    public int getPrimary() {
        return primary;
    }

    public void setPrimary(int primary) {
        this.primary = primary;
    }

    public int getSecondary() {
        return secondary;
    }

    public void setSecondary(int secondary) {
        this.secondary = secondary;
    }
}
