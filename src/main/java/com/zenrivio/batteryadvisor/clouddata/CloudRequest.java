package com.zenrivio.batteryadvisor.clouddata;

/**
 * Where and how a cloud request goes: the base address, the MAC key, and the API name and version
 * sent in the API name and version headers.
 */
public class CloudRequest {
    public final String address;
    public final String key;
    public final String api;
    public final String apiVersion;

    public CloudRequest(String address, String key, String api, String apiVersion) {
        this.address = address;
        this.key = key;
        this.api = api;
        this.apiVersion = apiVersion;
    }
}
