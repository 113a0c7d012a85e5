/*
 * Picks the TimeCalculator implementation for a kind code: 1 gives LevelTimeCalculator, 2 gives
 * ContributionBasedTimeCalculatorEx, anything else DefaultTimeCalculator.
 */
package com.zenrivio.batteryadvisor.contribution;

import android.content.Context;

public class TimeCalculatorFactory {
    public static TimeCalculator create(final Context context, int kind) {

        if (1 == kind)
            return new LevelTimeCalculator(context);
        else if (2 == kind)
            return new ContributionBasedTimeCalculatorEx(context);

        return new DefaultTimeCalculator(context);
    }
}
