package com.elmetor.analytics.framework.sink;

import android.content.Context;
import android.text.TextUtils;

import com.elmetor.analytics.framework.broadcast.ISink;
import com.elmetor.analytics.framework.broadcast.ISinkManager;
import com.elmetor.analytics.framework.configuration.IConfiguration;
import com.elmetor.analytics.framework.exception.InitializationException;
import com.elmetor.analytics.framework.utility.Utility;

import java.util.ArrayList;
import java.util.List;

/**
 * Defines a basic implementation of {@link ISinkManager} for creating a sinks from list of configurations.
 */
public class TelemetrySinkManager implements ISinkManager {

    /**
     * Same key as Constants.TYPE_FULL_NAME.
     */
    private static final String KEY_FULL_NAME = "typeFullName";

    /**
     * Holds list of {@link ISink} objects to be return.
     */
    private final List<ISink> sinks;

    /**
     * Creates the sink objects from the given configurations.
     *
     * @param context                Android application context
     * @param sinksConfigurations    Sinks configuration
     * @param sinksConfigurationList List of sink configurations, there must be at least one sink in list.
     * @throws InitializationException Invalid configuration, up to inner exception type.
     */
    public TelemetrySinkManager(Context context, IConfiguration sinksConfigurations, List<IConfiguration> sinksConfigurationList) throws InitializationException {
        sinks = new ArrayList<>();

        if (sinksConfigurationList == null) {
            throw new InitializationException("Invalid configuration - <telemetrySinks> key is not found!");
        }

        if (sinksConfigurationList.size() == 0) {
            throw new InitializationException("Invalid configuration - <telemetrySinks> list is Empty!");
        }

        // Each sink is created by reflection from its fully qualified class name. The first
        // invalid entry aborts the whole manager, and sinks created before it are dropped.
        for (IConfiguration sink : sinksConfigurationList) {
            String sinkType = sink.getValue(KEY_FULL_NAME);
            if (TextUtils.isEmpty(sinkType)) {
                throw new InitializationException("Invalid configuration - <telemetrySinks> "
                        + KEY_FULL_NAME + " is missing!");
            }

            // The cast assumes the named class extends TelemetrySink; otherwise a
            // ClassCastException is thrown here, outside the try block.
            TelemetrySink sinkObject;
            try {
                sinkObject = Utility.createObject(sinkType, context, sink);
            } catch (Exception ex) {
                // Whoever try to create object of sink is getting the Initialization exception
                if (ex.getCause() instanceof InitializationException) {
                    //unwrap the cause if not null
                    InitializationException initializationException =
                            new InitializationException(ex.getCause().getMessage(), ex);
                    throw initializationException;
                }
                // Any other failure, such as an unknown class or a missing (Context,
                // IConfiguration) constructor, is reported as an invalid type name.
                throw new InitializationException("Invalid configuration - <telemetrySinks> "
                        + KEY_FULL_NAME + " <" + sinkType + "> is invalid!");
            }

            if (sinkObject != null) {
                sinks.add(sinkObject);
            }
        }
    }

    @Override
    public List<ISink> getSinks() {
        // Returns the live internal list, not a copy.
        return sinks;
    }
}
