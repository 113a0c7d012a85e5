package com.zenrivio.batteryadvisor.rank.utils;

import java.math.BigDecimal;

public class RoundingUtils {

	/**
	 * round the double value to the specific decimal places
	 */
	public static double roundTo(double number, int precision) {
		// Builds from the exact binary value, so 2.675 is stored slightly below and rounds to 2.67
		// at two places.
		BigDecimal bd = new BigDecimal(number);
		bd = bd.setScale(precision, BigDecimal.ROUND_HALF_UP);
		return bd.doubleValue();
	}
}
