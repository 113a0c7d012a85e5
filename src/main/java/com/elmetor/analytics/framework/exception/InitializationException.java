package com.elmetor.analytics.framework.exception;

/**
 * Thrown when the analytics configuration cannot set up a sink, enricher or scheduler.
 */
public class InitializationException extends Exception {

    public InitializationException(String message) {
        super(message);
    }

    public InitializationException(String message, Throwable cause) {
        super(message, cause);
    }
}
