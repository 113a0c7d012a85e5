package com.zenrivio.notificationtray;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.Parcelable;
import android.util.Log;
import android.widget.Toast;

import com.zenrivio.activitystack.ActivityStack;
import com.zenrivio.activitystack.ActivityStackDelegate;
import com.zenrivio.app.BaseService;
import com.zenrivio.app.IntentHelper;
import com.zenrivio.app.ToastUtils;
import com.zenrivio.debug.DebugLog;
import com.zenrivio.reporting.ReportManager;
import com.zenrivio.resources.ixsarix.R;
import com.zenrivio.settings.ProductInfo;
import com.zenrivio.settings.UserInfo;
import com.ixsarix.utils.PhoneUtils;

/**
 * Helper service for notifications.
 *
 * <p>
 * This service is invoked when a notification indicator is cleared or clicked on. It may launch
 * the respective activities, clear all notifications, redirect to a pending intent, show a toast
 * and cancel the indicator.
 * </p>
 */
public class NotificationHelperService extends BaseService {

    /**
     * Constant indicating a click operation.
     */
    static public final int CMD_SHOW_SCREEN = 1;

    /**
     * Constant indicating a clear operation.
     */
    static public final int CMD_CLEAR = 2;

    /**
     * Constant to indicate a redirect operation.
     */
    static public final int CMD_REDIRECT = 3;

    /**
     * Attribute indicating the command, either <code>CMD_SHOW_SCREEN</code>,
     * <code>CMD_CLEAR</code> or <code>CMD_REDIRECT</code>
     */
    static public final String CMD = "mfe.notification.cmd";

    /**
     * Attribute indicating the cancel operation.
     */
    static public final String INDICATOR_TOCANCEL = "mfe.notification.cancel";

    /**
     * Attribute indicating the notification identifier.
     */
    static public final String NOTIFICATION_ID = "mfe.notification.id";

    /**
     * Attribute indicating the redirect operation.
     */
    static public final String INDICATOR_REDIRECT = "mfe.notification.redirect";

    /**
     * Attribute indicating the toast message.
     */
    static public final String INDICATOR_TOCAST = "mfe.notification.tocast";

    private static final String TAG = "NotificationHelperService";

    /**
     * {@inheritDoc}
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A missing or unknown command only runs the toast and cancel steps below.
        switch (intent.getIntExtra(CMD, 0)) {
            case CMD_SHOW_SCREEN:
                handleShowScreen(intent);
                break;

            case CMD_CLEAR:
                handleClear(intent);
                break;

            case CMD_REDIRECT:
                handleRedirect(intent);
                break;
            default:
                break;

        }

        CharSequence charMsg = intent.getCharSequenceExtra(INDICATOR_TOCAST);

        if (charMsg != null) {
            ToastUtils
                    .makeToast(getApplicationContext(), charMsg, Toast.LENGTH_LONG).show();
        }

        // hasExtra is checked because any int, including 0, may be a valid id.
        if (intent.hasExtra(INDICATOR_TOCANCEL)) {
            NotificationTray.getInstance(this)
                    .dismiss(intent.getIntExtra(INDICATOR_TOCANCEL, 0));
        }

        // Kill service immediately.
        stopSelf(startId);

        // Not restarted if killed; each intent is handled once and the service stops itself.
        return START_NOT_STICKY;
    }

    /**
     *
     * <p>
     * Stub implementation of {@link #onBind(Intent)} returns null.
     * </p>
     *
     * {@inheritDoc}
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void handleShowScreen(Intent intent) {
        final ActivityStack stack = new ActivityStackDelegate(this);

        boolean regTag = UserInfo.getBoolean(this, "user_registered");

        // Unregistered users under forced registration are sent to the launcher flow instead of
        // the notification screen.
        if (!regTag && ProductInfo.getBoolean(this, "force_registration")) {
            // With no activity open, a new task is required to start an activity from a service.
            if (stack.getActivityCount() == 0) {
                DebugLog.debug(TAG, "Show launcher screen.");
                Intent launchIntent = IntentHelper.createPackageIntent(this, "mcafee.intent.action.launcher");
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(launchIntent);
            } else {
                DebugLog.debug(TAG, "Move task to front.");
                stack.moveMainTaskToFront();
            }
        } else {
            DebugLog.debug(TAG, "Show notifiation screen.");

            int upSellId = getApplicationContext().getResources().getInteger(
                    R.integer.ws_ntf_buy_id);

            int notificationId = intent.getIntExtra(NOTIFICATION_ID, -1);

            // The upsell notification opens the upsell screen and records a tracking event; every
            // other id opens the notification list.
            if (notificationId == upSellId) {
                // track event
                String title = getString(R.string.upsell_notification_title);
                ReportManager.getInstance().trackEvent(getString(R.string.ga_upsell_notification),
                        title, title, 0);

                 // Launch the upsell activity
                 Intent i = PhoneUtils.getUpsellIntent(getApplicationContext());
                 i.putExtra("upsell_initiated_event", true);
                 stack.startActivity(i, false);
            } else {
                Intent i = IntentHelper.createPackageIntent(this, "mcafee.intent.action.notifications");
                stack.startActivity(i, false);
            }

        }
    }

    private void handleClear(Intent intent) {
        NotificationTray.getInstance(getApplicationContext()).reset();
    }

    private void handleRedirect(Intent intent) {

        Parcelable parcelData = intent.getParcelableExtra(INDICATOR_REDIRECT);

        // Ignores redirects whose extra is missing or not a PendingIntent.
        if (parcelData == null || !(parcelData instanceof PendingIntent)) {
            return;
        }

        // Send failures, such as a cancelled PendingIntent, are only logged at debug level.
        try {
            ((PendingIntent) parcelData).send();
        } catch (Exception e) {
            if (DebugLog.isLoggable(TAG, Log.DEBUG)) {
                DebugLog.debugThrowable(TAG, "Send: " + parcelData.toString(), e);
            }
        }
    }

    /**
     * Provides abilities to build a notification indicator. Provides a fluent interface for
     * constructing indicators. This builder can build indicators for different
     * <code>CMD</code>s.
     */
    public static class NotificationIntentBuilder {
        private final int     action;
        private final int     id;
        private final Context context;
        private boolean       cancelRequested = false;

        private CharSequence  toastText       = null;

        private PendingIntent redirectIntent  = null;

        /**
         * Creates a builder object for the input action.
         *
         * @param context of app.
         * @param action  the <code>CMD</code> to send.
         */
        public NotificationIntentBuilder(Context context, int action) {
            this.context = context.getApplicationContext();
            this.action = action;
            // Integer.MIN_VALUE marks "no id"; with withCancel() it is still sent as the id to
            // cancel.
            this.id = Integer.MIN_VALUE;
        }

        /**
         * Creates a builder object for the input action.
         *
         * @param context of app.
         * @param action  the <code>CMD</code> to send.
         * @param id      of the notification for the action.
         */
        public NotificationIntentBuilder(Context context, int action, int id) {
            this.context = context.getApplicationContext();
            this.action = action;
            this.id = id;
        }

        /**
         * Indicates that the indicator needs to be cancelled when the command is handled. By
         * default the indicator is not cancelled.
         *
         * @return <code>this</code> of this for fluent usage of builder.
         */
        public NotificationIntentBuilder withCancel() {
            this.cancelRequested = true;
            return this;
        }

        /**
         * Sets the pending intent that a <code>CMD_REDIRECT</code> indicator sends when the command
         * is handled.
         *
         * @param target the pending intent to redirect to.
         * @return <code>this</code> of this for fluent usage of builder.
         */
        public NotificationIntentBuilder withRedirect(PendingIntent target) {
            this.redirectIntent = target;
            return this;
        }

        /**
         * Creates an indicator based on <code>CMD</code> command.
         *
         * @return Specially formed indicator to hand over commands to <code>NotificationHelperService</code>.
         */
        public PendingIntent build() {
            // Builds a PendingIntent that delivers the command back to NotificationHelperService.
            Intent indicator = IntentHelper.createIntent(this.context, NotificationHelperService.class);

            // Intents that differ only in extras are matched as the same PendingIntent, so the
            // action is made distinct; CMD_REDIRECT and other commands use the id, e.g.
            // "mfe.nhs.42".
            switch (this.action) {
                case CMD_SHOW_SCREEN:
                    indicator.setAction("mfe.nhs.clicked");
                    break;

                case CMD_CLEAR:
                    indicator.setAction("mfe.nhs.cleared");
                    break;

                default:
                    indicator.setAction("mfe.nhs." + String.valueOf(this.id));
                    break;
            }

            indicator.putExtra(CMD, this.action);
            indicator.putExtra(NOTIFICATION_ID, this.id);

            // The redirect target is attached only for CMD_REDIRECT.
            if (CMD_REDIRECT == action && redirectIntent != null) {
                indicator.putExtra(INDICATOR_REDIRECT, redirectIntent);
            }

            // Send cancel command.
            if (this.cancelRequested) {
                indicator.putExtra(INDICATOR_TOCANCEL, this.id);
            }

            if (this.toastText != null) {
                indicator.putExtra(INDICATOR_TOCAST, this.toastText);
            }

            // Request code 0 with FLAG_UPDATE_CURRENT: a later build with the same action replaces
            // the extras of an earlier one still pending, so two redirects sharing an id overwrite
            // each other.
            return PendingIntent.getService(this.context, 0, indicator,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        }

    }
}
