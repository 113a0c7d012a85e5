/*
 * Runs an icon bounce as a small state machine driven by animation-end callbacks. bindIcon sets
 * the image and schedules "rest", whose zero-length reset fires onAnimationEnd and so calls
 * nextState. From rest, "rise" follows after 1000 ms: a 250 ms decelerating move up by half the
 * parent's height. When the rise ends, "fall" starts at once and the step count drops by one; the
 * fall is a 1000 ms bounce back down. When the fall ends, the next rise is scheduled 1000 ms
 * later. All transitions are posted to the main looper, and iconView and state are shared by every
 * step.
 */
package com.zenrivio.admediation.views.animation;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.BounceInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

import com.zenrivio.admediation.AdData;
import com.zenrivio.admediation.data.OfferConfigStore;
import com.zenrivio.admediation.resources.AdResourceLoader;

public class IconBounceAnimator implements Animation.AnimationListener {

    private ImageView iconView;
    private String state = "rest";
    /**
     * With the default of -1 the count only moves further below zero and never reaches 0, so the
     * bounce repeats indefinitely. A value n stops it after the nth fall, and 0 stops it right
     * after the initial reset.
     */
    private int stepCount = -1;
    private Context context;
    private AdResourceLoader imageLoader;


    public IconBounceAnimator(Context ctx) {
        this.context = ctx;
        getImageLoader(ctx);
    }

    /**
     * Creates the loader lazily once and reuses it afterwards.
     */
    public AdResourceLoader getImageLoader(Context ctx) {
        if(imageLoader == null) {
            imageLoader = new AdResourceLoader(new OfferConfigStore(ctx));
        }
        return imageLoader;
    }

    public void setStepCount(int count) {
        this.stepCount = count;
    }

    public View findIconView(String tag, View parentView) {
        return parentView.findViewWithTag(tag);
    }

    public void bindIcon(AdData adData, View parentView, String imageName) {
        // The parent must contain an ImageView tagged "icon"; a missing view fails on the next use
        // and a different view type fails this cast.
        this.iconView = (ImageView)findIconView("icon", parentView);
        Drawable image = getImageLoader(context).loadImage(context, adData, imageName);
        iconView.setBackgroundDrawable(image);
        scheduleState("rest", 0);
    }

    public void nextState() {
        // Checked before the switch, so once the count is 0 no further state is scheduled and the
        // icon stays where the last animation left it.
        if(stepCount == 0) {
            return;
        }
        switch (state) {
            case "rest":
                scheduleState("rise", 1000);
                break;
            case "rise":
                scheduleState("fall", 0);
                // Decremented when the fall is scheduled, so the count tracks completed rises.
                stepCount--;
                break;
            case "fall":
                scheduleState("rise", 1000);
                break;
        }
    }

    public void scheduleState(final String target, long delay) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // state changes only when the runnable runs, so a nextState call made before then
                // still sees the previous state.
                switch (target) {
                    case "rise":
                        state = "rise";
                        animateRise();
                        break;
                    case "fall":
                        state = "fall";
                        animateFall();
                        break;
                    case "rest":
                        state = "rest";
                        resetPosition();
                        break;
                }
            }
        };
        // Posting to the main looper lets any thread call this, because the view work always runs
        // on the main thread.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(runnable, delay);
    }


    @Override
    public void onAnimationStart(Animation animation) {

    }

    @Override
    public void onAnimationEnd(Animation animation) {
        nextState();
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }

    public void animateFall() {
        iconView.clearAnimation();
        // Moves from half the parent's height above back to the rest position, matching where the
        // rise animation ends.
        TranslateAnimation fromRiseToFall = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, 0,
                Animation.RELATIVE_TO_PARENT, 0,
                Animation.RELATIVE_TO_PARENT, -0.5f,
                Animation.RELATIVE_TO_PARENT, 0);
        fromRiseToFall.setDuration(1000);
        fromRiseToFall.setFillAfter(true);
        fromRiseToFall.setInterpolator(new BounceInterpolator());
        fromRiseToFall.setAnimationListener(this);
        iconView.startAnimation(fromRiseToFall);
    }

    public void animateRise() {
        iconView.clearAnimation();
        TranslateAnimation fromRestToRise = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, 0,
                Animation.RELATIVE_TO_PARENT, 0,
                Animation.RELATIVE_TO_PARENT, 0,
                Animation.RELATIVE_TO_PARENT, -0.5f);

        fromRestToRise.setDuration(250);
        fromRestToRise.setFillAfter(true);
        fromRestToRise.setInterpolator(new DecelerateInterpolator());
        fromRestToRise.setAnimationListener(this);

        iconView.startAnimation(fromRestToRise);
    }


    private void resetPosition() {
        iconView.clearAnimation();
        TranslateAnimation reset = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, 0,
                Animation.RELATIVE_TO_PARENT, 0,
                Animation.RELATIVE_TO_PARENT, 0,
                Animation.RELATIVE_TO_PARENT, 0);
        // A zero duration still fires onAnimationEnd, which is what starts the rise cycle after
        // bindIcon.
        reset.setDuration(0);
        reset.setFillAfter(true);
        reset.setAnimationListener(this);
        iconView.startAnimation(reset);
    }
}
