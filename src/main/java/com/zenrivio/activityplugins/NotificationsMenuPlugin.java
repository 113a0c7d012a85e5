/*
 * Keeps a notifications menu item in step with the visible count in NotificationTray, and shows a
 * tip balloon over it when the count grows. The plugin observes the tray from onActivityStart
 * until onActivityResume. Each update that changes the count records whether it grew and posts one
 * coalesced message to a main-looper handler, which invalidates the options menu and may show the
 * balloon. The menu hooks inflate the item, pick the icon level from the count and hide the item
 * when the count is zero; update and the create hook touch the count under the instance lock.
 */
package com.zenrivio.activityplugins;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LevelListDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.zenrivio.app.EmptyActivityCallbacks;
import com.zenrivio.app.IntentHelper;
import com.zenrivio.debug.DebugLog;
import com.zenrivio.framework.resources.R;
import com.zenrivio.notificationtray.NotificationTray;
import com.zenrivio.utils.MenuUtils;

import java.lang.ref.WeakReference;
import java.util.Observable;
import java.util.Observer;

public class NotificationsMenuPlugin extends EmptyActivityCallbacks implements Observer {
    /**
     * Held weakly so the plugin does not keep the activity alive. The handler and update both do
     * nothing once it is cleared.
     */
    private WeakReference<Activity> activityRef = null;

    /**
     * Last visible count seen, which also serves as the icon level.
     */
    private int notificationCount = 0;
    /**
     * True when the latest count change was an increase. The handler resets it after each message.
     */
    private boolean notificationsIncreased = false;
    private LevelListDrawable notificationIcon;
    /**
     * Whether the menu item was last shown with a nonzero count. The handler reads it before
     * invalidating, to decide on the balloon.
     */
    private boolean hasNotifications = false;
    private TipBalloon balloon;

    @Override
    public void onActivityCreateWithState(Activity activity, Bundle savedInstanceState) {
        activityRef = new WeakReference<Activity>(activity);
        // Seeds the count so that the first update reacts only to a real change.
        notificationCount = NotificationTray.getInstance(activity).visibleCount();
        balloon = new TipBalloon(activity,
                activity.getString(R.string.balloon_notification_text));

    }

    @Override
    public void onActivityCreate(Activity activity) {
        // Drops the balloon. The handler builds a new one if it later needs to show the tip.
        balloon = null;
    }


    @Override
    public void onActivityStart(Activity activity) {
        // Observation begins here and ends in onActivityResume, so tray changes reach update only
        // in between.
        NotificationTray.getInstance(activity).addObserver(this);
    }

    @Override
    public void onActivityResume(Activity activity) {
        NotificationTray.getInstance(activity).deleteObserver(this);
        // Also discards any pending refresh, so none runs after observation stops.
        handler.removeMessages(1);
    }

    @Override
    public void onActivityPause(Activity activity) {
        // A direct call with null arguments resyncs the count from the tray and posts a refresh if
        // the count changed.
        update(null,null);
    }

    @Override
    public void onActivityStop(Activity activity) {
        balloon.dismiss();

    }

    @Override
    public void onActivityConfigurationChanged(Activity activity, Configuration config) {
        balloon.dismiss();
    }



    @Override
    public boolean onActivityPrepareOptionsMenu(Activity activity, Menu menu) {
        // Inflates the notifications menu and keeps its LevelListDrawable icon, so the create hook
        // can set levels on it.
        activity.getMenuInflater().inflate(R.menu.notifications, menu);
        MenuItem notificationItem = menu.findItem(R.id.menu_notifications);
        if (notificationItem != null) {
            Drawable d = notificationItem.getIcon();
            if (d instanceof LevelListDrawable) {
                notificationIcon = (LevelListDrawable) d;
            }
        }
        return true;
    }

    @Override
    public boolean onActivityCreateOptionsMenu(Activity activity, Menu menu) {
        MenuItem notificationItem = menu.findItem(R.id.menu_notifications);
        if (notificationItem != null) {
            synchronized (this) {
                if (notificationIcon != null) {
                    // The count picks the icon level: with 3 notifications the drawable switches
                    // to the item whose level range covers 3, and that current drawable becomes
                    // the item's icon.
                    notificationIcon.setLevel(notificationCount);
                    Drawable currentIcon = notificationIcon.getCurrent();
                    notificationItem.setIcon(currentIcon);
                }
                // A count of zero hides and disables the item, and records that there are no
                // notifications.
                notificationItem.setVisible(notificationCount != 0);
                notificationItem.setEnabled(notificationCount != 0);
                hasNotifications = notificationCount!=0;
            }
        }

        return true;
    }

    @Override
    public boolean onActivityOptionsItemSelected(Activity activity, int panel, MenuItem item) {
        if (R.id.menu_notifications == item.getItemId()) {
            try {
                activity.startActivity(IntentHelper.createPackageIntent(activity,
                        "mcafee.intent.action.notifications"));
                // The item is consumed only if the activity starts. A failure is logged at debug
                // level and the method falls through to false.
                return true;
            }
            catch (Exception e) {
                if (DebugLog.isLoggable("NotificationsMenuPlugin", Log.DEBUG)) {
                    DebugLog.debugThrowable("NotificationsMenuPlugin", "onMenuItemSelected", e);
                }
            }
        }
        return false;
    }

    /**
     * The handler runs on the main looper, so menu invalidation and the balloon happen on the UI
     * thread even when update is called from another thread.
     */
    private final Handler handler = new Handler (Looper.getMainLooper()) {

        @Override
        public void handleMessage(Message message) {
            if (1 == message.what) {
                Activity activity = activityRef.get();
                if (activity != null) {
                    // Captured before the invalidate call, since a menu rebuild runs
                    // onActivityCreateOptionsMenu, which may rewrite hasNotifications.
                    boolean oldState = hasNotifications;
                    MenuUtils.invalidateOptionsMenu(activity);

                    // The tip shows only when the count grew, the item already showed
                    // notifications before this refresh, and the count is above zero. A jump from
                    // 0 to 2 therefore shows no balloon.
                    if (notificationsIncreased && oldState) {
                        if (notificationCount>0) {// Show a tip and dont bother if it is zero
                            View anchorView = activity.getWindow()
                                    .findViewById(R.id.menu_notifications);

                            if (balloon == null) {
                                balloon = new TipBalloon(activity,
                                        activity.getString(R.string.balloon_notification_text));
                            }

                            // The balloon needs a visible anchor, and any error from showing it is
                            // swallowed.
                            if (anchorView != null && anchorView.getVisibility() == View.VISIBLE) {
                                try {
                                    balloon.show(anchorView);
                                } catch (Exception e) {
                                    // ignored
                                }
                            }

                        }
                    }
                    // Cleared even when no balloon was shown, so the next message judges only
                    // fresh changes.
                    notificationsIncreased = false;
                }
            }
        }
    };


    @Override
    public void update(Observable observable ,Object o) {
        Activity activity = activityRef.get();
        if (activity != null) {
            synchronized (this) {
                int newNotificationCount = NotificationTray.getInstance(activity).visibleCount();
                if(newNotificationCount!= notificationCount) {
                    // Going from 2 to 5 sets the flag and going from 5 to 2 clears it. An
                    // unchanged count does nothing at all.
                    notificationsIncreased = notificationCount < newNotificationCount;
                    notificationCount = newNotificationCount;
                    // Several changes before the handler runs collapse into one message, which
                    // reads the latest count.
                    if(!handler.hasMessages(1)) {
                        handler.sendEmptyMessage(1);
                    }
                }
            }
        }
    }
}
