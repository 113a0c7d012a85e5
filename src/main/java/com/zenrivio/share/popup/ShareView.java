/*
 * Renders the share panel: up to six tappable share targets, an optional title, summary and tip,
 * and optional later and disable buttons. The constructor starts resolving plain-text share
 * targets, capped at six. On attach, the view either binds them at once, or shows a loading panel
 * and binds them on the main thread after a background wait. Tapping a target builds an
 * ACTION_SEND intent for that component on a new thread, adds share parameters from ShareManager,
 * starts the activity and runs the shown callback. Close, later, back, the home key and
 * auto-dismiss run the later callback, disable runs the disable callback, and every path then
 * calls the dismiss listener.
 */
package com.zenrivio.share.popup;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenrivio.concurrent.BackgroundExecutors;
import com.zenrivio.concurrent.TaskRunner;
import com.zenrivio.debug.DebugLog;
import com.zenrivio.resources.share.R;
import com.zenrivio.share.manager.ShareManager;
import com.zenrivio.share.manager.ShareSettings;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

class ShareView extends LinearLayout {
    private Context appContext = null;
    // Slots to fill, indexed by the number of share targets; row 0 lists every slot.
    private int[][] shareItemIds = {
        {R.id.shareitem1, R.id.shareitem2, R.id.shareitem3, R.id.shareitem4, R.id.shareitem5, R.id.shareitem6},
        {R.id.shareitem1, 0, 0, 0, 0, 0},
        {R.id.shareitem1, R.id.shareitem2, 0, 0, 0, 0},
        {R.id.shareitem1, R.id.shareitem2, R.id.shareitem3, 0, 0, 0},
        {R.id.shareitem1, R.id.shareitem2, R.id.shareitem3, R.id.shareitem4, 0, 0},
        {R.id.shareitem1, R.id.shareitem2, R.id.shareitem3, R.id.shareitem4, R.id.shareitem5, 0},
        {R.id.shareitem1, R.id.shareitem2, R.id.shareitem3, R.id.shareitem4, R.id.shareitem5, R.id.shareitem6},
        };
    private SharePopup.DismissListener listener = null;
    /**
     * Created per view in the constructor, so every inflated ShareView resolves its targets again.
     */
    private ShareTargets dataLoader = null;
    private TextView laterButton = null;
    private TextView disableButton = null;
    private View loadingPanel = null;
    private View sharePanel = null;
    private ImageView closeButton = null;
    private View titlePane = null;
    private String shareText = null;
    private String cgn = null;
    private String subject = null;
    private String emailText = null;
    private String title = null;
    private String summary = null;
    private String tipSummary = null;
    /**
     * Zero by default, but SharePopup sets it on each view it creates, passing -1 unless setDelay
     * was called.
     */
    private long delay = 0;
    private Runnable shownCallback = null;
    private Runnable laterCallback = null;
    private Runnable disableCallback = null;
    /**
     * bindShareItems posts this when the delay is zero or more, and when it fires without user
     * action it counts as choosing later. Every user-driven dismissal removes it first, so the
     * later callback does not fire a second time.
     */
    private Runnable autoDismissTask = new Runnable() {
        @Override
        public void run() {
            runLaterAction();
            notifyDismissed();
        }
    };
    /**
     * Reacts to the system close-dialogs broadcast only when its reason extra equals homekey,
     * ignoring case, and treats that like the later button.
     */
    private BroadcastReceiver closeReceiver = new BroadcastReceiver() {
        final String reasonExtra = "reason";
        final String homeKey = "homekey";

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(action)) {
                String reason = intent.getStringExtra(reasonExtra);
                if (reason != null && homeKey.equalsIgnoreCase(reason)) {
                    removeCallbacks(autoDismissTask);
                    runLaterAction();
                    notifyDismissed();
                }
            }
        }
    };
    /**
     * Read from other threads, so the delayed bind started by loadShareData is skipped once the
     * view has been detached.
     */
    private AtomicBoolean attached = new AtomicBoolean(false);

    public ShareView(Context context, AttributeSet attrs) {
        super(context, attrs);
        appContext = context.getApplicationContext();
        // Loading starts at construction, before attachment, so results may be ready by the time
        // the view is shown. The cap of six matches the six item slots, which keeps
        // shareItemIds[size] within the table.
        dataLoader = new ShareTargets(context, "text/plain");
        dataLoader.setMaxItems(6);
        dataLoader.load();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // In the layout editor the child views are not looked up, and the attach and detach
        // handlers skip all their work.
        if (!this.isInEditMode()) {
            sharePanel = findViewById(R.id.share_panel);
            loadingPanel = findViewById(R.id.loading_panel);
            laterButton = (TextView) findViewById(R.id.share_later);
            disableButton = (TextView) findViewById(R.id.share_disable);
            closeButton = (ImageView) findViewById(R.id.share_close);
            titlePane = findViewById(R.id.title_pane);
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Acts only when the back key is released, so one press dismisses once; the event is still
        // passed on to the superclass.
        if (KeyEvent.KEYCODE_BACK == event.getKeyCode() && event.getAction() == KeyEvent.ACTION_UP) {
            removeCallbacks(autoDismissTask);
            runLaterAction();
            notifyDismissed();
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void onAttachedToWindow() {
        attached.set(true);
        if (!this.isInEditMode()) {
            // The receiver is registered on each attach and unregistered on each detach, so the
            // two calls stay paired.
            getContext().registerReceiver(closeReceiver, new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
            ((TextView) findViewById(R.id.share_title)).setText(title);
            ((TextView) findViewById(R.id.share_summary)).setText(summary);
            // The title pane is hidden only when both the title and the summary are null or empty.
            if (TextUtils.isEmpty(summary) && TextUtils.isEmpty(title)) {
                titlePane.setVisibility(View.GONE);
            } else {
                titlePane.setVisibility(View.VISIBLE);
            }
            // Each optional button is visible only when its callback has been set.
            if (disableCallback==null) {
                disableButton.setVisibility(View.GONE);
            } else {
                disableButton.setVisibility(View.VISIBLE);
            }
            if (laterCallback==null) {
                laterButton.setVisibility(View.GONE);
            } else {
                laterButton.setVisibility(View.VISIBLE);
            }
            ((TextView) findViewById(R.id.tip_summary)).setText(tipSummary);
            // Close and later share one sequence: cancel the pending auto-dismiss, run the later
            // callback, then ask the listener to dismiss.
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    removeCallbacks(autoDismissTask);
                    runLaterAction();
                    notifyDismissed();
                }
            });
            laterButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    removeCallbacks(autoDismissTask);
                    runLaterAction();
                    notifyDismissed();
                }
            });
            // Same sequence as close, except that the disable callback runs instead of the later
            // callback.
            disableButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    removeCallbacks(autoDismissTask);
                    runDisableAction();
                    notifyDismissed();
                }
            });
            // If the loader has finished, targets are bound at once; otherwise the loading panel
            // stays up until a background wait completes.
            if (dataLoader.isLoaded()) {
                bindShareItems();
            } else {
                loadShareData();
            }
        }
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        attached.set(false);
        if (!this.isInEditMode()) {
            getContext().unregisterReceiver(closeReceiver);
        }
        super.onDetachedFromWindow();
    }

    /**
     * Switches from the loading panel to the share panel and fills the first size slots in order.
     * Example with four targets: row_2 becomes visible, all six slots are hidden and cleared, then
     * shareItemIds[4] fills shareitem1 to shareitem4 with items 0 to 3 and leaves the last two
     * invisible. With three or fewer targets, row_2 is gone. The auto-dismiss task is scheduled
     * only here, after binding.
     */
    private void bindShareItems() {
        loadingPanel.setVisibility(View.INVISIBLE);
        sharePanel.setVisibility(View.VISIBLE);
        final List<ShareTargets.ShareTarget> items = dataLoader.getItems();
        int size = items.size();
        View row2 = findViewById(R.id.row_2);
        if (size <=3) {
            row2.setVisibility(View.GONE);
        } else {
            row2.setVisibility(View.VISIBLE);
        }
        // Row 0 lists every slot, so all six are reset before refilling, clearing the listeners
        // and visibility left by an earlier bind.
        for(int id : shareItemIds[0]) {
            if (id > 0) {
                View targetView = sharePanel.findViewById(id);
                targetView.setOnClickListener(null);
                targetView.setVisibility(View.INVISIBLE);
            }
        }
        if (size > 0) {
            int idx = 0;
            // Zero ids mark unused slots and do not advance idx, so items map to the slots in
            // order.
            for (int id : shareItemIds[size]) {
                if (id > 0) {
                    View targetView = sharePanel.findViewById(id);
                    ImageView icon = (ImageView) targetView.findViewById(R.id.icon);
                    TextView label = (TextView) targetView.findViewById(R.id.name);
                    final ShareTargets.ShareTarget shareTarget = items.get(idx);
                    icon.setImageDrawable(shareTarget.icon);
                    label.setText(shareTarget.label);
                    // The tag stores the position, so the shared listener reads the index from the
                    // clicked view.
                    targetView.setTag(idx);
                    targetView.setVisibility(View.VISIBLE);
                    targetView.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Context context = getContext();
                            if (context != null) {
                                removeCallbacks(autoDismissTask);
                                int idx = (Integer) v.getTag();
                                // The stored index is checked again against the loader's current
                                // list before it is used.
                                if (idx >= 0 && idx < dataLoader.getItems().size()) {
                                    shareVia(context, idx);
                                    notifyDismissed();
                                }
                            }
                        }
                    });
                    ++idx;
                }
            }
        }
        // A negative delay, such as SharePopup's default -1, turns off auto-dismiss; zero posts
        // the task with no delay.
        if (delay >= 0) {
            postDelayed(autoDismissTask, delay);
        }
    }

    /**
     * Runs on a new thread, so shareVia returns at once, and the shown callback also runs on that
     * thread rather than the main thread.
     */
    private void shareVia(final Context context, final int idx) {
        Thread communicateThread = new Thread(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType(dataLoader.getMimeType());
                // This flag is needed because SharePopup inflates the view with the application
                // context, and starting an activity from a context that is not an activity
                // requires a new task.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setComponent(dataLoader.getItems().get(idx).component);

                String selectedPkg = dataLoader.getItems().get(idx).component.getPackageName();
                String[] defaultEmailList = context.getResources().getStringArray(R.array.share_default_email_list);
                // Email targets are recognised by an exact package match against
                // share_default_email_list and get emailText plus the subject; all other targets
                // get shareText and no subject.
                boolean isEmail = containsPackage(context, defaultEmailList, selectedPkg);
                String text = isEmail ? emailText : shareText;
                String mailSubject = isEmail ? subject : null;
                ShareManager shareManager = ShareManager.getInstance(appContext);
                ShareSettings shareSettings = shareManager.getEditor();
                // Without settings from ShareManager, the intent carries plain shareText, even for
                // email targets, and no parameters are set.
                if (shareSettings != null) {
                    StringBuilder sb = new StringBuilder(text);
                    if (!TextUtils.isEmpty(cgn)) {
                        shareSettings.setParam("cgn", cgn);
                    }
                    // The target app's label, trimmed and with spaces replaced by underscores,
                    // becomes the mdm parameter; for example, a label of " My App " becomes
                    // My_App.
                    String label = getAppLabel(selectedPkg);
                    if (!TextUtils.isEmpty(label)) {
                        if (!TextUtils.isEmpty(label)) {
                            label = label.trim();
                            label = label.replaceAll(" ", "_");
                        }
                        if (!TextUtils.isEmpty(label)) {
                            shareSettings.setParam("mdm", label);
                        }
                    }
                    // Email text gets a space and then the settings key appended; other targets
                    // get the settings value appended directly, with no separator.
                    if (isEmail) {
                        sb.append(" ").append(shareSettings.getKey());
                    } else {
                        sb.append(shareSettings.getValue());
                    }
                    intent.putExtra(Intent.EXTRA_TEXT, sb.toString());
                    if (DebugLog.isLoggable("ShareView", Log.DEBUG)) {
                        DebugLog.debug("ShareView", "Share content: " + sb.toString());
                    }
                } else {
                    intent.putExtra(Intent.EXTRA_TEXT, shareText);
                }
                if (!TextUtils.isEmpty(mailSubject)) {
                    intent.putExtra(Intent.EXTRA_SUBJECT, mailSubject);
                }
                context.startActivity(intent);
                // The shown callback runs only after startActivity returns without throwing.
                runShownAction();
            }
        });
        communicateThread.start();
    }

    /**
     * Shows the loading panel, waits on a background executor until the loader finishes, then
     * hands the bind to TaskRunner.runOnMainThread.
     */
    private void loadShareData() {
        loadingPanel.setVisibility(View.VISIBLE);
        sharePanel.setVisibility(View.INVISIBLE);

        BackgroundExecutors.submit(new Runnable() {
            @Override
            public void run() {
                if (DebugLog.isLoggable("Thread_detect", Log.DEBUG)) {
                    DebugLog.debug("Thread_detect", "ShareView  name=" + Thread.currentThread().getName() + ";id=" + Thread.currentThread().getId());
                }
                dataLoader.awaitLoaded();
                TaskRunner.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        // The wait can outlast the view, so binding is skipped if the view was
                        // detached in the meantime.
                        if (attached.get()) {
                            bindShareItems();
                        }
                    }
                });
            }
        });
    }

    /**
     * Every dismissal path ends here; with SharePopup's listener, this removes the view from the
     * window, which leads to onDetachedFromWindow.
     */
    private void notifyDismissed() {
        if (listener != null) {
            listener.dismiss();
        }
    }

    public void setListener(SharePopup.DismissListener listener) {
        this.listener = listener;
    }

    public void setShareText(String shareText) {
        this.shareText = shareText;
    }

    public void setCgn(String cgn) {
        this.cgn = cgn;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public void setEmailText(String emailText) {
        this.emailText = emailText;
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

    public void setDelay(long delay) {
        this.delay = delay;
    }

    public void setShownCallback(Runnable shownCallback) {
        this.shownCallback = shownCallback;
    }

    public void setLaterCallback(Runnable laterCallback) {
        this.laterCallback = laterCallback;
    }

    public void setDisableCallback(Runnable disableCallback) {
        this.disableCallback = disableCallback;
    }

    private void runDisableAction() {
        if (disableCallback != null) {
            disableCallback.run();
        }
    }

    private void runShownAction() {
        if (shownCallback != null) {
            shownCallback.run();
        }
    }

    private void runLaterAction() {
        if (laterCallback != null) {
            laterCallback.run();
        }
    }

    /**
     * Reads the app's label from that app's own resources with the locale set to English, so the
     * label does not depend on the device language. If any lookup throws, the package name is
     * returned instead; for example, an app whose label is a literal string has labelRes 0, so
     * getString throws.
     */
    private String getAppLabel(String packageName) {
        String appLabel = null;
        try {
            PackageManager packageManager = appContext.getPackageManager();
            ApplicationInfo appInfo = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            if( appInfo != null)
            {
                Configuration conf = new Configuration();
                Locale loc = Locale.ENGLISH;
                conf.locale = loc;

                Resources resApp = packageManager.getResourcesForApplication(packageName);
                // updateConfiguration changes the other app's Resources object within this
                // process, using this app's display metrics.
                resApp.updateConfiguration(conf, this.appContext.getApplicationContext().getResources().getDisplayMetrics());
                appLabel = resApp.getString(appInfo.labelRes);
            }
        } catch (Exception e) {
            appLabel = packageName;
        }
        return appLabel;
    }
    /**
     * Uses an exact, case-sensitive match; a null list or an empty target returns false.
     */
    private boolean containsPackage(Context context, String[] packages, String target) {
        boolean isContained = false;
        if (packages != null && !TextUtils.isEmpty(target)) {
            for (String s : packages) {
                if (s.equals(target)) {
                    isContained = true;
                    break;
                }
            }
        }
        return isContained;
    }
}
