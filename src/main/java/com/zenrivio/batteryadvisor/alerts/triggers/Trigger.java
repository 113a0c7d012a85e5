package com.zenrivio.batteryadvisor.alerts.triggers;

/**
 * Contract each notification trigger keeps; getType selects title, message and target screen in
 * RetentionNotifier.
 */
public interface Trigger {

    int getType();

    void setLastRunTime(long lastRunTime);

    boolean shouldTrigger();

    /**
     * check if this trigger can be fired
     *
     * @return true if this trigger can be fired
     */
    boolean isEligible();

    /*
     * check if this trigger can be dismissed without showing notification
     * It should check to see if the current condition still warrants
     * showing the notification.
     *
     * @return true if this trigger can be dismissed
     */
    boolean isSkippable();

    /**
     * reset the trigger
     */
    void reset();
}
