/*
 * Shows a small popup balloon with a tip text just below an anchor view. It closes after five
 * seconds, on a touch outside it, or on a click that also starts a notifications activity. The
 * constructor builds the popup, sets the balloon layout as its content and then adds the tip text
 * into the layout's holder, so initView must run before initTipText. show() first closes any
 * earlier showing, reapplies the popup settings, places the balloon and posts the timed dismissal;
 * dismiss() cancels that pending timer before closing the window.
 */
package com.zenrivio.activityplugins;

import com.zenrivio.batteryoptimizer.R;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.zenrivio.app.IntentHelper;

public class TipBalloon implements View.OnClickListener, PopupWindow.OnDismissListener {

  private LayoutInflater inflater;
  private PopupWindow popupWindow;
  private WindowManager windowManager;
  private View balloonView;
  private NotificationLayout holder;
  private Activity activity;

  private DismissCallback dismissCallback;
  /**
   * Created on the constructing thread, so the auto-dismiss runs on that thread's looper;
   * dismissRunnable doubles as the token used to post and cancel it.
   */
  Handler handler = new Handler();
  String text = "";

  private Runnable dismissRunnable = new Runnable() {
    @Override
    public void run() {
      dismiss();
    }
  };

  public TipBalloon(Activity activity, String text) {
    this.activity = activity;
    this.text = text;
    this.popupWindow = new PopupWindow(activity);
    // Touches outside the balloon arrive as ACTION_OUTSIDE because configurePopup makes the window
    // outside-touchable; they close it and are consumed, while every other touch passes through.
    popupWindow.setTouchInterceptor(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
          dismiss();
          return true;
        }
        return false;
      }
    });

    this.windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
    this.inflater = (LayoutInflater) activity
        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    initView();
    initTipText();

  }

  /**
   * Inflates the balloon layout and sets it as the content of the popup window.
   */
  public void initView() {
    balloonView = (ViewGroup) inflater.inflate(R.layout.baloon_view, null);
    holder = (NotificationLayout) balloonView.findViewById(R.id.holder);
    balloonView.setLayoutParams(new ViewGroup.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    popupWindow.setContentView(balloonView);
  }

  public void show(View anchor) {
    if (anchor != null) {
      dismiss();
      configurePopup();
      int[] location = new int[] { 5, 5 };
      anchor.getLocationOnScreen(location);
      int anchorWidth = View.MeasureSpec.getSize(anchor.getMeasuredWidth());
      int anchorHeight = View.MeasureSpec.getSize(anchor.getMeasuredHeight());

      Rect anchorRect = new Rect(location[0], location[1],
          location[0] + anchorWidth, location[1] + anchorHeight);
      balloonView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
      int popupWidth = View.MeasureSpec.getSize(balloonView.getMeasuredWidth());
      int popupHeight = View.MeasureSpec.getSize(balloonView.getMeasuredHeight());
      int screenWidth = windowManager.getDefaultDisplay().getWidth();

      // Right-aligns the balloon to the screen unless that would put it right of the anchor's left
      // edge, in which case it starts 20 px left of the anchor; e.g. screen 1080 and balloon 600
      // give 480, an anchor at left 100 moves it to 80, and an anchor at 700 keeps 480.
      int xPos = screenWidth - popupWidth;
      if (xPos > anchorRect.left) {
        xPos = anchorRect.left - 20;
      }
      // Raises the balloon 12 dp above the anchor's bottom edge, so it slightly overlaps the
      // anchor.
      int yPos = anchorRect.bottom - (int) NotificationLayout.dipToPixels(12.0F, activity);
      holder.setAnchorView(anchor);
      popupWindow.showAtLocation(anchor, Gravity.NO_GRAVITY, xPos, yPos);
      // Auto-dismiss the balloon after 5 seconds
      handler.postAtTime(dismissRunnable, dismissRunnable, SystemClock.uptimeMillis() + 5000);
    }
  }

  /**
   * Reapplied on every show(); throws if the balloon view has not been inflated.
   */
  protected void configurePopup() {
    if (balloonView == null) {
      throw new IllegalStateException("setContentView was not called with a view to display.");
    }
    popupWindow.setBackgroundDrawable(new BitmapDrawable());
    popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
    popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
    popupWindow.setTouchable(true);
    popupWindow.setFocusable(true);
    popupWindow.setOutsideTouchable(true);

    popupWindow.setContentView(balloonView);
  }

  private void initTipText() {
    View tipTextLayout = inflater.inflate(R.layout.tool_tip_text, null);
    // A null or empty text leaves the layout's own title text in place.
    if (text != null && text.length() > 0) {
      ((TextView) tipTextLayout.findViewById(R.id.tv_title)).setText(text);
    }
    tipTextLayout.setVisibility(View.VISIBLE);
    tipTextLayout.setFocusable(true);
    tipTextLayout.setClickable(true);
    tipTextLayout.setOnClickListener(this);
    holder.addView(tipTextLayout);
  }

  @Override
  public void onDismiss() {
    if (this.dismissCallback != null)
      this.dismissCallback.onDismiss();
  }

  public void dismiss() {
    try {
      // Cancelling first stops an earlier timer from closing a later showing; exceptions while
      // closing are ignored.
      handler.removeCallbacksAndMessages(dismissRunnable);
      popupWindow.dismiss();

    } catch (Exception ex) {
    }

  }

  @Override
  public void onClick(View v) {
    // Only clicks from the title or holder views close the balloon and start the activity built by
    // IntentHelper for the notifications action.
    if (v.getId() == R.id.tv_title || v.getId() == R.id.holder) {
      dismiss();
      Intent notificationCenterIntent = IntentHelper.createPackageIntent(activity,
          "mcafee.intent.action.notifications");
      activity.startActivity(notificationCenterIntent);
    }
  }

  public static interface DismissCallback {
    public void onDismiss();
  }

}
