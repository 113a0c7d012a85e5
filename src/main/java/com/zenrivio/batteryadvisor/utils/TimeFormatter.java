/*
 * Breaks a millisecond duration into days, hours, minutes and seconds and renders it as text. The
 * constructor and setMillis run recalculate, which fills these fields and picks the largest
 * non-zero unit as count plus a truncated decimal fraction. toString and getUnitSuffix use that
 * pair, while formatLong and formatShort fold days into hours and use localized unit strings. The
 * static helpers format without an instance.
 */
package com.zenrivio.batteryadvisor.utils;

import com.zenrivio.batteryoptimizer.R;
import android.content.Context;
import android.content.res.Resources;


public class TimeFormatter {
    public enum TimeUnit {
        DAY,      
        HOUR,
        MINUTE,
        UNKNOWN
    }
    
    private long millis;

    private int decimalPlaces;
    private int flags;  
    private boolean showSign; 
    private boolean shortUnits; 
    
    private long days;
    private long hours;
    private long minutes;
    private long seconds;
    
    // the following two fields are the ultimate member of this class
    private long count; 
    /**
     * Truncated, not rounded: 1 h 20 min with one decimal place is 0.333 of an hour, so fraction
     * is 3.
     */
    private long fraction; // only reflects digitals after the decimal point
    private TimeUnit unit;
    
    
    public TimeFormatter(long millis) {
        this(millis, 1, 6);
    }

    public TimeFormatter(long millis, int decimalPlaces, int flags) {
        this.millis = millis;
        this.decimalPlaces  = decimalPlaces;
        this.flags      = flags;

        this.shortUnits = false;
        this.showSign = false;
        recalculate();
    }

    public void setMillis(long millis) {
        // reset must come first because recalculate only assigns days, hours, minutes and seconds
        // when the value reaches that unit, so stale parts would otherwise survive.
        reset();
        this.millis = millis;
        recalculate();
    }

    public String getUnitSuffix() {
        String suffix = "";
        switch(unit) {
        case DAY:       
            // The singular, and the short letter when shortUnits is set, apply only to exactly one
            // whole unit; 1.5 hours gives HOURS.
            if( count == 1 && fraction == 0 ) {
                suffix = shortUnits ? "D" : "DAY";
            } else {
                suffix = "DAYS";
            }        
            break;
        case HOUR:        
            if( count == 1 && fraction == 0 ) {
                suffix = shortUnits ? "H" : "HOUR";
            } else {
                suffix = "HOURS";
            }        
            break;
        case MINUTE:        
            if( count == 1 && fraction == 0 ) {
                suffix = shortUnits ? "M" : "MINUTE";
            } else {
                suffix = "MINUTES";
            }        
            break;
        default:
           break;
        }
        return suffix;
    }

    // display normally
	public String formatLong(Context context) {
		Resources resources = context.getResources();
		StringBuilder result = new StringBuilder();
		// Days are folded into hours, so 1 day 3 h shows as 27 hours; seconds only matter when
		// there are no whole minutes.
		long hour = (days * 24) + hours;
		
		if (hour >= 1) {
			if (hour == 1) {
				result.append(hour).append(" ").append(resources.getString(R.string.time_unit_hour));
			} else {
				result.append(hour).append(resources.getString(R.string.time_unit_hours));
			}
		}
		
		if (minutes >= 1) {
			if (minutes == 1) {
				result.append(" ").append(minutes).append(" ").append(resources.getString(R.string.time_unit_min));
			} else {
				result.append(" ").append(minutes).append(" ").append(resources.getString(R.string.time_unit_mins));
			}
		} else if (seconds > 0) { // When minutes = 0,but seconds = x, show 1 min insteadly. 
			result.append(" ").append(1).append(resources.getString(R.string.time_unit_min));
		}
        return result.toString();
    }
    
     //display as "4h 12m"
	public String formatShort(Context context) {
		Resources resources = context.getResources();
		StringBuilder result = new StringBuilder();
		// Seconds are dropped, and a duration under one minute gives an empty string.
		long h = days * 24 + hours;
		if (h >= 1) {
			result.append(h);
			result.append(resources.getString(R.string.time_unit_hour_short));
		}

		if (minutes >= 1) {
			if (h >= 1) {
				result.append(" ");
			}
			result.append(minutes);
			result.append(resources.getString(R.string.time_unit_min_short));
		}
		
        return result.toString();
    }
    
   // when 不足1min，显示0mins
    public static String formatZeroMinutes(Context context) {
		Resources resources = context.getResources();
		StringBuilder result = new StringBuilder();
		result.append(0).append(" ").append(resources.getString(R.string.time_unit_mins));
		return result.toString();
    }
    
    
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
       
        if( showSign ) {
            // Any value not above zero, including 0, gets a minus sign.
            sb.append(millis > 0 ? "+" : "-");
        }
       
        if( fraction == 0 ) {
            sb.append(count);
        } else {
            sb.append(count)
              .append(".")
              .append(fraction);
        }
               
        sb.append(getUnitSuffix());
       
        return sb.toString();
    }
    
    
    
    private void recalculate() {
        // Each step only runs once the remainder reaches that unit, peeling off whole days, hours,
        // minutes, then seconds; 5,400,000 ms gives hours 1 and minutes 30.
        long remainder = millis;

        if( remainder >= 86400000L ) {
            days = remainder / 86400000L;
            remainder -= days * 86400000L;
        }
       
        if( remainder >= 3600000L ) {
            hours = remainder / 3600000L;
            remainder -= hours * 3600000L;
        }
   
        if( remainder >= 60000L ) {
            minutes = remainder / 60000L;
            remainder -= minutes * 60000L;
        }
      
        if( remainder >= 1000L ) {
            seconds = remainder / 1000L;
            remainder -= seconds * 1000L;
        }
       
        double fractionByMillis = 0;
        if( days > 0 ) {
            unit = TimeUnit.DAY;
            count = days;        
            // The fraction is taken from the time left after the whole days, including hours,
            // minutes and seconds: 1 day 12 h gives count 1
            // and fraction 5.
            fractionByMillis = (millis - days * 86400000L) * 1.0 / 8.64E07;
        } else if( hours > 0 ) {
            unit = TimeUnit.HOUR;
            count = hours;
            fractionByMillis = (millis - hours * 3600000L) * 1.0 / 3.6E06;
        } else if( minutes > 0 ) {
            unit = TimeUnit.MINUTE;
            count = minutes;
            fractionByMillis = (millis - minutes * 60000L) * 1.0 / 60000.0;
        } else {
            // Under one minute, count holds the milliseconds left below a second and the suffix is
            // empty; 45,300 ms gives count 300.
            unit = TimeUnit.UNKNOWN;
            count = remainder;
            fractionByMillis = 0;
        }

        fraction = Double.valueOf(fractionByMillis * Math.pow(10, decimalPlaces)).intValue();
    }
    
    public void reset() {
        millis = 0;
        days = 0;
        hours = 0;
        minutes = 0;
        seconds = 0;
        count = 0;
        fraction = 0;
        unit = TimeUnit.UNKNOWN;
    }

    public static String formatDuration(Context context,long duration) {
        // Whole minutes are computed first and then split, so 5,400,000 ms gives 1 hour and 30
        // min; under a minute yields an empty string, and days stay counted as hours.
        long min = (duration / 1000 / 60) % 60;
	   	long hour = (duration / 1000 / 60) / 60;
        String display = "";
        if (hour > 0) {
            display = String.valueOf(hour) + context.getResources().getString(R.string.time_unit_hours);
        }

        if (min > 0) {
            if (hour > 0) {
                display = display + " ";
            }
            display = display + String.valueOf(min) + context.getResources().getString(R.string.time_unit_minutes);
        }
        return display;
    }
        
}
