/*
 * Builds a PreferenceManager through its non-public constructor and forwards an activity's
 * lifecycle calls and screen calls to it by reflection. Every method except inflateFromResource
 * and findPreference goes through call. call looks the member up by name and parameter types on
 * each use and turns any failure, including a missing manager, into null. Callers therefore see
 * null or false where the platform lacks a member. inflateFromResource instead reports such
 * failures as exceptions.
 */
package com.zenrivio.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Drives a PreferenceManager for PreferenceFragmentEx through the platform's non-public members:
 * the manager an activity's preference screens are built by, and the calls an activity makes on it.
 */
final class PreferenceHelper {
    private final PreferenceManager manager;

    PreferenceHelper(Activity activity, int firstRequestCode) {
        PreferenceManager created = null;
        try {
            Constructor<PreferenceManager> constructor =
                    PreferenceManager.class.getDeclaredConstructor(Activity.class, int.class);
            // setAccessible is needed because the constructor is not public. Without it,
            // newInstance throws and the manager stays null.
            constructor.setAccessible(true);
            created = constructor.newInstance(activity, firstRequestCode);
        } catch (Exception e) {
            // Without the manager every call below does nothing and returns null or false.
        }
        manager = created;
    }

    private Object call(String name, Class<?>[] types, Object... args) {
        if (manager == null) {
            return null;
        }
        try {
            Method method = PreferenceManager.class.getDeclaredMethod(name, types);
            method.setAccessible(true);
            // Reflection boxes the result, so a boolean comes back as a Boolean and a void method
            // returns null.
            return method.invoke(manager, args);
        } catch (Exception e) {
            return null;
        }
    }

    void dispatchActivityStop() {
        call("dispatchActivityStop", new Class<?>[0]);
    }

    void dispatchActivityDestroy() {
        call("dispatchActivityDestroy", new Class<?>[0]);
    }

    void dispatchActivityResult(int requestCode, int resultCode, Intent data) {
        call("dispatchActivityResult", new Class<?>[] { int.class, int.class, Intent.class },
                requestCode, resultCode, data);
    }

    /**
     * True when the screen differs from the one set before.
     */
    boolean setPreferences(PreferenceScreen screen) {
        // A null result from call counts as false, whether the call failed or there was no
        // manager. A failed call therefore reads the same as an unchanged screen.
        return Boolean.TRUE.equals(call("setPreferences", new Class<?>[] { PreferenceScreen.class }, screen));
    }

    PreferenceScreen getPreferenceScreen() {
        return (PreferenceScreen) call("getPreferenceScreen", new Class<?>[0]);
    }

    PreferenceScreen inflateFromResource(Context context, int resId, PreferenceScreen root)
            throws IllegalAccessException, InvocationTargetException {
        try {
            Method method = PreferenceManager.class.getDeclaredMethod("inflateFromResource",
                    Context.class, int.class, PreferenceScreen.class);
            method.setAccessible(true);
            // An exception thrown inside the platform method arrives wrapped in
            // InvocationTargetException. A missing method is rethrown as IllegalAccessException,
            // so callers handle only the two declared types.
            return (PreferenceScreen) method.invoke(manager, context, resId, root);
        } catch (NoSuchMethodException e) {
            throw new IllegalAccessException(e.getMessage());
        }
    }

    Preference findPreference(CharSequence key) {
        // findPreference is public, so it is called directly, without reflection.
        return manager != null ? manager.findPreference(key) : null;
    }
}
