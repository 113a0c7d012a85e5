/*
 * Checked exception without a message or cause, so callers must catch or declare it.
 */
package com.zenrivio.phoneutility.util;

public class BatteryInfoUnavailableException extends Exception {

    private static final long serialVersionUID = 1L;

    public BatteryInfoUnavailableException() {
    }

}
