/*
 * Notifications screen that hosts a SlidingDrawer. On a fresh start it animates the drawer open
 * just before the first draw, and on recreation it restores the drawer's state. Back, or the
 * notifications menu item, closes an open drawer first, and when the drawer reports that it has
 * closed, the activity finishes. A fresh start also finishes the activities matched by a
 * same-class filter.
 */
package com.zenrivio.app;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;

import com.zenrivio.activitystack.ActivityFilters;
import com.zenrivio.activitystack.ActivityStackDelegate;
import com.zenrivio.concurrent.TaskRunner;
import com.zenrivio.resources.common.R;
import com.zenrivio.widget.SlidingDrawer;

public class NotificationsActivity extends BaseActivity implements SlidingDrawer.OnDrawerCloseListener {
	private SlidingDrawer slidingDrawer;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.notifications_screen);

		final View drawerView = findViewById(R.id.slider);
		if (drawerView != null && drawerView instanceof SlidingDrawer) {
			slidingDrawer = (SlidingDrawer) drawerView;
			slidingDrawer.setOnDrawerCloseListener(this);
			if (savedInstanceState != null){
				slidingDrawer.restoreState();
			} else {
				// Opening waits for the first pre-draw, when the drawer has been laid out. The
				// listener removes itself so it runs only once, and the animation is posted to run
				// after the current draw pass.
				slidingDrawer.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
					@Override
					public boolean onPreDraw() {
						slidingDrawer.getViewTreeObserver().removeOnPreDrawListener(this);
						TaskRunner.post(new Runnable() {
							@Override
							public void run() {
								slidingDrawer.animateOpen();
							}
						});
						return true;
					}
				});
			}
		}

		if (savedInstanceState == null) {
			new ActivityStackDelegate(this).finishActivities(new ActivityFilters.SameClassFilter(this));
		}
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		if (R.id.menu_notifications == item.getItemId()) {
			// Goes through back handling, so an open drawer closes before the activity finishes.
			onBackPressed();
			return true;
		} else {
			return super.onMenuItemSelected(featureId, item);
		}
	}

	@Override
	public boolean ensureResources() {
		// Back is consumed when the listener takes it or when an open drawer is closed. The drawer
		// then reports closing through onComplete, which finishes the activity. Returns false only
		// when neither applies, so the platform handles back.
		if (!super.ensureResources()) {
			if (slidingDrawer != null && slidingDrawer.isOpened()) {
				slidingDrawer.close();
			} else {
				return false;
			}
		}
		return true;
	}

	@Override
	public void onComplete() {
		finish();
	}
}
