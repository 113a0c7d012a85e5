/*
 * Shows a share panel as an overlay window anchored to the bottom of the screen, with the content
 * behind it dimmed. The setters only store text, a delay and callbacks. show() inflates a
 * ShareView once, copies those stored values into it, and adds it to the WindowManager if it is
 * not already attached. The view reports dismissal through DismissHandler, which removes the view
 * from the window, and a later show() reuses the same view.
 */
package com.zenrivio.share.popup;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.zenrivio.resources.share.R;
import com.zenrivio.utils.SystemUtils;

public final class SharePopup {
    /**
     * ShareView calls this at the end of every dismissal path; show() passes the DismissHandler
     * instance, so a dismissal detaches the view from the window.
     */
    public interface DismissListener {
        void dismiss();
    }

    private Context appContext = null;
    private WindowManager windowManager = null;
    private WindowManager.LayoutParams layoutParams = null;
    private ShareView shareView = null;
    private DismissListener listener = new DismissHandler();
    private String title = null;
    private String summary = null;
    private String tipSummary = null;
    private String shareText = null;
    private String subject = null;
    private String emailText = null;
    private String cgn = null;
    /**
     * The default of -1 stops ShareView from posting its auto-dismiss task, because the view
     * schedules that task only when the delay is zero or more.
     */
    private long delay = -1;
    private Runnable shownCallback = null;
    private Runnable disableCallback = null;
    private Runnable laterCallback = null;

    class DismissHandler implements DismissListener {
        @Override
        public void dismiss() {
            hide();
        }
    }

    public SharePopup(Context context) {
        appContext = context.getApplicationContext();
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        layoutParams = new WindowManager.LayoutParams();
        // FLAG_DIM_BEHIND together with dimAmount 0.5 dims the content behind the panel to half;
        // the width matches the parent and the height wraps the content, so the panel spans the
        // bottom edge.
        layoutParams.flags = WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM|WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        layoutParams.gravity = Gravity.BOTTOM;
        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        layoutParams.dimAmount = 0.5f;
        // The window type comes from SystemUtils.overlayWindowType, and windowAnimations sets the
        // style used for the enter and exit animations.
        layoutParams.type = SystemUtils.overlayWindowType;
        layoutParams.windowAnimations = R.style.AnimationPopFromBottom;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public void setTipSummary(String tipSummary) {
        this.tipSummary = tipSummary;
    }

    public void setShareText(String shareText) {
        this.shareText = shareText;
    }

    public void setEmailText(String emailText) {
        this.emailText = emailText;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public void setCgn(String cgn) {
        this.cgn = cgn;
    }

    public void setDelay(long delay) {
        this.delay = delay;
    }

    public void setShownCallback(Runnable shownCallback) {
        this.shownCallback = shownCallback;
    }

    public void setDisableCallback(Runnable disableCallback) {
        this.disableCallback = disableCallback;
    }

    public void setLaterCallback(Runnable laterCallback) {
        this.laterCallback = laterCallback;
    }

    public void show() {
        // The view is configured only when it is first created, so setter calls made after the
        // first show() never reach the existing ShareView.
        if (shareView == null) {
            shareView = (ShareView) View.inflate(appContext, R.layout.share_view, null);
            shareView.setListener(this.listener);
            shareView.setTitle(title);
            shareView.setSummary(summary);
            shareView.setTipSummary(tipSummary);
            shareView.setShareText(shareText);
            shareView.setCgn(cgn);
            shareView.setSubject(subject);
            shareView.setEmailText(emailText);
            shareView.setShownCallback(shownCallback);
            shareView.setDisableCallback(disableCallback);
            shareView.setLaterCallback(laterCallback);
            shareView.setDelay(delay);
        }
        // getParent() is null while the view is outside a window, so repeated show() calls add it
        // only once; after hide() the view can be added again with the same settings.
        if (shareView.getParent() == null) {
            windowManager.addView(shareView, layoutParams);
        }
    }

    private void hide() {
        // removeView is called only for a view that is currently in a window, so hiding before any
        // show() or hiding twice does nothing.
        if (shareView != null && shareView.getParent() != null) {
            windowManager.removeView(shareView);
        }
    }
}
