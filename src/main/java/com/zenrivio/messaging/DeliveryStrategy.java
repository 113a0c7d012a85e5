/*
 * Contract for an inflatable component that delivers a batch of messages.
 */
package com.zenrivio.messaging;

import com.zenrivio.inflater.Inflatable;

import java.util.Collection;

public interface DeliveryStrategy extends Inflatable {
    
    public void dispatch (Collection<Message> messages) ;
    
}
