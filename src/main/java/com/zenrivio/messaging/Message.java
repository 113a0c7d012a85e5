/*
 * Contract for an inflatable item that can send itself.
 */
package com.zenrivio.messaging;

import com.zenrivio.inflater.Inflatable;

public interface Message extends Inflatable {

    public void send() ;
}
