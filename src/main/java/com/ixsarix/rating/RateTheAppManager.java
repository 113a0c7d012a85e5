/*
 * Decides whether to show a rate-the-app prompt and runs the prompt dialog, keeping all persistent
 * state in the "rate_the_app" shared preferences. shouldShowPrompt counts launches and checks
 * them, and the days elapsed since the stored first-launch time, against stored thresholds.
 * showRatingDialog asks whether the user likes the app, opens a rating or feedback intent, and
 * remembers the answer so later calls skip the question. Cancelling goes through
 * handlePopupCancel, which either restarts the launch and time thresholds or calls disablePopup to
 * set the "dontshowagain" flag that shouldShowPrompt checks.
 */
package com.ixsarix.rating;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.NetworkInfo;
import android.util.Log;
import android.view.KeyEvent;

import com.zenrivio.app.MainActivity;
import com.zenrivio.debug.DebugLog;
import com.zenrivio.resources.common.R;
import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.StateManager;
import com.ixsarix.utils.PhoneUtils;
import com.ixsarix.utils.StringFormatUtils;
import com.ixsarix.utils.QuaveVexIntents;

public class RateTheAppManager {

    /**
     * flag whether check interval time and max allowed number have been reached
     */
    private static boolean promptDue;
    /**
     * While true, the next shouldShowPrompt call returns false and clears it, so a suppression
     * covers exactly one check.
     */
    private static boolean suppressed = false;

    /**
     * Returns true only when every gate passes: config enabled, not suppressed, not an Amazon
     * install without the Amazon store, network not DISCONNECTED, dontshowagain unset, and both
     * thresholds met.
     */
    public static boolean shouldShowPrompt(Context context) {
        if (!ConfigManager.getInstance(context).shouldShowRateTheApp()) {
            DebugLog.debug("RateTheApp", "RateTheApp is disabled");
        } else if (isSuppressed()) {
            suppressed = false;
        } else if(PhoneUtils.isInstalledFromAmazon(context) && !PhoneUtils.isAmazonAppstoreAvailable(context)) {
            DebugLog.debug("RateTheApp", "RateTheApp is disabled because Amazon App store does not exist");
        } else {
            SharedPreferences prefs = context.getSharedPreferences("rate_the_app", Context.MODE_PRIVATE);

            NetworkInfo.State nwState = PhoneUtils.getNetworkState(context);
            // Only the DISCONNECTED state blocks the prompt; any other network state is treated as
            // available.
            boolean networkUnavailable = NetworkInfo.State.DISCONNECTED.equals(nwState);
            boolean disableDialog = prefs.getBoolean("dontshowagain", false);

            if (networkUnavailable || disableDialog) {
                DebugLog.debug("RateTheApp", "popup is disabled");
            } else {
                SharedPreferences.Editor editor = prefs.edit();
                // The launch count grows only on calls that pass every earlier gate. It is
                // committed before the threshold test, so the launch that reaches the threshold
                // counts.
                long appLaunchCount = prefs.getLong("app_launch_count", 0);
                appLaunchCount = appLaunchCount + 1;
                editor.putLong("app_launch_count", appLaunchCount);
                editor.commit();
                // Defaults are 3 launches and 0 days. An instance_count of zero or less never lets
                // the prompt become due.
                int launchUntilPrompt = prefs.getInt("instance_count", 3);
                int daysUntilPrompt = prefs.getInt("reminder_interval", 0);
                Long timeAtFirstLaunch = prefs.getLong("time_first_launch", 0);
                if (DebugLog.isLoggable("RateTheApp", Log.DEBUG))
                    DebugLog.debug("RateTheApp", "appLaunchCount = " + appLaunchCount + ", launchUntilPrompt = " + launchUntilPrompt
                            + ", daysUntilPrompt = " + daysUntilPrompt + ", timeAtFirstLaunch = "
                            + timeAtFirstLaunch);
                // Reset here so a true value left by setPromptDue or an earlier call does not
                // carry over.
                promptDue = false;

                if (launchUntilPrompt > 0 && appLaunchCount >= launchUntilPrompt) {
                    // For example, a reminder_interval of 2 needs 2 * 86,400,000 = 172,800,000 ms
                    // since time_first_launch. The 24L keeps the product in long arithmetic so
                    // large day counts do not overflow int. An unset time_first_launch defaults to
                    // 0, so the interval counts from the epoch.
                    if (System.currentTimeMillis() >= timeAtFirstLaunch + daysUntilPrompt * 24L * 60 * 60 * 1000) {
                        promptDue = true;
                    }
                }

                return promptDue;
            }
        }

        return false;
    }

    private static boolean isSuppressed() {
        return suppressed;
    }

    /**
     * shows the dialog asking the user if she likes the app
     */
    public static void showRatingDialog(Context context) {
        DebugLog.debug("RateTheApp", "showing rating Dialog");
        // The context must be a MainActivity; any other type throws ClassCastException.
        final MainActivity activity = (MainActivity) context;

        SharedPreferences prefs = activity.getSharedPreferences("rate_the_app", Context.MODE_PRIVATE);
        // Once the user has answered, show_like_dialog is false and the stored answer picks the
        // intent directly. An answer that was never stored counts as liked. Every path uses
        // request code 9.
        if (!prefs.getBoolean("show_like_dialog", true)) {
            if (prefs.getBoolean("user_liked_app", true)) {
                activity.startActivityForResult(QuaveVexIntents.APP_RATING.createIntent(activity), 9);
            } else {
                activity.startActivityForResult(QuaveVexIntents.USER_FEEDBACK.createIntent(activity), 9);
            }
        } else {
            final SharedPreferences.Editor editor = prefs.edit();

            String appName = StateManager.getInstance(activity).getApplicationName();

            String appText = activity.getString(R.string.user_feedback_dialog_text);
            String formattedText = StringFormatUtils.formatPlaceholders(appText, new String[]{appName});

            Dialog dialog = new Dialog(activity);
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
            // The dialog can be cancelled, so the back key reaches the cancel listener below,
            // while the key listener swallows the search key.
            alertDialogBuilder.setTitle(appName).setMessage(formattedText).setIcon(activity.getApplicationInfo().icon).setCancelable(true).setOnKeyListener(
                    blockSearchKeyListener).setPositiveButton(activity.getString(R.string.user_feedback_dialog_liked_yes), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Recording the answer makes later calls skip the dialog and go straight to
                    // rating.
                    editor.putBoolean("show_like_dialog", false);
                    editor.putBoolean("user_liked_app", true);
                    editor.commit();
                    activity.startActivityForResult(QuaveVexIntents.APP_RATING.createIntent(activity), 9);
                    dialog.dismiss();
                }
            }).setNegativeButton(activity.getString(R.string.user_feedback_dialog_liked_no), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // A negative answer is stored too, so later calls open the feedback intent
                    // directly.
                    editor.putBoolean("show_like_dialog", false);
                    editor.putBoolean("user_liked_app", false);
                    editor.commit();
                    activity.startActivityForResult(QuaveVexIntents.USER_FEEDBACK.createIntent(activity), 9);
                    dialog.dismiss();
                }
            });

            Dialog alertDialog = alertDialogBuilder.create();
            alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // On cancel the question stays pending for next time. handlePopupCancel then
                    // decides whether another prompt will ever be due.
                    editor.putBoolean("show_like_dialog", true);
                    editor.commit();
                    handlePopupCancel(activity);
                    // Any exception from dismissing is swallowed so finishActivity still runs.
                    try {
                        dialog.dismiss();
                    } catch (Exception e) {
                    }
                    activity.finishActivity(true);
                }
            });
            alertDialog.show();
            editor.commit();
        }
    }

    private static final DialogInterface.OnKeyListener blockSearchKeyListener = new DialogInterface.OnKeyListener() {
        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            // Consumes only the search key; every other key returns false and keeps its normal
            // handling.
            return (KeyEvent.KEYCODE_SEARCH == (keyCode));
        }
    };

    /**
     * Counts cancels and compares them to reminder_count. With keep_remind true and reminder_count
     * 3, cancels 1 and 2 restart both thresholds, and cancel 3 (3 < 3 fails) disables the popup.
     * With keep_remind false, the first cancel disables it. The new count is stored only in the
     * reset branch.
     */
    public static void handlePopupCancel(Activity activity) {
        SharedPreferences prefs = activity.getSharedPreferences("rate_the_app", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        long popupCounter = prefs.getLong("popup_counter", 0);
        popupCounter = popupCounter + 1;
        int flag = prefs.getInt("reminder_count", 0);
        if (DebugLog.isLoggable("RateTheApp", Log.DEBUG))
            DebugLog.debug("RateTheApp", "reminder count set for " + flag + " ,popup cancelled for " + popupCounter + " times");

        boolean keepRemind = prefs.getBoolean("keep_remind", false);
        if (keepRemind && popupCounter < flag) {
            DebugLog.debug("RateTheApp", "resetting the counters");
            editor.putLong("app_launch_count", 0);
            // Setting the first-launch time to now makes the day interval count again from this
            // cancel.
            editor.putLong("time_first_launch", System.currentTimeMillis());
            editor.putLong("popup_counter", popupCounter);
        } else {
            disablePopup(activity,false);
        }
        editor.commit();
    }

    /**
     * disabling the popup
     */
    public static void disablePopup(Context context, boolean uninstallFeedback) {
        DebugLog.debug("RateTheApp", "disabling the popup...");
        SharedPreferences prefs = context.getSharedPreferences("rate_the_app", Context.MODE_PRIVATE);
        // Each write uses its own editor and commits at once.
        prefs.edit().putBoolean("dontshowagain", true).commit();
        // uninstall_feedback is written only when the caller asks, and it is set to false.
        if (uninstallFeedback) {
            prefs.edit().putBoolean("uninstall_feedback", false).commit();
        }
    }

    /**
     * Set promptDue
     */
    public static void setPromptDue(boolean due) {
        // shouldShowPrompt overwrites this whenever it reaches its threshold step.
        promptDue = due;
    }

    public static boolean isAmazonDevice(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("rate_the_app", Context.MODE_PRIVATE);
        // Only reads the stored flag, defaulting to false; this class never writes it.
        return prefs.getBoolean("amazon_device", false);
    }
}
