package com.zenrivio.actionbar;

/**
 * This specific plugin provides common functionality across various
 * activities. Implement if you would like to opt out of this functionality.
 *
 */
public interface ActionBarExempt {
}
