/*
 * Single-method callback receiving a string; CspApi keeps one as its result callback.
 */
package com.zenrivio.csp.common.listener;

public interface StringListener {
    void accept(String cookie);
}
