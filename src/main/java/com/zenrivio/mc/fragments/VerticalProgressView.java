/*
 * Draws a vertical two-part bar whose used and free segments split the bar's measured height in
 * proportion to a progress value, with a percent label beside them. The constructors inflate a
 * layout chosen by selectLayout, which a subclass can override before inflation, and cache the
 * child views. setProgress jumps straight to a value and cancels any running animation.
 * animateProgress hands the current value to an inner animator that reposts itself through
 * TaskRunner and calls setToProgress on each step until the duration elapses. currentProgress is
 * shared by both paths, so an animation starts from the last value drawn.
 */
package com.zenrivio.mc.fragments;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenrivio.concurrent.TaskRunner;
import com.zenrivio.resources.mc.R;
import com.zenrivio.widget.RelativeLayout;

import java.util.concurrent.atomic.AtomicBoolean;

public class VerticalProgressView extends RelativeLayout {

    private ProgressAnimator animator = new ProgressAnimator();

    protected int maxProgress = 100;
    private TextView percentText;
    private View usedBar;
    private View freeBar;
    protected int layoutRes = 0;
    private int currentProgress;
    private View progressBar;
    private Context appContext;

    public VerticalProgressView(Context context) {
        super(context);
        init(context);
    }

    public VerticalProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public VerticalProgressView(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * Runs inside init before inflation, so an override must set layoutRes to a layout holding the
     * same ids that init looks up.
     */
    protected void selectLayout() {
        layoutRes = R.layout.progress_vertical;
    }

    private void init(Context context) {
        selectLayout();
        // Kept only for formatting the percent label.
        appContext = context.getApplicationContext();
        LayoutInflater.from(context).inflate(layoutRes, this);

        percentText = (TextView) findViewById(R.id.mem_percent);
        usedBar = findViewById(R.id.progress_used);
        freeBar = findViewById(R.id.progress_free);
        progressBar = findViewById(R.id.progress_bar);
    }

    private void setToProgress(final int progress) {
        // Uses the bar's measured height, so before the first layout pass this is 0 and both
        // segments get height 0.
        final int height = progressBar.getHeight();
        // Example: progress 30 of maxProgress 100 on a 200-pixel bar gives ratio 0.3, a used
        // height of 60 and a free height of 140.
        float ratio = ((float) progress / (float) maxProgress);

        LinearLayout.LayoutParams usedParams = (LinearLayout.LayoutParams) usedBar
                .getLayoutParams();
        usedParams.height = (int) (ratio * height);
        usedBar.setLayoutParams(usedParams);

        LinearLayout.LayoutParams freeParams = (LinearLayout.LayoutParams) freeBar
                .getLayoutParams();
        // Free height is taken from the truncated used height, so the two segments always add up
        // to the full bar height.
        freeParams.height = height - usedParams.height;
        freeBar.setLayoutParams(freeParams);

        percentText.setText(appContext.getString(R.string.mc_memory_percent,
                progress));
        this.currentProgress = progress;
    }

    public void setProgress(final int progress) {
        // Out-of-range values are ignored, and a running animation keeps going.
        if (progress < 0 || progress > maxProgress) {
            return;
        }
        if (animator.isRunning()) {
            animator.stop();
        }
        setToProgress(progress);
    }

    public void animateProgress(int target, final int duration) {
        // Starts from the last value drawn; the animator ignores a duration of zero or less, so
        // nothing changes.
        animator.start(currentProgress, target, duration);
    }

    // Moves the bars step by step from a start value to a target value over the given duration.
    private class ProgressAnimator {

        private AtomicBoolean running = new AtomicBoolean(false);
        private int targetProgress = 0;
        private int startProgress = 0;
        private long startTime = 0;
        private int duration = 0;

        public boolean isRunning() {
            return running.get();
        }

        /**
         * Calling this while an animation runs cancels the pending step and restarts from the new
         * start value.
         */
        public void start(int startProgress, int targetProgress, int duration) {
            if (duration <= 0) {
                return;
            }
            if (running.get()) {
                stop();
            }
            this.startProgress = startProgress;
            this.targetProgress = targetProgress;
            // Wall-clock start; each tick measures the elapsed time against it.
            startTime = System.currentTimeMillis();
            this.duration = duration;
            running.set(true);
            TaskRunner.post(updater);
        }

        public void stop() {
            // Removes the pending step so no further setToProgress call happens, then clears all
            // fields.
            TaskRunner.cancel(updater);
            reset();
        }

        private void reset() {
            running.set(false);
            startProgress = 0;
            targetProgress = 0;
            startTime = 0;
            duration = 0;
        }

        private Runnable updater = new Runnable() {

            @Override
            public void run() {
                if (running.get()) {
                    long currentTime = System.currentTimeMillis();
                    long pastTime = currentTime - startTime;
                    // Once the duration has passed, the exact target is drawn and running is
                    // cleared without reposting, which ends the loop.
                    if (pastTime >= duration) {
                        setToProgress(targetProgress);
                        running.set(false);
                    } else {
                        // Linear interpolation done in long arithmetic: with start 20, target 80
                        // and duration 1000 ms, 250 ms elapsed gives 60 * 250 / 1000 = 15, so 35
                        // is drawn.
                        int progressDiff = (int) ((targetProgress - startProgress)
                                * pastTime / duration);
                        int currentProgress = startProgress + progressDiff;
                        setToProgress(currentProgress);
                        // Schedules the next step; the loop continues only while running stays
                        // true.
                        TaskRunner.post(updater);
                    }

                }
            }
        };
    }

}
