package com.elmetor.analytics.framework;

import java.util.Map;

/**
 * Builder for user attributes; values are handed to the telemetry sinks only when finish is
 * called.
 */
public interface IUserAttribute {
    /**
     * This methods adds a single key, value pair of user attributes to the store.
     *
     * @param key   The user attribute key.
     * @param value The user attribute value.
     * @return IUserAttribute. This can be used to concatenate multiple add
     * methods in one statement.
     */
    public abstract IUserAttribute add(String key, String value);

    /**
     * This methods adds a Map of user attributes to the store.
     *
     * @param nv The user attribute keys and values
     * @return IUserAttribute. This can be used to concatenate multiple add
     * methods in one statement.
     */
    public abstract IUserAttribute add(Map<String, String> nv);

    /**
     * Signals the completion of data. Call this method to inform the SDK
     * that data is ready to be handed over to the telemetry sinks.
     *
     * @return true if the finish call executed successfully. False if there
     * were errors in building the data to be processed by the
     * telemetry sinks.
     */
    public abstract boolean finish();
}
