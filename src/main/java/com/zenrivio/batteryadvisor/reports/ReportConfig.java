package com.zenrivio.batteryadvisor.reports;

/**
 * Card type ids of the report screen (the ids ReportFragment lays out) and the thresholds and
 * preference keys of the card rules.
 */
public interface ReportConfig {

    int CARD_TYPE_MEMORY = 257;
    int CARD_TYPE_COOL_DOWN_DEVICE = 258;
    int CARD_TYPE_STORAGE_JUNK_FILE = 259;
    int CARD_TYPE_STORAGE_AD_JUNK = 260;
    int CARD_TYPE_BATTERY_ADJUST_SENSORS = 261;
    int CARD_TYPE_BATTERY_STOPPING_APPS = 262;
    int CARD_TYPE_DATA_LIMIT = 263;
    int CARD_TYPE_DATA_USAGE = 264;
    int CARD_TYPE_STORAGE_REMOVE_UNUSED_APP = 265;
    int CARD_TYPE_ENABLE_ONE_TAP_STOP = 272;
    int CARD_TYPE_AD = 274;
    int CARD_TYPE_IMAGE_GALLERY = 277;
    int CARD_TYPE_IMAGE_FEATURE = 278;
    int CARD_TYPE_TIPS = 279;
    int CARD_TYPE_APP_USAGE_PERMISSION = 280;
    int CARD_TYPE_SECOND_AD = 281;

    /**
     * Ad junk must be larger than this (1 MiB) for the ad junk card.
     */
    long EXTRA_AD_JUNK_THRESHOLD = 1L << 20;

    /**
     * The ad junk card is offered only while the plain junk stays below this (100 MiB), the size
     * from which the junk file card is offered instead.
     */
    long EXTRA_AD_JUNK_JUNK_FILE_THRESHOLD = 100L << 20;

    String EXTRA_IMAGE_FEATURE_CARD_SHOW_FREQUENCY = "extra_image_feature_card_show_frequency";
}
