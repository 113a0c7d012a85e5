/*
 * A condition that passes when the configured attribute's value in the data map fully matches the
 * configured regex, ignoring case.
 */
package com.elmetor.analytics.framework.filter;

import android.text.TextUtils;

import com.elmetor.analytics.framework.configuration.IConfiguration;
import com.elmetor.analytics.framework.exception.InitializationException;

import java.util.Map;
import java.util.regex.Pattern;

/**
 * Regular expression condition class.
 */
public class RegexCondition extends Condition {

    private static final String TAG = "RegexCondition";
    public Pattern mPattern = null;

    public RegexCondition(IConfiguration configuration) throws InitializationException {
        super(configuration);
        try {
            if (!TextUtils.isEmpty(value)) {
                // value and attribute come from Condition. An empty value leaves mPattern null, so
                // the condition never passes; an invalid pattern fails construction.
                mPattern = Pattern.compile(value, Pattern.CASE_INSENSITIVE);
            }
        } catch (Exception ex) {
            throw new InitializationException("Invalid regex pattern " + value
                    + ". Please enter valid regex.", ex);
        }
    }

    /**
     * matches() needs the whole string to match: pattern "abc" accepts "ABC" but not "xabc". A
     * missing attribute also yields false.
     */
    protected boolean evaluateCondition(Map<String, String> data) {

        // If data is not present or if the regex pattern is not valid, return false.
        return (!(data.get(attribute) == null || mPattern == null) && mPattern.matcher(data.get(attribute)).matches());
    }
}
