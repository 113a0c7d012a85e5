/*
 * Formats a count of minutes as a short hours-and-minutes string.
 */
package com.zenrivio.batteryadvisor.utils;

public class DurationFormatter {
	
	private static final int slots[] = new int[4];
	
	/**
	 * Gives whole hours and then leftover minutes with no spaces: 125 gives "2h5m", 120 gives "2h"
	 * and 45 gives "45m". Values under 60, including negatives, take the minutes-only branch.
	 */
	public static String formatMinutes(int minutes) {
		StringBuffer sb = new StringBuffer();
		 
		if (minutes >= 60) {
			if(minutes%60 > 0 ){
				sb.append(minutes / 60);
	        	sb.append("h");
	        	sb.append(minutes%60);
	        	sb.append("m");
			} else {
				sb.append(minutes / 60);
				sb.append("h");
			}
        } else {
        	sb.append(minutes);
        	sb.append("m");
        }
		return sb.toString();
	}
	
}
