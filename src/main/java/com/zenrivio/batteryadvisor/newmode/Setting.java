/*
 * Holder for one mode setting: its key, its value and whether it persists; the copy constructor
 * shares the value object.
 */
package com.zenrivio.batteryadvisor.newmode;

public class Setting {
    public String key;
    public boolean persistent;
    public Object value;

    public Setting() {
        this.persistent = true;
    }

    public Setting(Setting setting) {
        this.key = setting.key;
        this.value = setting.value;
        this.persistent = setting.persistent;
    }
}
