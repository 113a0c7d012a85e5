/*
 * Process-wide holder of one TimeCalculator, created on the first getInstance call with kind 2 and
 * the application context; contexts passed later are ignored. estimateTime delegates to it,
 * returning 0 when the calculator is null.
 */
package com.zenrivio.batteryadvisor.contribution;

import android.content.Context;

import java.util.Map;

public class TimeEstimator {
    private static TimeEstimator instance;

    public static synchronized TimeEstimator getInstance(Context context) {

        if (instance == null) {
            instance = new TimeEstimator(context.getApplicationContext());
        }

        return instance;
    }

    private TimeCalculator calculator;

    private TimeEstimator(final Context context) {
        calculator = TimeCalculatorFactory.create(context, 2);
    }

    public TimeCalculator getCalculator() {
        return calculator;
    }

    public long estimateTime(Map<String, Object> changedSettings) {
        if (null == calculator)
            return 0;

        return calculator.estimateTime(changedSettings);
    }
}
