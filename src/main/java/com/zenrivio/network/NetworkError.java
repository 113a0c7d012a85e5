package com.zenrivio.network;

/**
 * The outcome of a request to the server: sent and answered, or the network was not there (or the
 * request failed). ServerInterface hands its ordinal to CommandListener.onCommandAt.
 */
public enum NetworkError {
    NO_ERROR, NOT_AVAILABLE
}
