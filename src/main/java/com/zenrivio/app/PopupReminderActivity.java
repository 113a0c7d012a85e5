/*
 * Shows a reminder as a PopupWindow over an otherwise blank activity that may appear above the
 * lock screen. The activity closes when the popup is dismissed, when its own window is touched, or
 * 30 seconds after it first gains focus. A subclass builds the popup in createPopup during
 * onPostCreate and receives a Builder that routes clicks on the cross, yes, no, no-reminder and
 * checkbox views to listeners. The popup is shown once the activity window is attached, anchored
 * to a placeholder view, and dismissed when the window detaches.
 */
package com.zenrivio.app;

import com.zenrivio.batteryoptimizer.R;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextPaint;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.zenrivio.debug.DebugLog;
import com.ixsarix.utils.PhoneUtils;

public abstract class PopupReminderActivity extends Activity {
    private PopupWindow reminderPopup;
    /**
     * Created on the first focus gain and never cleared, so the timeout is scheduled at most once
     * per instance.
     */
    private Handler timeoutHandler = null;
    private final long timeoutMillis = 30000L;
    private View placeholderView;

    public PopupReminderActivity() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DebugLog.debug("PopupReminderActivity", "onCreate");
        // Adds FLAG_SHOW_WHEN_LOCKED before any content is set.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        // The blank view gives the window some content and is the anchor the popup is shown
        // against.
        this.placeholderView = new View(this);
        this.setContentView(this.placeholderView);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        Builder builder = new Builder(this);
        this.reminderPopup = this.createPopup(savedInstanceState, builder);
        // Stored after createPopup returns; the builder's cross handler dismisses whatever popup
        // is held here.
        builder.popup = this.reminderPopup;
        if(this.reminderPopup != null) {
            this.reminderPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    // Dismissal also comes from onDetachedFromWindow while the activity is already
                    // finishing; the check avoids a second finish call.
                    if(!PopupReminderActivity.this.isFinishing()) {
                        PopupReminderActivity.this.finish();
                    }

                }
            });
        }

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every touch event delivered to the activity's own window finishes it and is reported as
        // consumed.
        this.finish();
        return true;
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // showAtLocation needs the anchor attached to a window, so showing waits for this callback
        // rather than happening in onCreate.
        this.showPopup();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if(hasFocus && this.timeoutHandler == null) {
            this.timeoutHandler = new Handler();
            this.timeoutHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    DebugLog.debug("PopupReminderActivity", "time out");
                    PopupReminderActivity.this.finish();
                }
            }, 30000L);
        }

    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if(this.reminderPopup != null) {
            this.reminderPopup.dismiss();
        }

    }

    private void showPopup() {
        if(this.reminderPopup != null) {
            this.reminderPopup.update();
            // Tablets and phones pass different gravity values, both with zero offsets.
            if(PhoneUtils.isTablet(this)) {
                this.reminderPopup.showAtLocation(this.placeholderView, 19, 0, 0);
            } else {
                this.reminderPopup.showAtLocation(this.placeholderView, 21, 0, 0);
            }
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(this.timeoutHandler != null) {
            // Clears the pending timeout so that finish is not posted against a destroyed
            // activity.
            this.timeoutHandler.removeCallbacksAndMessages((Object)null);
        }

    }

    /**
     * Called once from onPostCreate and may return null, in which case nothing is shown and only a
     * touch or the timeout finishes the activity.
     */
    protected abstract PopupWindow createPopup(Bundle savedInstanceState, Builder builder);

    /**
     * Only the enclosing activity constructs it. It listens for clicks and checked changes on the
     * popup's views, and each button type has its own listener holder; a holder without a listener
     * turns that click into a no-op.
     */
    public static final class Builder implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
        private Button positiveButton = null;
        private Button negativeButton = null;
        private TextView titleView = null;
        private TextView messageView = null;
        private TextView linkView = null;
        private View checkboxContainer = null;
        private PopupWindow popup;
        private ButtonListenerHolder yesListenerHolder = new ButtonListenerHolder();
        private ButtonListenerHolder noListenerHolder = new ButtonListenerHolder();
        private ButtonListenerHolder noReminderListenerHolder = new ButtonListenerHolder();
        private CheckedListenerHolder checkboxListenerHolder = new CheckedListenerHolder();
        private Context context;
        private int titleResId;
        private int messageResId;
        private View contentView;

        private Builder(Context context) {
            this.titleResId = 0;
            this.messageResId = 0;
            this.context = context;
        }


        @Override
        public void onClick(View v) {
            // Dispatch is by view id; an id that matches no branch is ignored.
            if(v.getId() == R.id.cross) {
                this.popup.dismiss();
            } else if(v.getId() == R.id.yes) {
                if(this.yesListenerHolder != null && this.yesListenerHolder.listener != null) {
                    this.yesListenerHolder.listener.onClick(ButtonType.BUTTON_TYPE_POSITIVE);
                }
            } else if(v.getId() == R.id.no) {
                if(this.noListenerHolder != null && this.noListenerHolder.listener != null) {
                    this.noListenerHolder.listener.onClick(ButtonType.BUTTON_TYPE_NEGATIVE);
                }
            } else if(v.getId() == R.id.no_reminder) {
                if(this.noReminderListenerHolder != null && this.noReminderListenerHolder.listener != null) {
                    this.noReminderListenerHolder.listener.onClick(ButtonType.BUTTON_TYPE_LINKE);
                }
            } else if(v.getId() == R.id.checkbox_container && this.checkboxListenerHolder != null && this.checkboxListenerHolder.listener != null) {
                CheckBox checkBox = (CheckBox)this.contentView.findViewById(android.R.id.checkbox);
                checkBox.setChecked(!checkBox.isChecked());
            }

        }

        @Override
        public void onCheckedChanged(CompoundButton button, boolean isChecked) {
            if(this.checkboxListenerHolder != null && this.checkboxListenerHolder.listener != null) {
                this.checkboxListenerHolder.listener.onChecked(ButtonType.BUTTON_TYPE_CHECKBOX, isChecked);
            }

        }

        private static class CheckedListenerHolder {
            private Builder.CheckedChangeListener listener;

            private CheckedListenerHolder() {
            }
        }

        private static class ButtonListenerHolder {
            private ButtonClickListener listener;

            private ButtonListenerHolder() {
            }
        }

        public static enum ButtonType {
            BUTTON_TYPE_POSITIVE,
            BUTTON_TYPE_NEGATIVE,
            BUTTON_TYPE_LINKE,
            BUTTON_TYPE_CHECKBOX;

            private ButtonType() {
            }
        }

        public interface CheckedChangeListener {
            void onChecked(ButtonType type, boolean checked);
        }

        public interface ButtonClickListener {
            void onClick(ButtonType type);
        }

        /**
         * A link span with no URL, drawn in the text_link_reminder color. Its click goes to the
         * builder's onClick, so the clicked view's id selects the action. The builder field must
         * be set before the span draws or is clicked.
         */
        private class MyURLSpan extends URLSpan {
            Builder builder;
            protected MyURLSpan(){
                super((String) null);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(builder.context.getResources().getColor(R.color.text_link_reminder));
            }

            @Override
            public void onClick(View view){
                builder.onClick(view);
            }
        }

    }
}
