package com.zenrivio.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.zenrivio.data.sdk.DataManagerUtils;

import java.time.LocalDate;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The billing cycle's start (start_day) and the days it sums, across month ends. */
@RunWith(RobolectricTestRunner.class)
public class BillingCycleTest {

    @Test
    public void cycleStartsOnTheStartDayOfThisOrTheLastMonthClampedToItsLength() {
        LocalDate today = LocalDate.now();
        assertEquals(today.withDayOfMonth(1).toString(),
                DataManagerUtils.toIsoDate(DataManagerUtils.getCycleDate(1)));

        LocalDate expected = today.getDayOfMonth() == 31 ? today
                : today.minusMonths(1).withDayOfMonth(Math.min(31, today.minusMonths(1).lengthOfMonth()));
        assertEquals(expected.toString(), DataManagerUtils.toIsoDate(DataManagerUtils.getCycleDate(31)));
    }

    @Test
    public void cycleDaysRunOverTheMonthEndIncludingLeapDay() {
        assertArrayEquals(new String[] {"2024-02-28", "2024-02-29", "2024-03-01"},
                DataManagerUtils.getDateRange("2024-02-28", "2024-03-01"));
        assertArrayEquals(new String[] {"2023-12-31", "2024-01-01"},
                DataManagerUtils.getDateRange("2023-12-31", "2024-01-01"));
    }

    @Test
    public void cycleDaysRunOverTheAutumnClockChangeOnceEach() {
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        try {
            assertArrayEquals(new String[] {"2024-11-02", "2024-11-03", "2024-11-04"},
                    DataManagerUtils.getDateRange("2024-11-02", "2024-11-04"));
        } finally {
            TimeZone.setDefault(zone);
        }
    }
}
