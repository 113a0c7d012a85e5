/*
 * Holds the registration text and passthrough text read with a context from the context table; the
 * dispatcher passes this object to CspManager.routeEvent for each matched event.
 */
package com.zenrivio.csp.internal.base.events;

public class RegistrationData {

    String registrationData;
    String passthruData;

    public String getRegistrationData() {
        return registrationData;
    }

    public void setRegistrationData(String registrationData) {
        this.registrationData = registrationData;
    }

    public String getPassthruData() {
        return passthruData;
    }

    public void setPassthruData(String passthruData) {
        this.passthruData = passthruData;
    }


}
