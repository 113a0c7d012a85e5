package com.elmetor.analytics.framework.filter;

import java.util.Map;

/**
 * A test on a hit's data.
 */
public interface ICondition {
    boolean evaluate(Map<String, String> data);
}
