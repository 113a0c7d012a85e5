package com.zenrivio.exceptions;

/**
 * Thrown when a configuration value that has a method of its own (a counter or sequence number)
 * is asked for through the generic ConfigManager.getConfigValue.
 */
public class UseConfigSpecificMethod extends Exception {
    private static final long serialVersionUID = 1L;

    public UseConfigSpecificMethod(String message) {
        super(message);
    }
}
