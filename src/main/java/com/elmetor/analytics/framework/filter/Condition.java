/*
 * Base of the configured filter conditions. The constructor reads attribute and value from a
 * conditions entry, and the final evaluate screens out null data before calling the subclass's
 * evaluateCondition.
 */
package com.elmetor.analytics.framework.filter;

import com.elmetor.analytics.framework.configuration.IConfiguration;
import com.elmetor.analytics.framework.exception.InitializationException;

import java.util.Map;

/**
 * A condition configured by the data attribute it reads and the value it tests it against.
 */
public abstract class Condition implements ICondition {
    protected final String attribute;
    protected final String value;

    protected Condition(IConfiguration configuration) throws InitializationException {
        if (configuration == null) {
            throw new InitializationException("Invalid configuration - <conditions> entry is missing!");
        }
        // Either key may be absent, which leaves that field null; subclasses must handle it.
        attribute = configuration.getValue("attribute");
        value = configuration.getValue("value");
    }

    @Override
    public final boolean evaluate(Map<String, String> data) {
        // Null data gives false for every subclass, so evaluateCondition never receives null.
        return data != null && evaluateCondition(data);
    }

    protected abstract boolean evaluateCondition(Map<String, String> data);
}
