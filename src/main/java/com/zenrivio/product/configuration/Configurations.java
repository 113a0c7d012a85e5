/*
 * Declares the names of configuration settings as constants of the nested CONFIGURATIONS enum,
 * which holds no values or behavior of its own.
 */
package com.zenrivio.product.configuration;

/**
 * Class used define ALL configurations constants
 */
public class Configurations {
	
	// All configurations
	public  enum CONFIGURATIONS {
		
		/**
		 * Each constant's ordinal follows declaration order, so inserting one before the end
		 * shifts the ordinals of all after it.
		 */
		SHOW_AFTER_N_INSTALL_DAYS,
		SHOW_ABOVE_BATTERY_LEVEL,
		SUCCESSFULVIEW_NEXT_SHOW_AFTER_N_DAYS,
		DISMISSED_NEXT_SHOW_AFTER_N_DAYS,
		NO_CLICK_NEXT_SHOW_AFTER_N_DAYS,
		AD_DISPLAY_TIMES,
		SUCCESSFULACTIVITY_TIMES_IN_N_DAY, 
		SUCCESSFULACTIVITY_TIMES_AFTER_N_DAY,
		ENABLE_COUNTRY,
		AD_LAYOUT_DISPLAY_FREQUENCY,
		ACCESSIBILITY_STATE,
		AD_DISPLAY_STATE,
		AD_URL,
		TRUE_KEY_DISPLAY_AFTER_INSTALL_TIME,
		// truekey successful activity  times
		TRUEKEY_SUCCESSFUL_ACTIVITY_TIMES,
		FREQUENCY_CAP,
		AD_DISPLAY_AFTER_INSTALL_TIME,
		AD_DISPLAY_INTERVAL
		
	}

}
