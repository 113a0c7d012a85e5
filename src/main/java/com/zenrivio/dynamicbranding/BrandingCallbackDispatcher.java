/*
 * Fans out branding operation callbacks to two listener lists and replays missed phases to
 * listeners that join late. Each on* method updates the phase flags under the object lock, passes
 * snapshot() of both lists to a notify helper, and that helper posts one runnable on the
 * background handler. The runnable calls pending listeners first, then regular ones. onFinish
 * clears the pending list and resets every flag, so a pending listener hears at most one operation
 * while regular listeners stay registered.
 */
package com.zenrivio.dynamicbranding;

import android.os.Handler;

import com.zenrivio.concurrent.BackgroundExecutors;
import com.zenrivio.concurrent.UniqueItemList;

import java.util.Collection;

final class BrandingCallbackDispatcher implements BrandingCallback {
	
	/**
	 * Regular listeners: they persist across operations and are only ever added here, never
	 * removed.
	 */
	private final UniqueItemList<BrandingCallback> listeners;
	/**
	 * Listeners attached to the current operation only; emptied by onFinish after they receive its
	 * onFinish.
	 */
	private final UniqueItemList<BrandingCallback> pendingListeners;
	private final Handler handler;
	/**
	 * Phase flags record which callbacks the current operation has already fired, so
	 * notifyListener can replay them. onFinish resets all three to false.
	 */
	private boolean started;
	private boolean progressed;
	private boolean errored;
	
	/**
	 * Constructor of BrandingCallbackDispatcher
	 */
	public BrandingCallbackDispatcher() {
		super();
		this.listeners = new UniqueItemList<BrandingCallback>();
		this.pendingListeners = new UniqueItemList<BrandingCallback>();
		// Every listener callback runs on this handler's thread rather than on the thread that
		// called the dispatcher.
		this.handler = BackgroundExecutors.getBackgroundHandler();
		this.started = false;
		this.progressed = false;
		this.errored = false;
	}

	public synchronized void addListener(BrandingCallback listener) {
        listeners.add(listener);
    }
	
	/**
	 * With pending false the listener is added to no list and is replayed the full sequence,
	 * because finished is passed as true. With pending true it gets only the phases seen so far,
	 * e.g. started=true and progressed=false yields onStart alone.
	 */
	public synchronized void notifyListener(final BrandingCallback listener, boolean pending) {
        /* a pending listener is only notified when it was newly added to the pending list */
        if (!pending || (pendingListeners.size() != pendingListeners.add(listener))) {
            notifyFlags(listener, started, progressed, errored, !pending);
        }
    }

	@Override
	public synchronized void onStart() {
		started = true;
        notifyStart(pendingListeners.snapshot(), listeners.snapshot());
	}

	@Override
	public synchronized void onProgress(int progress) {
		progressed = true;
        notifyProgress(pendingListeners.snapshot(), listeners.snapshot(), progress);
	}

	@Override
	public synchronized void onSuccess(int error) {
		// Set by any onSuccess call, whatever the error code, so a replay calls onSuccess once the
		// real call has happened.
		errored = true;
        notifySuccess(pendingListeners.snapshot(), listeners.snapshot(), error);
	}

	@Override
	public synchronized void onFinish(int error) {
        // Notifying before the clear lets pending listeners receive onFinish; clearing first would
        // leave them without it.
        notifyFinish(pendingListeners.snapshot(), listeners.snapshot(), error);
        pendingListeners.clear();
		started = false;
		progressed = false;
		errored = false;
	}
	
    private final void notifyStart(final Collection<BrandingCallback> pendingListeners, final Collection<BrandingCallback> listeners) {
        // No runnable is posted when both lists are empty.
        if ((pendingListeners.size() > 0) || (listeners.size() > 0)) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    for (final BrandingCallback listener : pendingListeners) {
                    	listener.onStart();
                    }
                    for (final BrandingCallback listener : listeners) {
                    	listener.onStart();
                    }
                }
            });
        }
    }

    private final void notifyProgress(final Collection<BrandingCallback> pendingListeners, final Collection<BrandingCallback> listeners, final int progress) {
        if ((pendingListeners.size() > 0) || (listeners.size() > 0)) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    for (final BrandingCallback listener : pendingListeners) {
                    	listener.onProgress(progress);
                    }
                    for (final BrandingCallback listener : listeners) {
                    	listener.onProgress(progress);
                    }
                }
            });
        }
    }

    private final void notifySuccess(final Collection<BrandingCallback> pendingListeners, final Collection<BrandingCallback> listeners, final int error) {
        if ((pendingListeners.size() > 0) || (listeners.size() > 0)) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    for (final BrandingCallback listener : pendingListeners) {
                    	listener.onSuccess(error);
                    }
                    for (final BrandingCallback listener : listeners) {
                    	listener.onSuccess(error);
                    }
                }
            });
        }
    }
    

    private final void notifyFinish(final Collection<BrandingCallback> pendingListeners, final Collection<BrandingCallback> listeners, final int error) {
        if ((pendingListeners.size() > 0) || (listeners.size() > 0)) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    for (final BrandingCallback listener : pendingListeners) {
                    	listener.onFinish(error);
                    }
                    for (final BrandingCallback listener : listeners) {
                    	listener.onFinish(error);
                    }
                }
            });
        }
    }
    
    /**
     * Replays use 0 for progress and error, because the real values are never stored. When
     * finished is true, all four callbacks fire in order: onStart, onProgress(0), onSuccess(0),
     * onFinish(0).
     */
    private final void notifyFlags(final BrandingCallback listener, final boolean started, final boolean progressed, final boolean errored, final boolean finished) {
        if (started || progressed || errored || finished) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                	if (started || finished)
                		listener.onStart();
                	if (progressed || finished)
                		listener.onProgress(0);
                	if (errored || finished)
                		listener.onSuccess(0);
                	if (finished)
                		listener.onFinish(0);
                	
                }
            });
        }
    }
}
