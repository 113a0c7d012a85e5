/*
 * Wraps a view's touch listener, calling ThreadPauser.pause(1000) only for ACTION_MOVE events
 * before forwarding, and reports the event as consumed only when a non-null wrapped listener
 * returns true.
 */
package com.leanplum.uieditor.adapter;

import android.view.MotionEvent;
import android.view.View;

import com.leanplum.uieditor.internal.ThreadPauser;

final class TouchListenerWrapper implements View.OnTouchListener {
  private final View.OnTouchListener listener;

  public TouchListenerWrapper(View.OnTouchListener listener) {
    this.listener = listener;
  }

  @Override
	public final boolean onTouch(View view, MotionEvent event) {
    try {
      if (event.getAction() == MotionEvent.ACTION_MOVE) {
        ThreadPauser.pause(1000);
      }
    } catch (Throwable t) {
      // ignored
    }

    return listener != null && listener.onTouch(view, event);
  }
}
