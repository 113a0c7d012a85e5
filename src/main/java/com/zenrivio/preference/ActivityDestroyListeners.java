package com.zenrivio.preference;

import android.preference.PreferenceManager;

import java.lang.reflect.Method;

/**
 * Static utility class for calling the hidden Activity destroy listener methods for
 * {@link PreferenceManager}.
 */
public class ActivityDestroyListeners {

    /**
     * The reflected methods are cached for the whole process, and synchronized methods guard the
     * lazy lookup.
     */
    private static Method registerMethod = null;
    private static Method unregisterMethod = null;

    /**
     * Registers a listener to be notified when the activity is destroyed.
     * @param manager the preference manager.
     * @param listener listener to be notified of activity destruction.
     */
    public static synchronized void registerDestroyListener(PreferenceManager manager,
            PreferenceManager.OnActivityDestroyListener listener) {
        // If the lookup failed, the field stays null. invoke then throws, the catch turns the call
        // into a no-op, and the lookup is retried on the next call.
        if (null == registerMethod) {
            loadListenerMethods();
        }
        try {
            registerMethod.invoke(manager, listener);
        } catch (Exception e) {
            // Ignore failures of the hidden API
        }
    }

    /**
     * Unregisters a listener previously registered using {@link #registerDestroyListener}.
     * @param listener listener to be notified of activity destruction.
     */
    public static synchronized void unregisterDestroyListener(PreferenceManager manager,
            PreferenceManager.OnActivityDestroyListener listener) {
        if (null == unregisterMethod) {
            loadListenerMethods();
        }
        try {
            unregisterMethod.invoke(manager, listener);
        } catch (Exception e) {
            // Ignore failures of the hidden API
        }
    }

    /**
     * The listener methods are not public, so they are looked up by name and made accessible. Any
     * failure leaves the fields null.
     */
    private static void loadListenerMethods() {
        try {
            registerMethod =
                    PreferenceManager.class.getDeclaredMethod("registerOnActivityDestroyListener",
                    PreferenceManager.OnActivityDestroyListener.class);
            registerMethod.setAccessible(true);
            unregisterMethod =
                PreferenceManager.class.getDeclaredMethod("unregisterOnActivityDestroyListener",
                PreferenceManager.OnActivityDestroyListener.class);
            unregisterMethod.setAccessible(true);
        } catch (Exception e) {
            // Ignore failures of the hidden API
        }
    }
}
