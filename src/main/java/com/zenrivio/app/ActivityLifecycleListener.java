/*
 * Declares the callbacks a plug-in gets for one activity's creation, intent, configuration, theme,
 * title, state, options menu, visibility and destruction events. All of them except onBackPressed
 * name the activity they concern. The boolean methods report whether the listener handled or
 * changed something. LifecycleDispatcher decides how the results of several listeners are
 * combined, either first-true-wins or any-true.
 */
package com.zenrivio.app;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

public interface ActivityLifecycleListener {
    void onActivityCreate(Activity activity);

    void onActivityNewIntent(Activity activity, Intent intent);

    void onActivityConfigurationChanged(Activity activity, Configuration configuration);

    void onActivityApplyTheme(Activity activity, Resources.Theme theme, int resid, boolean first);

    void onActivityCreateWithState(Activity activity, Bundle savedInstanceState);

    void onActivityTitleChanged(Activity activity, CharSequence title, int color);

    /**
     * This is the only callback with no activity argument, so an implementation can't learn the
     * activity from the call and has to keep it itself.
     */
    boolean onBackPressed();

    boolean onActivityOptionsItemSelected(Activity activity, int panel, MenuItem item);

    boolean onActivityCreateOptionsMenu(Activity activity, Menu menu);

    void onActivityStart(Activity activity);

    void onActivityRestoreState(Activity activity, Bundle savedInstanceState);

    boolean onActivityPrepareOptionsMenu(Activity activity, Menu menu);

    void onActivityResume(Activity activity);

    void onActivitySaveState(Activity activity, Bundle outState);

    void onActivityOptionsMenuClosed(Activity activity, Menu menu);

    void onActivityPause(Activity activity);

    void onActivityPostCreate(Activity activity, Bundle savedInstanceState);

    void onActivityStop(Activity activity);

    void onActivityPostResume(Activity activity, Bundle savedInstanceState);

    void onActivityRestart(Activity activity);

    void onActivityUserLeave(Activity activity);

    void onActivityDestroy(Activity activity);

    void onActivityContentChanged(Activity activity);
}
