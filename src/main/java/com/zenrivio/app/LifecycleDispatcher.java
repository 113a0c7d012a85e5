/*
 * Fans each ActivityLifecycleListener callback out to every registered listener, in the order they
 * were added. Void callbacks reach every listener. The create and prepare options menu calls also
 * reach every listener and return true if any of them did. Item selection and back presses stop at
 * the first listener that reports it handled the event. The only shared state is the listener
 * list. Listeners can be added but never removed.
 */
package com.zenrivio.app;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import java.util.Iterator;
import java.util.LinkedList;

class LifecycleDispatcher implements ActivityLifecycleListener {
    /**
     * LinkedList keeps insertion order, and that order is the delivery order. Its fail-fast
     * iterator means a listener must not be added while a dispatch is running.
     */
    private final LinkedList<ActivityLifecycleListener> listeners = new LinkedList<>();

    LifecycleDispatcher() {
    }

    /**
     * Null is ignored, so the result of ActivityPluginDelegate.createActivityListener can be
     * passed in unchecked. The same listener added twice is called twice.
     */
    public void addListener(ActivityLifecycleListener listener) {
        if(listener != null) {
            this.listeners.add(listener);
        }

    }

    @Override
    public void onActivityNewIntent(Activity activity, Intent newIntent) {
        // An exception thrown by one listener ends the loop, so the listeners after it miss this
        // event.
        Iterator iterator = this.listeners.iterator();

        while(iterator.hasNext()) {
            ActivityLifecycleListener listener = (ActivityLifecycleListener)iterator.next();
            listener.onActivityNewIntent(activity, newIntent);
        }

    }

    @Override
    public void onActivityCreateWithState(Activity activity, Bundle savedInstanceState) {
        Iterator iterator = this.listeners.iterator();

        while(iterator.hasNext()) {
            ActivityLifecycleListener listener = (ActivityLifecycleListener)iterator.next();
            listener.onActivityCreateWithState(activity, savedInstanceState);
        }

    }

    @Override
    public void onActivityCreate(Activity activity) {
        Iterator iterator = this.listeners.iterator();

        while(iterator.hasNext()) {
            ActivityLifecycleListener listener = (ActivityLifecycleListener)iterator.next();
            listener.onActivityCreate(activity);
        }

    }

    @Override
    public void onActivityStart(Activity activity) {
        Iterator iterator = this.listeners.iterator();

        while(iterator.hasNext()) {
            ActivityLifecycleListener listener = (ActivityLifecycleListener)iterator.next();
            listener.onActivityStart(activity);
        }

    }

    @Override
    public void onActivityResume(Activity activity) {
        Iterator iterator = this.listeners.iterator();

        while(iterator.hasNext()) {
            ActivityLifecycleListener listener = (ActivityLifecycleListener)iterator.next();
            listener.onActivityResume(activity);
        }

    }

    @Override
    public void onActivityPause(Activity activity) {
        Iterator iterator = this.listeners.iterator();

        while(iterator.hasNext()) {
            ActivityLifecycleListener listener = (ActivityLifecycleListener)iterator.next();
            listener.onActivityPause(activity);
        }

    }

    @Override
    public void onActivityStop(Activity activity) {
        Iterator iterator = this.listeners.iterator();

        while(iterator.hasNext()) {
            ActivityLifecycleListener listener = (ActivityLifecycleListener)iterator.next();
            listener.onActivityStop(activity);
        }

    }

    @Override
    public void onActivitySaveState(Activity activity, Bundle outState) {
        // Every listener writes into the same outState bundle, so a listener that uses a key an
        // earlier one already put replaces that value.
        Iterator iterator = this.listeners.iterator();

        while(iterator.hasNext()) {
            ActivityLifecycleListener listener = (ActivityLifecycleListener)iterator.next();
            listener.onActivitySaveState(activity, outState);
        }

    }

    @Override
    public void onActivityRestoreState(Activity activity, Bundle savedInstanceState) {
        // All listeners read from one shared savedInstanceState object.
        Iterator iterator = this.listeners.iterator();

        while(iterator.hasNext()) {
            ActivityLifecycleListener listener = (ActivityLifecycleListener)iterator.next();
            listener.onActivityRestoreState(activity, savedInstanceState);
        }

    }

    @Override
    public void onActivityRestart(Activity activity) {
        Iterator iterator = this.listeners.iterator();

        while(iterator.hasNext()) {
            ActivityLifecycleListener listener = (ActivityLifecycleListener)iterator.next();
            listener.onActivityRestart(activity);
        }

    }

    @Override
    public void onActivityPostCreate(Activity activity, Bundle savedInstanceState) {
        Iterator iterator = this.listeners.iterator();

        while(iterator.hasNext()) {
            ActivityLifecycleListener listener = (ActivityLifecycleListener)iterator.next();
            listener.onActivityPostCreate(activity, savedInstanceState);
        }

    }

    @Override
    public void onActivityPostResume(Activity activity, Bundle savedInstanceState) {
        Iterator iterator = this.listeners.iterator();

        while(iterator.hasNext()) {
            ActivityLifecycleListener listener = (ActivityLifecycleListener)iterator.next();
            listener.onActivityPostResume(activity, savedInstanceState);
        }

    }

    @Override
    public void onActivityUserLeave(Activity activity) {
        Iterator iterator = this.listeners.iterator();

        while(iterator.hasNext()) {
            ActivityLifecycleListener listener = (ActivityLifecycleListener)iterator.next();
            listener.onActivityUserLeave(activity);
        }

    }

    @Override
    public void onActivityDestroy(Activity activity) {
        // Listeners remain in the list after destroy, because this class has no way to remove
        // them.
        Iterator iterator = this.listeners.iterator();

        while(iterator.hasNext()) {
            ActivityLifecycleListener listener = (ActivityLifecycleListener)iterator.next();
            listener.onActivityDestroy(activity);
        }

    }

    @Override
    public void onActivityContentChanged(Activity activity) {
        Iterator iterator = this.listeners.iterator();

        while(iterator.hasNext()) {
            ActivityLifecycleListener listener = (ActivityLifecycleListener)iterator.next();
            listener.onActivityContentChanged(activity);
        }

    }

    @Override
    public void onActivityConfigurationChanged(Activity activity, Configuration newConfig) {
        Iterator iterator = this.listeners.iterator();

        while(iterator.hasNext()) {
            ActivityLifecycleListener listener = (ActivityLifecycleListener)iterator.next();
            listener.onActivityConfigurationChanged(activity, newConfig);
        }

    }

    @Override
    public void onActivityApplyTheme(Activity activity, Resources.Theme theme, int resid, boolean first) {
        // The theme, resid and first flag go through to every listener unchanged.
        Iterator iterator = this.listeners.iterator();

        while(iterator.hasNext()) {
            ActivityLifecycleListener listener = (ActivityLifecycleListener)iterator.next();
            listener.onActivityApplyTheme(activity, theme, resid, first);
        }

    }

    @Override
    public void onActivityTitleChanged(Activity activity, CharSequence title, int color) {
        Iterator iterator = this.listeners.iterator();

        while(iterator.hasNext()) {
            ActivityLifecycleListener listener = (ActivityLifecycleListener)iterator.next();
            listener.onActivityTitleChanged(activity, title, color);
        }

    }

    // Every listener is called; the result is true if any of them returned true.
    @Override
    public boolean onActivityPrepareOptionsMenu(Activity activity, Menu menu) {
        boolean rebuild = false;

        ActivityLifecycleListener listener;
        // The update clause runs after the body, so each listener is fetched first and then
        // called. Because |= does not short-circuit, a listener that returns true doesn't stop the
        // later ones. Example: three listeners return false, true, false; all three run and the
        // result is true.
        for(Iterator iterator = this.listeners.iterator(); iterator.hasNext(); rebuild |= listener.onActivityPrepareOptionsMenu(activity, menu)) {
            listener = (ActivityLifecycleListener)iterator.next();
        }

        return rebuild;
    }

    /**
     * Unlike item selection, every listener gets the chance to add to the menu. The result is true
     * if at least one listener returns true, and false for an empty list.
     */
    @Override
    public boolean onActivityCreateOptionsMenu(Activity activity, Menu menu) {
        boolean created = false;

        ActivityLifecycleListener listener;
        for(Iterator iterator = this.listeners.iterator(); iterator.hasNext(); created |= listener.onActivityCreateOptionsMenu(activity, menu)) {
            listener = (ActivityLifecycleListener)iterator.next();
        }

        return created;
    }

    @Override
    public void onActivityOptionsMenuClosed(Activity activity, Menu menu) {
        Iterator iterator = this.listeners.iterator();

        while(iterator.hasNext()) {
            ActivityLifecycleListener listener = (ActivityLifecycleListener)iterator.next();
            listener.onActivityOptionsMenuClosed(activity, menu);
        }

    }

    // Stops at the first listener that handles the item.
    @Override
    public boolean onActivityOptionsItemSelected(Activity activity, int panel, MenuItem item) {
        Iterator iterator = this.listeners.iterator();

        ActivityLifecycleListener listener;
        // Example: listeners A, B and C, where B returns true. A and B are called, C never sees
        // the item, and the result is true. An empty list returns false at once.
        do {
            if(!iterator.hasNext()) {
                return false;
            }

            listener = (ActivityLifecycleListener)iterator.next();
        } while(!listener.onActivityOptionsItemSelected(activity, panel, item));

        return true;
    }

    /**
     * Follows the same first-handler-wins rule as item selection. Listeners after the one that
     * returns true are never called, and an empty list gives false.
     */
    @Override
    public boolean onBackPressed() {
        Iterator iterator = this.listeners.iterator();

        ActivityLifecycleListener listener;
        do {
            if(!iterator.hasNext()) {
                return false;
            }

            listener = (ActivityLifecycleListener)iterator.next();
        } while(!listener.onBackPressed());

        return true;
    }
}
