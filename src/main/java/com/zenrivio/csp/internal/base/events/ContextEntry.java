/*
 * Pairs an event context with the registration data of the app that registered for it;
 * EventDatabase builds these from context-table rows, and EventDispatcher keys them by createKey.
 */
package com.zenrivio.csp.internal.base.events;

public class ContextEntry {


    EventContext context;
    RegistrationData registration;

    public EventContext getContext() {
        return context;
    }

    public void setContext(EventContext context) {
        this.context = context;
    }

    public RegistrationData getRegistration() {
        return registration;
    }

    public void setRegistration(RegistrationData registration) {
        this.registration = registration;
    }

}
