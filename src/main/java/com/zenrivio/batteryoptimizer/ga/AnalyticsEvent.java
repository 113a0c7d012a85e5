/*
 * Mutable holder for one analytics hit. Setters fill it, and GATracker.track or trackScreen read
 * it to build the outgoing tracker. Dimensions and metrics start as empty maps keyed by
 * GATracker.Keys, and callers fill them through the live references the getters return.
 * customParams stays null until setCustomParams is called, and GATracker skips it while null.
 * Boolean flags default to false and value defaults to -1.
 */
package com.zenrivio.batteryoptimizer.ga;

import java.util.HashMap;
import java.util.Map;

public class AnalyticsEvent {
    private String category;
    private String action;
    private String label;
    /**
     * -1 means no value: GATracker adds a value entry only when this differs from -1, so -1 itself
     * can never be sent.
     */
    private int value = -1;
    private String event;
    private String screen;
    private String trigger;
    private String feature;
    private boolean interactive;
    private boolean desired;
    private boolean userInitiated;

    /**
     * There is no setter; callers add entries to the map returned by getDimensions. track reads
     * dimensions, but trackScreen ignores them.
     */
    private Map<GATracker.Keys, String> dimensions = new HashMap<>();
    private Map<GATracker.Keys, String> metrics = new HashMap<>();
    /**
     * Plain string keys, added to the tracker exactly as given after the enum-keyed entries.
     */
    private Map<String, String> customParams;

    public String getFeature() {
        return feature;
    }

    public void setFeature(String feature) {
        this.feature = feature;
    }

    public String getEvent() {
        return event;
    }

    public void setEvent(String event) {
        this.event = event;
    }

    public String getScreen() {
        return screen;
    }

    public void setScreen(String screen) {
        this.screen = screen;
    }

    public String getTrigger() {
        return trigger;
    }

    public void setTrigger(String trigger) {
        this.trigger = trigger;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }

    public boolean isInteractive() {
        return interactive;
    }

    public void setInteractive(boolean interactive) {
        this.interactive = interactive;
    }

    public boolean isUserInitiated() {
        return userInitiated;
    }

    public void setUserInitiated(boolean userInitiated) {
        this.userInitiated = userInitiated;
    }

    public boolean isDesired() {
        return desired;
    }

    public void setDesired(boolean desired) {
        this.desired = desired;
    }

    /**
     * Returns the internal map itself, so puts by the caller go straight into this event.
     */
    public Map<GATracker.Keys, String> getDimensions() {
        return dimensions;
    }

    public Map<String, String> getCustomParams() {
        return customParams;
    }

    public Map<GATracker.Keys, String> getMetrics() {
        return metrics;
    }

    /**
     * The given map reference is stored, so entries the caller adds to it before tracking are
     * included in the hit.
     */
    public void setCustomParams(Map<String, String> customParams) {
        this.customParams = customParams;
    }
}
