package com.google.android.gms.common;

/** Stand-in for Play services' exception: the services need an update or to be enabled. */
public class GooglePlayServicesRepairableException extends Exception {

    public GooglePlayServicesRepairableException(String message) {
        super(message);
    }
}
