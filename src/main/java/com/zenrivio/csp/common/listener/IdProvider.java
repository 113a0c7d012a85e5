/*
 * Exposes a string key; CspManager.createError results are stored as this type.
 */
package com.zenrivio.csp.common.listener;

public interface IdProvider {
            String getKey();
    }
