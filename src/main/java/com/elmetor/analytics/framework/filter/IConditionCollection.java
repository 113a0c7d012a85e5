package com.elmetor.analytics.framework.filter;

import java.util.List;
import java.util.Map;

/**
 * The conditions of a sink's filter; evaluate is true when the data meets the collection.
 */
public interface IConditionCollection {
    List<ICondition> getConditions();

    boolean evaluate(Map<String, String> data);
}
