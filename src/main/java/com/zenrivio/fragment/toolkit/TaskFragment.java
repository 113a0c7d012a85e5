/*
 * Runs a task with no visible interface and tells its finish listeners, held through weak
 * references, when it finishes. onCreateView returns an empty hidden View. addFinishListener wraps
 * each listener in a WeakReference. finish posts work through TaskRunner that calls every listener
 * still reachable with a new FragmentHolder wrapping this fragment.
 */
package com.zenrivio.fragment.toolkit;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zenrivio.concurrent.TaskRunner;
import com.zenrivio.concurrent.UniqueItemList;
import com.zenrivio.debug.DebugLog;
import com.zenrivio.fragment.FragmentHolder;

import java.lang.ref.WeakReference;
import java.util.Collection;

/**
 * Notifies the registered listeners when the task finishes
 * 
 */
public abstract class TaskFragment extends ActionFragment implements Finishable {

    /**
     * Weak references let a listener be garbage collected while still in this list.
     */
    private final UniqueItemList<WeakReference> listeners = new UniqueItemList<WeakReference>(1);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view comes from the application context and stays GONE, so it takes no space in the
        // layout.
        final View view = new View(getActivity().getApplicationContext());
        view.setVisibility(View.GONE);
        return view;
    }
    
    @Override
    public void finish() {
        if (DebugLog.isLoggable("TaskFragment", Log.DEBUG)) {
            DebugLog.debug("TaskFragment", "finish(), this = " + getClass().getName());
        }

        // When no listeners are stored, nothing is posted.
        if (listeners.size() > 0) {
            TaskRunner.post(new Runnable() {
                @Override
                public void run() {
                    // Iterating a snapshot keeps the loop separate from later changes to the list.
                    Collection<WeakReference> snapshot = listeners.snapshot();

                    for (WeakReference ref : snapshot) {
                        FinishListener listener = (FinishListener) ref.get();

                        // References whose listener has been collected are skipped.
                        if (listener != null) {
                            listener.onFinished(new FragmentHolder(TaskFragment.this));
                        }
                    }
                }
            });
        }
    }

    @Override
    public void addFinishListener(FinishListener listener) {
        listeners.add(new WeakReference(listener));
    }
}
