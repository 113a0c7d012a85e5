/*
 * Shows a full-screen window that blocks touches while apps are being force-stopped, animating
 * each target app's icon and then switching to a result panel. A constructor builds the list of
 * packages, show() adds the window and starts the icon rotation, and the caller drives progress
 * through checkPending(). Package-closed broadcasts arrive through onIntent and key-state events
 * through notifyState; both are passed on to the ForceStopCallback, which also supplies every text
 * and icon. scheduleDismiss sends the user home and later closes the overlay stored in
 * ForceStopViewStore, which relaunches any restart intent and removes the window after a delay.
 */
package com.elmetor.battery.accessibilityimpl.ui;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.firebase.crash.FirebaseCrash;
import com.elmetor.accessibility.battery.Constants;
import com.elmetor.accessibility.battery.LabelTriple;
import com.elmetor.accessibility.utilities.BroadcastReceivers.IntentListener;
import com.elmetor.accessibility.utilities.ForceStopManager;
import com.elmetor.accessibility.vesioncontrol.ConnectionImpl.AccessibilityServiceConnector;
import com.elmetor.accessibility.vesioncontrol.controller.ServiceCallback;
import com.elmetor.resources.R;
import com.zenrivio.debug.DebugLog;
import com.zenrivio.fbreport.McAfeeFBAnalytics;
import com.zenrivio.utils.AppIconLoader;
import com.zenrivio.utils.SystemUtils;
import com.ixsarix.utils.PhoneUtils;

import java.util.ArrayList;
import java.util.Vector;

public class ForceStopOverlay implements IntentListener, ServiceCallback {
  WindowManager windowManager;
  View overlayView = null;
  /**
   * Each entry is a LabelTriple: primary holds the app label, tertiary the package name, and
   * secondary is left empty. collectIcons casts every entry to LabelTriple.
   */
  ArrayList<Object> items;
  ForceStopCallback callback;
  AnimationDrawable iconAnimation;
  private ImageView appIcon;
  TextView titleView;
  /**
   * Only closeOverlay takes this lock.
   */
  Object lock = new Object();
  /**
   * Set by the cancel button or a confirming key event; once true, the icon animation listeners
   * stop scheduling further steps.
   */
  boolean cancelled = false;
  Context context;
  Intent restartIntent;
  /**
   * Time of the event that opened the current confirmation window in notifyState; 0 means no event
   * has been seen yet.
   */
  long lastKeyTime = 0;
  /**
   * Used both as the confirmation window for key events in notifyState and as the delay before
   * closeOverlay removes the window.
   */
  final int timeoutMillis = 2000;

  /**
   * Builds a one-entry list for a single package name and resolves its label through PhoneUtils; a
   * null or empty name throws.
   */
  public ForceStopOverlay(Context context, String inputArrayList, ForceStopCallback callback) throws Exception {
    if (context == null || TextUtils.isEmpty(inputArrayList)) {
      throw new Exception("null context or inputArrayList");
    }
    this.context = context;
    windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

    items = new ArrayList<>();
    LabelTriple triple = new LabelTriple();
    triple.tertiary = inputArrayList;
    triple.primary = PhoneUtils.getAppLabel(context, inputArrayList);
    triple.secondary = "";
    items.add(triple);
    this.callback = callback;
    initAnimation();
  }

  /**
   * Accepts either ready LabelTriple entries, which are kept as the same list object, or
   * package-name strings, which are resolved into new entries. Only the first element decides
   * which case applies.
   */
  public ForceStopOverlay(Context context, ArrayList<Object> inputArrayList, ForceStopCallback callback) throws Exception {
    if (context == null || inputArrayList == null || inputArrayList.size() == 0) {
      throw new Exception("null context or inputArrayList");
    }
    this.context = context;
    windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

    if (inputArrayList.get(0) instanceof LabelTriple) {
      items = inputArrayList;
    } else if (inputArrayList.get(0) instanceof String) {
      loadAppEntries(inputArrayList);
    }
    this.callback = callback;
    initAnimation();
  }

  /**
   * This placeholder is replaced in show() by the layout's background animation. It also records
   * the callback title as the analytics origin of the operation.
   */
  private void initAnimation() {
    iconAnimation = new AnimationDrawable();
    if (callback != null) {
      McAfeeFBAnalytics.getInstance(context).setAccessibilityOperationOrigin(callback.getTitle());
    }
  }

  public void setRestartIntent(Intent intent) {
    restartIntent = intent;
  }

  /**
   * Package names that the PackageManager cannot find are skipped, so the list can be shorter than
   * the input: three names with one uninstalled app give two entries.
   */
  private void loadAppEntries(ArrayList<Object> inputArrayList) {
    items = new ArrayList<>();
    int length = inputArrayList.size();
    PackageManager pm = null;
    try {
      pm = context.getPackageManager();
    } catch (Exception e) {
      return;
    }
    for (int i = 0; i < length; i++) {
      ApplicationInfo entry = null;
      try {
        entry = pm.getApplicationInfo((String) inputArrayList.get(i), 0);
      } catch (PackageManager.NameNotFoundException ignore) {
        continue;
      }

      LabelTriple triple = new LabelTriple();
      triple.primary = entry != null ? String.valueOf(pm.getApplicationLabel(entry)) : "(unknown)";
      triple.tertiary = (String) inputArrayList.get(i);
      triple.secondary = "";
      items.add(triple);
    }
  }
  /**
   * Always requests a stable layout drawn behind the status and navigation bars. When the system
   * UI is hidden, low-profile and fullscreen flags are added, and from KitKat the navigation bar
   * is hidden too. Below Jelly Bean the result is 0.
   */
  @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
  int getSystemUiFlags(boolean showSystemUI) {
    int mSystemUiVisibility = 0;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
      mSystemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
              View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
              View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
      if (!showSystemUI) {
        mSystemUiVisibility |= View.SYSTEM_UI_FLAG_LOW_PROFILE | View.SYSTEM_UI_FLAG_FULLSCREEN;
      }
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
        mSystemUiVisibility |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
      }
    }
    return mSystemUiVisibility;
  }
  @SuppressLint("NewApi")
  public void show() {
    // The window is not focusable, so it takes no key focus. FLAG_SECURE keeps it out of
    // screenshots, and the opaque format hides the screens being driven behind it.
    WindowManager.LayoutParams parms = new WindowManager.LayoutParams(
            WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT,
            SystemUtils.overlayWindowType,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                    WindowManager.LayoutParams.FLAG_FULLSCREEN |
                    WindowManager.LayoutParams.FLAG_SECURE,
            PixelFormat.OPAQUE);
    parms.gravity = android.view.Gravity.CENTER;
    parms.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;

    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    overlayView = inflater.inflate(R.layout.forcestopview, null);
    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
      overlayView.setImportantForAccessibility(6);
    }
    titleView = (TextView) overlayView.findViewById(R.id.stopappText);
    overlayView.setSystemUiVisibility(getSystemUiFlags(false));
    windowManager.addView(overlayView, parms);
    Button button = (Button)overlayView.findViewById(R.id.cancel);
    // Switches the title to the cancelling text through the view's handler, notifies the callback,
    // stops the icon loop and asks ForceStopManager to stop everything. Any exception is only
    // logged.
    button.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        DebugLog.debug("ForceStopUI", " FoceStop UI block");
        try {
          if (overlayView != null && overlayView.getHandler() != null) {
            overlayView.getHandler().post(new Runnable() {
              public void run() {
                if (titleView != null) {
                  titleView.setText(R.string.operation_cancelling);
                }
              }
            });
          }
          if (callback != null) {
            callback.onCancel();
          }
          cancelled = true;
          ForceStopManager.forceStopAll(context);
        } catch (Exception e) {
          DebugLog.errorThrowable("ForceStopUI", "Exception " , e);
        }
      }
    });
    // Consumes every touch, so nothing behind the full-screen overlay can be tapped.
    overlayView.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View view, MotionEvent motionEvent) {

        return true;
      }
    });
    // Icons follow item order. Both animation listeners share this Vector as a rotating queue.
    final Vector<Drawable> icons = collectIcons();
    // The cast assumes the layout's background is an AnimationDrawable.
    iconAnimation = (AnimationDrawable) overlayView.findViewById(R.id.forcestop_app_icon_layout)
            .getBackground();
    iconAnimation.start();
    appIcon = (ImageView) overlayView.findViewById(R.id.forcestop_app_icon);
    // The first icon is taken off the queue and slides in. After each entry slide, a 400 ms pause
    // starts the exit slide while icons remain. After each exit slide, the next icon is dequeued,
    // shown and slid in.
    if (null != appIcon) {
      appIcon.setVisibility(View.VISIBLE);
      final Animation entryAnimation = AnimationUtils.loadAnimation(appIcon.getContext(), R.anim.left_to_right);
      final Animation exitAnimation = AnimationUtils.loadAnimation(appIcon.getContext(), R.anim.right_to_left);
      entryAnimation.setAnimationListener(new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
          // nothing
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
          // nothing
        }

        @Override
        public void onAnimationEnd(Animation animation) {
          // Holds each icon for 400 ms, then slides it out only when another icon remains to
          // rotate through.
          if (!cancelled) {
            appIcon.postDelayed(new Runnable() {
              @Override
              public void run() {
                if (icons.size() > 0) {
                  appIcon.startAnimation(exitAnimation);
                }
              }
            }, 400);
          }
        }
      });
      exitAnimation.setAnimationListener(new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
          // nothing
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
          // nothing
        }

        @Override
        public void onAnimationEnd(Animation animation) {
          if (icons.size() != 0) {
            if (!cancelled) {
              appIcon.post(new Runnable() {
                @Override
                public void run() {
                  if (icons.size() != 0) {
                    // When exactly one icon is left, it is shown without sliding in and is not
                    // queued again, which ends the loop. For apps A and B, A slides in and out,
                    // then B stays still.
                    if (icons.size() == 1) {
                      appIcon.setImageDrawable(icons.remove(0));
                    } else {
                      // The shown icon is appended back, so with three or more icons the queue
                      // never empties. For A, B and C, A appears once, then B and C alternate
                      // until cancelled.
                      Drawable icon = icons.remove(0);
                      appIcon.setImageDrawable(icon);
                      appIcon.startAnimation(entryAnimation);
                      icons.add(icon);
                    }
                  }
                }
              });
            }
          }
        }
      });
      // If no icons were collected, the entry animation still runs on whatever image the layout
      // provides.
      if (!icons.isEmpty()) {
        appIcon.setImageDrawable(icons.remove(0));
      }
      appIcon.startAnimation(entryAnimation);
    }
    if (callback != null) {
      callback.onOverlayShown();
    }
  }
  @Override
  public void onIntent(Intent intent) {
    DebugLog.debug("ForceStopUI", "Universal message received " + intent.toString());
    if (callback != null) {
      String pkgName = intent.getData().toString().split(":")[1];
      DebugLog.debug("ForceStopUI", "pkgname closed " + pkgName);
      callback.onPackageClosed(pkgName);
    }
  }
  /**
   * Returns true while the callback still has pending items, after requesting the count text. Once
   * none remain, it shows the result panel and returns false. It also returns true when there is
   * no callback or a callback call throws.
   */
  public boolean checkPending() {
    try {
      if (callback != null) {
        if (callback.hasPendingItems()) {
          logAndUpdateCount();
        } else {
          if (callback.isFinished()) {
            showResult();
          } else {
            showResult();
          }
          return false;
        }
        return true;
      }
    } catch (Exception e) {
    }
  return true;
  }

  /**
   * Sends the user home at once. After delayMillis it closes the overlay registered under viewId
   * in ForceStopViewStore and removes that entry, so the overlay closed need not be this instance.
   * The view's own handler is preferred over the one passed in.
   */
  public void scheduleDismiss(final Handler handler, final Constants.FORCESTOPVIEW_ID viewId, int delayMillis) {
    goHome();
    Handler h = handler;
    if (overlayView != null) {
      if (overlayView.getHandler() != null) {
        h = overlayView.getHandler();
      }
    }
    h.postDelayed(new Runnable() {
      @Override
      public void run() {
        try {
          ForceStopOverlay fsOverlay = (ForceStopOverlay) ForceStopViewStore.getInstance().getValue(viewId);
          if (fsOverlay != null) {
            fsOverlay.closeOverlay();
            ForceStopViewStore.getInstance().removeValue(viewId);
          }
        } catch (Exception e) {
          DebugLog.errorThrowable("ForceStopUI", "Exception",e);
          FirebaseCrash.report(e);
        }
      }
    }, delayMillis);
  }

  /**
   * NEW_TASK is required because the intent is started from a Context that need not be an
   * Activity.
   */
  private void goHome() {
    Intent intent = new Intent(Intent.ACTION_MAIN);
    intent.addCategory(Intent.CATEGORY_HOME);
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    context.startActivity(intent);
  }

  /**
   * Returns one icon per item, in item order.
   */
  private Vector<Drawable> collectIcons() {
    Vector<Drawable> icons = new Vector<>();
    for (Object obj : items) {
      icons.add(AppIconLoader.getAppIcon(context, ((LabelTriple) obj).tertiary));
    }

    return icons;
  }

  private void relaunchRestartIntent() {
    if (restartIntent != null) {
      // SINGLE_TOP reuses the target activity if it is already on top, instead of stacking a new
      // copy.
      restartIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
      context.startActivity(restartIntent);
    }
  }

  /**
   * Unregisters from the accessibility connector, stops the background animation, removes the
   * window, then tells the callback. A removeView failure is logged and reported, and the view and
   * window manager are cleared either way, so a second call skips removal but still calls
   * onOverlayRemoved.
   */
  private void removeOverlay() {
    AccessibilityServiceConnector connector = AccessibilityServiceConnector.getInstance(context);
    connector.removeListener(ForceStopOverlay.this);
    if (iconAnimation != null) {
      iconAnimation.stop();
      iconAnimation = null;
    }
    if (windowManager != null) {
      if (overlayView != null) {
        try {
          windowManager.removeView(overlayView);
        } catch (Exception e) {
          DebugLog.errorThrowable("ForceStopUI",  "Exception ",e);
          FirebaseCrash.report(e);
        }
        overlayView = null;
        windowManager = null;
      }
    }
    if (callback != null) {
      callback.onOverlayRemoved();
    }
  }
  /**
   * Relaunches the restart intent first, then removes the window 2000 ms later on the view's
   * handler. If the view is not attached and so has no handler, the window is removed at once.
   */
  private void closeOverlay() {
    synchronized (lock) {
      Handler handler = null;
      if (overlayView != null) {
        if (overlayView.getHandler() != null) {
          handler = overlayView.getHandler();
        }
      }
      relaunchRestartIntent();
      if (null != handler) {
        handler.postDelayed(new Runnable() {
          @Override
          public void run() {
            removeOverlay();
          }
        }, timeoutMillis);
      } else {
        DebugLog.error("ForceStopUI", " handler or view is null");
        removeOverlay();
      }
    }
  }

  private void notifyCancelled() {
    if (callback != null) {
      callback.getResultText();
    }
  }

  private void logAndUpdateCount() {
    DebugLog.debug("ForceStopUI", "Count and Total ");
    if (callback != null) {
      callback.getCountText();
    }
  }

  private void showResult() {
    Handler handler = null;
    if (overlayView != null) {
      if (overlayView.getHandler() != null)
        handler = overlayView.getHandler();
    }
    if (handler != null) {
      // Posted at the front of the view's queue so the result panel is drawn before other pending
      // updates.
      handler.postAtFrontOfQueue(new Runnable() {
        @Override
        public void run() {
          // The view may have been removed between posting this runnable and running it.
          if (overlayView == null) {
            notifyCancelled();
          } else {
            // Hides the progress layout and shows the result layout, filled with the callback's
            // icon, result text and count message.
            overlayView.findViewById(R.id.removeitemlayout).setVisibility(View.GONE);
            overlayView.findViewById(R.id.cancelResult).setVisibility(View.VISIBLE);
            int icon = 0;
            if (callback != null) {
              icon = callback.getResultIcon();
            }
            ((ImageView) overlayView.findViewById(R.id.resultImage)).setImageResource(icon);


            TextView textView = ((TextView) overlayView.findViewById(R.id.appclosedcancel_text));
            String text = "";
            if (callback != null) {
              text = callback.getResultText();
            }
            // An empty result text hides its view instead of showing a blank line.
            if (!TextUtils.isEmpty(text))
              textView.setText(text);
            else
              textView.setVisibility(View.GONE);

            textView = ((TextView) overlayView.findViewById(R.id.appclosedcount_text));
            textView.setText(callback != null ? callback.getCountMessage() : "");
            overlayView.findViewById(R.id.appclosedmsg_text).setVisibility(View.GONE);
          }
        }
      });
    } else {
      DebugLog.error("ForceStopUI", " Handler is nulll something is wrong");
    }
  }

  /**
   * Progress, message and completion reports from the service are ignored; only notifyState acts.
   */
  @Override
  public void notifyProgress(int progress) {

  }

  @Override
  public void notifyMessage(String message) {

  }

  /**
   * Works as a press-twice confirmation. The first event records its time and shows a toast. A
   * second event within 2000 ms with state 3 or 4 cancels the way the button does. A later event
   * opens a new window: events at 0 and 1500 ms cancel, but events at 0 and 2500 ms need a third
   * event by 4500 ms.
   */
  @Override
  public void notifyState(int state) {

    long now = System.currentTimeMillis();
    // The toast appears only for the very first event, because lastKeyTime never returns to 0.
    if (lastKeyTime == 0) {
      lastKeyTime = now;
      //show toast
      if (overlayView != null) {
        if (overlayView.getHandler() != null) {
          overlayView.post(new Runnable() {
            @Override
            public void run() {
              Rect rect = new Rect();
              // getDimension returns pixels, so dividing by density turns the margins back into dp
              // before they are passed to the toast.
              rect.top = rect.bottom = (int) (context.getResources().getDimension(R.dimen.remember_memory_selection_top_bottom) / context.getResources().getDisplayMetrics().density);
              rect.left = rect.right = (int) (context.getResources().getDimension(R.dimen.remember_memory_selection_right_left) / context.getResources().getDisplayMetrics().density);
              AccessibilityToast.showToast(context, false, R.string.operation_cancel_toast_msg, rect, 0);
            }
          });
        }
      }
      DebugLog.debug("ForceStopUI", "OnkeyEvent Received Show Toast" + now);
    } else if (now - lastKeyTime <= timeoutMillis) {
      DebugLog.debug("ForceStopUI", "OnkeyEvent Received perform operation " + now);
      DebugLog.debug("ForceStopUI", "OnkeyEvent Received  " + state);
      switch (state) {
        case 3:
        case 4:
          if (callback != null) {
            callback.onCancel();
          }
          // Stops the icon animation loop from scheduling further steps, as the cancel button does.
          cancelled = true;
          ForceStopManager.forceStopAll(context);
          break;
      }
    } else {
      DebugLog.debug("ForceStopUI", "OnkeyEvent Received perform operation" + now);
      lastKeyTime = now;
    }
  }

  @Override
  public void onComplete() {

  }
}
