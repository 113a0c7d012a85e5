package com.zenrivio.fragment.toolkit;

/**
 * Specifies an object can be checked
 * 
 */
public interface Checkable {
    /**
     * Sets the object to a specified state
     * 
     * @param checked
     *            the new state
     */
    void setChecked(boolean checked);
}
