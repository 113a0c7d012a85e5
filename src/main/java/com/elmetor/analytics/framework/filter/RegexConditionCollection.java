/*
 * Builds a RegexCondition for every configuration entry and combines them with OR when evaluating
 * a data map.
 */
package com.elmetor.analytics.framework.filter;

import com.elmetor.analytics.framework.configuration.IConfiguration;
import com.elmetor.analytics.framework.exception.InitializationException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Class evaluates if a conditions passes in conditional filter.
 */
public class RegexConditionCollection implements IConditionCollection {

    protected List<ICondition> conditions = new ArrayList<>();

    public RegexConditionCollection(List<IConfiguration> configurations) throws InitializationException {
        // An invalid regex in any entry aborts construction with that entry's
        // InitializationException.
        for (IConfiguration configuration : configurations) {
            RegexCondition regexCondition = new RegexCondition(configuration);
            conditions.add(regexCondition);
        }
    }

    @Override
    public List<ICondition> getConditions() {
        return conditions;
    }

    @Override
    public boolean evaluate(Map<String, String> data) {
        // Starts as false, so an empty collection never passes. The loop stops at the first
        // condition that passes, and later conditions are not evaluated.
        boolean isPass = false;
        for (ICondition condition : conditions) {
            if (condition.evaluate(data)) {
                // As this is OR operation any condition pass it would return true.
                isPass = true;
                break;
            }
        }
        return isPass;
    }
}
