package com.elmetor.analytics.framework.beatbox;

/**
 * A scheduled analytics job; beat runs it once.
 */
public interface IBeat {
    boolean beat();
}
