/*
 * Sends each message in the collection's iteration order, one after another on the calling thread.
 */
package com.zenrivio.messaging;

import android.content.Context;
import android.util.AttributeSet;

import java.util.Collection;

public class SequenceStrategy implements DeliveryStrategy {

	public SequenceStrategy() {
		
	}

	/**
	 * Takes the context and attributes an inflater supplies but keeps none of them.
	 */
	public SequenceStrategy(Context context, AttributeSet attrs) {
		
	}
	
	@Override
	public void dispatch(Collection<Message> messages) {
		for (Message msg : messages) {
			msg.send();
		}
	}

}
