package com.zenrivio.notifyassist.setup.state;

/**
 * What the assistant does with a bucket's notifications: displayed ones are taken out of the
 * status bar into the assistant's log, hidden ones are kept out of sight.
 */
public class Status {
    private final boolean displayed;
    private final boolean hidden;

    public Status(boolean displayed, boolean hidden) {
        this.displayed = displayed;
        this.hidden = hidden;
    }

    public boolean isDisplayed() {
        return displayed;
    }

    public boolean isHidden() {
        return hidden;
    }
}
