package com.zenrivio.csp.internal.base.errorexception;

/** Whose error an error body holds: the CSP back end's. */
public enum ErrorInfoSerializerType {
    CSP_BACKEND
}
