package com.zenrivio.autostart;

public class AutoStartInfo {
    /**
     * This is the key used both for the map and for the "user-autostart" preferences.
     */
    public String packageName;
    public String label;   
    /**
     * Default auto start state, derived from the application's flags.
     */
    public boolean defaultEnabled;
    /**
     * Whether auto start is currently allowed.
     */
    public boolean enabled;

}
