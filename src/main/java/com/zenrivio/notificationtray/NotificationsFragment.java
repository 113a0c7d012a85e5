/*
 * Shows the tray's notifications as rows split over two LinearLayouts, one for items at or above
 * the tray's high priority level and one for the rest, and keeps them in step with
 * NotificationTray as its Observer between onStart and onStop. update() reads the tray's items,
 * matches them to rows by id, stamps each seen row with the current generation and keeps rowList
 * sorted by descending priority. rebuildList(), run on the main thread, unbinds rows that are
 * stale or hold a different item, drops stale ones and rebinds the rest into the list their
 * priority selects. Hierarchy callbacks on both lists show or hide each list's container as rows
 * come and go.
 */
package com.zenrivio.notificationtray;

import com.zenrivio.batteryoptimizer.R;
import com.zenrivio.resources.ResourceIds;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenrivio.concurrent.TaskRunner;
import com.zenrivio.debug.DebugLog;
import com.zenrivio.fragment.toolkit.DialogicFragment;
import com.zenrivio.reporting.ReportManager;

import java.util.ArrayList;
import java.util.ListIterator;
import java.util.Observable;
import java.util.Observer;

/**
 * Displays the user notifications.
 */
@SuppressWarnings("UnusedDeclaration")
public class NotificationsFragment extends DialogicFragment implements ViewGroup.OnHierarchyChangeListener, Observer {
	/**
	 * Static, set in onCreateView and read only by row clicks; while it is null the id comparison
	 * in onClick is skipped.
	 */
	private static Context appContext;
    /**
     * A row containing information of a notification.
     */
    private static class NotificationRow {
        NotificationItem event;
        /**
         * Value of the fragment's generation counter at the last update() that saw this row's
         * item; rebuildList drops the row when this lags behind.
         */
        int generation;
        NotificationRowView view;

        NotificationRow(NotificationTray tray, NotificationItem event, int generation) {
            this.event = event;
            this.generation = generation;
            // The view starts unbound; its layout is inflated only on the first bind.
            view = new NotificationRowView(tray);
        }
    }

    /**
     * Displays the information of a notification row.
     */
    private static class NotificationRowView implements View.OnClickListener {
        NotificationTray tray;
        NotificationItem item;
        View rootView;
        View contentView;
        View suspendButton;
        ViewGroup contentContainer;
        /**
         * Set on each accepted click and cleared by a task posted 1000 ms later, so further taps
         * within that second are ignored.
         */
        private boolean clickLocked = false;

        NotificationRowView(NotificationTray tray) {
            this.tray = tray;
        }

        /**
         * Inflates the row layout once and reuses it, but creates a fresh content view from the
         * item on every call, so unbind must run between binds; the root must also be detached
         * first, since ViewGroup.addView rejects a child that already has a parent.
         */
        public void bind(NotificationItem item, LayoutInflater inflater, ViewGroup parent, int index) {
            this.item = item;
            View next;
            if (rootView == null) {
                // On demand inflation
                rootView = inflater.inflate(R.layout.notification_item, parent, false);
                rootView.setOnClickListener(this);
                suspendButton = rootView.findViewById(R.id.suspend);
                suspendButton.setOnClickListener(this);
                next = rootView.findViewById(R.id.next);
                contentContainer = (ViewGroup) rootView.findViewById(R.id.contentContainer);
            }
            else {
                next = rootView.findViewById(R.id.next);
            }

            // createView may return null, in which case nothing is added and unbind later skips
            // release.
            contentView = this.item.content.createView(inflater);
            if (contentView != null) {
                contentContainer.addView(contentView);
            }

            // Update State
			/*
			 * If flag 1 is set, hide the suspend button and show the next indicator.
			 */
            if (this.item.hasFlag(1)) {
                suspendButton.setVisibility(View.GONE);
                if (next != null) {
                    next.setVisibility(View.VISIBLE);
                }
            }
            else {
                suspendButton.setVisibility(View.VISIBLE);
                if (next != null) {
                    next.setVisibility(View.GONE);
                }
            }

		/*
		 * Add notification to the parent view.
		 */
            parent.addView(rootView);
        }

        /**
         * Detaches the row from whichever list holds it and releases the item's content, but keeps
         * rootView and its child references for the next bind; clearing item makes rebuildList see
         * row.event != view.item and rebind.
         */
        public void unbind() {
            if (rootView != null) {
			/*
			 * Remove notification from the parent view.
			 */
                ViewParent parent = rootView.getParent();
                if (parent != null && parent instanceof ViewGroup) {
                    ((ViewGroup) parent).removeView(rootView);
                }

				/*
				 * Remove the attached content view from its parent.
				 */
                if (contentView != null) {
                    contentContainer.removeView(contentView);
                    item.content.release();
                }

                item = null;
                contentView = null;
            }
        }

        @Override
        public void onClick(final View view) {
            if(!clickLocked){
            	// A Handler created here uses the calling thread's looper, which for a click
            	// listener is the UI thread.
            	Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
    				@Override
    				public void run() {
    					clickLocked = false;
    				}
                }, 1000);
            	clickLocked = true;
                PendingIntent pending = null;
                boolean remove = false;
                if (item != null) {
				/*
				 * Check if the clicked item is a notification or the action button.
				 */
                    if (view == rootView) {
                        // Tapping the row body sends the item's content intent; flag 2 decides
                        // whether the item is dismissed afterwards.
                        pending = item.contentIntent;
                        // Flag 2: dismiss the notification once it is opened
                        remove = item.hasFlag(2);
                        if(appContext!=null){
                        	// Only the item whose id equals this resource integer reports an
                        	// analytics event, labelled with the item's text.
                        	if (item.id == appContext.getResources().getInteger(R.integer.ap_ntf_new_app_id)){
								String action = item.text.toString();
								ReportManager.getInstance().trackEvent("App Reputation", "Risky In-App Notification Clicked", action, 0);
							}
                        }
                    }
                    else if (view == suspendButton) {
                        // The suspend button sends the delete intent and always dismisses the
                        // item.
                        pending = item.deleteIntent;
						String action = item.text.toString();
						ReportManager.getInstance().trackEvent("Notification", "User canceleld", action, 0);
                        remove = true;
                    }
                }

                if (pending != null) {
                    try {
                        // PendingIntent.send can throw if the intent was cancelled; the failure is
                        // only logged and the dismiss below still runs.
                        pending.send();
                    } catch (Exception e) {
                        if (DebugLog.isLoggable(TAG, Log.DEBUG)) {
                            DebugLog.debugThrowable(TAG, "onClick(" + item.toString() + "), send: " + pending.toString(), e);
                        }
                    }
                }

                if (remove) {
                    // Passing true makes the tray record the id as user-cancelled and call its
                    // listener; the removal reaches this fragment later through the tray's
                    // observer notification.
                    tray.dismiss(item.id, true);
                }
            }
        }
    }

    // ---------------------------------------------------------------------------------------------

    private LayoutInflater inflater;
    private View contentView;
    private View emptyView;
    private TextView summaryView;
    private ViewGroup container;
    private static final String TAG = "NotificationsFragment";
    /**
     * Lookup by notification id; rowList holds the same row objects ordered by descending
     * priority.
     */
    private final SparseArray<NotificationRow> rows = new SparseArray<NotificationRow>();
    private final ArrayList<NotificationRow> rowList = new ArrayList<NotificationRow>();
    /**
     * Incremented on each update() so rebuildList can tell rows seen in this pass from rows whose
     * item left the tray.
     */
    private int generation = 0;
    private NotificationTray tray;
    private View notificationsContainer;
    private LinearLayout notificationsList;
    private View recommendationsContainer;
    private LinearLayout recommendationsList;
    /**
     * Protected so a subclass can inflate another layout, which must still contain every id looked
     * up in onCreateView.
     */
    protected int layoutId = R.layout.notifications_fragment;

    /**
     * Message 1 runs rebuildList on the main thread for updates that arrive on another thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1: {
                    rebuildList();
                    break;
                }
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(layoutId, container, false);
        appContext = getActivity().getApplicationContext();
        tray = NotificationTray.getInstance(this.getActivity());
        this.inflater = inflater;
        emptyView = root.findViewById(R.id.empty);
        contentView = root.findViewById(R.id.content);
        summaryView = (TextView) root.findViewById(R.id.summary);
        this.container = (ViewGroup) root.findViewById(R.id.container);
        notificationsContainer = root.findViewById(R.id.notifications_container);
        notificationsList = (LinearLayout) root.findViewById(R.id.notifications);
        notificationsList.setOnHierarchyChangeListener(this);
        recommendationsContainer = root.findViewById(R.id.recommendations_container);
        recommendationsList = (LinearLayout) root.findViewById(R.id.recommendations);
        recommendationsList.setOnHierarchyChangeListener(this);

        return root;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Register notification listener (to be notified of notifications changes)
        tray.addObserver(this);
        // Syncs at once, since tray changes made while stopped were not observed.
        update(null, null);
    }

    @Override
    public void onStop() {
        super.onStop();
        tray.deleteObserver(this);
    }

    @Override
    public void onDestroyView() {
        // Synchronized with update and rebuildList, which can run while a tray notification is
        // being handled.
        synchronized (this) {
            for (NotificationRow row : rowList) {
                row.view.unbind();
            }
            rows.clear();
            rowList.clear();
            inflater = null;
            emptyView = null;
            contentView = null;
            this.container = null;
            recommendationsList.setOnHierarchyChangeListener(null);
            notificationsList.setOnHierarchyChangeListener(null);
        }

        super.onDestroyView();
    }

    @Override
    public void update(Observable observable, Object data) {
        synchronized (this) {
            // A null container means no view exists, before onCreateView or after onDestroyView,
            // so late tray notifications are ignored.
            if (container == null) {
                return;
            }

            generation++;

            final NotificationItem[] notifications = tray.getNotifications();
            // A count mismatch catches removals even when no row is new or changed: if the tray
            // had 3 items and now has 2, update becomes true and the missing row, keeping its old
            // generation, is dropped in rebuildList.
            boolean update = notifications.length != rows.size();
            for (final NotificationItem item : notifications) {
                NotificationRow row = rows.get(item.id);
                if (row == null) {
                    row = new NotificationRow(tray, item, generation);
                    rows.put(item.id, row);
                    insertRow(row);
                    update = true;
                }
                else {
				/*
				 * Check if notification item has changed and update it.
				 */
                    row.generation = generation;
                    // Reference comparison, so any new NotificationItem object for the same id
                    // counts as a change.
                    if (row.event != item) {
                        int oldPriority = row.event.priority;
                        row.event = item;

					/*
					 * In case priority changed the row will reposition on the notifications list
					 */
                        if (oldPriority != item.priority) {
                            // A priority change re-sorts the row; rebuildList then rebinds it into
                            // the list the new priority selects.
                            rowList.remove(row);
                            insertRow(row);
                        }

                        update = true;
                    }
                }
            }

            if (update) {
                // Off the main thread the rebuild is posted, and hasMessages keeps at most one
                // pending; on the main thread control falls out of the lock and calls rebuildList
                // directly.
                if ((handler.getLooper().getThread().getId() != Thread.currentThread().getId())) {
				/*
				 * Rebuild is needed, send a message to run it in the UI thread.
				 */
                    if (!handler.hasMessages(1)) {
                        handler.sendEmptyMessage(1);
                    }
                    return;
                }
            }
            else {
                return;
            }
        }

        rebuildList();
    }

    protected void rebuildList() {
        synchronized (this) {
            final int highPriority = this.tray.getHighPriorityLevel();
            final ListIterator<NotificationRow> iterator = rowList.listIterator();
            while (iterator.hasNext()) {
                NotificationRow row = iterator.next();
                // Check if the row changed
                if (!(row.generation == generation && row.event == row.view.item)) {
                    row.view.unbind();
                    if (row.generation != generation) {
                        // Stale rows are removed from both collections through the iterator so the
                        // loop stays valid.
                        rows.remove(row.event.id);
                        iterator.remove();
                    }
                    else {
                        // Insert the row at the right list
                        LinearLayout list = (row.event.priority >= highPriority) ? notificationsList : recommendationsList;
                        // Binding adds the row view at the end of the list chosen by comparing
                        // priority with the tray's high priority level.
                        row.view.bind(row.event, inflater, list, iterator.previousIndex());
                    }
                }
            }

            // Update notifications visibility
            if (emptyView != null) {
                if (rowList.isEmpty()) {
                    emptyView.setVisibility(View.VISIBLE);
                    contentView.setVisibility(View.GONE);
                }
                else {
                    contentView.setVisibility(View.VISIBLE);
                    emptyView.setVisibility(View.GONE);
                }

            }

            // Update summary
            if (summaryView != null) {
                // The singular text is used for exactly one row, the plural one for any other
                // count, zero included.
                summaryView.setText((1 == rowList.size()) ? ResourceIds.StringIds.notification_guideline_one : ResourceIds.StringIds.notification_guideline_multiple);
            }

        }
    }

    /**
     * Inserts before the first row whose priority is less than or equal to the new one, so equal
     * priorities put the newest first: with priorities [5,3,1], a 3 goes at index 1 giving
     * [5,3,3,1], and a 0 is appended.
     */
    private void insertRow(NotificationRow row) {
	/*
	 * List is sorted by priorities so table is built from larger priorities to smaller priorities.
	 */
        for (int i = 0; i < rowList.size(); i++) {
            if (rowList.get(i).event.priority <= row.event.priority) {
                rowList.add(i, row);
                return;
            }
        }
        rowList.add(row);
    }

    /**
     * Called when a new item has been added to the notifications or recommendations list.
     */
    @Override
    public void onChildViewAdded(View parent, View child) {
        // When a row enters either list, the list's parent is treated as its container and made
        // visible if hidden.
        if (parent != null && (parent.getId() == R.id.notifications || parent.getId() == R.id.recommendations)) {
            if (parent.getParent() != null && ((ViewGroup) parent.getParent()).getVisibility() != View.VISIBLE) {
                ((ViewGroup) parent.getParent()).setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Called when an item has been removed or suspended from the notifications or recommendations list.
     */
    @Override
    public void onChildViewRemoved(View parent, View child) {
        if (parent != null && (parent.getId() == R.id.notifications || parent.getId() == R.id.recommendations)) {
            // When the recommendations or notifications list is empty, hide their containers
            if (((ViewGroup) parent).getChildCount() <= 1) {

			/*
			 * Update notification container visibility on a separate task.
			 * onChildViewRemoved is called before removing the actual child from its parent, we need to postpone the updates.
			 */
                TaskRunner.post(new Runnable() {
                    @Override
                    public void run() {
                        updateContainerVisibility();
                    }
                });
            }
        }
    }

    /**
     * Updates the visibility for notifications and recommendations lists.
     */
    private void updateContainerVisibility() {
        // Each container is visible exactly when its list has at least one child.
        if (recommendationsList.getChildCount() <= 0) {
            recommendationsContainer.setVisibility(View.GONE);
        }
        else {
            recommendationsContainer.setVisibility(View.VISIBLE);
        }

        if (notificationsList.getChildCount() <= 0) {
            notificationsContainer.setVisibility(View.GONE);
        }
        else {
            notificationsContainer.setVisibility(View.VISIBLE);
        }
    }
}
