/*
 * Checks TaskRunner's timing on Robolectric's paused main looper. post, postDelayed and execute
 * wait until the looper runs, runOnUiThread runs at once when called from the main thread, and
 * cancel stops a delayed task from ever running.
 */
package com.zenrivio.concurrent;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TaskRunnerTest {

    private static Runnable add(final List<String> log, final String name) {
        return new Runnable() {
            @Override
            public void run() {
                log.add(name);
            }
        };
    }

    @Test
    public void postedTasksRunLaterInOrderAndCancelledOnesNever() {
        List<String> log = new ArrayList<String>();
        Runnable dropped = add(log, "dropped");
        TaskRunner.post(add(log, "first"));
        TaskRunner.postDelayed(dropped, 10);
        TaskRunner.execute(add(log, "second"));
        TaskRunner.runOnUiThread(add(log, "at once"));
        TaskRunner.cancel(dropped);

        // Only the runOnUiThread task has run before the looper is idled.
        assertEquals(List.of("at once"), log);
        // 50 ms of looper time covers the 10 ms delay, so dropped would appear here had cancel not
        // removed it. first and second keep their posting order.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
        assertEquals(List.of("at once", "first", "second"), log);
    }
}
