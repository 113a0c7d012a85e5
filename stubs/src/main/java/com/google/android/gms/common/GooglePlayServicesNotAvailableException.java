package com.google.android.gms.common;

/** Stand-in for Play services' exception: the services are missing (error code 1) or unusable. */
public final class GooglePlayServicesNotAvailableException extends Exception {

    public final int errorCode;

    public GooglePlayServicesNotAvailableException(int errorCode) {
        this.errorCode = errorCode;
    }
}
