package com.zenrivio.batteryadvisor.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.zenrivio.batteryadvisor.status.PSMainActivity;
import com.zenrivio.batteryadvisor.view.ScrollLayout;
import com.zenrivio.batteryoptimizer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The guide from the home menu. */
@RunWith(RobolectricTestRunner.class)
public class GuideTest {
    /** A finger's quick swipe from right to left across the pages. */
    private static void swipeLeft(View pages) {
        dragLeft(pages, 10, 60, true);
    }

    /** A finger put down near the right edge and moved left three steps, then lifted or not. */
    private static void dragLeft(View pages, int stepMillis, int stepPx, boolean lift) {
        long t = SystemClock.uptimeMillis();
        float y = pages.getHeight() / 2f;
        float right = pages.getWidth() * 0.9f;
        pages.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, right, y, 0));
        for (int i = 1; i <= 3; i++) {
            pages.dispatchTouchEvent(MotionEvent.obtain(t, t + stepMillis * i, MotionEvent.ACTION_MOVE, right - stepPx * i, y, 0));
        }
        if (lift) {
            pages.dispatchTouchEvent(MotionEvent.obtain(t, t + stepMillis * 4, MotionEvent.ACTION_UP, right - stepPx * 4, y, 0));
        }
    }

    @Test
    public void theGuidesPagesSwipeWithTheirDotsAndNextOpensTheHomePage() {
        Screens screens = Screens.acceptEula();
        HomeMenu.choose(screens.front(), R.string.menu_guide);
        Activity guide = screens.settle();
        assertTrue(guide instanceof WizardActivity);
        ScrollLayout pages = guide.findViewById(R.id.wsl_wizard_scroll);
        LinearLayout dots = guide.findViewById(R.id.ll_point);
        assertFalse("the first page's dot marks it", dots.getChildAt(0).isEnabled());

        for (int page = 1; page < pages.getChildCount(); page++) {
            swipeLeft(pages);
            assertFalse(dots.getChildAt(page).isEnabled());
            assertTrue(dots.getChildAt(page - 1).isEnabled());
        }
        View next = guide.findViewById(R.id.tv_next);
        assertEquals(View.VISIBLE, next.getVisibility());
        next.performClick();

        assertTrue(screens.settle() instanceof PSMainActivity);
        assertTrue(guide.isFinishing());
    }

    @Test
    public void aSlowDragMovesThePagesAsFarAsTheFinger() {
        Screens screens = Screens.acceptEula();
        HomeMenu.choose(screens.front(), R.string.menu_guide);
        ScrollLayout pages = screens.settle().findViewById(R.id.wsl_wizard_scroll);
        dragLeft(pages, 200, 40, false);
        assertEquals("the pages move 120 px with the finger, not ahead of it", 120, pages.getScrollX());
    }
}
