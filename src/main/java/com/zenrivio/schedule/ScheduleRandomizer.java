package com.zenrivio.schedule;

import java.util.Calendar;
import java.util.Random;

/**
 * Each call seeds a new Random with the current time, so two calls within the same millisecond
 * return the same value.
 */
public final class ScheduleRandomizer {
    
    /**
     * Gets a random number represents week day. 1 represent Sunday, 2 represents Monday, etc..
     * @return an integer represents week day
     */
    public static int randomDayOfWeek() {
        Random seedRandom = new Random(Calendar.getInstance().getTimeInMillis());
        return (seedRandom.nextInt(7) + 1);
    }
    
    /**
     * Get a random delay in seconds from the specified time
     * 
     */
    public static int randomDelaySeconds(int startHour, int durationHours) {
        Random seedRandom = new Random(Calendar.getInstance().getTimeInMillis());
        // The result is in seconds, from startHour*3600 up to startHour*3600 + durationHours*3600
        // - 2. durationHours must be at least 1, or nextInt throws.
        return (seedRandom.nextInt(durationHours * 60 * 60 - 1) + startHour * 60 * 60);
    }
}
