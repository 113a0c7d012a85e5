/*
 * A single shared instance runs two view animations and broadcasts each phase to registered
 * callbacks. zoomIn shrinks currentView to 0.3 scale and moves it to a computed or fixed corner
 * position, reporting progress at the start and reset at the end. animateSlideIn moves expectView
 * back to originX at full scale, reporting begin at the start and finish at the end. The animation
 * listeners report through getInstance(). Each report stores the pos value in state and passes it
 * to every callback. originX is written by zoomIn and read by animateSlideIn, so zoomIn must run
 * first for the slide-in target to be anything but 0.
 */
package com.zenrivio.batteryadvisor.animation;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.view.View;

import com.nineoldandroids.view.ViewHelper;
import com.nineoldandroids.view.ViewPropertyAnimator;
import com.zenrivio.batteryoptimizer.R;
import com.zenrivio.debug.DebugLog;

import java.util.ArrayList;
import java.util.List;

public class AnimationManager {
    private static AnimationManager instance;
    /**
     * Held only while the instance is being constructed.
     */
    private static Object lock = new Object();
    /**
     * Callbacks are notified in insertion order. A callback added twice is called twice, and each
     * remove call drops one occurrence.
     */
    private List<AnimationCallback> listeners = new ArrayList<>();
    /**
     * The last pos passed to begin, finish, progress or reset.
     */
    private int state;
    /**
     * targetX and targetY are set to -80 only on the fallback path of zoomIn, which uses them as
     * its move target.
     */
    private float targetX = 0;
    private float targetY = 0;
    /**
     * The x position animateSlideIn returns expectView to. zoomIn sets it to currentView's x on
     * the main path, or to 100 on the fallback path.
     */
    private float originX = 0;

    private AnimationManager() {
    }

    public static AnimationManager getInstance() {
        if (instance == null) {
            synchronized (lock) {
                instance = new AnimationManager();
            }
        }
        return instance;
    }

    /**
     * begin, finish, progress and reset each set state before notifying, so every callback
     * receives that pos synchronously on the calling thread.
     */
    public void begin(int pos) {
        this.state = pos;
        notifyBegin();
    }

    public void finish(int pos) {
        this.state = pos;
        notifyFinish();
    }

    public void progress(int pos) {
        this.state = pos;
        notifyProgress();
    }

    public void reset(int pos) {
        this.state = pos;
        notifyReset();
    }

    public void addListener(AnimationCallback callback) {
        if (listeners != null) {
            synchronized (listeners) {
                listeners.add(callback);
            }
        }
    }

    public void removeListener(AnimationCallback callback) {
        if (listeners != null) {
            synchronized (listeners) {
                listeners.remove(callback);
            }
        }
    }

    private void notifyBegin() {
        for (AnimationCallback callback : listeners) {
            callback.onBegin(state);
        }
    }

    private void notifyFinish() {
        for (AnimationCallback callback : listeners) {
            callback.onFinish(state);
        }
    }

    private void notifyProgress() {
        for (AnimationCallback callback : listeners) {
            callback.onProgress(state);
        }
    }

    private void notifyReset() {
        for (AnimationCallback callback : listeners) {
            callback.onReset(state);
        }
    }

    /**
     * Runs for 500 ms. The y value centres a circle of mem_large_circle_size vertically in
     * dummySearchCircleView, then adds view_offset_y. For example, height 800, size 300 and offset
     * 20 give 400 − 150 + 20 = 270. The height is halved with integer division before the float
     * arithmetic.
     */
    public void animateSlideIn(Context context, final View currentView, final View expectView, View dummySearchCircleView, final int pos) {
        ViewPropertyAnimator.animate(expectView)
                .x(originX)
                .y(dummySearchCircleView.getHeight() / 2
                        - context.getResources().getDimension(R.dimen.mem_large_circle_size) / 2
                        + context.getResources().getDimension(R.dimen.view_offset_y))
                .scaleX(1)
                .scaleY(1)
                .setDuration(500L)
                .setListener(new com.nineoldandroids.animation.Animator.AnimatorListener() {
                    @Override
                    public void onAnimationRepeat(com.nineoldandroids.animation.Animator a) {
                    }

                    @Override
                    public void onAnimationCancel(com.nineoldandroids.animation.Animator anim) {
                        // A cancel only clears the animation and does not call finish, so
                        // callbacks get no end report.
                        expectView.clearAnimation();
                    }

                    @Override
                    public void onAnimationStart(com.nineoldandroids.animation.Animator anim) {
                        // Only below Honeycomb are the two views' visibilities swapped when the
                        // animation starts. On newer levels visibility is left as it is.
                        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
                            expectView.setVisibility(View.VISIBLE);
                            currentView.setVisibility(View.INVISIBLE);
                        }
                        AnimationManager.getInstance().begin(pos);
                    }

                    @Override
                    public void onAnimationEnd(com.nineoldandroids.animation.Animator anim) {
                        AnimationManager.getInstance().finish(pos);
                        expectView.clearAnimation();
                    }
                });
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public void zoomIn(Context context, final View container, final View currentView, final View expectView, float parentHeight, float parentWidth, final int pos) {
        // Keeps the screen-size bits of screenLayout. Both LARGE and XLARGE compare at or above
        // LARGE.
        boolean mLargeLayoutFlag = (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;

        if (mLargeLayoutFlag) {
            parentWidth *= 2.0f;
        }

        // The main path needs API 14 or higher for View.X, View.Y and setPivotX, and excludes one
        // manufacturer string. Every other case takes the fixed-position fallback below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && !Build.MANUFACTURER.equals("Meizu")) {
            // The view's current x is recorded so a later animateSlideIn can return expectView
            // there.
            originX = currentView.getX();
            originX = currentView.getX();

            // When the zoomed-in image is displayed, it should smoothly
            // animate from the starting position of the miniature image to
            // its natural size centered in the screen location. We do this
            // by calculating "starting point" and "ending point" bounds for
            // the animation. The "starting point" will simply be the exact
            // bounds, while the "ending point" will be the fully-expanded
            // bounds.

            // Calculate the starting position and scaling of the zoomed-in view.

            final Rect startBounds = new Rect();
            final Rect finalBounds = new Rect();
            final Point globalOffset = new Point();

            // The start bounds are the global visible rectangle of the thumb width. (which with = memory state whole layout)
            expectView.getGlobalVisibleRect(startBounds);
            // Both rectangles come back in screen coordinates. Offsetting them by the container's
            // global offset makes them relative to the container.
            container.getGlobalVisibleRect(finalBounds, globalOffset);
            startBounds.offset(-globalOffset.x, -globalOffset.y);
            finalBounds.offset(-globalOffset.x, -globalOffset.y);

            // Adjust the start bounds to be the same aspect ratio as the final bounds using the "center crop" technique.  This requires undoing the aspect ratio preservation that is done by default for views.
            float startScale;
            // Widens or heightens the start rectangle to match the final aspect ratio. For
            // example, with final 1000×500 and start 200×200, the final is wider, so startScale =
            // 200/500 = 0.4, startWidth = 400, deltaWidth = 100, and the start becomes 400×200.
            if ((float) finalBounds.width() / finalBounds.height() > (float) startBounds.width() / startBounds.height()) {
                // Extend start bounds horizontally
                startScale = (float) startBounds.height() / finalBounds.height();
                float startWidth = startScale * finalBounds.width();
                float deltaWidth;
                if (Build.MANUFACTURER.equals("Meizu")) {
                    deltaWidth = (startWidth - startBounds.width()) * 3;
                    startBounds.top -= deltaWidth;
                } else {
                    deltaWidth = (startWidth - startBounds.width()) / 2;
                }
                // The delta is split across both sides, so the widened rectangle keeps its centre.
                startBounds.left -= deltaWidth;
                startBounds.right += deltaWidth;
            } else {
                // Extend start bounds vertically
                startScale = (float) startBounds.width() / finalBounds.width();
                float startHeight = startScale * finalBounds.height();
                float deltaHeight;
                if (Build.MANUFACTURER.equals("Meizu")) {
                    deltaHeight = (startHeight - startBounds.height()) * 3;
                    startBounds.left -= deltaHeight;
                } else {
                    deltaHeight = (startHeight - startBounds.height()) / 2;
                }
                startBounds.top -= deltaHeight;
                startBounds.bottom += deltaHeight;
            }

            // Setting alpha through ViewHelper also works below Honeycomb. expectView is hidden
            // while currentView is shown for the shrink.
            ViewHelper.setAlpha(expectView, 0f);
            currentView.setVisibility(View.VISIBLE);

            // Set the pivot point for SCALE_X and SCALE_Y transformations
            // to the top-left corner of the zoomed-in view (the default
            // is the center of the view).
            currentView.setPivotX(0);
            // With the pivot at the top-left corner, the scaled view's top-left lands exactly on
            // the X/Y targets.
            currentView.setPivotY(0);

            if (DebugLog.isLoggable("zoomIn", 0)) {
                DebugLog.debug("zoomIn", "startBounds.left=" + startBounds.left + ";startBounds.top=" + startBounds.top + ";Build.MODEL=" + Build.MODEL + ";MANUFACTURER=" + Build.MANUFACTURER);
            }
            // The y target depends on the manufacturer: the adjusted start top for one
            // manufacturer string, half of parentHeight otherwise.
            float adjustHeight;
            if (Build.MANUFACTURER.equals("Meizu")) {
                adjustHeight = startBounds.top;
            } else {
                adjustHeight = parentHeight / 2.0f;
            }

            // Construct and run the parallel animation of the four translation and
            // scale properties (X, Y, SCALE_X, and SCALE_Y).
            AnimatorSet set = new AnimatorSet();
            // All four properties animate together over 200 ms. currentView moves to
            // startBounds.left and adjustHeight and ends at 0.3 scale on both axes.
            set.play(ObjectAnimator.ofFloat(currentView, View.X, startBounds.left)).with(ObjectAnimator.ofFloat(currentView, View.Y, adjustHeight)).with(ObjectAnimator.ofFloat(currentView, View.SCALE_X, 0.3f)).with(ObjectAnimator.ofFloat(currentView, View.SCALE_Y, 0.3f));
            set.setDuration(200);
            set.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    // progress is reported at the start and reset at the end. A cancel reports
                    // nothing.
                    AnimationManager.getInstance().progress(pos);
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    AnimationManager.getInstance().reset(pos);
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }
            });
            set.start();
        } else {
            // The fallback moves currentView to (−80, −80) at 0.3 scale over 500 ms. It sets
            // originX to 100, so a later slide-in returns expectView to x = 100.
            originX = 100;
            targetX = -80;
            targetY = -80;
            ViewPropertyAnimator.animate(currentView)
                    .x(targetX)
                    .y(targetY)
                    .scaleX(0.3f)
                    .scaleY(0.3f)
                    .setDuration(500L)
                    .setListener(new com.nineoldandroids.animation.Animator.AnimatorListener() {

                        @Override
                        public void onAnimationRepeat(com.nineoldandroids.animation.Animator a) {
                        }

                        @Override
                        public void onAnimationStart(com.nineoldandroids.animation.Animator anim) {
                            AnimationManager.getInstance().progress(pos);
                        }

                        @Override
                        public void onAnimationCancel(com.nineoldandroids.animation.Animator anim) {
                            currentView.clearAnimation();
                            expectView.clearAnimation();
                        }

                        @Override
                        public void onAnimationEnd(com.nineoldandroids.animation.Animator anim) {
                            // Below Honeycomb, the visibilities of the two views are swapped once
                            // the shrink ends.
                            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
                                currentView.setVisibility(View.INVISIBLE);
                                expectView.setVisibility(View.VISIBLE);
                            }
                            AnimationManager.getInstance().reset(pos);
                            currentView.clearAnimation();
                            expectView.clearAnimation();
                        }
                    });
        }
    }

    /**
     * Each method receives the pos passed to the triggering call. onBegin and onFinish come from
     * animateSlideIn, and onProgress and onReset come from either path of zoomIn, besides direct
     * calls to the four public methods.
     */
    public interface AnimationCallback {
        public void onFinish(int state);

        public void onProgress(int state);

        public void onReset(int state);

        public void onBegin(int state);
    }
}
