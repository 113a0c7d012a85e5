package com.zenrivio.batteryadvisor.clouddata;

/**
 * A single way to deliver one cloud request.
 */
public interface CloudSender {

    /**
     * Send the content specified by the request.
     */
    public void send(CloudRequest request);

}
