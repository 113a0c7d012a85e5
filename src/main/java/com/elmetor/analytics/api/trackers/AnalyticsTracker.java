package com.elmetor.analytics.api.trackers;

import android.content.Context;
import android.text.TextUtils;

import com.elmetor.analytics.api.Keys;
import com.elmetor.analytics.framework.Tracker;

/**
 * This class models Analytics trackers
 */
public abstract class AnalyticsTracker extends Tracker {

    private static final String DATA_SET = "DataSet";

    /**
     * Type and identifier are written first, so later add calls with the same keys overwrite them.
     */
    protected AnalyticsTracker(AnalyticsTrackerType type, String identifier) {
        super.add(Keys.TYPE.value, type.value);
        super.add(Keys.UNIQUE_IDENTIFIER.value, identifier);
    }

    /**
     * Kept only for callers that still pass a context; the context-free constructor should be
     * preferred.
     */
    @Deprecated
    protected AnalyticsTracker(Context context, AnalyticsTrackerType type, String identifier) {
        super(context);
        super.add(Keys.TYPE.value, type.value);
        super.add(Keys.UNIQUE_IDENTIFIER.value, identifier);
    }

    /**
     * Marked final so every builder method chains through the same filtering, which drops empty
     * keys and null values.
     */
    @Override
    public final AnalyticsTracker add(String key, String value) {
        super.add(key, value);
        return this;
    }

    /**
     * Convenience method to be used to add a data set string
     *
     * @param value The data set string to be paired
     * @return this
     */
    public AnalyticsTracker dataSet(String value) {
        // Data set entries go into a set under one enricher name, so duplicates collapse and empty
        // values are ignored.
        if (!TextUtils.isEmpty(value)) getEnrichmentData(DATA_SET).add(value);
        return this;
    }

    /**
     * Sets the screen name for the tracker and also marks the tracker as being interactive
     *
     * @param value The friendly screen name to be used
     * @return this
     */
    public AnalyticsTracker screen(String value) {
        // Setting a screen always marks the tracker interactive, which replaces any earlier
        // interactive(false).
        return add(Keys.SCREEN.value, value).interactive(true);
    }

    /**
     * Adds a feature string to identify the user feature this tracker is relevant for
     *
     * @param value The string identifying the relevant user feature
     * @return this
     */
    public AnalyticsTracker feature(String value) {
        return add(Keys.FEATURE.value, value);
    }

    /**
     * Adds a trigger string to identify what caused this tracker to be created
     *
     * @param value The string identifying the cause for this tracker to be created
     * @return this
     */
    public AnalyticsTracker trigger(String value) {
        return add(Keys.TRIGGER.value, value);
    }

    /**
     * Marks this tracker as either interactive or not the user i.e. did the user directly interact with the application
     * or not
     *
     * @param value true if the action targeted by the tracker is interactive or not
     * @return this
     */
    public AnalyticsTracker interactive(boolean value) {
        // Stored as a readable label rather than a boolean.
        return add(Keys.Engagement.INTERACTIVE.value, value ? "Interactive" : "Non Interactive");
    }

    /**
     * Marks this tracker as desired or not
     *
     * @param value true if the action targeted by the tracker is desired or not
     * @return this
     */
    public AnalyticsTracker desired(boolean value) {
        return add(Keys.Engagement.DESIRED.value, value ? "Desired" : "Undesired");
    }

    /**
     * Marks this Analytics tracker to be user initiated - i.e. the action targeted was initiated directly by the user
     *
     * @return this
     */
    public AnalyticsTracker userInitiated() {
        // There is no way to clear this flag once it has been set.
        return add(Keys.Engagement.USER_INITIATED.value, "User Initiated");
    }

    /**
     * Allows the developer to assign a user identifier for the tracker
     *
     * @param value The developer defined user identifier
     * @return this
     */
    public AnalyticsTracker userIdentifier(String value) {
        return add(Keys.USER_IDENTIFIER.value, value);
    }

    /**
     * Adds label string to this tracker
     *
     * @param value Label string
     * @return this
     */
    public AnalyticsTracker label1(String value) {
        this.add(Keys.Event.LABEL1.value, value);
        return this;
    }

    /**
     * Adds label string to this tracker
     *
     * @param value Label string
     * @return this
     */
    public AnalyticsTracker label2(String value) {
        this.add(Keys.Event.LABEL2.value, value);
        return this;
    }

    /**
     * Adds label string to this tracker
     *
     * @param value Label string
     * @return this
     */
    public AnalyticsTracker label3(String value) {
        this.add(Keys.Event.LABEL3.value, value);
        return this;
    }

    /**
     * Adds label string to this tracker
     *
     * @param value Label string
     * @return this
     */
    public AnalyticsTracker label4(String value) {
        this.add(Keys.Event.LABEL4.value, value);
        return this;
    }

    /**
     * Adds label string to this tracker
     *
     * @param value Label string
     * @return this
     */
    public AnalyticsTracker label5(String value) {
        this.add(Keys.Event.LABEL5.value, value);
        return this;
    }

    /**
     * The value string, not the enum name, is what gets stored under the type key.
     */
    public static enum AnalyticsTrackerType {
        CAMPAIGN("Campaign"),
        SCREEN("Screen"),
        EVENT("Event"),
        TIMING("Timing"),
        EXCEPTION("Exception"),
        TRANSACTION("Transaction");

        public final String value;

        private AnalyticsTrackerType(String value) {
            this.value = value;
        }
    }
}
