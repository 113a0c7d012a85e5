/*
 * Contract for objects that carry a ResultCallback and report whether one is set.
 */
package com.zenrivio.csp.common.listener;

public interface ResultHolder {
        void setResult(ResultCallback result);
        ResultCallback getResult();
        boolean hasResult();
    }
