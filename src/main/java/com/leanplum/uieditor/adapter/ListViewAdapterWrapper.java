/*
 * Wraps a ListAdapter and forwards each adapter call to it, returning neutral defaults when the
 * wrapped adapter is null. getView brackets the delegate's own getView between
 * EditorStateTracker.setBindingActive(true) and setBindingActive(false). Before delegating, it
 * applies the extracted editor properties to the recycled view; afterwards it records the returned
 * cell. Unregistering an observer while this wrapper's activity is in front schedules a one-off
 * re-wrap of whatever adapter the list view holds 100 ms later.
 */
package com.leanplum.uieditor.adapter;

import android.annotation.TargetApi;
import android.app.Activity;
import android.database.DataSetObserver;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListAdapter;

import com.leanplum.LeanplumActivityHelper;
import com.leanplum.uieditor.internal.EditorManager;
import com.leanplum.uieditor.internal.EditorStateTracker;
import com.leanplum.uieditor.internal.ThreadPauser;
import com.leanplum.uieditor.internal.ViewPropertyExtractor;

import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

class ListViewAdapterWrapper implements ListAdapter {
  private final ListAdapter adapter;
  final AbsListView listView;
  final Activity activity;

  public ListViewAdapterWrapper(Activity activity, AbsListView listView, ListAdapter adapter) {
    this.activity = activity;
    this.listView = listView;
    this.adapter = adapter;
  }

  @TargetApi(11)
  @Override
  public void unregisterDataSetObserver(final DataSetObserver observer) {
    if (adapter != null) {
      adapter.unregisterDataSetObserver(observer);
    }
    // Also returns when no activity is current, so no re-wrap is scheduled for a list belonging to
    // a background activity.
    if (LeanplumActivityHelper.getCurrentActivity() == null || !LeanplumActivityHelper.getCurrentActivity().equals(activity)) {
      return;
    }
    try {
      final Timer timer = new Timer();
      // Shortly afterwards, wrap the adapter the list view holds then.
      TimerTask timerTask = new TimerTask() {
        public final void run() {
          Runnable runnable = new Runnable() {
            public final void run() {
              try {
                ListAdapter listAdapter = (ListAdapter) listView.getAdapter();
                // Adapters whose class name contains "$ByteBuddy$" are left alone, so they are not
                // wrapped again.
                if (listAdapter != null && !listAdapter.getClass().toString().contains("$ByteBuddy$")) {
                  AdapterSwizzler.swizzleListView(activity, listView);
                }
              } catch (Throwable e) {
                // ignored
              }
            }
          };
          // The TimerTask runs on the Timer's own background thread, so the list view is only
          // touched from a runnable posted to the main looper.
          android.os.Handler mainHandler = new  android.os.Handler(Looper.getMainLooper());
          mainHandler.post(runnable);
          // Cancelling inside the task ends the Timer thread once this single run has fired.
          timer.cancel();
        }
      };
      timer.schedule(timerTask, 100);
    } catch (Throwable t) {
      // ignored
    }
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    if (adapter == null) {
      return null;
    }

    try {
      EditorStateTracker.setBindingActive(true);
      // Only a recycled convertView already has content to read properties from; a fresh inflation
      // skips straight to the delegate.
      if (convertView != null) {
        if (EditorManager.getInstance() != null && activity != null) {
          EditorManager.getInstance();
          List<Map<String, Object>> viewProperties = ViewPropertyExtractor.extract(activity.getClass().getName(), convertView);
          // A null or empty property list leaves the recycled view untouched.
          if (viewProperties != null && viewProperties.size() > 0) {
            EditorStateTracker.applyCellProperties(convertView, position, true, viewProperties);
          }
        }
      }
    } catch (Throwable t) {
      // ignored
    }
    // The delegate call sits outside the try, so its exceptions reach the caller, while
    // editor-side failures above are swallowed.
    View view = adapter.getView(position, convertView, parent);
    // A null view is returned as-is without being tracked.
    if (view != null) {
      EditorStateTracker.trackCell(view, position, false);
    }
    EditorStateTracker.setBindingActive(false);
    ThreadPauser.pause(1000);
    return view;
  }

  @Override
  public boolean areAllItemsEnabled() {
    return adapter != null && adapter.areAllItemsEnabled();
  }

  @Override
  public boolean isEnabled(int position) {
    return adapter != null && adapter.isEnabled(position);
  }

  @Override
  public void registerDataSetObserver(DataSetObserver observer) {
    if (adapter != null) adapter.registerDataSetObserver(observer);
  }

  @Override
  public int getCount() {
    return adapter != null ? adapter.getCount() : 0;
  }

  @Override
  public Object getItem(int position) {
    return adapter != null ? adapter.getItem(position) : null;
  }

  @Override
  public long getItemId(int position) {
    return adapter != null ? adapter.getItemId(position) : 0;
  }

	@Override
	public boolean hasStableIds() {
		return adapter != null && adapter.hasStableIds();
	}

  @Override
  public int getItemViewType(int position) {
    return adapter != null ? adapter.getItemViewType(position) : 0;
  }

	@Override
	public int getViewTypeCount() {
		// Falls back to 1, not 0, because AbsListView rejects a view type count below one.
		return adapter != null ? adapter.getViewTypeCount() : 1;
	}

	@Override
	public boolean isEmpty() {
		// Treats a missing adapter as empty, matching getCount's 0.
		return adapter == null || adapter.isEmpty();
	}
}
