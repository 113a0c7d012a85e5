package com.zenrivio.fragment.toolkit;

/**
 * Specifies an object has a title
 * 
 */
public interface Titled {
    /**
     * Returns the title to display for this object.
     */
    String getTitle();
}
