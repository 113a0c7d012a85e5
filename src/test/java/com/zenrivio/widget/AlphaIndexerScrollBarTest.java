package com.zenrivio.widget;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.SectionIndexer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The letter bar beside a list of names, two names for each letter from A to Z. */
@RunWith(RobolectricTestRunner.class)
public class AlphaIndexerScrollBarTest {
    private ListView list;
    private AlphaIndexerScrollBar bar;

    /** Names A0, A1, B0, B1 ... Z1, the sections the letters A to Z. */
    static class Names extends ArrayAdapter<String> implements SectionIndexer {
        Names(Context context) {
            super(context, android.R.layout.simple_list_item_1);
            for (char letter = 'A'; letter <= 'Z'; letter++) {
                add(letter + "0");
                add(letter + "1");
            }
        }

        public Object[] getSections() {
            return "ABCDEFGHIJKLMNOPQRSTUVWXYZ".split("");
        }

        public int getPositionForSection(int section) {
            return Math.min(section, 25) * 2;
        }

        public int getSectionForPosition(int position) {
            return position / 2;
        }
    }

    @Before
    public void aListWithTheBarAsItsScrollListener() {
        Context context = RuntimeEnvironment.getApplication();
        list = new ListView(context);
        list.setAdapter(new Names(context));
        bar = new AlphaIndexerScrollBar(context);
        list.setOnScrollListener(bar);
        layOut();
    }

    private void layOut() {
        list.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 200, 300);
    }

    @Test
    public void touchingCScrollsTheListToC0() {
        // The rows are 20 high: y 45 is the third row, C.
        bar.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 45, 0));
        bar.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 45, 0));
        layOut();
        assertEquals("C0", list.getItemAtPosition(list.getFirstVisiblePosition()));
    }

    @Test
    public void scrollingTheListToD0HighlightsD() {
        list.setSelection(6);
        layOut();
        assertEquals("D0", list.getItemAtPosition(list.getFirstVisiblePosition()));
        assertEquals(3, bar.getCurrentSectionIndex());
    }
}
