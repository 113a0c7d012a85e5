package com.zenrivio.activityplugins;

/*
 * Interface to stop calling report tracking for individual activity.
 */
public interface AnalyticsExempt {
}
