package com.zenrivio.csp.common.listener;

/**
 * Completion status of an operation.
 */
public interface Completable {
    boolean isDone(); 
}
