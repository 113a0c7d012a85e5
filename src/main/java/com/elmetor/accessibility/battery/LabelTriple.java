package com.elmetor.accessibility.battery;

/**
 * Holds three labels; any of them may be null.
 */
public class LabelTriple {
    public String primary;
    public String secondary;
    public String tertiary;
}
