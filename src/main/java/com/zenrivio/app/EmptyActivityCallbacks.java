/*
 * Provides an empty implementation of each ActivityLifecycleListener callback, so a subclass can
 * override only the hooks it needs instead of writing every one. The void methods do nothing, the
 * four boolean ones return false, and the class holds no fields.
 */
package com.zenrivio.app;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

/**
 * Not abstract, so it can also be registered directly as a listener that ignores every event.
 */
public class EmptyActivityCallbacks implements ActivityLifecycleListener {

    @Override
    public void onActivityCreateWithState(Activity activity, Bundle savedInstanceState) {       
    }

    @Override
    public void onActivityNewIntent(Activity activity, Intent intent) {
    }

    @Override
    public void onActivityCreate(Activity activity) {
    }

    @Override
    public void onActivityStart(Activity activity) {
    }

    @Override
    public void onActivityResume(Activity activity) {
    }

    @Override
    public void onActivityPause(Activity activity) {
    }

    @Override
    public void onActivityStop(Activity activity) {
    }

    @Override
    public void onActivitySaveState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityRestoreState(Activity activity, Bundle state) {
    }

    @Override
    public void onActivityRestart(Activity activity) {
    }

    @Override
    public void onActivityPostCreate(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityPostResume(Activity activity, Bundle state) {
    }

    @Override
    public void onActivityUserLeave(Activity activity) {
    }

    @Override
    public void onActivityDestroy(Activity activity) {
    }

    @Override
    public void onActivityConfigurationChanged(Activity activity, Configuration newConfig) {
    }

    @Override
    public void onActivityApplyTheme(Activity activity, Resources.Theme theme, int resid, boolean first) {       
    }

    @Override
    public void onActivityTitleChanged(Activity activity, CharSequence title, int color) {       
    }

    @Override
    public boolean onActivityPrepareOptionsMenu(Activity activity, Menu menu) {
        // Returns false unless a subclass overrides it; the other menu and back-press callbacks
        // below use the same default.
        return false;
    }

    @Override
    public boolean onActivityCreateOptionsMenu(Activity activity, Menu menu) {
        return false;
    }

    @Override
    public void onActivityOptionsMenuClosed(Activity activity, Menu menu) {
    }

    @Override
    public boolean onActivityOptionsItemSelected(Activity activity, int featureId, MenuItem item) {
        return false;
    }

    /**
     * Unlike the other callbacks it takes no Activity, so an override cannot tell from its
     * arguments which activity saw the back press.
     */
    @Override
    public boolean onBackPressed() {
        return false;
    }

    @Override
    public void onActivityContentChanged(Activity activity) {
    }

}
