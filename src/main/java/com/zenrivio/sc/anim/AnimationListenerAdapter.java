package com.zenrivio.sc.anim;

import android.view.animation.Animation;

/**
 * An Animation.AnimationListener that does nothing, for listeners that override only the
 * callbacks they need.
 */
public abstract class AnimationListenerAdapter implements Animation.AnimationListener {

    @Override
    public void onAnimationStart(Animation animation) {}

    @Override
    public void onAnimationEnd(Animation animation) {}

    @Override
    public void onAnimationRepeat(Animation animation) {}
}
