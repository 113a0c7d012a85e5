/*
 * Wraps a RecyclerView.Adapter in the same way as the list wrapper. onBindViewHolder sets the
 * editor binding flag, applies extracted properties to the holder's item view, delegates the bind,
 * then tracks the cell and clears the flag. Unregistering an observer schedules a deferred re-wrap
 * of the recycler view's current adapter on the main thread. Only count, creation, binding and
 * unregistration are overridden, so other adapter calls use RecyclerView.Adapter's own behaviour.
 */
package com.leanplum.uieditor.adapter;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.leanplum.LeanplumActivityHelper;
import com.leanplum.uieditor.internal.EditorManager;
import com.leanplum.uieditor.internal.EditorStateTracker;
import com.leanplum.uieditor.internal.ThreadPauser;
import com.leanplum.uieditor.internal.ViewPropertyExtractor;

import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

final class RecyclerAdapterWrapper extends RecyclerView.Adapter {
	private final RecyclerView.Adapter adapter;
  final Activity activity;
	final RecyclerView recyclerView;

	/**
	 * The view arrives as Object and is cast here, so anything other than a RecyclerView fails at
	 * construction with ClassCastException.
	 */
	RecyclerAdapterWrapper(Activity currentActivity, Object recyclerView, RecyclerView.Adapter adapter) {
    this.activity = currentActivity;
    this.recyclerView =  (RecyclerView) recyclerView;
    this.adapter = adapter;
	}

	@Override
	public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		// Without an activity there is no class name to look properties up by, so the bind is
		// passed straight through.
		if (activity == null || adapter == null) {
			if (adapter != null) {
				adapter.onBindViewHolder(holder, position);
			}
			return;
		}

		try {
			EditorStateTracker.setBindingActive(true);
			if (holder != null) {
				if (EditorManager.getInstance() != null) {
					EditorManager.getInstance();
					List<Map<String, Object>> viewProperties = ViewPropertyExtractor.extract(activity.getClass().getName(), holder.itemView);
					// Unlike the list wrapper, an empty list is still passed on to
					// applyCellProperties.
					if (viewProperties != null) {
						EditorStateTracker.applyCellProperties(holder.itemView, position, true, viewProperties);
					}
				}
			}
		} catch (Throwable t) {
			// ignored
		}

		// This runs outside any try, so exceptions from the wrapped adapter's bind propagate to
		// RecyclerView.
		adapter.onBindViewHolder(holder, position);
		try {
			if (holder != null) {
				EditorStateTracker.trackCell(holder.itemView, position, false);
			}
			EditorStateTracker.setBindingActive(false);
			ThreadPauser.pause(1000);
		} catch (Throwable t) {
			// ignored
		}
	}

	@Override
	public final void unregisterAdapterDataObserver(final RecyclerView.AdapterDataObserver observer) {
		if (adapter != null) {
			adapter.unregisterAdapterDataObserver(observer);
		}
		// A null activity on the wrapper passes this check, so a re-wrap is scheduled whenever any
		// activity is current.
		if (LeanplumActivityHelper.getCurrentActivity() == null || (activity != null && !LeanplumActivityHelper.getCurrentActivity().equals(activity))) {
			return;
		}
    try {
      final Timer timer = new Timer();
      // Shortly afterwards, wrap the adapter the recycler view holds then.
      TimerTask timerTask = new TimerTask() {
        public final void run() {
          Runnable runnable = new Runnable() {
            public final void run() {
              try {
								if (recyclerView != null) {
									RecyclerView.Adapter recyclerViewAdapter = recyclerView.getAdapter();
									// Skips adapters whose class name contains "$ByteBuddy$", so
									// an already-wrapped adapter is not wrapped twice.
									if (recyclerViewAdapter != null && !recyclerViewAdapter.getClass().toString().contains("$ByteBuddy$")) {
										AdapterSwizzler.swizzleRecyclerView(activity, recyclerView);
									}
								}
              } catch (Throwable e) {
                // ignored
              }
            }
          };
          // The Timer thread hands the work to the main looper, and the cancel then stops that
          // thread after its one run.
          android.os.Handler mainHandler = new  android.os.Handler(Looper.getMainLooper());
          mainHandler.post(runnable);
          timer.cancel();
        }
      };
      timer.schedule(timerTask, 100);
    } catch (Throwable t) {
      // ignored
    }
	}

	@Override
	public final int getItemCount() {
		return adapter != null ? adapter.getItemCount() : 0;
	}

	@Override
	public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// Returns null when there is no wrapped adapter.
		return adapter != null ? adapter.onCreateViewHolder(parent, viewType) : null;
	}
}
