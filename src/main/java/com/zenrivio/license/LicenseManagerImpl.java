/*
 * Backs LicenseManager with a single LicenseService, attached as a child during XML inflation, and
 * keeps the list of license-change listeners. Each query calls checkInitialized() and then asks
 * the service, returning 0 or false when no service was attached. Listeners are added and removed
 * directly. They are notified only through dispatchToListeners, which notifyListenersAsync runs as
 * a task on BackgroundExecutors.
 */
package com.zenrivio.license;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;

import com.zenrivio.concurrent.BackgroundExecutors;
import com.zenrivio.concurrent.UniqueItemList;
import com.zenrivio.debug.DebugLog;
import com.zenrivio.framework.StatefulDelegate;
import com.zenrivio.inflater.Inflatable;
import com.zenrivio.inflater.XmlInflater.InflateListener;

/**
 * Implementation of {@link LicenseManager}.
 */
public class LicenseManagerImpl extends StatefulDelegate
    implements InflateListener<Inflatable>, LicenseManager {

    /**
     * Set at most once, by addChild; stays null if inflation supplies no LicenseService.
     */
    private LicenseService service = null;
    private final UniqueItemList<LicenseListener> listeners = new UniqueItemList<LicenseListener>();

    /**
     * Constructor.
     * 
     * @param context
     *            instance of a {@link Context}.
     */
    public LicenseManagerImpl(final Context context) {
    	// Neither constructor uses its arguments; the service arrives later through addChild.
    	super();
    }
    
    public LicenseManagerImpl(final Context context, final AttributeSet attributes) {
    	super();
    }

    @Override
    public int getSubscriptionType2() {
        checkInitialized();
        return (service != null ? service.getSubscriptionType() : 0);
    }

    @Override
    public long getSubscriptionExpiryTime2() {
        checkInitialized();
        return (service != null ? service.getSubscriptionExpiryTime() : 0L);
    }

    @Override
    public boolean isFeatureEnabled2(final String feature) {
        checkInitialized();
        return (service != null ? service.isFeatureEnabled(feature) : false);
    }

    @Override
    public boolean isFeatureVisible2(final String feature) {
        checkInitialized();
        return (service != null ? service.isFeatureVisible(feature) : false);
    }

    @Override
    public boolean isFeaturePremium2(final String feature) {
        checkInitialized();
        return (service != null ? service.isFeaturePremium(feature) : false);
    }

    @Override
    public void addListener(final LicenseListener listener) {
        checkInitialized();
        listeners.add(listener);
    }

    @Override
    public void removeListener(final LicenseListener listener) {
        checkInitialized();
        listeners.remove(listener);
    }
    
    public void dispatchToListeners() {
    	// Runs on the calling thread and walks listeners.snapshot() rather than the live list.
    	for (final LicenseListener listener: listeners.snapshot()) {
    		listener.onLicenseChanged();
    	}
    }
    
    @Override
    public void notifyListenersAsync() {
    	// The task calls dispatchToListeners on an executor thread, so onLicenseChanged may run on
    	// a thread other than the caller's; the Thread_detect log records which thread it was.
    	BackgroundExecutors.submit(new Runnable() {
			@Override
			public void run() {
				if (DebugLog.isLoggable("Thread_detect", Log.DEBUG)) {
            		DebugLog.debug("Thread_detect","LicenseManagerImpl "
    					+ " name="+Thread.currentThread().getName()
                		+ ";id="+Thread.currentThread().getId());
            	}
				dispatchToListeners();
			}
		});
    }
    
    @Override
    public String getKey() {
        // Same key that LicenseManagerDelegate passes to FrameworkManager.findDelegate.
        return "mfe.mls";
    }

    @Override
    public void onInitialize() {
    	// Stops any attached service before the superclass initialization; nothing in this method
    	// starts it again.
    	if (service != null) service.stop();
        super.onInitialize();
    }

    @Override
    public void onLowMemory() {
    	// Calls start() on the attached service, if there is one.
    	if (service != null) service.start();
    }

    @Override
    public void onChildrenDone() {
        // Do nothing.
    }

    @Override
    public void addChild(final Inflatable child) {
        if (child instanceof LicenseService) {
            if (null != service) {
                // A second LicenseService is rejected, so the first one added stays in use; other
                // child types are only logged and dropped.
                throw new IllegalStateException("A Service has already been added");
            }
            service = (LicenseService) child;
        } else {
            if (DebugLog.isLoggable("JunkFilouImpl", Log.WARN)) {
                DebugLog.warn("JunkFilouImpl", "addItem() doens't support " + child.getClass());
            }
        }
    }
}
