/*
 * Wraps a view's click listener so that each click first calls ThreadPauser.pause(1000) and
 * refreshes EditorStateTracker with the current activity, then hands the click to the wrapped
 * listener.
 */
package com.leanplum.uieditor.adapter;

import android.view.View;

import com.leanplum.LeanplumActivityHelper;
import com.leanplum.uieditor.internal.EditorStateTracker;
import com.leanplum.uieditor.internal.ThreadPauser;

final class ClickListenerWrapper implements View.OnClickListener {
  private final View.OnClickListener listener;

  public ClickListenerWrapper(View.OnClickListener listener) {
    this.listener = listener;
  }

  @Override
	public final void onClick(View view) {
    try {
      ThreadPauser.pause(1000);
      EditorStateTracker.refresh(LeanplumActivityHelper.getCurrentActivity());
    } catch (Throwable t) {
      // ignored
    } finally {
      // Placed in finally, so a throw from the pause or the refresh never keeps the click from
      // reaching a non-null listener.
      if (listener != null) {
        listener.onClick(view);
      }
    }
  }
}
