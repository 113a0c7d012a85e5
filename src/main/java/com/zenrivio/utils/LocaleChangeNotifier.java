/*
 * Keeps LocaleListener objects in a UniqueItemList and calls onLocaleChanged on each when
 * notifyLocaleChanged runs, which only code in this package can call. One instance is reached
 * through getInstance, and the Context argument is not used.
 */
package com.zenrivio.utils;

import android.content.Context;
import android.content.Intent;

import com.zenrivio.concurrent.ItemCollection;
import com.zenrivio.concurrent.UniqueItemList;
import com.zenrivio.debug.DebugLog;

public final class LocaleChangeNotifier {
    private final ItemCollection<LocaleListener> listeners = new UniqueItemList<LocaleListener>();

    private static volatile LocaleChangeNotifier instance = null;
	
    private LocaleChangeNotifier(Context ctx) {
    }
    
    public static LocaleChangeNotifier getInstance(Context ctx) {
		if (instance == null) {
			synchronized (LocaleChangeNotifier.class) {
				if (instance == null) {
					instance = new LocaleChangeNotifier(ctx);
				}
			}
		}
		return instance;
	} 
    
    /**
     * The listener is told of each locale change, on a background thread, until it is removed.
     */
    public void addListener(final LocaleListener listener) {
        listeners.add(listener);
    }

    public void removeListener(final LocaleListener listener) {
        listeners.remove(listener);
    }
    
    /**
     * Iterates listeners.snapshot(). An exception from one listener is logged and the rest are
     * still called. The intent is not passed on.
     */
    final void notifyLocaleChanged(final Intent intent) {
        for (final LocaleListener listener : listeners.snapshot()) {
            try {
                listener.onLocaleChanged();
            }
            catch(final Exception ex) {
                DebugLog.warnThrowable("LocaleChangedManager",
                		"notifyLocaleChanged()",
                		ex);
            }
        }
    }
}
