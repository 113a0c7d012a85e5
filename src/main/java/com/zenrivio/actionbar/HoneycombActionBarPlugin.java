/*
 * Action-bar plugin for Honeycomb and later. It requests the action-bar window feature and
 * installs the actionbar layout as the bar's custom view. It forces items of the action-bar menu
 * group into the bar. It also hides a divider once the custom view reaches its parent's right
 * edge. The layout listener is added in onActivityCreateWithState only when the divider exists,
 * and removed in onActivityCreate, which also clears both view fields.
 */
package com.zenrivio.actionbar;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewParent;
import android.view.Window;

import com.zenrivio.framework.resources.R;

@TargetApi(android.os.Build.VERSION_CODES.HONEYCOMB)
public class HoneycombActionBarPlugin extends ActionBarBasePlugin implements View.OnLayoutChangeListener {

    /**
     * Both fields are set together, so a non-null customView implies a non-null dividerView, which
     * onLayoutChange relies on.
     */
    private View customView = null;
    private View dividerView = null;

    @Override
    public void onActivitySaveState(Activity activity, Bundle outState) {
        // Android requires window features to be requested before content is set.
        activity.requestWindowFeature(Window.FEATURE_ACTION_BAR);
        super.onActivitySaveState(activity, outState);
    }

    @Override
    public void onActivityCreateWithState(Activity activity, Bundle savedInstanceState) {
        ActionBar actionBar = activity.getActionBar();

        if (actionBar != null) {
            actionBar.setCustomView(R.layout.actionbar);
            // Replaces all display options with custom-only, which turns off the default title and
            // home display.
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

            View view = actionBar.getCustomView();
            if (view != null) {
                dividerView = view.findViewById(R.id.actionbar_divider);

                // Without a divider there is nothing to toggle, so no listener is added and
                // customView stays null.
                if (dividerView != null) {
                    customView = view;
                    customView.addOnLayoutChangeListener(this);
                }
            }
        }

        super.onActivityCreateWithState(activity, savedInstanceState);
    }

    @Override
    public void onActivityCreate(Activity activity) {
        if (customView != null) {
            customView.removeOnLayoutChangeListener(this);
            customView = null;
            dividerView = null;
        }
        
        super.onActivityCreate(activity);
    }

    @Override
    public boolean onActivityCreateOptionsMenu(Activity activity, Menu menu) {
        for (int i = 0; i < menu.size(); i += 1) {
            MenuItem item = menu.getItem(i);
            if (R.id.actionbar_menugroup == item.getGroupId()) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                // Disabled items in the group are hidden rather than shown greyed out.
                item.setVisible(item.isEnabled());
            }
        }

        return super.onActivityCreateOptionsMenu(activity, menu);
    }

    @Override
    public void onLayoutChange(View view, int left, int top, int right, int bottom,
            int oldLeft, int oldTop, int oldRight, int oldBottom) {
        ViewParent viewParent = view.getParent();
        if (viewParent != null && viewParent instanceof View) {
            // The divider shows only while the view's right edge stops short of the parent width.
            // For example, right 480 in a 480-wide parent hides it, while 470 shows it.
            int visibility = (right < ((View)viewParent).getWidth()) ?
                    View.VISIBLE : View.GONE;

            // Acts only on a real change, so repeated layout passes do not keep requesting
            // layouts.
            if (visibility != dividerView.getVisibility()) {
                dividerView.setVisibility(visibility);

                // The layout request is posted because this runs inside a layout pass. The null
                // check covers onActivityCreate clearing the field before the post runs.
                dividerView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (dividerView != null) {
                            dividerView.requestLayout();
                        }
                    }
                }, 0);
            }
        }
    }
}
