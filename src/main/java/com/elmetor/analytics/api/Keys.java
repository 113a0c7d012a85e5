/*
 * Maps symbolic constants to the string names the analytics library reads and writes. Each
 * constant stores its string in a public value field when it is constructed, so callers read
 * constant.value; name() and toString() return the Java identifier instead. The top-level
 * constants cover common event fields, lifecycle labels and configuration keys. Nested enums group
 * messages, constants, vendor keys, products, campaigns, timings, exceptions, events and
 * engagement names.
 */
package com.elmetor.analytics.api;

/**
 * Each constant holds the parameter name used inside the library, such as "Event.Type", not
 * the GA wire name.
 */
public enum Keys {

	//common fields, named as the sinks read them
	TYPE("Event.Type"),
	UNIQUE_IDENTIFIER("Event.UniqueId"),
	SCREEN("Event.Screen"),
	FEATURE("Event.Feature"),
	TRIGGER("Event.Trigger"),
	USER_IDENTIFIER("Event.UserIdentifier"),

	//lifecycles key and values
	STRING_LIFECYCLE("Lifecycle"),
	/**
	 * These lifecycle values are plain phrases with spaces, unlike the dotted "Event." keys above,
	 * so code that matches them must compare the exact text.
	 */
	STRING_FIRST_LAUNCH("First Launch"),
	STRING_EULA_ACCEPTED("EULA Accepted"),
	STRING_READY_FOR_USE("Ready For Use"),
	STRING_REGISTERED("Registered"),

	CONFIG_APPLICATION_DEBUG("application_debug"),

	//keys a dev can see and understands it as configuration.
	GA_CONFIG_TRACKING_ID("ga_trackingId"),
	GA_CONFIG_APP_NAME("ga_appName"),
	GA_CONFIG_APP_VERSION("ga_appVersion"),
	GA_CONFIG_LOG_LEVEL("ga_logLevel"),
	GA_CONFIG_DISPATCH_PERIOD("ga_dispatchPeriod"),
	GA_CONFIG_SAMPLE_FREQUENCY("ga_sampleFrequency"),
	GA_CONFIG_AUTO_ACTIVITY_TRACKING("ga_autoActivityTracking"),
	GA_CONFIG_ANONYMIZE_IP("ga_anonymizeIp"),
	GA_CONFIG_REPORT_UNCAUGHT_EXCEPTIONS("ga_reportUncaughtExceptions"),
	GA_CONFIG_SESSION_TIMEOUT("ga_sessionTimeout"),

	GA_CONFIG_DRY_RUN("ga_dryRun"),

	//used to turn on/off app level opt out
	GA_CONFIG_APP_LEVEL_OPT_OUT("ga_app_level_opt_out");

	/**
	 * Runs once for each constant when the enum class is initialized; declaration order sets
	 * ordinal(), so reordering constants changes ordinals but not any value string.
	 */
	Keys(String key) {
		this.value = key;
	}

	/**
	 * Holds Library Messages
	 */
	public enum LibraryMessages {
		/**
		 * The texts name the numeric type each setting must parse as: long for session timeout,
		 * double for sample frequency and integer for dispatch period, matching the GA_CONFIG keys
		 * above.
		 */
		LOG_MSG_TRACKER_ID_MISSING("Mandatory field TrackerId is missing for Google Analytic API"),
		LOG_MSG_SESSION_TIMEOUT_PARSE_ERROR("NumberFormatException : Session Timeout Should be in long"),
		LOG_MSG_SAMPLE_FREQ_PARSE_ERROR("NumberFormatException : Sample Frequency should be in double format"),
		LOG_MSG_DISPATCHER_INTERVAL_PARSE_ERROR("Dispatcher interval period should be in integer");

		LibraryMessages(String value) {
			this.value = value;
		}

		public String value;

	}

	/**
	 * Holds Library Constants
	 */
	public enum LibraryConstants {
		//lifecycle
		LIFECYCLE_LAUNCH("lifecycle_launch"),
		LAUNCH("Launch"),
		GENERAL("General");

		LibraryConstants(String constants) {
			this.value = constants;
		}

		public String value;
	}


	public enum AppsFlyerKeys {
		DEV_KEY("appsflyer_dev_key");

		AppsFlyerKeys(String key) {
			this.value = key;
		}

		public String value;
	}

	public enum CspKeys {
		CSP_KEY_APP_ID("csp_appid"),
		CSP_KEY_EVENT_TYPE("csp_event_type");


		CspKeys(String keys) {
			this.value = keys;
		}

		public String value;
	}

	public enum Product {
		PRODUCT_AFFILIATE("Product.Affiliate"),
		PRODUCT_PACKAGE("Product.Package"),
		PRODUCT_LICENSE("Product.License");

		Product(String key) {
			this.value = key;
		}

		public String value;
	}

	public enum Campaign {
		CAMPAIGN_NAME("Campaign.Name"),
		CAMPAIGN_SOURCE("Campaign.Source"),
		CAMPAIGN_MEDIUM("Campaign.Medium"),
		CAMPAIGN_URL("Campaign.URL");

		Campaign(String key) {
			this.value = key;
		}

		public String value;

	}

	public enum Timing {
		TIMING_CATEGORY("Timing.Category"),
		TIMING_VARIABLE("Timing.Variable"),
		TIMING_LABEL("Timing.Label"),
		TIMING_TIME("Timing.Time");

		Timing(String key) {
			this.value = key;
		}

		public String value;
	}

	/**
	 * Inside Keys the simple name Exception refers to this nested enum, not java.lang.Exception,
	 * so code in this file that needs the JDK type must write its full name.
	 */
	public enum Exception {
		DETAIL("Exception.Detail"),
		CRASH("Exception.Crash");

		Exception(String key) {
			this.value = key;
		}

		public String value;
	}

	public enum Event {
		CATEGORY("Event.Category"),
		ACTION("Event.Action"),
		LABEL("Event.Label"),
		LABEL1("Event.Label1"),
		LABEL2("Event.Label2"),
		LABEL3("Event.Label3"),
		LABEL4("Event.Label4"),
		LABEL5("Event.Label5"),
		VALUE("Event.Value");

		Event(String key) {
			this.value = key;
		}

		public String value;
	}

	public enum Engagement {
		INTERACTIVE("Engagement.Interactive"),
		DESIRED("Engagement.Desired"),
		USER_INITIATED("Engagement.UserInitiated");

		Engagement(String key) {
			this.value = key;
		}

		public String value;

	}


	/**
	 * Set only by the constructor, but the field is public and not final, so an assignment
	 * anywhere changes the string every later reader of that constant gets.
	 */
	public String value;
}
