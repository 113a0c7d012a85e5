/*
 * Runs a paged tutorial: a ScrollLayout holds the pages and a row of ImageView dots marks the
 * current one, with that dot disabled and the rest enabled. A page change can start from the arrow
 * buttons, which move currentPage and then snap the layout, or from the layout's onViewChange
 * callback, which reports a screen view and then syncs the dots through setCurrentPage.
 * updateButtons swaps the left arrow for "skip" on the first page and the right arrow for "next"
 * on the last. The EXTRA_SOURCE string read in onCreate decides where the get-start button leads.
 */
package com.zenrivio.batteryadvisor.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenrivio.batteryadvisor.status.PSMainActivity;
import com.zenrivio.batteryadvisor.utils.IntentKeys;
import com.zenrivio.batteryadvisor.view.ScrollLayout;
import com.zenrivio.batteryoptimizer.R;
import com.zenrivio.batteryoptimizer.ga.GATracker;

public class WizardActivity extends Activity implements ScrollLayout.OnViewChangeListener {
	/**
	 * One shared listener serves every button and dispatches on the clicked view's id.
	 */
	class ButtonClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.iv_arrow_left:
				// The old dot is re-enabled before the index moves. On the first page the index
				// stays 0, so the same dot is enabled and then disabled again, which leaves it
				// unchanged.
				pointViews[currentPage].setEnabled(true);
				if (currentPage > 0) {
					--currentPage;
				}
				pointViews[currentPage].setEnabled(false);
				updateButtons();
				// The later onViewChange callback finds currentPage already equal to the target,
				// so setCurrentPage returns early without touching the dots twice.
				scrollLayout.snapToScreen(currentPage);
				break;
			case R.id.iv_arrow_right:
				pointViews[currentPage].setEnabled(true);
				// The upper bound keeps currentPage a valid index into pointViews.
				if (currentPage < pointViews.length - 1) {
					++currentPage;
				}
				pointViews[currentPage].setEnabled(false);
				updateButtons();
				scrollLayout.snapToScreen(currentPage);
				break;
			// Skip and next both open PSMainActivity and close the wizard, whatever the source
			// extra holds.
			case R.id.tv_skip:
				startActivity(new Intent(WizardActivity.this, PSMainActivity.class));
				finish();
				break;
			case R.id.btn_get_start:
				routeFromSource();
				break;
			case R.id.tv_next:
				startActivity(new Intent(WizardActivity.this, PSMainActivity.class));
				finish();
				break;
			default:
				break;
			}
		}
	}

	private ScrollLayout scrollLayout;
	private LinearLayout pointContainer;
	private int pageCount;
	private int currentPage;
	private ImageView[] pointViews;
	private ButtonClickListener clickListener;
	private ImageView arrowLeft;
	private TextView skipView;
	private ImageView arrowRight;
	private TextView nextView;

	/**
	 * This is the EXTRA_SOURCE value from the launching intent, and it stays null when the extra
	 * is absent.
	 */
	private String source;

	private Intent intent;

	/**
	 * This is set only for the menu source. Otherwise it stays null and is passed to trackScreen
	 * as it is.
	 */
	private String gaScreen;

	private void initViews() {
		scrollLayout = (ScrollLayout) findViewById(R.id.wsl_wizard_scroll);
		pointContainer = (LinearLayout) findViewById(R.id.ll_point);

		skipView = (TextView) findViewById(R.id.tv_skip);
		skipView.setOnClickListener(clickListener);

		arrowLeft = (ImageView) findViewById(R.id.iv_arrow_left);
		arrowRight = (ImageView) findViewById(R.id.iv_arrow_right);

		skipView = (TextView) findViewById(R.id.tv_skip);
		nextView = (TextView) findViewById(R.id.tv_next);

		arrowLeft.setOnClickListener(clickListener);
		arrowRight.setOnClickListener(clickListener);

		skipView.setOnClickListener(clickListener);
		nextView.setOnClickListener(clickListener);

		// One dot is expected per page. pointContainer must hold at least pageCount ImageView
		// children in page order, and pageCount must be at least 1 for the index-0 step below.
		pageCount = scrollLayout.getChildCount();
		pointViews = new ImageView[pageCount];

		for (int i = 0; i < pageCount; i++) {
			pointViews[i] = (ImageView) pointContainer.getChildAt(i);
			pointViews[i].setEnabled(true);
			// The tag stores the page index this dot stands for.
			pointViews[i].setTag(Integer.valueOf(i));
		}
		currentPage = 0;
		pointViews[currentPage].setEnabled(false);
		scrollLayout.setOnViewChangeListener(this);
	}

	/**
	 * With a single page, both the skip and the next text are shown and neither arrow appears.
	 */
	private void updateButtons() {
		if (currentPage == 0) { // skip
			arrowLeft.setVisibility(View.GONE);
			skipView.setVisibility(View.VISIBLE);
		} else {
			arrowLeft.setVisibility(View.VISIBLE);
			skipView.setVisibility(View.GONE);
		}

		if (currentPage == pointViews.length - 1) {
			arrowRight.setVisibility(View.GONE);
			nextView.setVisibility(View.VISIBLE);
		} else {
			arrowRight.setVisibility(View.VISIBLE);
			nextView.setVisibility(View.GONE);
		}
	}

	/**
	 * Out-of-range positions and the page already shown are ignored. For example, after an arrow
	 * click has already set currentPage to 2, the callback for position 2 returns here without
	 * further changes.
	 */
	private void setCurrentPage(int curPage) {
		if (curPage < 0 || curPage > pageCount - 1 || currentPage == curPage) {
			return;
		}
		pointViews[currentPage].setEnabled(true);
		pointViews[curPage].setEnabled(false);
		currentPage = curPage;
		updateButtons();
	}

	/**
	 * The menu source only closes the wizard. The launch source opens PSMainActivity first. Any
	 * other value leaves the wizard open.
	 */
	private void routeFromSource() {
		if (source.equals(IntentKeys.SOURCE_MENU)) {
			finish();
		} else if (source.equals(IntentKeys.SOURCE_LAUNCH)) {
			startActivity(new Intent(getApplicationContext(), PSMainActivity.class));
			finish();
		}
	}

	@Override
	public void onViewChange(int position) {
		GATracker.trackScreen(getApplicationContext(),
				String.format(getString(R.string.ga_screen_tutorial), Integer.valueOf(position + 1)), gaScreen);
		setCurrentPage(position);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wizard);

		intent = getIntent();
		if (intent != null) {
			CharSequence temp = intent.getCharSequenceExtra(IntentKeys.EXTRA_SOURCE);
			if (temp != null)
				source = temp.toString();
		}

		clickListener = new ButtonClickListener();
		initViews();

		// The first page's view is reported here only when the intent carried a source extra.
		if (source != null) {
			if (IntentKeys.SOURCE_MENU.equals(source))
				gaScreen = getString(R.string.ga_screen_menu);

			currentPage = 0;
			GATracker.trackScreen(getApplicationContext(),
					String.format(getString(R.string.ga_screen_tutorial), Integer.valueOf(currentPage + 1)), gaScreen);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes the wizard without routing to PSMainActivity, even for the launch source.
		// The event is still passed on to the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

}
