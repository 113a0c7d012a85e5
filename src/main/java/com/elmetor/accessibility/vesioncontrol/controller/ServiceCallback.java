package com.elmetor.accessibility.vesioncontrol.controller;

/**
 * Receives state, progress, message and completion notifications from a {@link ServiceController}.
 */
public interface ServiceCallback {

    /**
     * State values are passed through as given; this interface fixes no range or meaning for them.
     */
    void notifyState(int state);

    void notifyProgress(int progress);

    void notifyMessage(final String message);

    void onComplete();

}
