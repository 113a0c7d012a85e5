/*
 * Wraps message dispatch in an EventTracer begin and end pair when tracing is on, and stops a
 * failing message from propagating out of the handler.
 */
package com.zenrivio.android.b;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.zenrivio.android.b.EventTracer.TraceEvent;

/**
 * EventTracer aware {@link Handler}.
 */
public class TraceableHandler extends Handler {
	/* Optional event traced for messages without a traceable callback */
	private volatile TraceEvent pendingEvent = null;

	public TraceableHandler() {
		super();
	}

	public TraceableHandler(Looper looper) {
		super(looper);
	}

	@Override
	public void dispatchMessage(Message msg) {
		TraceEvent event = null;
		if (EventTracer.isEnabled()) {
			Runnable callback = msg.getCallback();
			// A callback that is itself a TraceEvent is traced; otherwise pendingEvent, if set, is
			// used.
			event = (null != callback && (callback instanceof TraceEvent)) ? (TraceEvent)callback
					: pendingEvent;
			if (null != event) {
				EventTracer.beginEvent(event);
			}
		}
		// Any throwable from handling is logged and swallowed, so the matching endEvent still
		// runs.
		try {
			super.dispatchMessage(msg);
		} catch (Throwable e) {
			LogFacade.logError("TraceableHandler", "dispatchMessage()", e);
		}
		if (null != event) {
			EventTracer.endEvent(event.getKey());
		}
	}
}
