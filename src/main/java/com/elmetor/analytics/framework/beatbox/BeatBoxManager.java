/*
 * Builds a registry of schedulers from configuration, mapping each entry's name to an IBeat
 * created from the class named in typeFullName, and looks them up by name. Validation fails fast.
 * A null or empty list, a blank name or type, or a failed creation throws InitializationException.
 * Entries created before the failure stay constructed, along with any side effects of their
 * constructors.
 */
package com.elmetor.analytics.framework.beatbox;

import android.content.Context;
import android.text.TextUtils;

import com.elmetor.analytics.framework.configuration.IConfiguration;
import com.elmetor.analytics.framework.exception.InitializationException;
import com.elmetor.analytics.framework.utility.Utility;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Manages the behaviour of every BeatBox.
 */
public class BeatBoxManager {
    /**
     * Keyed by scheduler name; a repeated name overwrites the earlier entry, so the last one in
     * the list wins.
     */
    private final Map<String, IBeat> beats = new HashMap<>();

    public BeatBoxManager(Context context, List<IConfiguration> configurations) throws InitializationException {
        initialize(context, configurations);
    }

    private void initialize(Context context, List<IConfiguration> configurations) throws InitializationException {
        if (configurations == null) {
            throw new InitializationException("Invalid configuration - <schedulers> key is not found!");
        }

        if (configurations.size() == 0) {
            throw new InitializationException("Invalid configuration - <schedulers> list is Empty!");
        }

        IBeat beat;
        String name;
        String typeFullName;
        for (IConfiguration scheduler : configurations) {
            name = scheduler.getValue("name");
            typeFullName = scheduler.getValue("typeFullName");

            if (TextUtils.isEmpty(name)) {
                throw new InitializationException("Invalid configuration - <schedulers> name key is missing or empty!");
            }

            if (TextUtils.isEmpty(typeFullName)) {
                throw new InitializationException("Invalid configuration - <schedulers> typeFullName key is missing or empty!");
            }

            try {
                // The cast sits inside the try, so a type that is not an IBeat also ends up in the
                // catch below.
                beat = (IBeat) Utility.createObject(typeFullName, context, scheduler);
                beats.put(name, beat);
            } catch (Exception ex) {
                // When the cause is an InitializationException, its message is kept. Any other
                // failure, including a failed cast whose cause is null, is reported as an invalid
                // typeFullName.
                if (ex.getCause() instanceof InitializationException) {
                    throw new InitializationException(ex.getCause().getMessage(), ex);
                } else {
                    throw new InitializationException("Invalid configuration - <schedulers> typeFullName <" + typeFullName + "> is invalid!");
                }
            }
        }
    }

    public IBeat getBeat(String name) {
        // Returns null for a name that was not configured.
        return beats.get(name);
    }
}
