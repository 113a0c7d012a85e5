/*
 * Google Analytics hit parameter names, each stored in `value` with the leading ampersand the
 * Android SDK uses for parameter keys; built-in names such as &t for hit type come first.
 */
package elmetor.analytics.api.constants;

public enum GAKeys {

	/*
	Built-in
	 */
	GA_HIT_TYPE("&t"),
	//common
	GA_EVENT_ACTION("&ea"),
	GA_EVENT_CATEGORY("&ec"),
	GA_EVENT_LABEL("&el"),
	GA_EVENT_VALUE("&ev"),
	GA_CAMPAIGN_SOURCE("&cs"),
	GA_EVENT_SCREEN("&cd"),
	//special
	GA_CAMPAIGN_NAME("&cn"),
	GA_CAMPAIGN_MEDIUM("&cm"),
	GA_CAMPAIGN_CONTENT("&cc"),
	GA_PRODUCT_USER("&uid"),
	GA_EXCEPTION_CRASH("&exf"),
	GA_EXCEPTION_DETAIL("&exd"),
	GA_TIMING_CATEGORY("&utc"),
	GA_TIMING_LABEL("&utl"),
	GA_TIMING_TIME("&utt"),
	GA_TIMING_VARIABLE("&utv"),
	GA_NON_INTERACTIVE("&ni"),

	/*
	User Defined (custom dimensions)
	 */
	GA_UNIQUE_IDENTIFIER("&cd1"),
	/**
	 * Custom dimensions run &cd1 to &cd10, so each index must stay unique.
	 */
	GA_EVENT_FEATURE("&cd2"),
	GA_TRIGGER("&cd3"),
	GA_USER_INITIATED("&cd4"),
	GA_DESIRED("&cd5"),
	GA_INTERACTIVE("&cd6"),
	GA_USER_IDENTIFIER("&cd7"),
	GA_PRODUCT_AFFILIATE("&cd8"),
	GA_PRODUCT_PACKAGE("&cd9"),
	GA_PRODUCT_LICENSE("&cd10"),

	GA_CONFIG_APPLICATION_DEBUG("&fl");

	GAKeys(String s) {
		this.value = s;
	}

	public String value;
}
