/*
 * Plays a frame-by-frame icon animation from named ad resources and replays it up to a configured
 * limit. startAnimation loads each frame, sets a one-shot AnimationDrawable as the background of
 * the view's "icon"-tagged ImageView and calls scheduleRepeat. scheduleRepeat waits totalDuration
 * on a Timer, then posts startAnimation again through TaskRunner. repeatCount is shared instance
 * state that starts at 1 and is never reset.
 */
package com.zenrivio.admediation.views.animation;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.zenrivio.admediation.AdData;
import com.zenrivio.admediation.data.OfferConfigStore;
import com.zenrivio.admediation.resources.AdResourceLoader;
import com.zenrivio.concurrent.TaskRunner;
import com.zenrivio.android.configurations.core.ConfigurationHolder;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class IconAnimator {

    private final int baseFrameCount = 10;
    private final int defaultFrameDuration = 80;
    private int totalDuration;
    private AdResourceLoader imageLoader;
    private Context context;
    private int repeatCount = 1;
    public IconAnimator(Context ctx) {
        this.context = ctx;
        imageLoader = new AdResourceLoader(new OfferConfigStore(ctx));
    }

    public void startAnimation(final AdData adData, final View view, ArrayList<String> resourceNames) {
        AnimationDrawable animation = new AnimationDrawable();
        int duration = computeFrameDuration(resourceNames.size());
        for (int i = 0; i < resourceNames.size(); i++) {
            Drawable item = imageLoader.loadImage(context, adData, resourceNames.get(i));
            animation.addFrame(item, duration);
        }
        // Must be set before scheduleRepeat, which uses it as the timer delay.
        totalDuration = resourceNames.size() * duration;
        animation.setOneShot(true);
        ((ImageView) view.findViewWithTag("icon")).setBackgroundDrawable(animation);
        animation.start();
        scheduleRepeat(adData, view, resourceNames);
    }

    public int computeFrameDuration(int frameCount) {
        int  duration = defaultFrameDuration;
        // Spreads a fixed 800 ms budget over the frames with integer division: 4 frames give 200
        // ms each, and 3 give 266. Zero frames throws ArithmeticException, so the default 80 ms is
        // kept.
        try {
            duration = defaultFrameDuration * baseFrameCount / frameCount;
        } catch (ArithmeticException e) {
            // no frames: keep the default duration
        }
        return duration;
    }

    private void scheduleRepeat(final AdData data, final View view, final ArrayList<String> names) {
        final Timer timer = new Timer();
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                // Cancels the timer so its thread ends after this single run.
                timer.cancel();
                // With the default limit of 3 and repeatCount starting at 1, the animation plays
                // three times in all.
                if(repeatCount < getRepeatLimit()) {
                    repeatCount++;
                    TaskRunner.post(new Runnable() {
                        @Override
                        public void run() {
                            startAnimation(data, view, names);
                        }
                    });
                }
            }
        };
        timer.schedule(timerTask, totalDuration);
    }

    public int getRepeatLimit() {
        String val = ConfigurationHolder.getRepository().getString("icon_animation_count");
        // A null or empty setting gives 3; a non-numeric value makes parseInt throw
        // NumberFormatException.
        int repeatCount = TextUtils.isEmpty(val)?3 :Integer.parseInt(val);
        return repeatCount;
    }
}
